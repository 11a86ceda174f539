/*
 * Asks the service for a license URL within a session, given a license request code. The parent
 * holds the API key and session id, and this class keeps the code and a movie id.
 * generateHttpRequestUrl combines key, session, code and the caller's nonce into the query. The
 * Response, parsed through the download-response path, stores the reply's Url value in
 * mLicenceUrl.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseUrlRequest extends ApiDownloadRequest {
	
	public final String mLicenceRequestCode;
	public final int mMovieId;

	public LicenseUrlRequest(String apiKey, String sessionId, String licenceCode, int movieId) {
		super(apiKey, sessionId);
		mLicenceRequestCode = licenceCode;
		mMovieId = movieId;
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// Arguments map in order to ApiKey, SessionId, LicenseRequestCode and Nonce; the code is
		// inserted as given, not URL-encoded.
		return "https://api.service.example/DeviceService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey,
				mSessionId, mLicenceRequestCode, nounce);
	}	
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}
	
	@Override
	public int getRequestType() {
		// The request type is the ordinal of REQUEST_LICENSE_URL, so it depends on the declaration
		// order of that enum.
		return ServiceConstants.ApiRequestCode.REQUEST_LICENSE_URL.ordinal();
	}
	
	
	// ============================ Response implementation ===================
	public static class Response extends ApiDownloadRequest.ApiDownloadResponse {
		
		private static final String LICENCE_URL_KEY = "Url";
		
		public String mLicenceUrl;
		
		@Override
		protected void parseApiResponse(JSONObject jsonObj) throws JSONException {
			// Throws JSONException if Url is missing, leaving mLicenceUrl null.
			mLicenceUrl = jsonObj.getString(LICENCE_URL_KEY);
		}
		
	}
	
	// ============================ Private constants ===================
	
	private static final String REQUEST_STRING = "GetLicenseUrl?" +
			"ApiKey=%s" +
			"&" + "SessionId=%s" + 
			"&LicenseRequestCode=%s" +
			"&" + "Nonce=%s";	
}
