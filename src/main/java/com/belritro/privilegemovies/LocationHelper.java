/*
 * Works out the user's country and a language code for localized content. A country can come from
 * a debug override, from a value saved encrypted through DataManager, or from a one-off GPS fix
 * that Geocoder turns into a country code. initialGPSRequest stores the caller's listener and
 * context in static fields, starts GPS updates and schedules a 12-second timeout. Whichever comes
 * first of a usable fix, a disabled provider, the timeout or a failed request reports to the
 * listener and clears it, so the later paths find nothing to do and a new request can start.
 */
package com.belritro.privilegemovies;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper{

	public static final String ISO_LOCATION = "pm.ISO_LOCATION";
	
	private static final int LOCATION_TIMEOUT = 1000 * 12; //Wait for 12 Seconds for GPS
	private static String DEBUG_COUNTRY = null;
	/**
	 * Set by initialGPSRequest and used by the location listener and the timer task, which run
	 * later without a context of their own.
	 */
	private static Context context;
	private static Timer timer = new Timer();
	/**
	 * Non-null while a GPS request is pending, and it also serves as the busy flag that makes
	 * initialGPSRequest ignore new calls.
	 */
	private static LocationUpdateListener updateListener = null;
	private static LocationListener locListener = new LocationListener() {

		public void onLocationChanged(Location loc) {
			if (updateListener != null) {
				Log.e("Location", "onLocationChanged");
				String country = "";
				Geocoder gc = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> locations = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 5);
					// Takes the first address that has a country code. If the geocoder throws or
					// returns no addresses, the country stays empty and the empty code is still
					// reported as received.
					for(int i = 0; i < locations.size(); i++) {
						country = locations.get(i).getCountryCode();
						if ( country != null ) {
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A null here means every returned address lacked a country code; updates keep
				// running and the timeout can still report failure.
				if ( country != null) {
					LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					mLocationManager.removeUpdates(locListener);
					if ( updateListener != null )
						updateListener.receivedLocation(country);
					timer.cancel();
					// A cancelled timer takes no new task, so the next request gets a fresh one.
					timer = new Timer();
					updateListener = null;
				}
			}
		}
		// Reports failure at once instead of waiting for the timeout.
		public void onProviderDisabled(String provider) {
			Log.e("Location", "onProviderDisabled");
			if ( updateListener != null ) {
				LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				mLocationManager.removeUpdates(locListener);
				updateListener.locationFailed(); 
				updateListener = null;
			}
		}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	public static void setDebugLocale(String isoCC) {
		DEBUG_COUNTRY = isoCC;
	}
	
	public static String getDebugLocale() {
		return DEBUG_COUNTRY;
	}
	
	/**
	 * True when a cache file named after the language code, e.g. EN, exists; a null context counts
	 * as no pack.
	 */
	public static boolean hasLanguagePack(Context context) {
		if ( context == null)
			return false;
		File lang = new File(context.getCacheDir(), getLanguageForLocale(context));
		return lang.exists();
	}
	
	/**
	 * Maps the device language to a content code. Chinese becomes CN for China, Taiwan, Hong Kong
	 * or an unknown country and ZH anywhere else. Indonesian under either ID or the older IN code
	 * becomes ID, the ten listed languages pass through, and every other language becomes EN.
	 * Codes that pass through keep the locale's lowercase form, so Swedish gives sv, while the
	 * mapped codes are uppercase; German, for example, gives EN.
	 */
	public static String getLanguageForLocale(Context context) {
		
		Locale loc = Locale.getDefault();
		String language = loc.getLanguage();
		String countryCode = getISOLocation(context);
		
		Log.d("country", ""+countryCode);
		
		if (language.equalsIgnoreCase("ZH")) { // Chinese
			if ( countryCode.equalsIgnoreCase("cn") || countryCode.equalsIgnoreCase("") || countryCode.equalsIgnoreCase("tw") || countryCode.equalsIgnoreCase("hk"))
				language = "CN"; // China
			else
				language = "ZH";
		} else if (language.equalsIgnoreCase("ID") || language.equalsIgnoreCase("IN")) { // Indonesian
			language = "ID";
		} else if (!language.equalsIgnoreCase("SV") && !language.equalsIgnoreCase("PL")
				&& !language.equalsIgnoreCase("NL") && !language.equalsIgnoreCase("ES")
				&& !language.equalsIgnoreCase("PT") && !language.equalsIgnoreCase("RU")
				&& !language.equalsIgnoreCase("TH") && !language.equalsIgnoreCase("HI")
				&& !language.equalsIgnoreCase("MS") && !language.equalsIgnoreCase("AR")) {
			// Other supported languages keep the code the locale reports.
			language = "EN";// English
		}
		
		return language;	
	}
	
	/**
	 * Prefers the debug override, then the saved country, and only when nothing was saved asks
	 * TelephonyManager for the mobile network's country.
	 */
	public static String getSimLocation(Context context) {
		String countryCode;
		if ( DEBUG_COUNTRY != null )
			countryCode = DEBUG_COUNTRY;
		else {
			countryCode = LocationHelper.getISOLocation(context);
			if ( countryCode == null || countryCode.length() <= 0 ) { //If we cannot get the pm saved version
				TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				countryCode = tManager.getNetworkCountryIso();
			}
		}
		return countryCode;
	}
	
	/**
	 * Returns the debug override or the saved value, which is an empty string when nothing was
	 * saved or it cannot be decrypted.
	 */
	public static String getISOLocation(final Context context) {
		String countryCode;
		if ( DEBUG_COUNTRY != null )
			countryCode = DEBUG_COUNTRY;
		else {
			countryCode = DataManager.getStringPreference(context, ISO_LOCATION);
			Log.d("getISO", ""+countryCode);
		}
		return countryCode;
	}
	
	public static void saveISOLocation(final Context context, final String isoCountryCode) {
		Log.d("saveISOLocation", ""+isoCountryCode);
		DataManager.setPreference(context, ISO_LOCATION, isoCountryCode);
	}
	
	/**
	 * Does nothing while an earlier request is still pending. It asks for GPS fixes at most every
	 * 1000 ms and every 1 m of movement, and the scheduled task gives up after LOCATION_TIMEOUT by
	 * removing updates and reporting failure unless a country was reported first.
	 */
	public static void initialGPSRequest(final Context context, LocationUpdateListener listener) {
		if ( updateListener == null ) {
			LocationHelper.context = context;
			updateListener = listener;
			LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			try {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						1000, 1, locListener);
				timer.schedule(new  TimerTask() {
					@Override
					public void run() {
						if ( updateListener != null ) {
							LocationManager mLocationManager = (LocationManager) LocationHelper.context.getSystemService(Context.LOCATION_SERVICE);
							mLocationManager.removeUpdates(locListener);
							updateListener.locationFailed();
							updateListener = null;
						}
					}
				}, LOCATION_TIMEOUT);
			} catch (Exception e) {
				// Reached when GPS updates cannot be requested, for example with a missing
				// provider or permission; failure is reported at once and the timeout is never
				// scheduled.
				e.printStackTrace();
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(locListener);
				updateListener.locationFailed();
				updateListener = null;
			}
		}
	}
	
	/**
	 * locationFailed may run on the Timer's own thread when the timeout fires, not on the thread
	 * that started the request.
	 */
	public interface LocationUpdateListener {
		public void receivedLocation(String isoCountryCode);
		public void locationFailed();
	}
}
