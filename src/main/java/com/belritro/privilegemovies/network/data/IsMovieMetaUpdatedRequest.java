/*
 * Asks the service whether one movie's metadata is still current for a given timestamp. The
 * constructor keeps the movie id and a timestamp passed through verifyTimeStamp.
 * generateHttpRequestUrl fills the template with key, timestamp and id. The Response reads the
 * UpToDate flag into mIsUpdated.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IsMovieMetaUpdatedRequest extends ApiRequest {
	
	public final String mTimeStamp;
	public final int mMovieId;

	public IsMovieMetaUpdatedRequest(String apiKey, int movieId, String timeStamp) {
		super(apiKey);
		mMovieId = movieId;
		mTimeStamp = verifyTimeStamp(timeStamp);
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// Arguments follow the template order: key, timestamp, then the id for %d. An id of 7 ends
		// the query with &MovieId=7, written in ASCII digits because of Locale.ENGLISH.
		return "https://api.service.example/DeviceService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, 
				mApiKey, mTimeStamp, mMovieId);
	}	
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.IS_MOVIE_METADATA_UP_TO_DATE.ordinal();
	}
	
	// ============================ Response implementation ===================
	public static class Response extends ApiRequest.ApiResponse {
		
		private static final String UPDATE_KEY = "UpToDate";
		
		public boolean mIsUpdated;

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// A missing UpToDate key throws JSONException, and mIsUpdated then stays false.
			mIsUpdated = jsonObj.getBoolean(UPDATE_KEY);
			return null;
		}
		
	}

	// ============================ Private constants ===================
	private static final String REQUEST_STRING = "IsMovieMetadataUpToDate?" +
			"ApiKey=%s" + 
			"&Timestamp=%s" +
			"&MovieId=%d";
	
}
