/*
 * Requests the featured movie of the month and parses its id, title and pack shots.
 * generateHttpRequestUrl needs only the API key, and getResponse returns an empty Response.
 * Response.parseResponse fills that Response from the reply and reuses
 * MovieMetadataRequest.Response.PackShot, so pack shots from both requests share one type.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieOfMonthRequest extends ApiRequest {
    private static final String REQUEST_STRING = "GetMovieOfTheMonth?ApiKey=%s";

    public MovieOfMonthRequest(String apiKey) {
        super(apiKey);
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        // The nounce argument is ignored. Only the key goes into the query, as in
        // "GetMovieOfTheMonth?ApiKey=K".
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey);
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.GET_MOVIE_OF_THE_MONTH.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiResponse {
        private static final String MOVIES_LIST_ID_KEY = "Id";
        private static final String MOVIES_LIST_TITLE_KEY = "Title";
        private static final String MOVIE_PACKSHOTS_KEY = "Packshots";

        private static final String MOVIE_PACKSHOT_TYPE_KEY = "PackshotType";
        private static final String MOVIE_PACKSHOT_URL_KEY = "PackshotURL";
        private static final String MOVIE_PACKSHOT_HEIGHT_KEY = "Height";
        private static final String MOVIE_PACKSHOT_WIDTH_KEY = "Width";

        public int mMovieId;
        public String mTitle = null;
        public List<MovieMetadataRequest.Response.PackShot> mPackShots = null;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // Unlike the metadata response, this one takes the movie id from the reply's "Id" key.
            // A missing id therefore throws before the title is read.
            mMovieId = jsonObj.getInt(MOVIES_LIST_ID_KEY);
            mTitle = jsonObj.getString(MOVIES_LIST_TITLE_KEY);

            // Parsed with the same keys and steps as the metadata response's pack shots. An empty
            // array yields an empty list, and any entry that lacks one of the four keys aborts the
            // parse with JSONException.
            JSONArray packShotArray = jsonObj.getJSONArray(MOVIE_PACKSHOTS_KEY);
            if (packShotArray != null) {
                int length = packShotArray.length();
                mPackShots = new ArrayList<>(length);
                for (int counter = 0; counter < length; counter++) {
                    JSONObject packShotObject = packShotArray.getJSONObject(counter);
                    MovieMetadataRequest.Response.PackShot data = new MovieMetadataRequest.Response.PackShot();
                    data.mPackShotType = packShotObject.getString(MOVIE_PACKSHOT_TYPE_KEY);
                    data.mPackShotUrl = packShotObject.getString(MOVIE_PACKSHOT_URL_KEY);
                    data.mWidth = packShotObject.getInt(MOVIE_PACKSHOT_WIDTH_KEY);
                    data.mHeight = packShotObject.getInt(MOVIE_PACKSHOT_HEIGHT_KEY);
                    mPackShots.add(data);
                }
            }
            return null;
        }
    }
}
