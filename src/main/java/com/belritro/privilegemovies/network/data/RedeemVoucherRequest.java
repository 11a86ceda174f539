/*
 * Redeems a voucher code for a session and device, then parses how many downloads result. As an
 * ApiDownloadRequest it is built with an API key and a session id. The URL also carries the device
 * id, the code and the nonce passed to generateHttpRequestUrl. Response reads its single field
 * through parseApiResponse.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemVoucherRequest extends ApiDownloadRequest {
    private static final String REQUEST_STRING = "RedeemVoucherCode?ApiKey=%s&SessionId=%s&Device=%s&VoucherCode=%s&&Location=%s&Nonce=%s";
    public final String mVoucherCode;
    public final String mDeviceId;

    public RedeemVoucherRequest(String apiKey, String sessionId, String deviceId, String voucherCode) {
        super(apiKey, sessionId);
        this.mVoucherCode = voucherCode;
        this.mDeviceId = deviceId;
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mSessionId, mDeviceId, mVoucherCode,"Other", nounce);
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REDEEM_VOUCHER.ordinal();
    }

    public static class Response extends ApiDownloadResponse {
        private static final String DOWNLOADS_AVAILABLE = "AvailableDownloads";
        public int mDownloadsObtained;

        @Override
        protected void parseApiResponse(JSONObject jsonObj) throws JSONException {
            mDownloadsObtained = jsonObj.getInt(DOWNLOADS_AVAILABLE);
        }
    }
}
