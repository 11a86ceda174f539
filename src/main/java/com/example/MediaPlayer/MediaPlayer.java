/*
 * Wraps a native DRM-capable media player built on GStreamer behind a Java API and passes native
 * events back to the app. Loading the class loads the native libraries and runs nativeClassInit.
 * Init then sets the shared datastore directory on external storage, initialises GStreamer, copies
 * certificate assets into that directory, and keeps the callback and an error text map. Open
 * re-initialises native state and opens a file with the license server address, a nonce and the
 * datastore paths; the other calls pass straight to native code and return its result, while
 * native code calls nativeCallback for playback events and nativeLicReqCallback to post a license
 * request over HTTP.
 */
package com.example.MediaPlayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.gstreamer.GStreamer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;

public class MediaPlayer {

	/**
	 * nativeCallback receives these event codes. They are numbered separately from the PRDY_MEDIA_
	 * status codes, so 0 means both INIT_DONE and SUCCESS.
	 */
	public static final int PRDY_MSG_INIT_DONE = 0;
	public static final int PRDY_MSG_PLAYING = 1;
	public static final int PRDY_MSG_PAUSED = 2;
	public static final int PRDY_MSG_EOS = 3;
	public static final int PRDY_MSG_ERROR = 4;
	public static final int PRDY_MSG_POS = 5;
	public static final int PRDY_MSG_SEEK_DONE = 6;
	public static final int PRDY_MSG_UNDEFINED = -1;

	/**
	 * Status codes returned by the native calls and by nativeLicReqCallback. createErrorMap gives
	 * each code from -1 to -15 a text.
	 */
	public static final int PRDY_MEDIA_ERROR_FAIL = -1;
	public static final int PRDY_MEDIA_ERROR_INVALID_ARG = -2;
	public static final int PRDY_MEDIA_ERROR_INVALID_FILE = -3; /* Error in Parsing File */
	public static final int PRDY_MEDIA_ERROR_OUT_OF_MEMORY = -4;
	public static final int PRDY_MEDIA_ERROR_NO_DATA = -5;
	public static final int PRDY_MEDIA_ERROR_DATA_COMPLETE = -6;
	public static final int PRDY_MEDIA_ERROR_INVALID_LICENSE = -7;
	public static final int PRDY_MEDIA_ERROR_LICENSE_EXPIRED = -8; 
	public static final int PRDY_MEDIA_ERROR_CONTENT_CORRUPT = -9;
	public static final int PRDY_MEDIA_ERROR_NETWORK = -10;
	public static final int PRDY_MEDIA_ERROR_FILE_NOT_FOUND = -11;
	
	public static final int PRDY_MEDIA_ERROR_NOT_DRM = -12;
	public static final int PRDY_MEDIA_ERROR_PLAYER_ERROR = -13;
	public static final int PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION = -14;
	public static final int PRDY_MEDIA_ERROR_SEEK_FAILED = -15;

	public static final int PRDY_MEDIA_SUCCESS = 0;

	/**
	 * nativeInit runs at the start of every Open, not in Init.
	 */
	private native void nativeInit();

	/**
	 * Open passes the datastore directory as the locsvcUrl argument and the store file path as
	 * datastoreName.
	 */
	private native int nativeOpen(String filename, String licenseurl,
			String nonce, String locsvcUrl, String datastoreName);

	private native int nativePrepare(Object surface);

	private native int nativePlay();

	private native int nativePause();

	private native int nativeStop();

	private native int nativeUpdateSurface(Object surface);

	private native long nativeGetDuration();

	private native long nativeGetPosition();

	private native int nativeSeek(long msec);

	private native int nativeClose();

	private native boolean nativeLicReqResp(String data, int len);

	private native String nativeGetContentId(String filename);
	
	private native int nativeSeekDone();

	private native int nativeDeinit();

	private static native boolean nativeClassInit();

	private long native_custom_data;

	/**
	 * Static and set by Init, so all instances share the directory from the last Init. Open and
	 * copyCerts build paths from it, so Init must run first.
	 */
	private static String DATASTORE = null;

	/**
	 * nativeOpen receives this license server address on every Open.
	 */
	private static final String LICURI = "http://licensing.example/RightsManager.asmx";
	private static final String TAG = "MediaPlayer-J";
	private Context appContext;

	static {

		// Loads the four libraries in this order, each with System.loadLibrary, then runs
		// nativeClassInit. A missing library throws UnsatisfiedLinkError during class
		// initialisation, and the class can then not be used at all.
		System.loadLibrary("gstreamer_android");
		System.loadLibrary("PlayReadyEngine");
		System.loadLibrary("prdymediaplayer");
		System.loadLibrary("MediaPlayer");
		nativeClassInit();
	}

