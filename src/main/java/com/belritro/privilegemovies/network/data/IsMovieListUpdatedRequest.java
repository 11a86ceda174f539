/*
 * Asks the service whether the movie list is still current for a given timestamp, and reads back
 * one boolean. The constructor passes the timestamp through verifyTimeStamp before keeping it. The
 * URL is built from the API key and that timestamp, and the Response sets mIsUpdated from the
 * reply's UpToDate field.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IsMovieListUpdatedRequest extends ApiRequest {
	
	public final String mTimeStamp;

	public IsMovieListUpdatedRequest(String apiKey, String timeStamp) {
		super(apiKey);
		mTimeStamp = verifyTimeStamp(timeStamp);
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// Locale.ENGLISH fixes the formatting locale; the nonce passed in plays no part in this
		// query.
		return "https://api.service.example/DeviceService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mTimeStamp);
	}	
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.IS_MOVIE_LIST_UP_TO_DATE.ordinal();
	}
	
	
	// ============================ Response implementation ===================
	public static class Response extends ApiRequest.ApiResponse {
		
		private static final String UPDATE_KEY = "UpToDate";
		
		public boolean mIsUpdated;

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// Throws JSONException when UpToDate is absent, leaving mIsUpdated at its default
			// false.
			mIsUpdated = jsonObj.getBoolean(UPDATE_KEY);
			return null;
		}
		
	}

	// ============================ Private constants ===================
	private static final String REQUEST_STRING = "IsMovieListUpToDate?" +
			"ApiKey=%s" + 
			"&Timestamp=%s";
	
}
