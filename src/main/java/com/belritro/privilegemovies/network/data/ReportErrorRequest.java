/*
 * Sends an error message and a timestamp to the service. The constructor percent-encodes the
 * message, passes the timestamp through verifyTimeStamp, and stores both as final fields.
 * generateHttpRequestUrl only formats these stored values into the query.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ReportErrorRequest extends ApiRequest {
    //ApiKey, ErrorMessage, Timestamp
    private static final String REQUEST_STRING = "ReportError?ApiKey=%s&ErrorMessage=%s&Timestamp=%s";
    public final String mErrorMessage;
    public final String mTimeStamp;

    public ReportErrorRequest(String apiKey, String errorMessage, String timeStamp) {
        super(apiKey);
        // The message is percent-encoded once here, so spaces, "&", "#" or "=" stay in its value.
        String tempMessage = errorMessage;
        try {
            tempMessage = URLEncoder.encode(errorMessage, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //should not come here
        }
        this.mErrorMessage = tempMessage;
        // The timestamp is stored as verifyTimeStamp returns it and is not percent-encoded here,
        // unlike the message.
        mTimeStamp = verifyTimeStamp(timeStamp);
    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        // The nounce argument is not used.
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mErrorMessage, mTimeStamp);
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REPORT_ERROR.ordinal();
    }
}
