/*
 * Fetches the movie catalogue for a movie language and an app language. The constructor stores
 * both languages, and the URL puts them beside the API key. The Response turns each element of the
 * reply's Movies array into a MovieItem, in array order, then reads the LastUpdated timestamp.
 * Only after both steps succeed does it call cacheRequest.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Movie list request.
 */
public class MovieListRequest extends ApiRequest {
	
	private String mMovieLang;
	private String mAppLang;
	
	public MovieListRequest(String apiKey, String movieLang, String appLang) {
		super(apiKey);
		mMovieLang = movieLang;
		mAppLang = appLang;
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// Both languages are inserted as given, without URL encoding; the nonce is unused.
		return "https://api.service.example/DeviceService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, 
						mMovieLang, mAppLang );
	}
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_MOVIE_LIST.ordinal();
	}
	
	@Override
	public ApiRequest.ApiResponse getResponse() {
		return new Response();
	}	
	
	
	// ============================ Response implementation ===================
	public static class Response extends ApiRequest.ApiResponse {
		
		public String mTimeStamp;
		
		public List<MovieItem> mMoviesList;
		
		private static final String LAST_UPDATED_KEY = "LastUpdated";
		
		private static final String MOVIES_LIST_KEY = "Movies";
		private static final String MOVIES_LIST_TITLE_KEY = "Title";
		private static final String MOVIES_LIST_ID_KEY = "Id";
		private static final String MOVIES_LIST_THUMBNAIL_KEY = "ThumbnailURL";
		private static final String IS_AVAILABLE_KEY = "IsAvailable";
		
		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			JSONArray jsonArray = jsonObj.getJSONArray(MOVIES_LIST_KEY);
			if (jsonArray != null) {
				int length = jsonArray.length();
				// The list is sized to the array length; a reply with three movies yields three
				// items in the same order.
				mMoviesList = new ArrayList<MovieItem>(length);
				for (int counter = 0; counter < length; ++counter) {
					
					JSONObject movieObject = jsonArray.getJSONObject(counter);
					
					MovieItem data = new MovieItem();
					
					// Only id, thumbnail, title and availability are set here; download counts and
					// the redeemed flag keep their defaults until updateDownload runs.
					data.mMovieId = movieObject.getInt(MOVIES_LIST_ID_KEY);
					data.mThumbnailUrl = movieObject.getString(MOVIES_LIST_THUMBNAIL_KEY);
					data.mTitle = movieObject.getString(MOVIES_LIST_TITLE_KEY);	
					// A missing IsAvailable counts as true, so such a movie is not treated as
					// coming soon.
					data.mIsAvailable = movieObject.optBoolean(IS_AVAILABLE_KEY, true);
					
					mMoviesList.add(data);
				}
				
			}
			
			// LastUpdated is read after the list is built; if it is missing, JSONException is
			// thrown with mMoviesList already filled and cacheRequest never runs.
			mTimeStamp = jsonObj.getString(LAST_UPDATED_KEY);
			
			// Make sure we proceed only if JSON was parsed correctly
			cacheRequest();
			
			return null;
		}

	}
	
	// ============================ Private constants ===================
	
	private static final String REQUEST_STRING = "RequestMovieListL?" +
		"ApiKey=%s" +
		"&" + "MovieLanguage=%s" +
		"&" + "AppLanguage=%s";

}
