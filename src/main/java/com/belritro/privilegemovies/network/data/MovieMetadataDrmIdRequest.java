/*
 * Requests movie metadata by DRM content id rather than by numeric movie id. It passes -1 as the
 * movie id to MovieMetadataRequest, builds its own URL from the key and DRM content id, and
 * reports its own request type. It does not override getResponse, so response parsing comes from
 * the parent.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

/**
 * Movie metadata using DRM id request.
 */
public class MovieMetadataDrmIdRequest extends MovieMetadataRequest {

	public final String mDrmContent;
	public final String mMoviePath;

	public MovieMetadataDrmIdRequest(String apiKey, String drmContent, String moviePath,
			String appLang) {
		// -1 fills the parent's movie-id slot; the URL built here uses the DRM content id instead.
		super(apiKey, -1, appLang);
		mDrmContent = drmContent;
		mMoviePath = moviePath;
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		// The DRM content id is inserted as given, without encoding, and the nonce is not used.
		return "https://api.service.example/DeviceService.svc/"
				+ String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mDrmContent);
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_MOVIE_METADATA_USING_DRM_CONTENT_ID.ordinal();
	}

	// ============================ Private constants ===================

	private static final String REQUEST_STRING = "RequestMovieMetaDataUsingDRMContentID?"
			+ "ApiKey=%s" + "&DrmContentId=%s";	
}
