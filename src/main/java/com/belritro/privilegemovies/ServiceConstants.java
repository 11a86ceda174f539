/*
 * Shared constants for the network layer: an enum of API request kinds, the integer response codes
 * that come back in API responses, and the string keys of the white-label info content pages.
 */
package com.belritro.privilegemovies;

public interface ServiceConstants {

    /**
     * One constant for each kind of API call; the order of the constants fixes their ordinals.
     */
    enum ApiRequestCode {
        IS_THIRD_PARTY_ACTIVE,
        IS_INFO_CONTENT_UP_TO_DATE,
        REQUEST_WHITELABEL_SPECIFIC_INFO_CONTENT,
        IS_MOVIE_LIST_UP_TO_DATE,
        REQUEST_MOVIE_LIST,
        GET_MOVIE_OF_THE_MONTH,
        IS_MOVIE_METADATA_UP_TO_DATE,
        REQUEST_MOVIE_METADATA,
        REQUEST_MOVIE_METADATA_USING_DRM_CONTENT_ID,
        REQUEST_PURCHASE_LOCATIONS,
        REQUEST_AGE_CHECK_SETTINGS,
        REGISTER,
        FORGOTTEN_PASSWORD,
        LOGIN,
        REDEEM_VOUCHER,
        CHANGE_PASSWORD,
        CHANGE_TEMPORARY_PASSWORD,
        REQUEST_DOWNLOADED_MOVIES,
        GET_ONE_TIME_LICENSE_REQUEST_CODE,
        REQUEST_LICENSE_URL,
        GET_DOWNLOAD_CREDITS,
        GET_ONE_TIME_DOWNLOAD_REQUEST_CODE,
        DOWNLOAD_MOVIE,
        REPORT_DOWNLOADED_MOVIE,
        RENEW_SESSION,
        REPORT_ERROR,
        REQUEST_LOCATION,
        REQUEST_API_KEY,
        REQUEST_WORDING_CONTENT
    }

    /**
     * Result codes compared with ApiResponse.mResponseCode; REQUEST_SUCCESS (0) is the only
     * success value, as in Radius60PlayerActivity.receivedResponse, and -1 is the generic network
     * error.
     */
    interface CallbackConstants {

        int GENERIC_NETWORK_ERROR = -1;
        int REQUEST_SUCCESS = 0;
        int INVALID_API_KEY = 1;
        int INVALID_TIME_STAMP = 2;
        int PASSWORDS_SUPPLIED_DOES_NOT_MATCH = 3;
        int AGE_NOT_CHECKED = 4;
        int DECLINED_TERMS = 5;
        int DECLINED_PRIVACY = 6;
        int INVALID_EMAIL_FORMAT = 7;
        int API_CALL_FAILURE = 8;
        int INCORRECT_PASSWORD = 9;
        int INVALID_ACCOUNT = 10;
        int INVALID_NOUNCE = 11;
        int INVALID_SESSION_ID = 12;
        int INVALID_ONE_TIME_CODE = 13;
        int INVALID_VOUCHER_CODE = 14;
        int INVALID_PURCHASE_LOCATION = 15;
        int NO_MOVIES_AVAILABLE = 16;
        int NO_PURCHASE_LOCATION_AVAILABLE = 17;
        int NO_STATIC_INFO_CONTENT = 18;
        int NO_DOWNLOAD_CREDITS_AVAILABLE = 19;
        int INVALID_MOVIE_ID = 20;
        int TEMPORARY_PASSWORD_PROVIDED = 21;
        int THIRD_PARTY_SPECIFIED_INACTIVE = 22;
        int NEW_OLD_PASWORD_MATCH = 23;
        int SESSION_EXPIRED = 24;
        int FACEBOOK_LOGIN_FAIL = 25;
        int USER_ALREADY_REGISTERED = 26;
        int INVALID_DRM_CONTENT = 27;
        int INVALID_TERRITORY = 28;
        int NOT_FOUND_FOR_LANGUAGE = 29;
        int INVALID_LANGUAGE = 30;
        int NO_METADATA_FOUND = 31;
    }

    /**
     * Titles used as keys for the white-label info content; they must match the server's titles
     * exactly, spaces and case included.
     */
    interface WhiteLabelType {
        String FAQ = "FAQs";
        /**
         * Holds the HTML entity "&amp;" literally, not a bare '&'.
         */
        String TERMS = "PNY: Terms &amp; Conditions";
        String PRIVACY = "PNY: Privacy Policy";
        String CONTACT_US = "Contact Us";
    }

}