	/**
	 * Both limits apply to each license request: connecting, and each blocking read, may take up
	 * to 60 seconds before SocketTimeoutException.
	 */
	private static final int CONNECT_TIMEOUT = 60 * 1000; // 60 seconds
	private static final int READ_TIMEOUT = 60 * 1000; // 60 seconds

	/**
	 * Each method runs on whichever thread called nativeCallback.
	 */
	public interface MediaPlayerCallback {
		public void playing();

		public void paused();

		public void eos();

		public void error(String reason, int code);

		public void pos(int position);

		public void seekcomplete();

		public void init_done();
	}

	private MediaPlayerCallback appCBContext;

	/**
	 * msg and ms are used only by ERROR, as reason and code, and by POS, as the position. Any
	 * other code, such as PRDY_MSG_UNDEFINED, makes no call. appCBContext is set only by an Init
	 * that completes.
	 */
	private void nativeCallback(int eventCode, String msg, int ms) {

		switch (eventCode) {
		case PRDY_MSG_EOS:
			appCBContext.eos();
			break;
		case PRDY_MSG_ERROR:
			appCBContext.error(msg, ms);
			break;
		case PRDY_MSG_PAUSED:
			appCBContext.paused();
			break;
		case PRDY_MSG_PLAYING:
			appCBContext.playing();
			break;
		case PRDY_MSG_POS:
			appCBContext.pos(ms);
			break;
		case PRDY_MSG_SEEK_DONE:
			appCBContext.seekcomplete();
			break;
		case PRDY_MSG_INIT_DONE:
			appCBContext.init_done();
			break;
		}
	}

