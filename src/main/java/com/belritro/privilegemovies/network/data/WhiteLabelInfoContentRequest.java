/*
 * Fetches white-label static content: a timestamp plus a list of typed HTML blocks. The request
 * carries only the API key. getResponse returns an empty Response, which parseResponse fills with
 * the "LastUpdated" string and one StaticInfoContent per element of "StaticContents", in array
 * order.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteLabelInfoContentRequest extends ApiRequest {
    private static final String REQUEST_STRING = "RequestWhitelabelSpecificInfoContent?ApiKey=%s";

    public WhiteLabelInfoContentRequest(String apiKey) {
        super(apiKey);
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        // The nounce argument is not used.
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey);
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REQUEST_WHITELABEL_SPECIFIC_INFO_CONTENT.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiResponse {
        private static final String LAST_UPDATED_KEY = "LastUpdated";
        private static final String STATIC_CONTENT_KEY = "StaticContents";
        private static final String STATIC_CONTENT_TYPE_KEY = "Type";
        private static final String STATIC_CONTENT_HTML_CONTENT_KEY = "HTMLContent";
        public String mTimeStamp = null;
        public List<StaticInfoContent> mInfoContentList = null;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // The timestamp is read first, so it is set even if the content array then fails to
            // parse.
            mTimeStamp = jsonObj.getString(LAST_UPDATED_KEY);
            JSONArray jsonArray = jsonObj.getJSONArray(STATIC_CONTENT_KEY);
            // An empty array gives an empty list. An element that lacks "Type" or "HTMLContent"
            // throws JSONException and leaves the list only partly filled.
            if (jsonArray != null) {
                int length = jsonArray.length();
                mInfoContentList = new ArrayList<>(length);
                for (int counter = 0; counter < length; counter++) {
                    JSONObject staticContentObj = jsonArray.getJSONObject(counter);
                    StaticInfoContent data = new StaticInfoContent();
                    data.mType = staticContentObj.getString(STATIC_CONTENT_TYPE_KEY);
                    data.mHtmlContent = staticContentObj.getString(STATIC_CONTENT_HTML_CONTENT_KEY);
                    mInfoContentList.add(data);
                }
            }
            return null;
        }

        /**
         * One block per array entry. mType keeps the server's type string unchanged, and
         * mHtmlContent holds the markup exactly as received.
         */
        public static class StaticInfoContent {
            public String mType = null;
            public String mHtmlContent = null;
        }
    }
}
