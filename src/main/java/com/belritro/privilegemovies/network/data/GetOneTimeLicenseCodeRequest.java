/*
 * Builds the service call that asks for a one-time license request code for one movie within a
 * session, and reads that code back from the reply. The constructor stores the API key and session
 * through the parent and keeps the movie id. generateHttpRequestUrl formats all three with the
 * caller's nonce into a query string, and getResponse supplies the Response that fills
 * mRequestCode from the JSON reply.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneTimeLicenseCodeRequest extends ApiDownloadRequest {
	
	public final int mMovieId;

	public GetOneTimeLicenseCodeRequest(String apiKey, String sessionId, int movieId) {
		super(apiKey, sessionId);
		mMovieId = movieId;
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// Locale.ENGLISH keeps %d in ASCII digits whatever the device locale; for example, movie
		// id 42 with nonce n ends the query with &MovieId=42&Nonce=n.
		return "https://api.service.example/DeviceService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey,
				mSessionId, mMovieId, nounce);
	}	
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}
	
	@Override
	public int getRequestType() {
		// The value sent is the enum constant's ordinal, so it changes if the constants in
		// ApiRequestCode are reordered.
		return ServiceConstants.ApiRequestCode.GET_ONE_TIME_LICENSE_REQUEST_CODE.ordinal();
	}	
	
	// ============================ Response implementation ===================
	
	public static class Response extends ApiDownloadRequest.ApiDownloadResponse {
		
		private static final String REQUEST_CODE_KEY = "RequestCode";
		
		public String mRequestCode;
		
		@Override
		protected void parseApiResponse(JSONObject jsonObj) throws JSONException {
			// getString throws JSONException when RequestCode is absent, and mRequestCode then
			// stays unset.
			mRequestCode = jsonObj.getString(REQUEST_CODE_KEY);
		}
	}	
	
	private static final String REQUEST_STRING = "GetOneTimeLicenseRequestCode?"
			+ "ApiKey=%s" +
			"&" + "SessionId=%s" + 
			"&MovieId=%d" +
			"&" + "Nonce=%s";	

}
