/*
 * Renews an existing session and parses the new session id. The API key and the current session id
 * go to ApiDownloadRequest, and generateHttpRequestUrl appends the nonce it is given.
 * Response.parseApiResponse stores the reply's "SessionId".
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewSessionRequest extends ApiDownloadRequest {
    private static final String REQUEST_STRING = "RenewSession?ApiKey=%s&SessionId=%s&Nonce=%s";

    public RenewSessionRequest(String apiKey, String sessionId) {
        super(apiKey, sessionId);
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        // For example, session S and nonce N give "RenewSession?ApiKey=K&SessionId=S&Nonce=N".
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mSessionId, nounce);
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.RENEW_SESSION.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiDownloadResponse {
        public static final String SESSION_ID_KEY = "SessionId";
        public String mSessionId = null;

        @Override
        protected void parseApiResponse(JSONObject jsonObj) throws JSONException {
            // A missing "SessionId" throws JSONException, and mSessionId then stays null.
            mSessionId = jsonObj.getString(SESSION_ID_KEY);
        }
    }
}
