/*
 * Base for device-service calls. A subclass builds its URL from a nonce in generateHttpRequestUrl,
 * identifies itself with a request type code and supplies an ApiResponse. parseString on that
 * response reads the response code and error message from the JSON body, runs the subclass parser
 * only for accepted codes, and returns any nonce found. The listener and priority are public
 * fields set by whoever sends the request.
 */
package com.belritro.privilegemovies.network.data;

import android.text.TextUtils;

import com.belritro.privilegemovies.ServiceConstants;
import com.belritro.privilegemovies.network.NetworkResponseListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest
{
    /**
     * A lower value means lower priority, and requests default to REGULAR_PRIORITY.
     */
    public static final int REGULAR_PRIORITY = 1;
    public static final int LOW_PRIORITY = 0;
    protected static final String BASE_URL = "https://api.movie-promo.com/DeviceService.svc/";

    public final String mApiKey;

    public NetworkResponseListener responseListener;
    public int priority = REGULAR_PRIORITY;
    private String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";


    public ApiRequest(String mApiKey)
    {
        this.mApiKey = mApiKey;
    }

    abstract public String generateHttpRequestUrl(String nonce);

    abstract public int getRequestType();

    public ApiResponse getResponse()
    {
        return new ApiResponse();
    }

    /**
     * Returns the given stamp unchanged unless it is null or empty; in that case it formats the
     * current device time with DATE_FORMAT, with no zone or milliseconds, and Locale.US keeps the
     * digits ASCII.
     */
    protected String verifyTimeStamp(String timeStamp)
    {
        if (TextUtils.isEmpty(timeStamp))
        {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            timeStamp = formatter.format(new Date());
        }

        return timeStamp;
    }

    public static class ApiResponse
    {
        // KEYS
        public final static String ERROR_MESSAGE_KEY = "ErrorMessage";
        public final static String RESPONSE_CODE_KEY = "ResponseCode";

        public int mResponseCode;
        public String mErrorMessage;

        /**
         * Hook for subclasses; it returns the nonce if the response carries one, or null
         * otherwise.
         */
        protected String parseResponse(JSONObject jsonObj) throws JSONException
        {
            return null;
        }

        /**
         * Never throws: malformed JSON or a failing subclass parser sets GENERIC_NETWORK_ERROR and
         * a fixed message, overwriting any code already read, and the method returns null.
         */
        public final String parseString(String response)
        {
            String nonce = null;

            try
            {
                JSONObject jsonObj = new JSONObject(response);

                // A body without ResponseCode counts as success; for example, "{}" parses to
                // REQUEST_SUCCESS with an empty error message.
                mResponseCode = jsonObj.optInt(RESPONSE_CODE_KEY,
                        ServiceConstants.CallbackConstants.REQUEST_SUCCESS);
                mErrorMessage = jsonObj.optString(ERROR_MESSAGE_KEY, "");

                // For any other code, the subclass fields stay at their defaults and the nonce
                // stays null.
                if (! isInvalidRequest(mResponseCode))
                {
                    nonce = parseResponse(jsonObj);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                mResponseCode = ServiceConstants.CallbackConstants.GENERIC_NETWORK_ERROR;
                mErrorMessage = "There seems to be a network failure please try after some time.";
            }

            return nonce;
        }

        /**
         * Only REQUEST_SUCCESS and TEMPORARY_PASSWORD_PROVIDED count as valid codes.
         */
        private boolean isInvalidRequest(int responseCode)
        {
            switch (responseCode)
            {
                case ServiceConstants.CallbackConstants.REQUEST_SUCCESS:
                case ServiceConstants.CallbackConstants.TEMPORARY_PASSWORD_PROVIDED:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Does nothing by default.
         */
        public void cacheRequest()
        {

        }
    }
}
