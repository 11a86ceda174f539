/*
 * Lets the user submit a voucher code and, once the server accepts it, refreshes the download
 * credit before leaving the screen. Pressing submit sends a voucher redemption request and shows
 * the loading overlay. That request carries the stored API key, the activity's session id, the
 * device model and the typed text. A successful redemption shows a popup and queues a back press.
 * Dismissing the popup sends a credit request, whose success hides the overlay and queues another
 * back press. Failures and unsuccessful response codes are all handed to the main activity's
 * shared handlers.
 */
package com.belritro.privilegemovies.fragments;

import android.content.Context;
import android.os.Build;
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
import com.belritro.privilegemovies.network.data.GetDownloadCreditRequest;
import com.belritro.privilegemovies.network.data.RedeemVoucherRequest;

import org.apache.http.StatusLine;

public class RedeemFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {
	
	/**
	 * Runs when the success popup is closed. It fetches the download credit with this fragment as
	 * listener, so the reply comes back through receivedResponse. The activity check skips the
	 * request once the fragment is detached.
	 */
	OnDismissedListener dismissListener = new OnDismissedListener() {
		
		@Override
		public void onDismissed() {
			if (getActivity() != null) {
				GetDownloadCreditRequest request = new GetDownloadCreditRequest(DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY), ((PMMainActivity)getActivity()).getSessionId());
				request.responseListener = RedeemFragment.this;
				NetworkManager.addRequest(getActivity(), request);
				((PMMainActivity)getActivity()).showLoadingOverlay();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.redeem, null);
		((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.add_voucher));
		((EditText)view.findViewById(R.id.voucher_text)).setHint(StringManager.getString(StringManager.ID.paste_here));
		((Button)view.findViewById(R.id.submit_button)).setText(StringManager.getString(StringManager.ID.submit));
		view.findViewById(R.id.submit_button).setOnClickListener(this);
		return view;
	}
	
	 //onClick view listeners
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only the submit button is registered in onCreateView, so this is the only case
			// handled.
			case R.id.submit_button:
				InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				EditText et = (EditText) getView().findViewById(R.id.voucher_text);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				// The text is sent as typed, with no trimming or empty check, so an empty field
				// still produces a request.
				String voucher = et.getText().toString();
				// Build.MODEL sends the device model name to the server along with the voucher.
				RedeemVoucherRequest request = new RedeemVoucherRequest(DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY), 
						((PMMainActivity)getActivity()).getSessionId(), Build.MODEL, voucher);
				request.responseListener = this;
				NetworkManager.addRequest(getActivity(), request);
				((PMMainActivity)getActivity()).showLoadingOverlay();
			break;
		}
	}
	
	/*
	 * NETWORK CALLBACKS
	 */

	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		if (getActivity() != null)
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
	}


	@Override
	public void failedWithException(ApiRequest sentRequest,
			Exception exception) {
		if (getActivity() != null)
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure( exception);
	}


	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
		if (getActivity() != null) {
			//parse the response
			if (data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS) {
				// Only the credit refresh started by dismissListener yields this response type.
				// Every other successful response here is taken as the voucher redemption.
				if (data instanceof GetDownloadCreditRequest.Response) {
					((PMMainActivity)getActivity()).hideLoadingOverlay();
					// The back press is posted to the UI thread and rechecks the activity there,
					// since the fragment may be detached or the activity finishing by the time it
					// runs.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (getActivity() != null && ! getActivity().isFinishing()) {
								getActivity().onBackPressed();
							}
						}
					});
				} else {
					((PMMainActivity)getActivity()).hideLoadingOverlay();
					((PMMainActivity)getActivity()).gotoPopup(
							StringManager.getString(StringManager.ID.redeem), 
							StringManager.getString(StringManager.ID.success_remaining), 
							null, 
							dismissListener, 
							null, 
							null, 
							StringManager.getString(StringManager.ID.ok), null);
					// The back press is queued right after the popup is requested, without waiting
					// for the popup to be dismissed.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (getActivity() != null && ! getActivity().isFinishing()) {
								getActivity().onBackPressed();
							}
						}
					});
				}
			} else {
				((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
			}
		}
	}
}
