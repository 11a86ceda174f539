/*
 * Callback for the outcome of an ApiRequest: its parsed ApiResponse, a thrown exception, or a
 * failing HTTP status passed as an Apache StatusLine.
 */
package com.belritro.privilegemovies.network;

import com.belritro.privilegemovies.network.data.ApiRequest;

import org.apache.http.StatusLine;

public interface NetworkResponseListener
{
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response);

    public void failedWithException(ApiRequest request, Exception e);

    public void failedWithStatus(ApiRequest request, StatusLine statusLine);
}
