/*
 * Callbacks for a download's life cycle, each carrying the DownloadItem concerned; errors arrive
 * as an exception, a message, or an API response with its request, and the finish callback passes
 * a hasRights flag.
 */
package com.belritro.privilegemovies.download;

import com.belritro.privilegemovies.network.data.ApiRequest;

public interface DownloadListener
{
    void onDownloadStarted(DownloadItem item);
    void onDownloadResumed(DownloadItem item);
    void onDownloadError(DownloadItem item, Exception exception);
    void onDownloadError(DownloadItem item, String error);
    void onDownloadError(DownloadItem item, ApiRequest.ApiResponse response, ApiRequest apiRequest);
    void onDownloadUpdated(DownloadItem item, String status);
    void onDownloadFinished(DownloadItem item, boolean hasRights);
    void onDownloadPaused(DownloadItem item);
    void onLicenseFinished(DownloadItem item);
    void onWifiLost();
}
