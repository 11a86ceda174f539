/*
 * Tells the service that a movie has been downloaded for a session. The movie id is stored when
 * the request is built. It is then formatted into the query together with the key, the session id
 * and the nonce passed to generateHttpRequestUrl.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

public class ReportMovieDownloadedRequest extends ApiDownloadRequest {
    /**
     * MovieId uses %s on an int, which String.format renders as a plain decimal, such as
     * "MovieId=42".
     */
    private static final String REQUEST_STRING = "ReportMovieDownloaded?ApiKey=%s&SessionId=%s&MovieId=%s&Nonce=%s";
    public final int mMovieId;

    public ReportMovieDownloadedRequest(String apiKey, String sessionId, int movieId) {
        super(apiKey, sessionId);
        this.mMovieId = movieId;
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mSessionId, mMovieId, nounce);
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REPORT_DOWNLOADED_MOVIE.ordinal();
    }
}