	/**
	 * Sends xml as a SOAP POST to url and appends the whole reply to resp. Returns 0 on success or
	 * a PRDY_MEDIA_ error code.
	 */
	private int nativeLicReqCallback(String url, String xml, ByteBuffer resp) {

		Log.d(TAG, "Got NativeLicReq:" + url);
		HttpURLConnection urlConnection = null;
		int errcode = 0;
		try {
			URL lurl = new URL(url);
			String pstr = Integer.toString(xml.length());
			Log.d(TAG, "Request length:" + pstr);
			urlConnection = (HttpURLConnection) lurl.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Host", "licensing.example");
			urlConnection.setRequestProperty("Referer",
					"http://licensing.example/ClientBin/MoviePlayerRU.xap");
			urlConnection.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");
			urlConnection.setRequestProperty("Accept-Language", "en-GB");
			urlConnection
					.setRequestProperty("SOAPAction",
							"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
			urlConnection.setRequestProperty(
					"msprdrm_server_exception_compat", "false");
			urlConnection.setRequestProperty(
					"msprdrm_server_redirect_compat", "false");
			urlConnection.setFixedLengthStreamingMode(xml.length());
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			OutputStream os = urlConnection.getOutputStream();
			Log.d(TAG, "Got outputStream");
			os.write(xml.getBytes());

			Log.d(TAG, "Written request");
			InputStream in = urlConnection.getInputStream();
			// Reads up to 10240 bytes at a time until end of stream, writing each chunk at resp's
			// current position. A reply larger than resp's remaining space makes put throw
			// BufferOverflowException, which the last catch turns into PRDY_MEDIA_ERROR_FAIL.
			byte[] temp_array = new byte[10240];
			int templen = 0;

			while (true) {
				templen = in.read(temp_array, 0, 10240);
				if (templen == -1) {
					break;
				}
				resp.put(temp_array, 0, templen);
			}

			Log.d(TAG, "Read response");

		} catch (MalformedURLException e) {
			errcode = PRDY_MEDIA_ERROR_INVALID_ARG;
			e.printStackTrace();

		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so this branch must come before
			// the general one or timeouts would go through the response code check.
			errcode = PRDY_MEDIA_ERROR_NETWORK;

		} catch (IOException e) {

			// Any other I/O failure counts as a network error unless the server answered.
			// getInputStream throws on HTTP error statuses, so a reply of 500 turns the result
			// into PRDY_MEDIA_ERROR_INVALID_LICENSE, while -1 means there was no valid HTTP reply.
			errcode = PRDY_MEDIA_ERROR_NETWORK;
			try {
				int responseCode;
				responseCode = urlConnection.getResponseCode();
				Log.d(TAG, "Response Code:" + responseCode);
				if (responseCode != -1)
					errcode = PRDY_MEDIA_ERROR_INVALID_LICENSE;
			} catch (IOException ex) {

				Log.d(TAG,
						"Couldn't get a response code. We probably were not able to connect to the server");
			}
		} catch (Exception e) {
			errcode = PRDY_MEDIA_ERROR_FAIL;
			e.printStackTrace();
		}

		return errcode;
	}

	/**
	 * Creates the DATASTORE directory and copies every file under the certs asset folder into it.
	 * An IOException is only logged, so Init continues even if some certificates were not copied.
	 */
	private static void copyCerts(Context context) {

		AssetManager assetManager = context.getAssets();
		String[] files = null;
		File datadir = new File(DATASTORE);
		datadir.mkdirs();
		Log.d(TAG, "Copying Certs to " + DATASTORE);
		try {
			files = assetManager.list("certs");
			for (String filename : files) {
				File outFile = new File(datadir, filename);
				Log.d(TAG, "Copying file " + filename);
				copyFile(assetManager, "certs/" + filename, outFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies one asset in 1024-byte chunks. Because existing files are kept, a changed certificate
	 * in a later build reaches a device only after the old file is deleted.
	 */
	private static void copyFile(AssetManager assetManager, String filename,
			File outFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		byte[] buffer = new byte[1024];
		int read;

		// existing files are left untouched
		if (outFile.exists()) {
			return;
		}
		in = assetManager.open(filename);
		out = new FileOutputStream(outFile);
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * Maps PRDY_MEDIA_ codes to text, and stays null until createErrorMap runs from an Init that
	 * completes.
	 */
	private SparseArray<String> errorMap;

	/**
	 * The map is built only once. Its keys 0 to -15 match the PRDY_MEDIA_ constants, so a new code
	 * needs both a constant and an entry here.
	 */
	private void createErrorMap() {

		if (errorMap == null) {
			errorMap = new SparseArray<String>();

			errorMap.put(0, "Operation Successful");
			errorMap.put(-1, "Something went wrong");
			errorMap.put(-2, "Invalid Arguments ");
			errorMap.put(-3, "Invalid File");
			errorMap.put(-4, "Out of Memory");
			errorMap.put(-5, "No Data");
			errorMap.put(-6, "Data Complete");
			errorMap.put(-7, "License is Invalid");
			errorMap.put(-8, "Acquired License has Expired");
			errorMap.put(-9, "Checksum failure. Content appears to be corrupt");
			errorMap.put(-10,
					"Network operation error. Unable to access network or remote server is down");
			errorMap.put(-11, "File was not found");
			errorMap.put(-12, "Content is not DRM protected");
			errorMap.put(-13, "Error during media playback");
			errorMap.put(-14, "Trying to seek beyond file duration");
			errorMap.put(-15, "Seek request failed");

		}
	}

	/**
	 * Looks the code up in errorMap: -8 gives the expired license text, while an unmapped code
	 * such as -20 or the event code 1 gives Unknown Error. errorMap is null until Init completes.
	 */
	public String GetErrorDescription(int errorcode) {

		String value = errorMap.get(errorcode);
		if (value == null) {
			value = "Unknown Error";
		}
		return value;
	}

	/**
	 * If GStreamer.init or the copy throws, a Toast shows the exception message and Init returns
	 * before storing cb or building the error map.
	 */
	public void Init(Context context, MediaPlayerCallback cb) {

		DATASTORE = Environment.getExternalStorageDirectory() + "/TEST_Movies";
		appContext = context;

		try {
			GStreamer.init(appContext);
			copyCerts(appContext);

		} catch (Exception e) {
			Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_LONG)
					.show();
			return;
		}
		appCBContext = cb;

		createErrorMap();
	}

	/**
	 * The store file is always store.hds inside DATASTORE, and the native status from nativeOpen
	 * is returned unchanged.
	 */
	public int Open(String pfn, String nonce) {
		String datastorefn = DATASTORE + "/store.hds";
		nativeInit();
		Log.d(TAG, "In Open: We are trying to open: " + pfn);
		return (nativeOpen(pfn, LICURI, nonce, DATASTORE, datastorefn));
	}

	/**
	 * Prepare and UpdateSurface both pass sh.getSurface(), the Surface the holder holds at the
	 * moment of the call.
	 */
	public int Prepare(SurfaceHolder sh) {

		return (nativePrepare(sh.getSurface()));
	}

	public int Play() {

		return (nativePlay());
	}

	public int Pause() {

		return (nativePause());
	}

	public int Stop() {

		return (nativeStop());
	}

	public int UpdateSurface(SurfaceHolder sh) {

		return (nativeUpdateSurface(sh.getSurface()));
	}

	public long GetDuration() {

		return (nativeGetDuration());
	}

	public long GetPosition() {

		return (nativeGetPosition());
	}

	/**
	 * The position is in milliseconds, as the native parameter msec says. As with the other
	 * int-returning wrappers, GetErrorDescription can turn the result into text.
	 */
	public int Seek(long msec) {

		return (nativeSeek(msec));
	}

	public int SeekDone() {

		return (nativeSeekDone());
	}

	public int Close() {

		return (nativeClose());
	}

	public String GetContentId(String pfn) {

		return (nativeGetContentId(pfn));
	}

	public int Deinit() {

		return (nativeDeinit());
	}
}
