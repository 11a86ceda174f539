/*
 * Logs a user in with email and password, optionally with a Facebook token. It reads back the
 * number of available downloads, a session id and a nonce. The constructor URL-encodes the
 * password once, while the email is encoded each time a URL is built. Whether the token is null
 * chooses between two query templates. The Response stores downloads and session and returns the
 * nonce as its parse result.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User login request.
 */
public class LoginRequest extends ApiRequest {

	public final String mEmail;
	public final String mPassword;
	public final String mFaceBookToken;
	
	public LoginRequest(String apiKey, String email, String password, String faceBookToken) {
		super(apiKey);
		mEmail = email;
		// The raw password is the fallback, kept if UTF-8 encoding throws.
		String tempPass = password;
		try {
			tempPass = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException ignored) { }
		mPassword = tempPass;
		mFaceBookToken = faceBookToken;
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		
		StringBuilder builder = new StringBuilder("https://api.service.example/DeviceService.svc/");
		// A null email stays null, and String.format then writes the text null into the query.
		String email = encodeParam(mEmail);
		// A non-null token selects the four-parameter template and is inserted unencoded; with a
		// null token the Token parameter is left out.
		if (mFaceBookToken!= null) {
			builder.append(String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, email, mPassword, mFaceBookToken));
		} else {
			builder.append(String.format(REQUEST_STRING_WITHOUT_FB, mApiKey, email, mPassword));
		}
		
		return builder.toString();
	} 
	
	/**
	 * UTF-8 form encoding, e.g. "a b@c" becomes "a+b%40c"; null passes straight through, and an
	 * encoding failure returns the value unchanged.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ignored) {
			return value;
		}
	}
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.LOGIN.ordinal();
	}
	
	// ============================ Response implementation ===================
	public static class Response extends ApiRequest.ApiResponse {
		
		public int mAvailableDownloads;
		public String mSessionId;
		
		private static final String AVAILABLE_DOWNLOAD_KEY = "AvailableDownloads";
		private static final String SESSION_ID_KEY = "SessionId";
		private static final String NOUNCE_KEY = "Nonce";
		
		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// Fields are set in order, so a missing SessionId or Nonce throws after
			// mAvailableDownloads is already assigned.
			mAvailableDownloads = jsonObj.getInt(AVAILABLE_DOWNLOAD_KEY);
			mSessionId = jsonObj.getString(SESSION_ID_KEY);
			// The nonce is the parse result here, unlike the other responses in this package,
			// which return null.
			return jsonObj.getString(NOUNCE_KEY);
		}
		
	}

	// ============================ Private constants ===================
	
	private static final String REQUEST_STRING = "Login?" +
			"ApiKey=%s" +
			"&" + "Email=%s" +
			"&" + "Password=%s" + 
			"&" + "Token=%s";
	
	private static final String REQUEST_STRING_WITHOUT_FB = "Login?" +
			"ApiKey=%s" +
			"&" + "Email=%s" +
			"&" + "Password=%s";	
	
}
