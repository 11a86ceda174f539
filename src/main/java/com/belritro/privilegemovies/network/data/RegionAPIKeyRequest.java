/*
 * Exchanges a master API key and a territory for a region-specific API key. The constructor's key
 * is sent as MasterApiKey, and generateHttpRequestUrl ignores its nounce argument.
 * Response.parseResponse stores the reply's "ApiKey" string in mAPIKey.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionAPIKeyRequest extends ApiRequest {
    /**
     * The territory is inserted as passed in: Territory "GB" gives
     * "GetAPIKey?MasterApiKey=K&Territory=GB".
     */
    private static final String REQUEST_STRING = "GetAPIKey?MasterApiKey=%s&Territory=%s";
    private String mTerritory = null;

    public RegionAPIKeyRequest(String apiKey, String Territory) {
        super(apiKey);
        this.mTerritory = Territory;
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mTerritory);
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REQUEST_API_KEY.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiResponse {
        private static final String API_KEY = "ApiKey";
        public String mAPIKey = null;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // getString throws JSONException if "ApiKey" is absent, and mAPIKey then stays null.
            mAPIKey = jsonObj.getString(API_KEY);
            return null;
        }
    }
}
