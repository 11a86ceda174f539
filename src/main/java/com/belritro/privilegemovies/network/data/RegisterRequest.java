/*
 * Registers a new user account and parses the session id and nonce that the server returns. The
 * constructor percent-encodes the email and both passwords once and stores every field as final.
 * generateHttpRequestUrl only formats those stored values into the query. Response.parseResponse
 * reads the session id and returns the nonce.
 */
package com.belritro.privilegemovies.network.data;

import com.belritro.privilegemovies.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends ApiRequest {
    /**
     * %b renders each flag as "true" or "false", so the server receives text such as
     * "AgeChecked=true&AcceptTCs=false". AppLanguage is inserted as passed in.
     */
    private static final String REQUEST_STRING = "RegisterUser?ApiKey=%s&Email=%s&Password=%s&ConfirmPassword=%s&AgeChecked=%b&AcceptTCs=%b&AcceptPrivacy=%b&AppLanguage=%s";
    public final String mEmail;
    public final String mPassword;
    public final String mConfirmPassword;
    public final boolean mAgeChecked;
    public final boolean mTermsAccepted;
    public final boolean mPrivacyAccepted;
    public final String mLang;

    public RegisterRequest(String apiKey, String email, String password, String confirmPassword, String lang, boolean ageCheck,
                           boolean termsAccepted, boolean privacyAccepted) {
        super(apiKey);
        // The email and passwords are percent-encoded once here, so the URL builder inserts them
        // as they are. For example, "a&b" becomes "a%26b" and cannot split the query.
        String tempPass = password;
        try {
            // If encoding throws, the raw value stays in place: email is reassigned only on
            // success, and tempPass starts out as the raw password.
            email = URLEncoder.encode(email, "UTF-8");
            tempPass = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //should not come here
        }
        this.mEmail = email;
        this.mPassword = tempPass;
        mLang = lang;

        // tempPass is reused here. It is reset to the raw confirmation first, so a failed encode
        // falls back to that value and not to the encoded password.
        tempPass = confirmPassword;
        try {
            tempPass = URLEncoder.encode(confirmPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //should not come here
        }
        this.mConfirmPassword = tempPass;

        this.mAgeChecked = ageCheck;
        this.mTermsAccepted = termsAccepted;
        this.mPrivacyAccepted = privacyAccepted;

    }

    @Override
    public String generateHttpRequestUrl(String nounce) {
        // The nounce argument is not used.
        return "https://api.vendor.example/DeviceService.svc/" +
                String.format(Locale.ENGLISH, REQUEST_STRING, mApiKey, mEmail, mPassword, mConfirmPassword,
                        mAgeChecked, mTermsAccepted, mPrivacyAccepted, mLang);
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REGISTER.ordinal();
    }

    public static class Response extends ApiResponse {
        private static final String AGE_CHECK_NOUNCE_KEY = "Nonce";
        private static final String AGE_CHECK_SEESSION_ID_KEY = "SessionId";
        public String mSessionId = null;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            mSessionId = jsonObj.getString(AGE_CHECK_SEESSION_ID_KEY);
            // Unlike the other parseResponse overrides in these files, this one returns a value,
            // the "Nonce" string. SessionId is read first, so a missing session id throws before
            // the nonce is looked up.
            return jsonObj.getString(AGE_CHECK_NOUNCE_KEY);
        }
    }
}
