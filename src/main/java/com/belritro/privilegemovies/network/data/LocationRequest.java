/*
 * Builds a signed query to a geolocation service and reads back a short country code. Each URL
 * carries a fixed username, the current time in milliseconds, and a lowercase hex SHA-512 hash of
 * username, time and password. The nonce is ignored, so every call produces a fresh timestamp and
 * hash. The Response keeps only the countryShort value.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRequest extends ApiRequest {
	
	private static final String USERNAME = "YOUR_USERNAME";
	private static final String PASSWORD = "YOUR_PASSWORD";
	private static final String BASE_LOCATION_URL = "http://geo.location.example/api/mylocation?username=" + USERNAME + "&timestamp=";

	public LocationRequest(String apiKey) {
		super(apiKey);
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// The clock is read once so the timestamp parameter and the hashed value match; reading it
		// twice could make them differ.
		String timestamp = "" + System.currentTimeMillis();
		String url = BASE_LOCATION_URL;
		url += timestamp;
		
		url += "&hash=";
		// For timestamp 12345 the URL ends with &timestamp=12345&hash= followed by 128 hex
		// characters.
		url += createHash(timestamp);		
		
		return url;
	}
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_LOCATION.ordinal();
	}	
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}	
	
	public static class Response extends ApiRequest.ApiResponse implements Serializable {
		
		/**
		 * A fixed serialVersionUID keeps serialized Response objects readable while the class
		 * keeps its form.
		 */
		private static final long serialVersionUID = -7799895821703283573L;
		
		private static final String COUNTRY_SHORT = "countryShort";
		private static final String COUNTRY_LONG = "countryLong";
		
		public String countryCode;

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// optString returns an empty string rather than throwing when countryShort is absent.
			countryCode = jsonObj.optString(COUNTRY_SHORT);
			return null;
		}
	}

	/**
	 * Hashes the UTF-8 bytes of username + time + password. Any exception is printed and the
	 * initial empty string is returned, which leaves the hash parameter empty.
	 */
	private String createHash(String time) {
        String s = "";
        try {
        	String stringToEncrypt = new StringBuffer().append(USERNAME).append(time).append(PASSWORD).toString();
        	
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512");
            byte[] bytes = digest.digest(stringToEncrypt.getBytes("UTF-8"));
            // converting a byte array to a hexa decimal string
			String encryptedString = String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
            s = encryptedString.toLowerCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
