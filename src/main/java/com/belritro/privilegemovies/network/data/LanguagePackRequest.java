/*
 * Requests the wording content for one app language and keeps the returned text. The constructor
 * stores the API key and language. The URL places both into the query, and the Response copies the
 * reply's Content string into mContent.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Language specific wording content request.
 */
public class LanguagePackRequest extends ApiRequest {
	
	/**
	 * Not final, so assigning it after construction changes the next URL that is generated.
	 */
	public String mLanguage;

	public LanguagePackRequest(String apiKey, String language) {
		super(apiKey);
		mLanguage = language;
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// The language goes into AppLanguage exactly as given, without URL encoding, and the nonce
		// is ignored.
		return "https://api.service.example/DeviceService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey,
				mLanguage);
	}	
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_WORDING_CONTENT.ordinal();
	}
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}
	
	// ============================ Response implementation ===================
	public static class Response extends ApiRequest.ApiResponse {
		
		private static final String CONTENT = "Content";
		public String mContent;
		
		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// getString throws JSONException when Content is absent.
			mContent = jsonObj.getString(CONTENT);
			return null;
		}
		
	}
	
	// ============================ Private constants ===================
	
	private static final String REQUEST_STRING = "RequestSpecificWordingContentL?" +
		"ApiKey=%s" +
		"&" + "AppLanguage=%s";

}
