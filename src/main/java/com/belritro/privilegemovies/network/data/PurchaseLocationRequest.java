/*
 * Fetches the list of purchase locations and parses it into id and name pairs. The request carries
 * only the API key. getResponse returns an empty Response, which parseResponse fills with one
 * PurchaseLocation per element of the "PurchaseLocations" array, in the server's order.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLocationRequest extends ApiRequest {
    private static final String REQUEST_STRING = "RequestPurchaseLocations?ApiKey=%s";

    public PurchaseLocationRequest(String apiKey) {
        super(apiKey);
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        // The nounce argument is not used by this query.
        return "https://api.vendor.example/DeviceService.svc/"
                + String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey);
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REQUEST_PURCHASE_LOCATIONS.ordinal();
    }

    public static class Response extends ApiResponse {
        private static final String PURCHASE_LOCATIONS_KEY = "PurchaseLocations";

        private static final String PURCHASE_LOCATION_ID_KEY = "PurchaseLocationId";
        private static final String PURCHASE_LOCATION_NAME_KEY = "PurchaseLocationName";

        public List<PurchaseLocation> mPurchaseLocations = null;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // If "PurchaseLocations" is missing, getJSONArray throws JSONException and
            // mPurchaseLocations stays null. An empty array gives an empty list instead.
            JSONArray purchaseLocArray = jsonObj.getJSONArray(PURCHASE_LOCATIONS_KEY);
            if (purchaseLocArray != null) {
                int length = purchaseLocArray.length();
                mPurchaseLocations = new ArrayList<>(length);
                for (int counter = 0; counter < length; counter++) {
                    JSONObject purchaseLocObject = purchaseLocArray.getJSONObject(counter);
                    PurchaseLocation data = new PurchaseLocation();
                    // Each entry needs both keys. A missing key aborts the whole parse and leaves
                    // the list only partly filled.
                    data.mPurchaseLocationId = purchaseLocObject.getString(PURCHASE_LOCATION_ID_KEY);
                    data.mPurchaseLocationName = purchaseLocObject.getString(PURCHASE_LOCATION_NAME_KEY);
                    mPurchaseLocations.add(data);
                }
            }
            return null;
        }

        /**
         * Plain holder with public fields. Unlike the metadata value classes, it is not
         * Serializable.
         */
        public static class PurchaseLocation {
            public String mPurchaseLocationId = null;
            public String mPurchaseLocationName = null;
        }
    }
}
