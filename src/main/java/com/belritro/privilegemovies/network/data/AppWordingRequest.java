/*
 * Fetches wording content for a given app language. The URL carries the API key and language but
 * no nonce, and Response keeps the Content string from the body.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppWordingRequest extends ApiRequest
{

    private static final String REQUEST_STRING = "RequestSpecificWordingContentL?ApiKey=%s&AppLanguage=%s";
    private String mAppLang;

    public AppWordingRequest(String apiKey, String appLanguage)
    {
        super(apiKey);

        this.mAppLang = appLanguage;
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        // Both values are inserted without URL encoding, so the language code must already be
        // URL-safe.
        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mAppLang);

        return queryString;
    }

    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.REQUEST_WORDING_CONTENT.ordinal();
    }

    @Override
    public ApiResponse getResponse()
    {
        return new Response();
    }

    public static class Response extends ApiResponse
    {
        // KEYS
        private static final String AGE_CHECK_REQUIRED_KEY = "Content";

        public String mContent;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException
        {
            // getString throws if Content is absent; parseString then reports a generic error and
            // mContent stays null.
            mContent = jsonObj.getString(AGE_CHECK_REQUIRED_KEY);
            return null;
        }
    }
}
