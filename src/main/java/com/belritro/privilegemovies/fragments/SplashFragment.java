/*
 * Runs the start-up sequence: it resolves a region API key from the user's country, downloads the
 * matching language pack, and after a minimum splash time moves to the movie list or the login
 * screen. The country is tried first from the SIM, then from a GPS fix, then from an IP lookup.
 * requestType records which source the current region request came from. Every request uses this
 * fragment as listener, so replies from all steps arrive in the same callbacks and are told apart
 * by request or response type. Failures that cannot fall back show an error popup whose dismissal
 * finishes the activity.
 */
package com.belritro.privilegemovies.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.belritro.privilegemovies.network.data.LanguagePackRequest;
import com.belritro.privilegemovies.network.data.LocationRequest;
import com.belritro.privilegemovies.network.data.RegionAPIKeyRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.http.StatusLine;

public class SplashFragment extends PMFragment implements NetworkResponseListener, LocationHelper.LocationUpdateListener {
	
	/**
	 * Time the view was created. The timer task subtracts it so the splash lasts about 3000 ms in
	 * total, however long the network steps take.
	 */
	long splashStart;
	private static final int SIM_LOOKUP = 0; 
	private static final int GPS_LOOKUP = 1; 
	private static final int IP_LOOKUP = 2; 
	/**
	 * Moves from SIM_LOOKUP to GPS_LOOKUP in receivedLocation, and to IP_LOOKUP when the IP
	 * request is sent. Once it is at IP_LOOKUP, a failed region request no longer falls back.
	 */
	int requestType = SIM_LOOKUP;
	/**
	 * Country code sent with the region request. LocationHelper saves it once the key lookup ends,
	 * whether the lookup succeeded or ran out of sources.
	 */
	String isoLocation = "";
	
	AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

		@Override
		protected Object doInBackground(Object... params) {
			long timeElapsed = System.currentTimeMillis() - splashStart;
			// Example: if 1200 ms passed since splashStart, the task sleeps 1800 ms. If more than
			// 3000 ms passed, remaining is negative, Thread.sleep throws IllegalArgumentException,
			// and the empty catch lets the task finish at once.
			long remaining = 3000 - timeElapsed;
			try {
				Thread.sleep(remaining);
			} catch (Exception e) {}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (getActivity() != null) {
				// isLoggedIn is read when the sleep ends, so the choice reflects whatever the
				// network steps have stored by then.
				if (((PMMainActivity)getActivity()).isLoggedIn()) {
					((PMMainActivity)getActivity()).gotoMovieList();
				} else {
					((PMMainActivity)getActivity()).gotoLogin();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().findViewById(R.id.header_layout).setVisibility(View.GONE);
		getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.splash, null);
		
		splashStart = System.currentTimeMillis();
		
		// The same task is also started after the language pack and on the offline path, so it is
		// only started while it has not run yet: a task runs once.
		if (task.getStatus() == AsyncTask.Status.PENDING) {
			task.execute(null, null);
		}
		
		isoLocation = LocationHelper.getSimLocation(getActivity());
		// Region and location requests use the app key from resources, not the stored regional
		// key.
		RegionAPIKeyRequest request = new RegionAPIKeyRequest(getString(R.string.api_key), isoLocation);
		request.responseListener = this;
		NetworkManager.addRequest(getActivity(), request);
		return view;
	}
	
	/*
	 * NETWORK CALLBACKS
	 */

	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		if (getActivity() != null) {
			// A failed region request first tries the next location source. locationStep returns
			// true when it started one, so no error is shown yet.
			if (sentRequest instanceof RegionAPIKeyRequest) {
				if (locationStep()) {
					return;
				} else {
					LocationHelper.saveISOLocation(getActivity(), isoLocation);
				}
			} else if (sentRequest instanceof LanguagePackRequest) {
				// StringManager is initialised before the popup below reads its strings.
				StringManager.initManager(getActivity());
			}
			((PMMainActivity)getActivity()).gotoPopup(
					StringManager.getString(StringManager.ID.error), 
					"" + status.getReasonPhrase(), 
					null, 
					new OnDismissedListener() {
						public void onDismissed() {
							if (getActivity() != null)
								getActivity().finish();
						}
					}, 
					null, 
					null, 
					StringManager.getString(StringManager.ID.ok), null);
		}
	}


