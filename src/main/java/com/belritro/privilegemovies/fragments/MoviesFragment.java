/*
 * Shows the user's movies as a poster grid and drives the download flow for them. onCreate fills
 * moviesList from the cache, keeping only redeemed titles, then asks the server for the movie list
 * and, when logged in, for the downloaded-movie state. receivedResponse merges these, filters the
 * list again, caches it and refreshes the grid. Tile clicks go to onClick, which picks the movie
 * by the tile's position tag and may send a metadata request whose response opens a download
 * popup. DownloadManager callbacks either patch visible tiles in place or refresh the whole grid,
 * posting grid changes to the UI thread.
 */
package com.belritro.privilegemovies.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegemovies.DataManager;
import com.belritro.privilegemovies.LocationHelper;
import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.ServiceConstants;
import com.belritro.privilegemovies.StringManager;
import com.belritro.privilegemovies.UiUtils;
import com.belritro.privilegemovies.download.DownloadItem;
import com.belritro.privilegemovies.download.DownloadListener;
import com.belritro.privilegemovies.download.DownloadManager;
import com.belritro.privilegemovies.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegemovies.network.ImageLoader;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.DownloadUrlRequest;
import com.belritro.privilegemovies.network.data.DownloadedMoviesRequest;
import com.belritro.privilegemovies.network.data.GetDownloadCreditRequest;
import com.belritro.privilegemovies.network.data.GetOneTimeDownloadCodeRequest;
import com.belritro.privilegemovies.network.data.MovieItem;
import com.belritro.privilegemovies.network.data.MovieListRequest;
import com.belritro.privilegemovies.network.data.MovieMetadataRequest;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

