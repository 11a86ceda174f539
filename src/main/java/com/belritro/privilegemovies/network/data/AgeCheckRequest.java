/*
 * Asks the device service whether an age check is required and what age applies, keyed only by the
 * API key. The URL takes no session or nonce. Response reads two fields from the JSON body after
 * ApiResponse.parseString has accepted the response code.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AgeCheckRequest extends ApiRequest
{

    private static final String REQUEST_STRING = "RequestAgeCheck?ApiKey=%s";

    public AgeCheckRequest(String apiKey)
    {
        super(apiKey);

    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        // The nonce argument is ignored, and the API key is inserted without URL encoding.
        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey);

        return queryString;
    }

    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.REQUEST_AGE_CHECK_SETTINGS.ordinal();
    }

    @Override
    public ApiResponse getResponse()
    {
        return new Response();
    }

    public static class Response extends ApiResponse
    {
        // KEYS
        private static final String AGE_CHECK_REQUIRED_KEY = "IsAgeCheckRequired";
        private static final String AGE_KEY = "Age";

        public boolean mIsAgeCheckrequired;
        public int mAge;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException
        {
            // getBoolean and getInt throw when a key is missing or mistyped, and parseString
            // catches that and reports a generic network error; getInt also accepts a numeric
            // string such as "18".
            mIsAgeCheckrequired = jsonObj.getBoolean(AGE_CHECK_REQUIRED_KEY);
            mAge = jsonObj.getInt(AGE_KEY);
            // Null means this response carries no nonce.
            return null;
        }
    }
}
