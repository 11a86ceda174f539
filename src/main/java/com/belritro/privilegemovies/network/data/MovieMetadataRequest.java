/*
 * Builds the request for one movie's metadata and parses the reply into a serializable Response.
 * The caller builds the request with an API key, a movie id and an app language, and
 * generateHttpRequestUrl puts these into a query on the device service. getResponse hands out a
 * fresh Response that already carries the movie id, because the reply body is never read for an
 * id. Response.parseResponse then fills the scalar fields and three lists of nested value objects
 * (pack shots, cast and crew) from the JSON object.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieMetadataRequest extends ApiRequest {
    /**
     * Filled by String.format, where %d takes the int movie id: id 42 with language "en" gives
     * "...&MovieId=42&AppLanguage=en". The key and the language are inserted as passed in.
     */
    private static final String REQUEST_STRING = "RequestMovieMetadataL?ApiKey=%s&MovieId=%d&AppLanguage=%s";
    public int mMovieId;
    private String mAppLang = null;

    public MovieMetadataRequest(String apiKey, int movieId, String appLang) {
        super(apiKey);
        this.mMovieId = movieId;
        this.mAppLang = appLang;
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        // The nounce argument is not used, since this query carries no nonce. Locale.ENGLISH keeps
        // the digits of the id in ASCII whatever the device locale is.
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mMovieId, mAppLang);
    }

    @Override
    public ApiResponse getResponse() {
        Response resp = new Response();
        // The id is copied from the request because parseResponse reads no id from the JSON.
        // Without this line the response's mMovieId would stay 0.
        resp.mMovieId = mMovieId;
        return resp;
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REQUEST_MOVIE_METADATA.ordinal();
    }

    /**
     * Serializable together with its nested value classes, so it can be stored or passed on as one
     * object. The fixed serialVersionUID values are what deserialization matches, so renaming or
     * retyping fields affects compatibility with data that was already serialized.
     */
    public static class Response extends ApiResponse implements Serializable {
        private static final long serialVersionUID = -60272590223558402L;
        private static final String MOVIE_NAME_KEY = "Title";
        private static final String MOVIE_TRAILER_KEY = "Trailer";
        private static final String MOVIE_PACKSHOTS_KEY = "Packshots";

        private static final String MOVIE_PACKSHOT_TYPE_KEY = "PackshotType";
        private static final String MOVIE_PACKSHOT_URL_KEY = "PackshotURL";
        private static final String MOVIE_PACKSHOT_HEIGHT_KEY = "Height";
        private static final String MOVIE_PACKSHOT_WIDTH_KEY = "Width";

        private static final String MOVIE_RATING_KEY = "Rating";
        private static final String MOVIE_SYNOPSIS_KEY = "Synopsis";
        private static final String MOVIE_DURATION_KEY = "Duration";
        private static final String MOVIE_YEAR_KEY = "Year";

        private static final String MOVIE_CASTS_KEY = "CastMembers";
        private static final String MOVIE_CAST_NAME_KEY = "Name";

        private static final String MOVIE_CREWS_KEY = "CrewMembers";
        private static final String MOVIE_CREW_NAME_KEY = "Name";
        private static final String MOVIE_CREW_ROLE_KEY = "Role";
        private static final String MOVIE_COPYRIGHT_KEY = "Copyright";
        private static final String MOVIE_TOTAL_BYTES_KEY = "TotalBytes";
        private static final String MOVIE_LAST_UPDATED_KEY = "LastUpdated";

        /**
         * Set by getResponse from the request, never by parseResponse.
         */
        public int mMovieId;
        public String mMovieName = null;
        public List<PackShot> mPackShots = null;
        public String mTrailerUrl = null;
        public String mRating = null;
        public String mSynopsis = null;
        public int mYear = 0;
        public String mDuration = null;
        public List<CastMember> mCastMembers = null;
        public List<CrewMember> mCrewMembers = null;
        public String mCopyRight = null;
        public long mTotalBytes = 0L;
        public String mLastUpdated = null;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // Keys are read in a fixed order with get* calls, which throw JSONException when a key
            // is missing. On such a failure the fields read before it keep their new values and
            // the rest keep their defaults.
            mMovieName = jsonObj.getString(MOVIE_NAME_KEY);
            mTrailerUrl = jsonObj.getString(MOVIE_TRAILER_KEY);

            // Each list is sized to its array's length up front, so an empty array gives an empty
            // list rather than null.
            JSONArray packShotArray = jsonObj.getJSONArray(MOVIE_PACKSHOTS_KEY);
            if (packShotArray != null) {
                int length = packShotArray.length();
                mPackShots = new ArrayList<>(length);
                for (int counter = 0; counter < length; counter++) {
                    JSONObject packShotObject = packShotArray.getJSONObject(counter);
                    PackShot data = new PackShot();
                    data.mPackShotType = packShotObject.getString(MOVIE_PACKSHOT_TYPE_KEY);
                    data.mPackShotUrl = packShotObject.getString(MOVIE_PACKSHOT_URL_KEY);
                    // Width and height must be numeric. getInt throws otherwise, which ends the
                    // whole parse.
                    data.mWidth = packShotObject.getInt(MOVIE_PACKSHOT_WIDTH_KEY);
                    data.mHeight = packShotObject.getInt(MOVIE_PACKSHOT_HEIGHT_KEY);
                    mPackShots.add(data);
                }
            }

            mRating = jsonObj.getString(MOVIE_RATING_KEY);
            mSynopsis = jsonObj.getString(MOVIE_SYNOPSIS_KEY);
            // Year is read as an int, while rating and duration stay as the server's strings.
            mYear = jsonObj.getInt(MOVIE_YEAR_KEY);
            mDuration = jsonObj.getString(MOVIE_DURATION_KEY);

            JSONArray castArray = jsonObj.getJSONArray(MOVIE_CASTS_KEY);
            if (castArray != null) {
                int length = castArray.length();
                mCastMembers = new ArrayList<>(length);
                for (int counter = 0; counter < length; counter++) {
                    JSONObject castObj = castArray.getJSONObject(counter);
                    CastMember data = new CastMember();
                    data.mName = castObj.getString(MOVIE_CAST_NAME_KEY);
                    mCastMembers.add(data);
                }
            }

            JSONArray crewArray = jsonObj.getJSONArray(MOVIE_CREWS_KEY);
            if (crewArray != null) {
                int length = crewArray.length();
                mCrewMembers = new ArrayList<>(length);
                for (int counter = 0; counter < length; counter++) {
                    JSONObject crewObj = crewArray.getJSONObject(counter);
                    CrewMember data = new CrewMember();
                    data.mName = crewObj.getString(MOVIE_CREW_NAME_KEY);
                    data.mRole = crewObj.getString(MOVIE_CREW_ROLE_KEY);
                    mCrewMembers.add(data);
                }
            }

            mCopyRight = jsonObj.getString(MOVIE_COPYRIGHT_KEY);
            // TotalBytes uses getLong, so sizes beyond 2^31-1 bytes (about 2 GB) fit.
            mTotalBytes = jsonObj.getLong(MOVIE_TOTAL_BYTES_KEY);
            mLastUpdated = jsonObj.getString(MOVIE_LAST_UPDATED_KEY);
            // Returns null. Of the parseResponse overrides in these files, only RegisterRequest's
            // returns a value (its nonce).
            return null;
        }

        public static class CastMember implements Serializable {
            private static final long serialVersionUID = 3488026121751956337L;
            public String mName = null;
        }

        public static class CrewMember implements Serializable {
            private static final long serialVersionUID = -6453233399175803347L;
            public String mName = null;
            public String mRole = null;
        }

        /**
         * Shared with MovieOfMonthRequest, which builds its pack-shot list from this same class.
         */
        public static class PackShot implements Serializable {
            private static final long serialVersionUID = 6298731687585528218L;

            public String mPackShotType = null;
            public String mPackShotUrl = null;
            public int mHeight = 0;
            public int mWidth = 0;
        }
    } //end of Response
}