public class MoviesFragment extends CreditRedeemFragment implements
		NetworkResponseListener, View.OnClickListener, DownloadListener {

	/**
	 * Backing list for the grid adapter. It is replaced wholesale by cached or server lists and
	 * filtered in place, so the adapter reads this field on every call rather than keeping its own
	 * reference.
	 */
	public List<MovieItem> moviesList = new ArrayList<MovieItem>();
	/**
	 * Movie id from the last download or resume click. The one-time-code and download-URL
	 * responses build their follow-up requests from it, and onClick resets it to 0 first, so any
	 * other click clears it.
	 */
	private int selectedMovieId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts from the cached list so the grid has content before the server answers.
		moviesList = DataManager.getCachedMovieList(getActivity());
		// Keeps only redeemed movies. After a removal the next item slides into index i, so i is
		// stepped back to test it. E.g. with [A kept, B dropped, C dropped], removing B at 1 moves
		// C to 1, i returns to 0 and the loop's i++ checks C at 1.
		for (int i = 0; i < moviesList.size(); i++) {
			MovieItem item = moviesList.get(i);
			if (!item.hasBeenRedeemed()) {
				moviesList.remove(i);
				i--;
			}
		}
		// Posted to the UI thread; if the grid does not exist yet when it runs, nothing happens,
		// and the adapter set in onCreateView reads the list directly.
		refreshAdapter();

		// The host is cast to PMMainActivity here and throughout, for its session, overlay and
		// navigation methods.
		PMMainActivity activity = (PMMainActivity) getActivity();
		String apiKey = DataManager.getStringPreference(activity, DataManager.LOCAL_API_KEY);
		String language = LocationHelper.getLanguageForLocale(activity);
		// The overlay stays up until a list is shown: the downloaded-movies response hides it when
		// logged in, the list response when not, or the offline fallback in failedWithException.
		activity.showLoadingOverlay();
		MovieListRequest listRequest = new MovieListRequest(apiKey, language, language);
		listRequest.responseListener = this;
		NetworkManager.addRequest(activity, listRequest);
		// The downloaded-state request is sent only with a logged-in session; without one, the
		// list response alone updates the grid.
		if (activity.isLoggedIn()) {
			DownloadedMoviesRequest downloadedRequest = new DownloadedMoviesRequest(apiKey, activity.getSessionId());
			downloadedRequest.responseListener = this;
			NetworkManager.addRequest(activity, downloadedRequest);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GridView gridView = (GridView) inflater.inflate(R.layout.movies, null);
		// Portrait shows 3 columns; any other orientation shows 5.
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(3);
		} else {
			gridView.setNumColumns(5);
		}
		gridView.setAdapter(new MovieAdapter());

		// Show the activity's header and deadline text.
		getActivity().findViewById(R.id.header_layout).setVisibility(
				View.VISIBLE);
		getActivity().findViewById(R.id.deadline_text).setVisibility(
				View.VISIBLE);

		// Registered here and removed in onDestroyView, so download callbacks are tied to the grid
		// view's lifetime.
		DownloadManager.addDownloadListener(this);

		return gridView;
	}

	@Override
	public void onDestroyView() {
		DownloadManager.removeDownloadListener(this);
		super.onDestroyView();
	}

	@Override
	public void failedWithStatus(ApiRequest sentRequest,
			StatusLine statusLineResponse) {
		// A detached fragment has no activity, and the failure is then dropped.
		if (getActivity() != null) {
			((PMMainActivity) getActivity())
					.handleNetworkStatusLineFailure(statusLineResponse);
			refreshAdapter();
		}
	}

	@Override
	public void failedWithException(final ApiRequest sentRequest, final Exception exception) {
		// The list that the grid reads changes only on the UI thread.
		if (getActivity() != null && Looper.myLooper() != Looper.getMainLooper()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					failedWithException(sentRequest, exception);
				}
			});
			return;
		}
		if (getActivity() != null) {
			// Offline but logged in: when the credit, list or downloaded-movies request cannot
			// resolve the host and a session id is stored, the cached list of redeemed movies is
			// shown instead of an error.
			if ((sentRequest instanceof GetDownloadCreditRequest
					|| sentRequest instanceof MovieListRequest || sentRequest instanceof DownloadedMoviesRequest)
					&& exception instanceof UnknownHostException
					&& DataManager.getStringPreference(getActivity(),
							DataManager.SESSION_ID).length() > 0) {
				moviesList = DataManager.getCachedMovieList(getActivity());

				// Same step-back removal as in onCreate.
				for (int i = 0; i < moviesList.size(); i++) {
					MovieItem item = moviesList.get(i);
					if (!item.hasBeenRedeemed()) {
						// Get rid of any movie that has not been redeemed.
						moviesList.remove(i);
						i--;
					}
				}
				refreshAdapter();
				((PMMainActivity) getActivity()).hideLoadingOverlay();
				return;
			}

			// With no stored session the user is sent to login; otherwise the grid is refreshed
			// with its current list. In both cases the activity then reports the exception.
			if (DataManager.getStringPreference(getActivity(),
					DataManager.SESSION_ID).length() == 0)
				((PMMainActivity) getActivity()).gotoLogin();
			else
				refreshAdapter();

			((PMMainActivity) getActivity())
					.handleNetworkExceptionFailure(exception);
		}
	}

	@Override
	public void receivedResponse(final ApiRequest sentRequest, final ApiRequest.ApiResponse data) {
		// Responses may arrive on another thread, so the same call is re-posted to the UI thread
		// and moviesList is only replaced there.
		if (getActivity() != null && Looper.myLooper() != Looper.getMainLooper()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					receivedResponse(sentRequest, data);
				}
			});
			return;
		}
		if (getActivity() != null) {
			// NO_MOVIES_AVAILABLE is treated like success, so an empty list is still processed;
			// any other code goes to the activity's handler.
			if (data.mResponseCode != ServiceConstants.CallbackConstants.REQUEST_SUCCESS
					&& data.mResponseCode != ServiceConstants.CallbackConstants.NO_MOVIES_AVAILABLE) {
				refreshAdapter();
				((PMMainActivity) getActivity()).handleNetworkApiResponse(
						sentRequest, data);
				return;
			}

			if (data instanceof GetDownloadCreditRequest.Response) {
				// Nothing to do for the credit response here.
			} else if (data instanceof MovieMetadataRequest.Response) {
				// Get the size and information of the movie to download,
				// and bring up a popup with everything.

				final MovieMetadataRequest.Response responseData = (MovieMetadataRequest.Response) data;

				String download_prep = StringManager
						.getString(StringManager.ID.download_prep);
				// Total bytes divided twice by 1024 give megabytes for the message, e.g. 524288000
				// bytes shows as 500.
				download_prep = String.format(download_prep,
						responseData.mMovieName,
						responseData.mTotalBytes / 1024 / 1024);

				String checkboxText = StringManager
						.getString(StringManager.ID.download_to_sd_card);

				((PMMainActivity) getActivity()).gotoPopup(
						StringManager.getString(StringManager.ID.download), download_prep,
						checkboxText, null,
						StringManager.getString(StringManager.ID.download_later), null,
						StringManager.getString(StringManager.ID.start_download),
						new OnPopupClickListener() {

							@Override
							public void onClick(View v) {
								// Starts the movie named in this popup, whatever tile was
								// clicked since.
								if (DownloadManager
										.startDownload(
												(PMMainActivity) getActivity(),
												responseData.mMovieId)) {
									refreshAdapter();
								} else if (getActivity() != null) {
									String message = String
											.format(StringManager
													.getString(StringManager.ID.please_connect),
													responseData.mMovieName);
									((PMMainActivity) getActivity())
											.gotoPopup(
													StringManager
															.getString(StringManager.ID.error),
													message, null, null, null,
													null,
													StringManager
															.getString(StringManager.ID.ok),
													null);
								}
							}
						});

			} else if (data instanceof MovieListRequest.Response) {
				// When logged in, the new list is not shown yet; the downloaded-movies response
				// updates its entries, filters it and then shows it.
				moviesList = ((MovieListRequest.Response) data).mMoviesList;
				if (!((PMMainActivity) getActivity()).isLoggedIn()) {
					refreshAdapter();
					((PMMainActivity) getActivity()).hideLoadingOverlay();
				}
			} else if (data instanceof DownloadedMoviesRequest.Response) {
				DownloadedMoviesRequest.Response downloadedMoviesResponse = (DownloadedMoviesRequest.Response) data;
				// Updates entries of whatever list moviesList holds when this arrives, matching by
				// movie id; every match is updated, not just the first.
				for (DownloadedMoviesRequest.Response.DownloadedMovies downloadedMovie : downloadedMoviesResponse.mDownloadedMoviesList) {
					if (moviesList != null) {
						// Find the matching movie and update it.
						for (MovieItem movie : moviesList) {
							if (movie.mMovieId == downloadedMovie.mMovieId) {
								movie.updateDownload(downloadedMovie);
							}
						}
					}

				}
				// Filters after merging, with the same step-back removal as onCreate.
				for (int i = 0; i < moviesList.size(); i++) {
					MovieItem item = moviesList.get(i);
					if (!item.hasBeenRedeemed()) {
						// Get rid of any movie that has not been redeemed.
						moviesList.remove(i);
						i--;
					}
				}
				// The filtered list is cached so onCreate and the offline fallback can show it
				// without the server.
				DataManager.cacheMovieList(getActivity(), moviesList);
				refreshAdapter();
				((PMMainActivity) getActivity()).hideLoadingOverlay();
			} else if (data instanceof GetOneTimeDownloadCodeRequest.Response) {
				// Request the download URL with the one-time code.
				final String apiKey = DataManager.getStringPreference(
						getActivity(), DataManager.LOCAL_API_KEY);
				final String sessionId = ((PMMainActivity) getActivity())
						.getSessionId();

				GetOneTimeDownloadCodeRequest.Response response = (GetOneTimeDownloadCodeRequest.Response) data;
				// Uses selectedMovieId from the last click, not an id carried by the response.
				DownloadUrlRequest resp = new DownloadUrlRequest(apiKey,
						sessionId, response.mRequestCode, selectedMovieId);
				resp.responseListener = this;
				NetworkManager.addRequest(getActivity(), resp);
			} else if (data instanceof DownloadUrlRequest.Response) {
				// Once the URL arrives, both the credit and the selected movie's metadata are
				// requested; the metadata response then opens the download popup.
				GetDownloadCreditRequest request = new GetDownloadCreditRequest(
						DataManager.getStringPreference(getActivity(),
								DataManager.LOCAL_API_KEY),
						((PMMainActivity) getActivity()).getSessionId());
				request.responseListener = this;
				NetworkManager.addRequest(getActivity(), request);

				// Also get the metadata of the movie.
				MovieMetadataRequest resp = new MovieMetadataRequest(
						DataManager.getStringPreference(getActivity(),
								DataManager.LOCAL_API_KEY), selectedMovieId,
						LocationHelper.getLanguageForLocale(getActivity()));
				resp.responseListener = this;
				NetworkManager.addRequest(getActivity(), resp);
			}
		}
	}

	@Override
	public void onClick(View view) {
		selectedMovieId = 0;
		// The clicked view's tag is read as a position into moviesList; getView gives the poster
		// image this tag.
		final Integer position = (Integer) view.getTag();
		final MovieItem item = moviesList.get(position);

		if (view.getId() == R.id.movie_poster_image) {
			((PMMainActivity) getActivity()).gotoDetails(item);
		} else if (view.getId() == R.id.pause_clickable) {
			// pauseDownload takes no movie id, so the tapped tile only chooses this branch.
			DownloadManager.pauseDownload();
			refreshAdapter();
		} else if (view.getId() == R.id.resume_clickable) {
			selectedMovieId = item.mMovieId;
			// If the download cannot start, an error popup asks the user to connect, naming the
			// movie.
			if (DownloadManager.startDownload((PMMainActivity) getActivity(),
					selectedMovieId)) {
				refreshAdapter();
			} else if (getActivity() != null) {
				String message = String
						.format(StringManager.getString(StringManager.ID.please_connect),
								item.mTitle);
				((PMMainActivity) getActivity()).gotoPopup(
						StringManager.getString(StringManager.ID.error), message, null, null,
						null, null, StringManager.getString(StringManager.ID.ok), null);
			}
		} else if (view.getId() == R.id.play_clickable) {
			((PMMainActivity) getActivity()).gotoRadius60Player(item);
		} else if (view.getId() == R.id.download_clickable) {
			// Select this as the movie to download, so that we can remember it
			// when the popups have been properly managed.
			selectedMovieId = item.mMovieId;

			// A download click only fetches metadata; the download itself starts from the popup
			// opened when that response arrives.
			MovieMetadataRequest resp = new MovieMetadataRequest(
					DataManager.getStringPreference(getActivity(),
							DataManager.LOCAL_API_KEY), item.mMovieId,
					LocationHelper.getLanguageForLocale(getActivity()));
			resp.responseListener = this;
			NetworkManager.addRequest(getActivity(), resp);
		}
	}

	/**
	 * Adapter over moviesList that reads the field on every call, so replacing the list and
	 * calling notifyDataSetChanged is enough to redraw.
	 */
	class MovieAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list shows as an empty grid.
			return moviesList == null ? 0 : moviesList.size();
		}

		@Override
		public Object getItem(int position) {
			return moviesList == null ? null : moviesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Click listeners are attached only when a tile is first inflated; recycled tiles keep
			// them, and only their data changes.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.movie_list_item, null);

				convertView.findViewById(R.id.movie_poster_image)
						.setOnClickListener(MoviesFragment.this);
				convertView.findViewById(R.id.pause_clickable)
						.setOnClickListener(MoviesFragment.this);
				convertView.findViewById(R.id.resume_clickable)
						.setOnClickListener(MoviesFragment.this);
				convertView.findViewById(R.id.play_clickable)
						.setOnClickListener(MoviesFragment.this);
				convertView.findViewById(R.id.download_clickable)
						.setOnClickListener(MoviesFragment.this);
			}

			MovieItem movieItem = moviesList.get(position);

			// The tile root carries the movie id, so progress and license updates can find a
			// movie's tile among the visible children.
			convertView.setTag(movieItem.mMovieId);

			final ImageView iv = ((ImageView) convertView
					.findViewById(R.id.movie_poster_image));
			// Clears any poster left from a recycled tile before the new image loads.
			iv.setImageBitmap(null);
			iv.setTag(position);

			final TextView tv = ((TextView) convertView
					.findViewById(R.id.movie_title_fallback));
			tv.setVisibility(View.GONE);
			tv.setText(movieItem.mTitle);

			// Loads the thumbnail asynchronously under a cache name from getCacheId, which
			// combines the movie id and the file name.
			ImageLoader.queueImageRequest(getActivity(), iv, tv, position,
					movieItem.mThumbnailUrl,
					getCacheId(movieItem, movieItem.mThumbnailUrl));
			UiUtils.setupButtonRights(convertView, movieItem, position);

			return convertView;
		}
	}

	/**
	 * Updates one tile in place instead of rebuilding the grid. A GridView holds children only for
	 * the tiles on screen, so a movie scrolled out of view is not touched here.
	 */
	private void refreshDownloadProgress(final int itemId,
			final String timeRemaining) {
		if (getActivity() != null && moviesList != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null
							&& !getActivity().isFinishing()) {
						GridView gridView = (GridView) getView();
						if (gridView != null) {
							int count = gridView.getChildCount();
							for (int pos = 0; pos < count; pos++) {
								View child = gridView.getChildAt(pos);
								// Compares the unboxed movie-id tag with itemId; the loop stops at
								// the first match.
								if (child != null
										&& ((Integer) child.getTag()) == itemId) {
									((TextView) child
											.findViewById(R.id.downlaoding_text))
											.setText(StringManager
													.getString(StringManager.ID.downloading)
													+ " - " + timeRemaining);
									ProgressBar dProgressBar = (ProgressBar) child
											.findViewById(R.id.downloading_bar);
									int progress = DownloadManager
											.getProgressForMovie(itemId);
									// The bar is set and redrawn only when the percentage has
									// changed.
									if (dProgressBar.getProgress() != progress) {
										dProgressBar.setProgress(progress);
										dProgressBar.invalidate();
									}
									break;
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Marks a finished download's tile as acquiring a license with a full bar of 100. Once the
	 * license is retrieved, the whole grid is refreshed so the tile is rebuilt by the adapter.
	 */
	private void acquiringLicense(final int itemId,
			final boolean licenseRetrieved) {
		if (getActivity() != null && moviesList != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null
							&& !getActivity().isFinishing()) {
						GridView gridView = (GridView) getView();
						if (gridView != null) {
							int count = gridView.getChildCount();
							for (int pos = 0; pos < count; pos++) {
								View child = gridView.getChildAt(pos);
								if (child != null
										&& ((Integer) child.getTag()) == itemId) {
									((TextView) child
											.findViewById(R.id.downlaoding_text))
											.setText(StringManager
													.getString(StringManager.ID.acquiring_license));
									ProgressBar dProgressBar = (ProgressBar) child
											.findViewById(R.id.downloading_bar);
									int progress = 100;
									if (dProgressBar.getProgress() != progress) {
										dProgressBar.setProgress(progress);
										dProgressBar.invalidate();
									}
									if (licenseRetrieved) {
										refreshAdapter();
									}
									break;
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Posts a full redraw to the UI thread. It does nothing when the activity is gone or
	 * finishing, or when the grid view has not been created.
	 */
	private void refreshAdapter() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null
							&& !getActivity().isFinishing()) {
						GridView gridView = (GridView) getView();
						if (gridView != null) {
							((MovieAdapter) gridView.getAdapter())
									.notifyDataSetChanged();
						}
					}
				}
			});
		}
	}

	/**
	 * Reports Wi-Fi loss only while a download is running; otherwise the loss is ignored.
	 */
	@Override
	public void onWifiLost() {
		// Handle this as an error.
		if (getActivity() != null && DownloadManager.isDownloading()) {
			((PMMainActivity) getActivity()).gotoPopup(StringManager
					.getString(StringManager.ID.error), StringManager.getString(StringManager.ID.wifi_lost),
					null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			refreshAdapter();
		}
	}

	// Download listener
	@Override
	public void onDownloadError(DownloadItem downloadItem,
			final String errorMessage) {
		// Each error overload hands its kind of failure to the matching activity handler and then
		// refreshes the grid.
		if (getActivity() != null) {
			((PMMainActivity) getActivity()).handleNetworkFailure(errorMessage);
			refreshAdapter();
		}
	}

	@Override
	public void onDownloadError(DownloadItem downloadItem,
			final Exception exception) {
		if (getActivity() != null) {
			((PMMainActivity) getActivity())
					.handleNetworkExceptionFailure(exception);
			refreshAdapter();
		}
	}

	@Override
	public void onDownloadError(DownloadItem downloadItem,
			final ApiRequest.ApiResponse errorData, ApiRequest request) {
		if (getActivity() != null) {
			((PMMainActivity) getActivity()).handleNetworkApiResponse(request,
					errorData);
			refreshAdapter();
		}
	}

	@Override
	public void onDownloadUpdated(DownloadItem downloadItem,
			final String timeRemaining) {
		// Progress updates patch the tile, while the state changes below refresh the whole grid.
		refreshDownloadProgress(downloadItem.movieId, timeRemaining);
	}

	@Override
	public void onDownloadFinished(DownloadItem downloadItem,
			final boolean hasLicense) {
		acquiringLicense(downloadItem.movieId, hasLicense);
	}

	@Override
	public void onDownloadPaused(DownloadItem downloadItem) {
		// Pause, resume, start and license completion each rebuild every visible tile through the
		// adapter.
		refreshAdapter();
	}

	@Override
	public void onDownloadResumed(DownloadItem downloadItem) {
		refreshAdapter();
	}

	@Override
	public void onDownloadStarted(DownloadItem downloadItem) {
		refreshAdapter();
	}

	@Override
	public void onLicenseFinished(DownloadItem downloadItem) {
		refreshAdapter();
	}
}
