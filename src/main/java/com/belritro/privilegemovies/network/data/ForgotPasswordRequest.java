/*
 * Asks the service to handle a forgotten password for an email address, in a given language. It
 * needs no session or nonce and encodes every query value as UTF-8. It uses the base ApiResponse,
 * which reads only the response code and error message.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ForgotPasswordRequest extends ApiRequest
{
    private static final String REQUEST_STRING = "ForgottenPassword?ApiKey=%s&Email=%s&AppLanguage=%s";

    public final String mEmail;
    public final String mLang;

    public ForgotPasswordRequest(String apiKey, String email, String language)
    {
        super(apiKey);

        this.mEmail = email;
        this.mLang = language;
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String queryString = BASE_URL;

        // The nonce argument is ignored; an email such as "user+tag@host" is sent as
        // "user%2Btag%40host".
        queryString += String.format(Locale.ENGLISH, REQUEST_STRING, encode(mApiKey), encode(mEmail), encode(mLang));

        return queryString;
    }

    /**
     * A null passes through and prints as "null"; UTF-8 is always supported, so the exception
     * branch is not expected to run.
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
        return ServiceConstants.ApiRequestCode.FORGOTTEN_PASSWORD.ordinal();
    }
}
