/*
 * Loads the app's localized strings from a JSON object and serves them by enum key. initManager
 * reads a cached file named after the locale's language if there is one, and otherwise a bundled
 * asset named "<language in lower case>.json". It decodes the bytes as UTF-16BE and stores one
 * string per ID in a list indexed by the ID's ordinal. getString reads from that list, so
 * initManager must run first. Any key missing from the JSON, and every key if loading fails, maps
 * to "".
 */
package com.belritro.privilegemovies;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class StringManager {

    /**
     * Indexed by ID ordinal; the capacity is only a starting size, since initManager adds one
     * entry per ID.
     */
    private static List<String> stringData = new ArrayList<String>(ID.COUNT_ALWAYS_LAST.ordinal());

    public static void initManager(Context context) {

        JSONObject stringJSON = new JSONObject();

        try {
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            String lang = LocationHelper.getLanguageForLocale(context);
            String fileName = lang.toLowerCase(Locale.ENGLISH) + ".json";
            // The cached file uses the language name as returned, with no lower-casing and no
            // ".json", unlike the asset name.
            File cachedLang = new File(context.getCacheDir(), lang);
            InputStream is;

            if (cachedLang.exists()) {
                is = new FileInputStream(cachedLang);
            } else {
                is = context.getResources().getAssets().open(fileName);
            }

            int bufSize = 1024;
            byte[] buffer = new byte[bufSize];

            for (int amountRead = is.read(buffer); amountRead != -1; amountRead = is.read(buffer)) {
                builder.write(buffer, 0, amountRead);
            }
            // Both sources must be encoded as UTF-16BE. The whole file is decoded at once, so no
            // character is split between reads.
            stringJSON = new JSONObject(new String(builder.toByteArray(), Charset.forName("UTF-16BE")));
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rebuilt from scratch on each call, so calling initManager again after a language change
        // replaces every entry.
        stringData.clear();

        for (StringManager.ID id : StringManager.ID.values()) {
            // The enum constant's name is the JSON key; values() is in ordinal order, so entry i
            // belongs to the ID with ordinal i.
            stringData.add(stringJSON.optString(id.name(), ""));
        }
    }

    public static String getString(ID id) {
        int index = id.ordinal();
        // Returns "" when initManager has not run yet, because the list is still empty.
        return index > -1 && index < stringData.size() ? stringData.get(index) : "";
    }

    /**
     * Each constant's name is looked up as a key in the language JSON, so renaming a constant
     * needs the same change in every language file.
     */
    public enum ID {
        // Account Activity
        verify_age_and_accept,
        example_email,
        paste_here,

        // MainMenuActivity
        app_title,
        coming_soon,
        watch_trailer,
        redeem,
        exclusivity_details,
        browse_movies,

        // AddVoucherActivity
        redeem_movie,
        email_address,
        password,
        log_in,
        remember_me,
        create_account,
        forgot_password,

        // Side Menu
        welcome,
        help,
        account,
        about,
        change_password,
        logout,
        download_to_device,
        delete_download,

        // Forgot password
        new_password,
        current_password,
        send,
        reenter_new_password,

        // Voucher entry activity
        enter_email,
        cannot_find_voucher_details,
        cannot_find_code,
        redeem_success,
        download_movie,
        not_now,
        sorry_redeem_failed,
        try_again,
        oops_redemption_problem,
        sphe,
        ee,

        // portrait
        terms,
        privacy,
        faqs,
        available_date,
        support_contact,
        voucher_code,

        // create account
        reenter_password,
        invalid_email,
        password_match_fail,
        password_format_hint,

        // Continue download activity
        redeem_deadline,
        download_prep,
        start_download,
        download_later,
        last_credit_warning,
        yes,
        no,
        about_to_redeem,

        // misc
        cancel,
        success_remaining,
        email_confirmation,
        email_sent,


        //movie details
        ok,
        password_saved,
        new_password_saved,
        delete_confirm,
        delete_from_device,

        delete,
        add_voucher,
        submit,
        movie_credits_left,
        movie_credits,
        pause,

        resume,

        account_created,

        please_connect,

        continue_download,

        play,

        video_error,
        save,
        download,
        downloading,
        paused,
        error,
        starring,
        synopsis,
        director,

        // NETWORK ERRORS
        general_network_error,
        network_error,
        check_connection,
        generic_network_failure,
        session_expired_error,
        territory_support_error,
        request_error,
        request_time_error,
        movie_unavailable,


        // LOGIN SCREEN
        login_to_complete,
        lang_unavailble,
        service_unavailble,
        incorrect_password,
        account_not_found,
        invalid_code,
        no_credits,
        temporary_password,
        password_used,
        already_registered,
        language_not_found,
        territory_not_found,
        content_not_found,

        //DOWNLOAD
        not_enough_space,

        // URLS
        forgot_password_link,
        faqs_link,
        contact_address,
        terms_of_use,
        privacy_link,
        terms_link,

        wifi_lost,
        warning,
        low_battery_warning,
        terms_not_accepted,

        download_to_sd_card,
        download_to_internal,
        download_saved_to_sd_card,
        download_saved_to_internal,
        acquiring_license,
        sd_card_removed,
        banner_text,

        /**
         * Must stay the last constant so that its ordinal equals the number of real IDs; it is
         * also looked up as a JSON key like the others.
         */
        COUNT_ALWAYS_LAST
    }

}
