/*
 * Asks the service whether info content is still current for a given timestamp and reads back one
 * boolean. The constructor passes the timestamp through verifyTimeStamp before storing it. The URL
 * carries only the API key and that timestamp. The Response stores the reply's UpToDate flag in
 * mIsUpdated.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IsInfoContentUpdatedRequest extends ApiRequest {
	
	public final String mTimeStamp;

	public IsInfoContentUpdatedRequest(String apiKey, String timeStamp) {
		super(apiKey);
		mTimeStamp = verifyTimeStamp(timeStamp);
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// The nonce argument is not used; the query depends on the key and timestamp alone.
		return "https://api.service.example/DeviceService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mTimeStamp);
	}	
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.IS_INFO_CONTENT_UP_TO_DATE.ordinal();
	}
	
	// ============================ Response implementation ===================
	public static class Response extends ApiRequest.ApiResponse {
		
		private static final String UPDATE_KEY = "UpToDate";
		
		public boolean mIsUpdated;

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// getBoolean throws JSONException if UpToDate is missing or cannot be read as a
			// boolean.
			mIsUpdated = jsonObj.getBoolean(UPDATE_KEY);
			// The parsed flag stays in mIsUpdated; nothing is passed back as the parse result.
			return null;
		}
		
	}

	// ============================ Private constants ===================
	private static final String REQUEST_STRING = "IsInfoContentUpToDate?" +
			"ApiKey=%s" + 
			"&Timestamp=%s";
	
}
