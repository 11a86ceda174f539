/*
 * Replaces a temporary password with a new one inside a session, sending a nonce. All query values
 * are URL-encoded, and the base ApiDownloadResponse reads only the nonce.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ChangeTemporaryPasswordRequest extends ApiDownloadRequest
{

    private static final String REQUEST_STRING = "ChangeTemporaryPassword?ApiKey=%s&SessionId=%s&NewPassword=%s&ConfirmNewPassword=%s&Nonce=%s";

    public String mNewPassword;

    public ChangeTemporaryPasswordRequest(String mApiKey, String mSessionId, String mNewPassword)
    {
        super(mApiKey, mSessionId);

        this.mNewPassword = mNewPassword;
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        // mNewPassword is sent twice, once as NewPassword and once as ConfirmNewPassword.
        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, encode(mApiKey), encode(mSessionId), encode(mNewPassword), encode(mNewPassword), encode(nonce));

        return queryString;
    }

    /**
     * Form-encodes the value as UTF-8; for example, "p@ss" becomes "p%40ss". A null passes through
     * and prints as "null", and UTF-8 is always available, so the exception branch is not expected
     * to run.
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
        return ServiceConstants.ApiRequestCode.CHANGE_TEMPORARY_PASSWORD.ordinal();
    }
}
