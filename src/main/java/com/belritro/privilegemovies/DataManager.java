/*
 * Persists per-user app state on the device in three stores: a SharedPreferences file for
 * booleans, ints and per-movie string sets, private files holding AES-encrypted strings, and
 * serialized objects in the cache directory. String values go through getSecretKey first, which
 * loads or creates the one AES key held in the static key field so that encrypt and decrypt can
 * run. The stored user email is read back through getStringPreference and appended to the names
 * used for licenses, durations and the movie list cache, so each user gets a separate set. Most
 * failures are printed and swallowed, and readers fall back to empty, false, zero or null results
 * instead of throwing.
 */
package com.belritro.privilegemovies;

import android.content.Context;
import android.content.SharedPreferences;

import com.belritro.privilegemovies.network.data.MovieItem;
import com.belritro.privilegemovies.network.data.MovieMetadataRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DataManager {

	/**
	 * Loaded lazily by getSecretKey and reused for the life of the process. It stays null if both
	 * loading and generating fail, and then encrypt and decrypt throw and their callers swallow
	 * the error.
	 */
	private static SecretKey key = null;
	
	/**
	 * These keys are shared by all three stores; a key passed to the String overload of
	 * setPreference becomes a file name among the app's private files, not a preferences entry.
	 */
	public static final String AVAILABLE_DOWNLOADS = "pm.AVAILABLE_DOWNLOADS";
	public static final String LOCAL_API_KEY = "pm.LOCAL_API_KEY";
	public static final String HAS_LOGGED_IN = "pm.HAS_LOGGED_IN";
	public static final String INSTRUCTIONS_SHOWN = "pm.INSTRUCTIONS_SHOWN";
	public static final String REMEMBER_ME = "pm.REMEMBER_ME";
	public static final String AUTO_LOGIN = "pm.AUTO_LOGIN";
	public static final String USER_EMAIL = "pm.USER_EMAIL";
	public static final String USER_PASSWORD = "pm.USER_PASSWORD";
	public static final String USER_NOUNCE = "pm.USER_NOUNCE";
	public static final String SESSION_ID = "pm.SESSION_ID";
	public static final String SD_CARD_DOWNLOAD = "pm.SD_CARD_DOWNLOAD";
	
	private static final String PREFERENCES_FILE_NAME = "com.culvert_digital.privilegemovies.privatePreferences";
	
	/**
	 * Reads the serialized key from secret.bin on first use. Any read failure, including a file
	 * that does not exist yet, leads to a fresh 128-bit AES key that is written back so later runs
	 * decrypt with the same key. Strings saved under an earlier key generally fail to decrypt
	 * after that, and getStringPreference then returns an empty string.
	 */
	private static final void getSecretKey(Context context) {
		if (key == null) {
			try {
				FileInputStream fos = context.openFileInput("secret.bin");
				ObjectInputStream ois = new ObjectInputStream(fos);
				key = (SecretKey) ois.readObject();
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Wasn't able to read in the secret object, generate one and save it.
				try {
					KeyGenerator kgen = KeyGenerator.getInstance("AES");
					SecureRandom sr = new SecureRandom();
					kgen.init(128, sr);
					key = kgen.generateKey();
					// Store the key.
					FileOutputStream fos = context.openFileOutput("secret.bin", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(key);
					oos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Uses the provider's default AES transformation, and decrypt must use the same algorithm
	 * string; text becomes bytes in the platform default charset, which matches the new String
	 * call in decrypt.
	 */
	private static final byte[] encrypt(String data) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(data.getBytes());
	}
	
	private static final String decrypt(byte[] data) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return new String(cipher.doFinal(data));
	}
	
	public static final void setPreference(Context context, String key, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Returns false both for a stored false and for a key that was never written.
	 */
	public static final boolean getBooleanPreference(final Context context, final String key) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(key, false);
	}
	
	/**
	 * Each string value gets its own private file named after the key and replaced on every write,
	 * holding a 4-byte big-endian length and then the ciphertext, the layout getStringPreference
	 * reads back. The file is opened, and so emptied, before encryption, so a failed encrypt
	 * leaves an empty file that reads back as an empty string.
	 */
	public static final void setPreference(Context context, String key, String value) {
		try {
			// Get the secret key.
			getSecretKey(context);
			// Write out the encrypted stuff.
			FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
			byte[] data = encrypt(value);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string when the file does not exist, when the stored length is below 1, or
	 * when reading or decrypting fails, so callers cannot tell a missing value from an empty one.
	 */
	public static final String getStringPreference(Context context, String key) {
		String ret = "";
		try {
			// Get the secret key.
			getSecretKey(context);
			// Read in the encrypted data and decrypt it.
			FileInputStream fis = context.openFileInput(key);
			DataInputStream dis = new DataInputStream(fis);
			int length = dis.readInt();
			// Minimum encrypted data size.
			if (length < 1) {
				fis.close();
				ret = "";
			} else {
				byte[] data = new byte[length];
				dis.read(data, 0, length);
				dis.close();
				ret = decrypt(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}
	
	public static final void setPreference(Context context, String key, int value) {
		getSecretKey(context);
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static final int getIntegerPreference(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getInt(key, 0);
	}
	
	/**
	 * Keeps one string set per user under "License" plus the stored email, with entries of the
	 * form movieID:license; movie 12 with license abc gives 12:abc. Any earlier entry for the
	 * movie is dropped first so a movie holds at most one license, and a null license only deletes
	 * it.
	 */
	public static final void setLicense(Context context, int movieID, String license) {
		HashSet<String> set = new HashSet<String>();
		String prev = getStringPreference(context, USER_EMAIL);
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		set = (HashSet<String>) pref.getStringSet("License"+prev, set);
		String remove = null;
		for (String id : set) {
			// The trailing colon stops movie 12 from matching an entry for movie 123.
			if (id.startsWith(movieID+":")) {
				remove = id;
				break;
			}
		}
		if (remove != null)
			set.remove(remove);
		if (license != null)
			set.add(movieID+":"+license);
		
		// The set may be the same instance the preferences hold, so the key is removed and
		// committed before the put; that makes the second commit write the updated contents.
		SharedPreferences.Editor ed = pref.edit();
		ed.remove("License"+prev);
		ed.commit();
		ed = pref.edit();
		ed.putStringSet("License"+prev, set);
		ed.commit();
	}
	
	/**
	 * Returns everything after the first colon, so a license that contains colons comes back
	 * whole; null means the current user has no entry for this movie.
	 */
	public static final String getLicense(Context context, int movieID) {
		HashSet<String> set = new HashSet<String>();
		String prev = getStringPreference(context, USER_EMAIL);
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		set = (HashSet<String>) pref.getStringSet("License"+prev, set);
		for (String id : set) {
			if (id.startsWith(movieID+":")) {
				int colon_index = id.indexOf(":");
				String token = id.substring(colon_index+1);
				return token;
			}
		}
		return null;
	}
	
	/**
	 * Stores id:duration entries in a per-user set under "Duration" plus the email, e.g. 7:5400
	 * for id 7, and replaces any earlier entry for that id with the same remove-then-put sequence
	 * as setLicense.
	 */
	public static final void saveDuration(Context context, int id, long duration) {
		HashSet<String> idSet = new HashSet<String>();
		String prev = getStringPreference(context, USER_EMAIL);
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		idSet = (HashSet<String>) pref.getStringSet("Duration"+prev, idSet);
		String remove = null;
		for (String movieID : idSet) {
			if (movieID.startsWith(id+":")) {
				remove = movieID;
				break;
			}
		}
		if (remove != null)
			idSet.remove(remove);
		idSet.add(id+":"+duration);
		
		SharedPreferences.Editor ed = pref.edit();
		ed.remove("Duration"+prev);
		ed.commit();
		ed = pref.edit();
		ed.putStringSet("Duration"+prev, idSet);
		ed.commit();
	}
	
	/**
	 * Returns 0 when the movie has no entry or when its stored text does not parse as a long.
	 */
	public static final long getDuration(Context context, int id) {
		HashSet<String> movieIdSet = new HashSet<String>();
		String prev = getStringPreference(context, USER_EMAIL);
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		movieIdSet = (HashSet<String>) pref.getStringSet("Duration"+prev, movieIdSet);
		for (String movieID : movieIdSet) {
			if (movieID.startsWith(id+":")) {
				int colon_index = movieID.indexOf(":");
				String durationString = movieID.substring(colon_index+1);
				try {
					return Long.parseLong(durationString);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	
	// For caching non-temporal resources.
	public static final void cacheMovieList(Context context, List<MovieItem> movies) {
		// The list is written with Java serialization to a cache-directory file named MovieList
		// plus the user email, so every MovieItem must be serializable. The system may clear the
		// cache directory, which is why getCachedMovieList handles a missing file.
		try {
			String userID = getStringPreference(context, USER_EMAIL);
			File cache = new File(context.getCacheDir(), "MovieList"+userID);
			if (!cache.exists())
				cache.createNewFile();
			FileOutputStream fos = new FileOutputStream(cache);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(movies);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty list when nothing is cached for the current user or reading fails; the cast
	 * assumes the file holds what cacheMovieList wrote.
	 */
	@SuppressWarnings("unchecked")
	public static final List<MovieItem> getCachedMovieList(Context context) {
		List<MovieItem> list = new ArrayList<MovieItem>();
		try {
			String userID = getStringPreference(context, USER_EMAIL);
			File cache = new File(context.getCacheDir(), "MovieList"+userID);
			if (!cache.exists()) {
				return list;
			}
			FileInputStream fis = new FileInputStream(cache);
			ObjectInputStream ois = new ObjectInputStream(fis);
			list = (List<MovieItem>) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * The name also carries the current country and language, so movie 42 in gb with EN gives
	 * MetaData42gbEN. After a change of country or language the old file is no longer found, and
	 * an empty saved country simply drops out of the name.
	 */
	private static String getMetaDataCacheName(final Context context, int movieID) {
		String iso = LocationHelper.getISOLocation(context);
		String language = LocationHelper.getLanguageForLocale(context);
		return "MetaData"+movieID+iso+language;
	}
	
	public static final void cacheMetaData(Context context, MovieMetadataRequest.Response data, final int movieID) {
		try {
			File cache = new File(context.getCacheDir(), getMetaDataCacheName(context, movieID));
			if (!cache.exists())
				cache.createNewFile();
			FileOutputStream fos = new FileOutputStream(cache);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null both when no file exists and when reading fails.
	 */
	public static final MovieMetadataRequest.Response getCachedMetaData(Context context, final int movieID) {
		MovieMetadataRequest.Response data = null;
		try {
			File cache = new File(context.getCacheDir(), getMetaDataCacheName(context, movieID));
			if (!cache.exists()) {
				return null;
			}
			FileInputStream fis = new FileInputStream(cache);
			ObjectInputStream ois = new ObjectInputStream(fis);
			data = (MovieMetadataRequest.Response) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
}
