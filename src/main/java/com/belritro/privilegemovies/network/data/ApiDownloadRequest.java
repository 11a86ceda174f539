/*
 * Base for requests tied to a session whose responses carry a nonce. ApiDownloadResponse reads the
 * Nonce value first and then calls the parseApiResponse hook, which subclasses override to read
 * their own fields. Because parseResponse is final, that order cannot change.
 */
package com.belritro.privilegemovies.network.data;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiDownloadRequest extends ApiRequest
{

    public String mSessionId;

    public ApiDownloadRequest(String mApiKey, String mSessionId)
    {
        super(mApiKey);

        this.mSessionId = mSessionId;
    }

    @Override
    public ApiResponse getResponse()
    {
        return new ApiDownloadResponse();
    }

    public static class ApiDownloadResponse extends ApiResponse
    {
        public static final String NOUNCE_KEY = "Nonce";

        @Override
        protected final String parseResponse(JSONObject jsonObj) throws JSONException
        {
            // A missing Nonce throws before the hook runs, so no subclass fields are filled.
            String nonce = jsonObj.getString(NOUNCE_KEY);

            parseApiResponse(jsonObj);

            return nonce;
        }

        protected void parseApiResponse(JSONObject jsonObj) throws JSONException
        {

        }
    }

}
