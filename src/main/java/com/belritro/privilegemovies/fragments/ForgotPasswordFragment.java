/*
 * Requests a password reset email. The email field is prefilled from the stored USER_EMAIL when
 * the remember-me preference is set. On send, the trimmed email is saved back to USER_EMAIL and
 * sent in a ForgotPasswordRequest with the stored local API key and a language from
 * LocationHelper, while a loading overlay is shown. The response callbacks act only while the
 * fragment is attached. On success they read USER_EMAIL again to build the confirmation message,
 * then return to the movie list when it is dismissed.
 */
package com.belritro.privilegemovies.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belritro.privilegemovies.DataManager;
import com.belritro.privilegemovies.LocationHelper;
import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.ServiceConstants;
import com.belritro.privilegemovies.StringManager;
import com.belritro.privilegemovies.fragments.listeners.OnDismissedListener;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.ForgotPasswordRequest;

import org.apache.http.StatusLine;

public class ForgotPasswordFragment extends PMFragment
        implements NetworkResponseListener, View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.forgot_password, null);

        ((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(
                StringManager.ID.forgot_password));

        // The field is kept in a local so the prefill below can set its text.
        EditText emailField = ((EditText)view.findViewById(R.id.email_edit_text));
        emailField.setHint(StringManager.getString(StringManager.ID.email_address));

        // The field is prefilled only when remember-me is true and an email is stored. Otherwise
        // it shows just its hint.
        boolean rememberInfo = DataManager.getBooleanPreference(
                getActivity(), DataManager.REMEMBER_ME);
        if (rememberInfo) {
            String email = DataManager.getStringPreference(getActivity(), DataManager.USER_EMAIL);
            if (email != null) {
                emailField.setText(email);
            }
        }

        ((TextView)view.findViewById(R.id.details_text)).setText(StringManager.getString(StringManager.ID.enter_email));
        ((Button)view.findViewById(R.id.send_button)).setText(
                StringManager.getString(StringManager.ID.send));
        view.findViewById(R.id.send_button).setOnClickListener(this);

        // The activity's header is shown and its deadline text hidden while this screen is up.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);

        return view;
    }

    public void onClick(View v)
    {
        // The send button is the only view wired to this listener.
        switch (v.getId())
        {
            case R.id.send_button:
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                EditText et = (EditText)getView().findViewById(R.id.email_edit_text);
                // The keyboard is dismissed before the text is read so it does not cover the
                // loading overlay or popup that follow.
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                String email = et.getText().toString();
                // Leading and trailing spaces are removed, so the saved and sent address match
                // what the success message later shows.
                if (email != null) {
                    email = email.trim();
                }
                // The address is stored before sending because receivedResponse reads it back from
                // preferences for the confirmation text. It is overwritten even if the request
                // later fails.
                DataManager.setPreference(getActivity(), DataManager.USER_EMAIL, email);

                // Built from the stored API key, the trimmed email and the language that
                // LocationHelper picks for the current locale.
                ForgotPasswordRequest request = new ForgotPasswordRequest(
                        DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY),
                        email,
                        LocationHelper.getLanguageForLocale(getActivity()));

                // The listener is set before queuing so the callbacks below receive the result.
                request.responseListener = this;
                NetworkManager.addRequest(getActivity(), request);

                ((PMMainActivity)getActivity()).showLoadingOverlay();
                break;
        }
    }

    /**
     * Called on an HTTP status failure. The status is forwarded only while attached.
     */
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status)
    {
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
        }
    }

    /**
     * Called when sending throws. The exception is forwarded to the activity only while attached.
     */
    public void failedWithException(ApiRequest sentRequest, Exception status)
    {
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).handleNetworkExceptionFailure(status);
        }
    }

    /**
     * Unlike the failure callbacks, this hides the overlay for every response while attached, then
     * either shows the success popup or delegates to handleNetworkApiResponse.
     */
    public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data)
    {
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).hideLoadingOverlay();

            if (data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS) {
                // email_sent is a format string whose placeholder receives the address saved in
                // onClick.
                String email = StringManager.getString(StringManager.ID.email_sent);
                email = String.format(email, DataManager.getStringPreference(
                        getActivity(), DataManager.USER_EMAIL));
                ((PMMainActivity)getActivity()).gotoPopup(
                        StringManager.getString(StringManager.ID.password),
                        email,
                        null, new OnDismissedListener() {
                            // The popup may be dismissed after the fragment detaches, so the
                            // activity is checked again.
                            public void onDismissed()
                            {
                                if (getActivity() != null) {
                                    ((PMMainActivity)getActivity()).gotoMovieList();
                                }
                            }
                        }, null, null,
                        StringManager.getString(StringManager.ID.ok),
                        null);
            }
            else {
                ((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
            }
        }
    }
}
