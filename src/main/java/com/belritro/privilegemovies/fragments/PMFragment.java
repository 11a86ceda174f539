/*
 * Base fragment that keeps its instance across activity recreation and builds image cache names
 * for movies.
 */
package com.belritro.privilegemovies.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.belritro.privilegemovies.network.data.MovieItem;

public class PMFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Gives "id_basename", e.g. id 42 with .../poster.jpg gives 42_poster. A null URL, or one with
	 * no dot after its last slash, throws, and the catch leaves the bare 42.
	 */
	String getCacheId(MovieItem movieItem, String packShotUrl) {
		String cacheName = "" + movieItem.mMovieId;
		try {
			int startIndex = packShotUrl.lastIndexOf("/");
			int endIndex = packShotUrl.lastIndexOf(".");
			cacheName = movieItem.mMovieId + "_"
					+ packShotUrl.substring(startIndex + 1, endIndex);
		} catch (Exception e) {
		}

		return cacheName;
	}

}
