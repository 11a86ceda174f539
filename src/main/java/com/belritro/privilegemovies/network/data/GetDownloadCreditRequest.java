/*
 * Fetches how many downloads the session still has available. The URL carries the API key, session
 * and nonce without encoding. Response reads the nonce through ApiDownloadResponse and then
 * AvailableDownloads.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDownloadCreditRequest extends ApiDownloadRequest
{
    private static final String REQUEST_STRING = "GetDownloadCredits?ApiKey=%s&SessionId=%s&Nonce=%s";

    public GetDownloadCreditRequest(String mApiKey, String mSessionId)
    {
        super(mApiKey, mSessionId);
    }

    @Override
    public ApiResponse getResponse()
    {
        return new Response();
    }

    @Override
    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.GET_DOWNLOAD_CREDITS.ordinal();
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mSessionId, nonce);

        return queryString;
    }

    public static class Response extends ApiDownloadResponse
    {
        // KEYS
        private static final String DOWNLOADS_AVAILABLE_KEY = "AvailableDownloads";

        public int mAvailableDownloads;

        @Override
        protected void parseApiResponse(JSONObject jsonObj) throws JSONException
        {
            // getInt throws if the key is missing or non-numeric, and parseString then reports a
            // generic error while the count stays 0; a numeric string such as "5" is accepted.
            mAvailableDownloads = jsonObj.getInt(DOWNLOADS_AVAILABLE_KEY);
        }
    }

}
