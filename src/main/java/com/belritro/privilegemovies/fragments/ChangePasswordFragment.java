/*
 * Lets a logged-in user change their password. onCreateView labels the three password fields and
 * the save button. On save, onClick reads all three fields and either shows a mismatch popup or
 * queues a ChangePasswordRequest through NetworkManager, with this fragment as its listener and a
 * loading overlay shown. The NetworkResponseListener callbacks then deliver the outcome, and each
 * one does nothing if the fragment is no longer attached to an activity. On success a confirmation
 * popup appears, and dismissing it returns to the movie list.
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
import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.ServiceConstants;
import com.belritro.privilegemovies.StringManager;
import com.belritro.privilegemovies.fragments.listeners.OnDismissedListener;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.ChangePasswordRequest;

import org.apache.http.StatusLine;

public class ChangePasswordFragment extends PMFragment
        implements NetworkResponseListener, View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.change_password, null);

        ((TextView)view.findViewById(R.id.title_text)).setText(
                StringManager.getString(StringManager.ID.change_password));

        ((EditText)view.findViewById(R.id.current_edit_text)).setHint(
                StringManager.getString(StringManager.ID.current_password));
        ((EditText)view.findViewById(R.id.new_edit_text)).setHint(
                StringManager.getString(StringManager.ID.new_password));
        ((EditText)view.findViewById(R.id.confirm_edit_text)).setHint(
                StringManager.getString(StringManager.ID.reenter_new_password));

        ((Button)view.findViewById(R.id.save_button)).setText(
                StringManager.getString(StringManager.ID.save));
        view.findViewById(R.id.save_button).setOnClickListener(this);

        return view;
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.save_button:
                // The keyboard is dismissed using each field's window token before that field's
                // text is read.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                EditText et = (EditText)getView().findViewById(R.id.current_edit_text);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                String oldPassword = et.getText().toString();

                et = (EditText)getView().findViewById(R.id.new_edit_text);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                String newPassword = et.getText().toString();

                et = (EditText)getView().findViewById(R.id.confirm_edit_text);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                String confirmPassword = et.getText().toString();

                // Only the new password and its confirmation are compared. For example, "abc"
                // against "abd" shows the error popup and sends nothing, while two empty fields
                // count as a match. The current password is sent as typed.
                if (confirmPassword == null || !confirmPassword.equals(newPassword)) {
                    ((PMMainActivity)getActivity()).gotoPopup(
                            StringManager.getString(StringManager.ID.error),
                            StringManager.getString(StringManager.ID.password_match_fail),
                            null, null, null, null,
                            StringManager.getString(StringManager.ID.ok),
                            null);
                }
                else {
                    // The request carries the stored local API key, the activity's session id, and
                    // the old and new passwords.
                    ChangePasswordRequest request = new ChangePasswordRequest(
                            DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY),
                            ((PMMainActivity)getActivity()).getSessionId(),
                            oldPassword, newPassword);

                    // The listener is set before the request is queued, so the result callbacks
                    // below reach this fragment.
                    request.responseListener = this;
                    // On success, receivedResponse hides the loading overlay shown next. The other
                    // outcomes are passed to the activity's handlers.
                    NetworkManager.addRequest(getActivity(), request);

                    ((PMMainActivity)getActivity()).showLoadingOverlay();
                }
                break;
        }
    }

    /**
     * Called when the request fails with an HTTP status line. The status is passed to the activity
     * only while the fragment is still attached.
     */
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status)
    {
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
        }
    }

    /**
     * Called when sending the request throws. The exception, despite its parameter name, is
     * forwarded to the activity's exception handler.
     */
    public void failedWithException(ApiRequest sentRequest, Exception status)
    {
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).handleNetworkExceptionFailure(status);
        }
    }

    /**
     * A success code hides the overlay and shows the confirmation popup. Any other code is passed
     * with the request to handleNetworkApiResponse.
     */
    public void receivedResponse(final ApiRequest sentRequest, ApiRequest.ApiResponse data)
    {
        if (getActivity() != null) {
            if (data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS) {
                ((PMMainActivity)getActivity()).hideLoadingOverlay();
                ((PMMainActivity)getActivity()).gotoPopup(
                        StringManager.getString(StringManager.ID.change_password),
                        StringManager.getString(StringManager.ID.new_password_saved),
                        null, new OnDismissedListener() {
                            // The popup can be dismissed after the fragment has detached, so the
                            // activity is checked again before navigating.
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