	@Override
	public void failedWithException(ApiRequest sentRequest,
			Exception exception) {
		if (getActivity() != null) {
			if (sentRequest instanceof RegionAPIKeyRequest) {
				if (locationStep()) {
					return;
				} else {
					LocationHelper.saveISOLocation(getActivity(), isoLocation);
				}
			} else if (sentRequest instanceof LanguagePackRequest) {
				StringManager.initManager(getActivity());
			}
			// A host lookup failure with both an API key and a session id already stored lets the
			// timer task carry start-up on instead of showing the error popup.
			if (exception instanceof UnknownHostException && ! DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY).equals("") &&
					! DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).equals("")) {
				if (task.getStatus() == AsyncTask.Status.PENDING) {
					task.execute(null, null);
				}
			} else {
				((PMMainActivity)getActivity()).gotoPopup(
						StringManager.getString(StringManager.ID.error), 
						StringManager.getString(StringManager.ID.generic_network_failure), 
						null, 
						new OnDismissedListener() {
							public void onDismissed() {
								if (getActivity() != null)
									getActivity().finish();
							}
						}, 
						null, 
						null, 
						StringManager.getString(StringManager.ID.ok), null);		
			}
		}
	}


	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
		if (getActivity() != null) {
			//parse the response
			if (data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS) {
				if (data instanceof RegionAPIKeyRequest.Response) {
					String apiKey = DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY);
					// A key stored earlier is kept; the server's key is written only when none is
					// stored yet.
					if (apiKey == null || apiKey.length() == 0) {
						DataManager.setPreference(getActivity(), DataManager.LOCAL_API_KEY, ((RegionAPIKeyRequest.Response) data).mAPIKey);
					}
					LocationHelper.saveISOLocation(getActivity(), isoLocation);
					languageCheck();
				} else if (data instanceof LocationRequest.Response) {
					// A non-null debug locale overrides the IP result and also leaves isoLocation
					// unchanged.
					String countryCode = LocationHelper.getDebugLocale();
					if (countryCode == null) {
						countryCode = ((LocationRequest.Response)data).countryCode;
						isoLocation = countryCode;
					}
					RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity().getString(R.string.api_key), countryCode);
					request.responseListener = this;
					NetworkManager.addRequest(getActivity(), request);
				} else {
					//must be language pack
					try {
						// mContent holds the pack's URL. The file is fetched here directly with
						// 3000 ms connect and read timeouts, not through NetworkManager.
						URL url = new URL(((LanguagePackRequest.Response) data).mContent);
						URLConnection connection = url.openConnection();
						connection.setConnectTimeout(3000);
						connection.setReadTimeout(3000);
						connection.setDoInput(true);
						connection.connect();
						InputStream is = connection.getInputStream();
						
						//save file
						File cachedLang = new File(getActivity().getCacheDir(), LocationHelper.getLanguageForLocale(getActivity()));
						if (! cachedLang.exists())
							cachedLang.createNewFile();
						FileOutputStream outstream = new FileOutputStream(cachedLang);
						int sizeRead;
						byte[] buffer = new byte[2048];
						while ((sizeRead = is.read(buffer, 0, 2048)) != -1) {
							outstream.write(buffer, 0, sizeRead);
						}
						outstream.close();
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					StringManager.initManager(getActivity());

					if (task.getStatus() == AsyncTask.Status.PENDING) {
						task.execute(null, null);
					}
				}
			} else {
				// An unsuccessful region response falls back to the next location source unless IP
				// was already the source. In that case the ISO is saved and the activity handles
				// the response.
				if (data instanceof RegionAPIKeyRequest.Response && requestType != IP_LOOKUP) {
					locationStep();
				} else {
					if (data instanceof RegionAPIKeyRequest.Response) {
						LocationHelper.saveISOLocation(getActivity(), isoLocation);
					}
					((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
				}

			}
		}
	}
	
	private void languageCheck() {
		LanguagePackRequest request = new LanguagePackRequest(DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY), LocationHelper.getLanguageForLocale(getActivity()));
		request.responseListener = this;
		NetworkManager.addRequest(getActivity(), request);
	}
	
	// Falls back from SIM to GPS to IP lookup; returns false once the IP lookup was already tried.
	private boolean locationStep() {
		// Example: with SIM_LOOKUP it posts the GPS request and returns true. With GPS_LOOKUP it
		// sends the IP LocationRequest, sets IP_LOOKUP, and returns true. With IP_LOOKUP the
		// posted runnable does nothing and it returns false.
		boolean handled = true;
		// The return value comes from the type read now, while the runnable reads requestType
		// again when it runs.
		final int step = requestType;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (requestType == SIM_LOOKUP) {
					Log.e("Splash", "response fail for sim, init gps");
					LocationHelper.initialGPSRequest(getActivity(), SplashFragment.this);
				} else if (requestType == GPS_LOOKUP) {
					Log.e("Splash", "response fail for gps, ip request");
					requestType = IP_LOOKUP;
					LocationRequest request = new LocationRequest(getActivity().getString(R.string.api_key));
					request.responseListener = SplashFragment.this;
					NetworkManager.addRequest(getActivity(), request);
				}
			}
		});
		if (step == SIM_LOOKUP) {
			Log.e("Splash", "response fail for sim, init gps");
		} else if (step == GPS_LOOKUP) {
			Log.e("Splash", "response fail for gps, ip request");
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void receivedLocation(String iso) {
		Log.e("Splash", "received location");
		isoLocation = iso;
		// Marks the region request below as GPS-based, so if it fails, locationStep moves on to
		// the IP lookup.
		requestType = GPS_LOOKUP;
		RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity().getString(R.string.api_key), iso);
		request.responseListener = this;
		NetworkManager.addRequest(getActivity(), request);
	}

	@Override
	public void locationFailed() {
		Log.e("Splash", "location failed");
		if (getActivity() != null) {
			// With no GPS fix the IP lookup is the last source, so a failing region request after
			// it is not retried.
			requestType = IP_LOOKUP;
			LocationRequest request = new LocationRequest(getActivity().getString(R.string.api_key));
			request.responseListener = this;
			NetworkManager.addRequest(getActivity(), request);
		}
	}
}
