/*
 * Requests a one-time download request code for a movie within a session. The URL carries the API
 * key, session, movie id and nonce. Response reads the nonce through ApiDownloadResponse and then
 * RequestCode.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneTimeDownloadCodeRequest extends ApiDownloadRequest
{

    private static final String REQUEST_STRING = "GetOneTimeDownloadRequestCode?ApiKey=%s&SessionId=%s&MovieId=%d&Nonce=%s";

    public final int mMovieId;

    public GetOneTimeDownloadCodeRequest(String mApiKey, String mSessionId, int mMovieId)
    {
        super(mApiKey, mSessionId);

        this.mMovieId = mMovieId;
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        // %d with Locale.ENGLISH prints ASCII digits, so movie id 42 gives MovieId=42; the string
        // values are not URL-encoded.
        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mSessionId, mMovieId, nonce);

        return queryString;
    }

    public ApiResponse getResponse()
    {
        return new Response();
    }

    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.GET_ONE_TIME_DOWNLOAD_REQUEST_CODE.ordinal();
    }

    public static class Response extends ApiDownloadResponse
    {
        private static final String MOVIE_DOWNLOAD_CODE_KEY = "RequestCode";

        public String mRequestCode;

        protected void parseApiResponse(JSONObject jsonObj) throws JSONException
        {
            // getString throws if RequestCode is absent, which leaves mRequestCode null and has
            // parseString mark the response as a generic error.
            mRequestCode = jsonObj.getString(MOVIE_DOWNLOAD_CODE_KEY);
        }
    }
}
