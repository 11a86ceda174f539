/*
 * Holds compile-time switches and shared numeric settings for the app, such as a 5000 network
 * timeout and -1 for INVALID_ID.
 */
package com.belritro.privilegemovies;

public final class Constants {
	
	public static final boolean IS_DEBUG = false;
	public static final boolean LOCALE_HACK = false;
	public static final int NETWORK_TIMEOUT = 5000;
	
	public static final boolean ALLOW_CELLULAR_DL = false;
	
	
	public static final boolean IS_PNY = false;
	public static final boolean COMING_SOON_TEST = false;
	
	public static final int INVALID_ID = -1;
	
}
