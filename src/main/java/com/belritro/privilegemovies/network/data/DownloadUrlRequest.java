/*
 * Exchanges a download request code for a movie URL within a session. The URL carries the API key,
 * session, request code and nonce. Response reads the nonce through ApiDownloadResponse and then
 * the Url field in parseApiResponse.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUrlRequest extends ApiDownloadRequest
{

    private static final String REQUEST_STRING = "GetMovieLink?ApiKey=%s&SessionId=%s&DownloadRequestCode=%s&Nonce=%s";

    public final int mMovieId;
    public final String mMovieRequestCode;


    public DownloadUrlRequest(String mApiKey, String mSessionId, String mMovieRequestCode, int mMovieId)
    {
        super(mApiKey, mSessionId);

        this.mMovieRequestCode = mMovieRequestCode;
        this.mMovieId = mMovieId;
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        // Values are inserted as given, without URL encoding.
        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mSessionId, mMovieRequestCode, nonce);

        return queryString;
    }

    public ApiResponse getResponse()
    {
        return new Response();
    }

    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.DOWNLOAD_MOVIE.ordinal();
    }

    public static class Response extends ApiDownloadResponse
    {
        private static final String MOVIE_URL_KEY = "Url";

        public String mMovieUrl;
        public int mAvailableDownloads;

        /**
         * getString throws if Url is absent, which leaves mMovieUrl null and has parseString mark
         * the response as a generic error.
         */
        protected void parseApiResponse(JSONObject jsonObj) throws JSONException
        {
            mMovieUrl = jsonObj.getString(MOVIE_URL_KEY);
        }
    }

}
