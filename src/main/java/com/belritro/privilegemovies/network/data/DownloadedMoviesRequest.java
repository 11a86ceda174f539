/*
 * Lists the movies downloaded under a session. The URL carries the API key, session and nonce.
 * After ApiDownloadResponse has read the nonce, Response turns each element of the Movies array
 * into a DownloadedMovies entry.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadedMoviesRequest extends ApiDownloadRequest
{
    private static final String REQUEST_STRING = "RequestDownloadedMovies?ApiKey=%s&SessionId=%s&Nonce=%s";

    public DownloadedMoviesRequest(String mApiKey, String mSessionId)
    {
        super(mApiKey, mSessionId);
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mSessionId, nonce);

        return queryString;
    }

    @Override
    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.REQUEST_DOWNLOADED_MOVIES.ordinal();
    }

    @Override
    public ApiResponse getResponse()
    {
        return new Response();
    }

    public static class Response extends ApiDownloadResponse
    {
        // Keys
        private static final String DOWNLOADED_MOVIES_LIST_KEY = "Movies";
        private static final String DOWNLOADED_MOVIE_ID_KEY = "Id";
        private static final String DOWNLOADED_MOVIE_TITLE_KEY = "Title";
        private static final String DOWNLOADED_MOVIE_DOWNLOAD_COUNT_KEY = "NumberOfTimesDownloaded";
        private static final String DOWNLOADED_MOVIE_LICENCE_COUNT_KEY = "NumberOfRemainingLicenses";
        private static final String DOWNLOADED_MOVIE_LAST_DOWNLOAD_TIME_KEY = "LastDownloaded";

        /**
         * Starts as an empty list, so callers reading it after a rejected or failed response get
         * no entries rather than null.
         */
        public List<DownloadedMovies> mDownloadedMoviesList = new ArrayList<DownloadedMovies>(0);

        @SuppressWarnings("UnnecessaryLocalVariable")
        protected void parseApiResponse(JSONObject jsonObj) throws JSONException
        {
            JSONArray moviesArray = jsonObj.getJSONArray(DOWNLOADED_MOVIES_LIST_KEY);

            if (moviesArray != null)
            {
                int length = moviesArray.length();
                // Replaced by a list presized to the array length; for example, 3 elements give
                // capacity 3.
                mDownloadedMoviesList = new ArrayList<DownloadedMovies>(length);

                for (int counter = 0; counter < length; counter++)
                {
                    // A missing or mistyped field throws and stops the loop; entries added before
                    // it stay in the list while parseString marks the response as a generic error.
                    JSONObject movieObject = moviesArray.getJSONObject(counter);

                    DownloadedMovies data = new DownloadedMovies();

                    data.mMovieId = movieObject.getInt(DOWNLOADED_MOVIE_ID_KEY);
                    data.mTitle = movieObject.getString(DOWNLOADED_MOVIE_TITLE_KEY);
                    data.mDownloadedCount = movieObject.getInt(DOWNLOADED_MOVIE_DOWNLOAD_COUNT_KEY);
                    data.mLicenceRemainingCount = movieObject.getInt(DOWNLOADED_MOVIE_LICENCE_COUNT_KEY);
                    // The last-download time is kept as the raw server string, without parsing.
                    data.mLastDownloaded = movieObject.getString(DOWNLOADED_MOVIE_LAST_DOWNLOAD_TIME_KEY);

                    mDownloadedMoviesList.add(data);
                }
            }
        }

        /**
         * Plain holder for one array element; its fields mirror the JSON keys above.
         */
        public static class DownloadedMovies
        {
            public int mMovieId;
            public String mTitle;
            public int mDownloadedCount;
            public int mLicenceRemainingCount;
            public String mLastDownloaded;
        }
    }
}
