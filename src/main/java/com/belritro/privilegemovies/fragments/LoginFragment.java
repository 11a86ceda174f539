/*
 * Presents the login form and, when the login button is pressed, sends a LoginRequest through
 * NetworkManager with this fragment as its response listener. The result comes back through
 * receivedResponse or one of the two failure callbacks. Each of these does nothing once the
 * fragment is no longer attached to an activity. Success and temporary-password responses store
 * login info on PMMainActivity and navigate onward, and all other codes go to the activity's
 * generic handler. The remember checkbox writes the REMEMBER_ME and AUTO_LOGIN preferences
 * together each time its state changes.
 */
package com.belritro.privilegemovies.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.belritro.privilegemovies.DataManager;
import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.ServiceConstants;
import com.belritro.privilegemovies.StringManager;
import com.belritro.privilegemovies.StringManager.ID;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.ApiRequest.ApiResponse;
import com.belritro.privilegemovies.network.data.LoginRequest;

import org.apache.http.StatusLine;

public class LoginFragment extends PMFragment implements NetworkResponseListener,
		OnClickListener, OnCheckedChangeListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the returned view is attached to the container by the
		// fragment machinery.
		View view = inflater.inflate(R.layout.log_in, null);
		
		//strings
		((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.log_in));
        ((TextView)view.findViewById(R.id.forgot_pass_text)).setText(StringManager.getString(ID.forgot_password));
        
        EditText emailEditText = (EditText)view.findViewById(R.id.email_edit_text);
        emailEditText.setHint(StringManager.getString(ID.email_address));
        
		// Read once here and used for two things: prefilling the saved email and setting the
		// checkbox's initial state.
		boolean rememberMe = DataManager.getBooleanPreference(getActivity(), DataManager.REMEMBER_ME);
		if (rememberMe) {
			String savedEmail = DataManager.getStringPreference(getActivity(), DataManager.USER_EMAIL);
			if (savedEmail != null) {
				emailEditText.setText(savedEmail);
			}
		}
		
        ((EditText)view.findViewById(R.id.pass_edit_text)).setHint(StringManager.getString(ID.password));
		DataManager.getBooleanPreference(getActivity(), DataManager.AUTO_LOGIN);

		CheckBox rememberCheckBox = (CheckBox)view.findViewById(R.id.remember_check_box);
		// The listener is attached before setChecked. So setChecked fires onCheckedChanged
		// whenever rememberMe differs from the layout's initial state, which rewrites REMEMBER_ME
		// and sets AUTO_LOGIN to the same value.
		rememberCheckBox.setOnCheckedChangeListener(this);
		rememberCheckBox.setChecked(rememberMe);
		
        ((TextView)view.findViewById(R.id.remember_text)).setText(StringManager.getString(ID.remember_me));
        
        ((Button)view.findViewById(R.id.log_in_button)).setText(StringManager.getString(ID.log_in));
        
        view.findViewById(R.id.log_in_button).setOnClickListener(this);
        view.findViewById(R.id.forgot_pass_text).setOnClickListener(this);
        
        // These ids are looked up in the host activity's layout, not in this fragment's view.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log_in_button:
			// The keyboard is hidden for both fields so it does not cover the loading overlay
			// shown below.
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			
			final EditText emailEditText = (EditText)getView().findViewById(R.id.email_edit_text);
			imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
			
			String email = emailEditText.getText().toString();
			if (email != null) {
				email = email.trim();
			}
			// The email is saved even when the checkbox is unchecked, but it is only prefilled
			// when REMEMBER_ME is true.
			DataManager.setPreference(getActivity(), DataManager.USER_EMAIL, email);
			DataManager.setPreference(getActivity(), DataManager.REMEMBER_ME, ((CheckBox)getView().findViewById(R.id.remember_check_box)).isChecked());
			
			final EditText passEditText = (EditText)getView().findViewById(R.id.pass_edit_text);
			imm.hideSoftInputFromWindow(passEditText.getWindowToken(), 0);
			
			String pass = passEditText.getText().toString();
			if (pass != null) {
				pass = pass.trim();
			}
			
			// The password is written only when remember is checked.
			if (((CheckBox)getView().findViewById(R.id.remember_check_box)).isChecked()) {
				DataManager.setPreference(getActivity(), DataManager.USER_PASSWORD, pass);
			}
			
			// Built from the stored local API key plus the trimmed email and password. The last
			// argument is passed as null.
			LoginRequest request = new LoginRequest(DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY), email, pass, null);
			request.responseListener = this;
			NetworkManager.addRequest(getActivity(), request);
			((PMMainActivity)getActivity()).showLoadingOverlay();
			break;
		
		case R.id.forgot_pass_text:
			((PMMainActivity)getActivity()).gotoForgotPassword();
			break;
		}
	}

	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		// getActivity() returns null if the fragment was detached while the request was in flight,
		// so the callback is dropped.
		if (getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
		}
	}
	
	@Override
	public void failedWithException(ApiRequest sentRequest, Exception exception) {
		if (getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure(exception);
		}
	}

	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiResponse data) {
		if (getActivity() != null) {
			// The cast below assumes the response to a LoginRequest is a LoginRequest.Response.
			if (data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS) {
				LoginRequest.Response responseData = (LoginRequest.Response)data;
				((PMMainActivity)getActivity()).setLoginInfo(responseData.mAvailableDownloads, responseData.mSessionId);
				((PMMainActivity)getActivity()).hideLoadingOverlay();
				((PMMainActivity)getActivity()).gotoMovieList();
				
			} else if (data.mResponseCode == ServiceConstants.CallbackConstants.TEMPORARY_PASSWORD_PROVIDED) {
				LoginRequest.Response responseData = (LoginRequest.Response)data;
				((PMMainActivity)getActivity()).setLoginInfo(responseData.mAvailableDownloads, responseData.mSessionId);
				((PMMainActivity)getActivity()).gotoTemporaryPassword();
				
			} else {
				((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data); //standard, generic error handling
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the remember checkbox is handled; changes from any other button are ignored.
		switch (buttonView.getId()) {
		case R.id.remember_check_box:
			DataManager.setPreference(getActivity(), DataManager.REMEMBER_ME, isChecked);
			DataManager.setPreference(getActivity(), DataManager.AUTO_LOGIN, isChecked);
			break;
		}
	}
}
