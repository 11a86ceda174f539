/*
 * Changes the password for a session, sending the old and new values with a nonce. Every query
 * value is URL-encoded. The response is the base ApiDownloadResponse, which reads only the nonce.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ChangePasswordRequest extends ApiDownloadRequest
{

    private static final String REQUEST_STRING = "ChangePassword?ApiKey=%s&SessionId=%s&OldPassword=%s&NewPassword=%s&ConfirmNewPassword=%s&Nonce=%s";

    public final String mOldPassword;
    public final String mNewPassword;

    public ChangePasswordRequest(String mApiKey, String mSessionId, String mOldPassword, String mNewPassword)
    {
        super(mApiKey, mSessionId);
        this.mOldPassword = mOldPassword;
        this.mNewPassword = mNewPassword;
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        // The new password fills both NewPassword and ConfirmNewPassword, so the two always match.
        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, encode(mApiKey), encode(mSessionId), encode(mOldPassword), encode(mNewPassword), encode(mNewPassword), encode(nonce));

        return queryString;
    }

    /**
     * Form-encodes the value as UTF-8; for example, "a b&c" becomes "a+b%26c". A null stays null,
     * and String.format then writes the text "null". Every Java platform must support UTF-8, so
     * the exception branch is not expected to run.
     */
    private static String encode(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.CHANGE_PASSWORD.ordinal();
    }
}
