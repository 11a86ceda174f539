/*
 * Holds one movie's catalogue entry and download state in Serializable form. The list parser fills
 * id, title, thumbnail and availability, and updateDownload later copies counts from a
 * downloaded-movie record and marks the item redeemed.
 */
package com.belritro.privilegemovies.network.data;

import java.io.Serializable;

public class MovieItem implements Serializable {

	private static final long serialVersionUID = -263535417842478450L;
	
	public int mMovieId;
	public String mTitle;
	public int mDownloadedCount;
	public int mLicenceRemainingCount; // how many downloads is remaining
	public String mLastDownloaded;
	public String mThumbnailUrl;
	/**
	 * Defaults to true, so an item counts as available unless it is set otherwise; isComingSoon is
	 * simply its negation.
	 */
	public boolean mIsAvailable = true;
	private boolean redeemed;
	
	/**
	 * After this call hasBeenRedeemed returns true; no method here resets it.
	 */
	public void updateDownload(DownloadedMoviesRequest.Response.DownloadedMovies dMovie) {
		redeemed = true;
		mDownloadedCount = dMovie.mDownloadedCount;
		mLicenceRemainingCount = dMovie.mLicenceRemainingCount;
		mLastDownloaded = dMovie.mLastDownloaded;
	}
	
	public boolean isComingSoon() {
		return !mIsAvailable;
	}
	
	public boolean hasBeenRedeemed() {
		return redeemed;
	}
}
