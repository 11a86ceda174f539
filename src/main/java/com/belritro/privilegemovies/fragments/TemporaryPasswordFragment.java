/*
 * Has the user replace a temporary password. When save is pressed, the new password and its
 * confirmation are read, and only a matching pair is sent to the server. The change request
 * carries the stored API key and the activity's session id, and the loading overlay is shown while
 * it runs. A successful reply hides the overlay and shows a confirmation popup whose dismissal
 * moves to the movie list. A mismatch shows an error popup and sends nothing. Failures and
 * unsuccessful response codes go to the main activity's shared handlers.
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
import com.belritro.privilegemovies.network.data.ChangeTemporaryPasswordRequest;

import org.apache.http.StatusLine;

public class TemporaryPasswordFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.temporary_password, null);
		((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.change_password));
		((TextView)view.findViewById(R.id.details_text)).setText(StringManager.getString(StringManager.ID.temporary_password));
		((EditText)view.findViewById(R.id.new_edit_text)).setHint(StringManager.getString(StringManager.ID.new_password));
		((EditText)view.findViewById(R.id.confirm_edit_text)).setHint(StringManager.getString(StringManager.ID.reenter_new_password));
		((Button)view.findViewById(R.id.save_button)).setText(StringManager.getString(StringManager.ID.save));
		view.findViewById(R.id.save_button).setOnClickListener(this);
		return view;
	}
	
	 //onClick view listeners
	@Override
	public void onClick(View v) {
		// Only the save button is registered in onCreateView, so this is the only case handled.
		switch (v.getId()) {
			case R.id.save_button:
				InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				EditText et = (EditText) getView().findViewById(R.id.new_edit_text);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				String newPassword = et.getText().toString();
				
				et = (EditText) getView().findViewById(R.id.confirm_edit_text);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				String confirmPassword = et.getText().toString();
				
				// Only equality is checked, with no length or empty test, so two empty fields pass
				// and an empty password is sent. Example: "abc" and "abd" show the mismatch popup,
				// while "abc" twice sends the request.
				if (confirmPassword != null && confirmPassword.equals(newPassword)) {
					// The request carries only the new password along with the key and session id;
					// the current temporary password is not entered on this screen.
					ChangeTemporaryPasswordRequest request = new ChangeTemporaryPasswordRequest(DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY), 
							((PMMainActivity)getActivity()).getSessionId(), newPassword);
					request.responseListener = this;
					NetworkManager.addRequest(getActivity(), request);
					((PMMainActivity)getActivity()).showLoadingOverlay();
				} else {
					((PMMainActivity)getActivity()).gotoPopup(
							StringManager.getString(StringManager.ID.error), 
							StringManager.getString(StringManager.ID.password_match_fail), 
							null, 
							null, 
							null, 
							null, 
							StringManager.getString(StringManager.ID.ok), null);
				}
			break;
		}
	}
	
	/*
	 * NETWORK CALLBACKS
	 */

	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		// This class does not hide the overlay on failure; the activity's handler decides what the
		// user sees.
		if (getActivity() != null)
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
	}


	@Override
	public void failedWithException(ApiRequest sentRequest,
			Exception status) {
		if (getActivity() != null)
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure( status);
	}


	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
		// Any successful response is taken as the password change, since this fragment sends no
		// other request.
		if (getActivity() != null) {
			//parse the response
			if (data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS) {
				((PMMainActivity)getActivity()).hideLoadingOverlay();
				((PMMainActivity)getActivity()).gotoPopup(
						StringManager.getString(StringManager.ID.change_password), 
						StringManager.getString(StringManager.ID.new_password_saved), 
						null, 
						new OnDismissedListener() {

							@Override
							public void onDismissed() {
								// Navigation waits for the popup to be dismissed and is skipped if
								// the fragment has been detached by then.
								if (getActivity() != null)
									((PMMainActivity)getActivity()).gotoMovieList();
							}
						}, 
						null, 
						null, 
						StringManager.getString(StringManager.ID.ok), null);
			} else {
				((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
			}
		}
	}
}
