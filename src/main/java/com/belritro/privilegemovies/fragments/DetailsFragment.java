/*
 * Shows one movie's details screen and drives its trailer, download, pause, resume, play and
 * delete actions. onCreateView reads the MovieItem from the arguments, loads any cached metadata,
 * registers with DownloadManager and sends a MovieMetadataRequest. The reply arrives in
 * receivedResponse, is cached and is drawn by processMetaData on the UI thread. responseData is
 * the shared state that the draw step, the download popup's size figure and the trailer click all
 * read, so each of them acts only once it is non-null. Download callbacks are filtered to this
 * movie's id and mostly end by redrawing the rights area; the listener is removed in
 * onDestroyView.
 */
package com.belritro.privilegemovies.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.belritro.privilegemovies.network.data.DownloadedMoviesRequest;
import com.belritro.privilegemovies.network.data.GetDownloadCreditRequest;
import com.belritro.privilegemovies.network.data.GetOneTimeDownloadCodeRequest;
import com.belritro.privilegemovies.network.data.MovieItem;
import com.belritro.privilegemovies.network.data.MovieMetadataRequest;

import java.io.File;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.StatusLine;

/**
 * The class is its own network, click and download listener, so every callback lands on this one
 * instance. Each must check getActivity(), because replies can arrive after the fragment is
 * detached.
 */
public class DetailsFragment extends CreditRedeemFragment implements NetworkResponseListener, View.OnClickListener, DownloadListener {
	/**
	 * Argument key under which the caller must put a Serializable MovieItem; onCreateView casts it
	 * with no null check, so a missing argument fails there.
	 */
	public static final String MOVIE_ITEM = "pm.MOVIE_ITEM";

	/**
	 * The movie shown here. Its mMovieId filters every download callback and also names the files
	 * the delete action removes.
	 */
	MovieItem movieItem;

	/**
	 * Latest metadata, from the cache or the network. It stays null until one of them supplies it,
	 * and the clicks that need the size or the trailer URL do nothing while it is null.
	 */
	MovieMetadataRequest.Response responseData = null;

	/**
	 * Activity captured at creation, so the loading overlay can still be hidden after
	 * getActivity() returns null in a late callback.
	 */
	Activity act = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so no container applies layout params to the root of the
		// details layout.
		View view = inflater.inflate(R.layout.details, null);
		act = getActivity();

		movieItem = (MovieItem)getArguments().getSerializable(MOVIE_ITEM);

		// The request carries the stored API key, the movie id and the locale's language; it is
		// built here but sent only at the end of this method.
		MovieMetadataRequest request = new MovieMetadataRequest(DataManager.getStringPreference(getActivity(), DataManager.LOCAL_API_KEY), movieItem.mMovieId, LocationHelper.getLanguageForLocale(getActivity()));
		request.responseListener = this;

		// These views belong to the activity, not this fragment's layout, so they are found
		// through getActivity().
		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.deadline_text).setVisibility(View.VISIBLE);

		// Every one of these controls routes to onClick, which dispatches on the view id.
		view.findViewById(R.id.pause_clickable).setOnClickListener(this);
		view.findViewById(R.id.resume_clickable).setOnClickListener(this);
		view.findViewById(R.id.play_clickable).setOnClickListener(this);
		view.findViewById(R.id.download_clickable).setOnClickListener(this);
		view.findViewById(R.id.delete_text).setOnClickListener(this);

		((TextView)view.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
		((TextView)view.findViewById(R.id.paused_progress_text)).setText(StringManager.getString(StringManager.ID.paused));
		((TextView)view.findViewById(R.id.resume_text)).setText(StringManager.getString(StringManager.ID.resume));
		((TextView)view.findViewById(R.id.pause_text)).setText(StringManager.getString(StringManager.ID.pause));
		((TextView)view.findViewById(R.id.play_text)).setText(StringManager.getString(StringManager.ID.play));
		((TextView)view.findViewById(R.id.download_text)).setText(StringManager.getString(StringManager.ID.download));
		((TextView)view.findViewById(R.id.delete_text)).setText(StringManager.getString(StringManager.ID.delete_download));
		((TextView)view.findViewById(R.id.coming_soon_text)).setText(StringManager.getString(StringManager.ID.coming_soon));

		// Draws the rights and download controls from movieItem's current state; the same call
		// follows every download state change below.
		UiUtils.setupDetailsRights(view, movieItem);

		// Paired with the removal in onDestroyView, so download events stop reaching this fragment
		// once its view is gone.
		DownloadManager.addDownloadListener(this);

		// Cached metadata lets onResume draw the screen before any network reply.
		responseData = DataManager.getCachedMetaData(getActivity(), movieItem.mMovieId);
		
		// Sent once the cache is read, so the reply's metadata is not overwritten by it.
		((PMMainActivity)getActivity()).showLoadingOverlay();
		// The reply comes back to this fragment through receivedResponse, failedWithStatus or
		// failedWithException.
		NetworkManager.addRequest(getActivity(), request);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// With no cache, drawing waits for the network reply instead.
		if(responseData != null) {
			processMetaData();
		}
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the superclass tears down the view, matching the add in onCreateView.
		DownloadManager.removeDownloadListener(this);
		super.onDestroyView();
	}

	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		// Status failures go to the activity unchanged; no cached fallback is tried here, unlike
		// in failedWithException.
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
		}
	}

	@Override
	public void failedWithException(ApiRequest sentRequest, Exception status) {
		if(getActivity() != null) {
			
			MovieMetadataRequest.Response data = null;
			// Only a metadata request carries a movie id to look up, so for other request types
			// data stays null and the error branch is taken.
			if(sentRequest instanceof MovieMetadataRequest) {
				data = DataManager.getCachedMetaData(getActivity(), ((MovieMetadataRequest) sentRequest).mMovieId);
			}
			// The cache replaces the error only when all three hold: the host could not be
			// resolved, a session id is stored, and metadata is cached for that movie. For
			// example, an UnknownHostException with an empty SESSION_ID still goes to
			// handleNetworkExceptionFailure.
			if(status instanceof UnknownHostException && DataManager.getStringPreference(getActivity(), DataManager.SESSION_ID).length() > 0 && data != null) {
				responseData = data;

				processMetaData();

				if(getActivity()!=null){
					((PMMainActivity)getActivity()).hideLoadingOverlay();
				}
			} else if(getActivity() != null) {
				((PMMainActivity)getActivity()).handleNetworkExceptionFailure(status);
			}
			
		}else{
			((PMMainActivity)act).hideLoadingOverlay();
		}
	}

	/**
	 * Copies responseData into the views on the UI thread, so callers must set responseData first.
	 * When the fragment is detached it only hides the overlay through act.
	 */
	private void processMetaData() {
		if(getActivity() == null){
			((PMMainActivity)act).hideLoadingOverlay();
		}else{
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The fragment may be detached or the activity closing by the time the
					// runnable runs, so both are re-checked before any view is touched.
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					View view = getView();
					if(view == null) { return; }
					
					ImageView iv = (ImageView) view.findViewById(R.id.movie_poster_image);
					iv.setTag(0);
					// Starts from the list thumbnail and switches to the first pack shot typed
					// Large; with no Large entry the thumbnail is loaded.
					String packShotUrl = movieItem.mThumbnailUrl;
					for(MovieMetadataRequest.Response.PackShot ps : responseData.mPackShots) {
						if(ps.mPackShotType.equals("Large")) {
							packShotUrl = ps.mPackShotUrl;
							break;
						}
					}
					
					ImageLoader.queueImageRequest(getActivity(), iv, null, 0, packShotUrl, getCacheId(movieItem, packShotUrl));

					((TextView)view.findViewById(R.id.title_text)).setText(responseData.mMovieName);
					((TextView)view.findViewById(R.id.year_text)).setText("(" + responseData.mYear + ")");

					// Rating and duration are joined with " | " only when both are non-empty. For
					// example, rating PG and duration 95 min give "PG | 95 min", while a null
					// rating gives just "95 min".
					String details = "";
					if(responseData.mRating != null) { details += responseData.mRating; }
					if(responseData.mDuration != null) {
						if(details.length() != 0 && responseData.mDuration.length() != 0) {
							details += " | ";
						}
						details += responseData.mDuration;
					}
					
					((TextView)view.findViewById(R.id.details_text)).setText(details);

					((TextView)view.findViewById(R.id.director_title_text)).setText(StringManager.getString(StringManager.ID.director));
					((TextView)view.findViewById(R.id.director_title_text)).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

					// Takes the first crew member whose role is exactly Director; with none, the
					// field is left empty.
					String director = "";
					for(MovieMetadataRequest.Response.CrewMember crewMember : responseData.mCrewMembers) {
						if(crewMember.mRole.compareTo("Director") == 0) {
							director = crewMember.mName;
							break;
						}
					}
					((TextView)view.findViewById(R.id.director_text)).setText(director);

					((TextView)view.findViewById(R.id.starring_title_text)).setText(StringManager.getString(StringManager.ID.starring));
					((TextView)view.findViewById(R.id.starring_title_text)).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

					// Joins every cast name with a comma and space, such as "A, B, C"; an empty
					// list gives an empty string.
					String cast = "";
					for(MovieMetadataRequest.Response.CastMember castMember : responseData.mCastMembers) {
						if(cast.length() != 0) {
							cast += ", ";
						}
						cast += castMember.mName;
					}
					((TextView)view.findViewById(R.id.starring_text)).setText(cast);

					((TextView)view.findViewById(R.id.synopsis_title_text)).setText(StringManager.getString(StringManager.ID.synopsis));
					((TextView)view.findViewById(R.id.synopsis_title_text)).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					((TextView)view.findViewById(R.id.synopsis_text)).setText(responseData.mSynopsis);

					((TextView)view.findViewById(R.id.copyright_text)).setText(responseData.mCopyRight);

					// The trailer click is wired only once metadata is shown, because it plays
					// responseData.mTrailerUrl.
					view.findViewById(R.id.trailer_clickable).setOnClickListener(DetailsFragment.this);
					((TextView)view.findViewById(R.id.trailer_text)).setText(StringManager.getString(StringManager.ID.watch_trailer));
					
					((PMMainActivity)getActivity()).hideLoadingOverlay();
				}
			});			
		}
	}

	/**
	 * Handles three reply types: a credit grant opens the download popup, metadata is cached and
	 * drawn, and a one-time code reply is ignored. Any non-success code goes to the activity's
	 * generic handler.
	 */
	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
		if(getActivity() == null){
			((PMMainActivity)act).hideLoadingOverlay();
		}else if(data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS){
			if(data instanceof GetDownloadCreditRequest.Response) {
				((PMMainActivity)getActivity()).hideLoadingOverlay();

				// The item is marked redeemed and given a freshly created download record, so the
				// rights redraw below reflects the new state before any file exists.
				movieItem.hasBeenRedeemed();
				DownloadedMoviesRequest.Response.DownloadedMovies dMovie = new DownloadedMoviesRequest.Response.DownloadedMovies();
				movieItem.updateDownload(dMovie);

				String download_prep = StringManager.getString(StringManager.ID.download_prep);
				// The size is in whole megabytes by integer division: 734003200 bytes / 1024 /
				// 1024 = 700. It reads responseData, so it depends on metadata having already
				// arrived.
				download_prep = String.format(download_prep, movieItem.mTitle, responseData.mTotalBytes / 1024 / 1024);
				String checkboxText = StringManager.getString(StringManager.ID.download_to_sd_card);

				((PMMainActivity)getActivity()).gotoPopup(StringManager.getString(StringManager.ID.download), download_prep, checkboxText, null, StringManager.getString(StringManager.ID.download_later), null, StringManager.getString(StringManager.ID.start_download), new OnPopupClickListener() {
					@Override
					public void onClick(View v) {
						// When startDownload returns false, a please_connect error naming the
						// movie is shown and the rights view is left as it was.
						if(DownloadManager.startDownload((PMMainActivity)getActivity(), movieItem.mMovieId)) {
							UiUtils.setupDetailsRights(getView(), movieItem);
						} else if(getActivity() != null) {
							String message = String.format(StringManager.getString(StringManager.ID.please_connect), movieItem.mTitle);
							((PMMainActivity)getActivity()).gotoPopup(StringManager.getString(StringManager.ID.error), message, null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
						}
					}
				});

				// The rights redraw is posted to the UI thread, which re-checks the activity
				// before drawing.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if(getActivity() == null || getActivity().isFinishing()) {return;}
						
						UiUtils.setupDetailsRights(getView(), movieItem);
					}
				});
			} else if(data instanceof GetOneTimeDownloadCodeRequest.Response) {
				// nothing to handle for this response
			} else if(data instanceof MovieMetadataRequest.Response) {
				// Stored before caching and drawing, since processMetaData reads the field, not
				// this argument.
				responseData = (MovieMetadataRequest.Response)data;

				if(getActivity() != null) {
					// Cached under the movie id, so the next onCreateView and the offline branch
					// of failedWithException can show it.
					DataManager.cacheMetaData(getActivity(), responseData, movieItem.mMovieId);
					processMetaData();
				}				
			}			
		} else {
			if(getActivity() != null) {
				((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
			} 			
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; each case that changes download state redraws the
		// rights area afterwards.
		switch(v.getId()) {
		case R.id.trailer_clickable:{
			if(responseData != null) {
				((PMMainActivity)getActivity()).gotoTrailer(responseData.mTrailerUrl);
			}
		}break;

		case R.id.pause_clickable:{
			// Redraws at once after pausing; onDownloadPaused redraws again when the manager
			// reports the pause.
			DownloadManager.pauseDownload();
			UiUtils.setupDetailsRights(getView(), movieItem);
		}break;

		case R.id.resume_clickable:{
			// Resume reuses startDownload with this movie id; false shows the same please_connect
			// error as the download popup.
			if(DownloadManager.startDownload((PMMainActivity) getActivity(), movieItem.mMovieId)) {
				UiUtils.setupDetailsRights(getView(), movieItem);
			} else if(getActivity() != null) {
				String message = String.format(StringManager.getString(StringManager.ID.please_connect), movieItem.mTitle);
				((PMMainActivity)getActivity()).gotoPopup(StringManager.getString(StringManager.ID.error), message, null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
			}
		}break;

		case R.id.play_clickable:{
			((PMMainActivity)getActivity()).gotoRadius60Player(movieItem);
		}break;

		case R.id.download_clickable:{
			// Without metadata the size cannot be shown, so the click does nothing until
			// responseData is set.
			if(responseData != null) {
				String download_prep = StringManager.getString(StringManager.ID.download_prep);
				download_prep = String.format(download_prep, movieItem.mTitle, responseData.mTotalBytes / 1024 / 1024);
				String checkboxText = StringManager.getString(StringManager.ID.download_to_sd_card);

				((PMMainActivity)getActivity()).gotoPopup(StringManager.getString(StringManager.ID.download), download_prep, checkboxText, null, StringManager.getString(StringManager.ID.download_later), null, StringManager.getString(StringManager.ID.start_download), new OnPopupClickListener() {
					@Override
					public void onClick(View v) {
						if(DownloadManager.startDownload((PMMainActivity)getActivity(), movieItem.mMovieId)) {
							UiUtils.setupDetailsRights(getView(), movieItem);
						} else if(getActivity() != null) {
							String message = String.format(StringManager.getString(StringManager.ID.please_connect), movieItem.mTitle);
							((PMMainActivity)getActivity()).gotoPopup(StringManager.getString(StringManager.ID.error), message, null, null, null, null, StringManager.getString(StringManager.ID.ok), null);
						}
					}
				});
			}
		}break;

		case R.id.delete_text:{
			// The confirm text and the button label are both format strings filled with the title.
			String delete_confirm = StringManager.getString(StringManager.ID.delete_confirm);
			delete_confirm = String.format(delete_confirm, movieItem.mTitle);

			String delete = StringManager.getString(StringManager.ID.delete);
			delete = String.format(delete, movieItem.mTitle);

			((PMMainActivity)getActivity()).gotoPopup(StringManager.getString(StringManager.ID.delete_from_device), delete_confirm, null, null, StringManager.getString(StringManager.ID.cancel), null, delete, new OnPopupClickListener() {
				@Override
				public void onClick(View v) {
					// Removes each place a copy may live: the private directory under the bare id
					// and under folderName plus id, then the internal directory, then the external
					// one. For id 42 the first file is named "42" and the second folderName
					// followed by "42".
					File movieFile = new File(DownloadManager.privateDirectory, "" + movieItem.mMovieId);
					if(movieFile.exists()) {
						movieFile.delete();
					}

					movieFile = new File(DownloadManager.privateDirectory, DownloadManager.folderName + movieItem.mMovieId);
					if(movieFile.exists()) {
						movieFile.delete();
					}

					movieFile = new File(DownloadManager.internalDirectory, DownloadManager.folderName + movieItem.mMovieId);
					if(movieFile.exists()) {
						movieFile.delete();
					}

					// externalDirectory may be null, so it is checked before a File is built on
					// it.
					if(DownloadManager.externalDirectory != null) {
						movieFile = new File(DownloadManager.externalDirectory, DownloadManager.folderName + movieItem.mMovieId);
						if(movieFile.exists()) {
							movieFile.delete();
						}
					}

					// Called after the deletes, so the redraw that follows sees the files gone.
					DownloadManager.validateDownloads();
					UiUtils.setupDetailsRights(getView(), movieItem);
				}
			});
		}break;
		}
	}

	/**
	 * Warns only while a download is running; otherwise losing Wi-Fi changes nothing on this
	 * screen.
	 */
	@Override
	public void onWifiLost() {
		if(getActivity() != null) {
			// The popup is shown directly, and the rights redraw is posted to the UI thread after
			// it.
			if(DownloadManager.isDownloading()) {
				((PMMainActivity)getActivity()).gotoPopup(StringManager.getString(StringManager.ID.error), StringManager.getString(StringManager.ID.wifi_lost), null, null, null, null, StringManager.getString(StringManager.ID.ok), null);

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if(getActivity() == null || getActivity().isFinishing()) {return;}
						
						UiUtils.setupDetailsRights(getView(), movieItem);
					}
				});
			}
		}
	}

	@Override
	public void onDownloadError(DownloadItem item, String reason) {
		// Events for other movies are ignored by comparing item.movieId with this movie's id; the
		// reason text goes to the activity's failure handler before the rights area is redrawn.
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			((PMMainActivity)getActivity()).handleNetworkFailure(reason);
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					UiUtils.setupDetailsRights(getView(), movieItem);
				}
			});
		}
	}

	@Override
	public void onDownloadError(DownloadItem item, Exception reason) {
		// Same filter as the string form; an exception reason goes to the activity's exception
		// handler.
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure(reason);
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					UiUtils.setupDetailsRights(getView(), movieItem);
				}
			});
		}
	}

	@Override
	public void onDownloadError(DownloadItem item, ApiRequest.ApiResponse reason, ApiRequest request) {
		// Same filter; an API reply reason goes to the activity's response handler together with
		// the request.
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			((PMMainActivity)getActivity()).handleNetworkApiResponse(request, reason);
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					UiUtils.setupDetailsRights(getView(), movieItem);
				}
			});
		}
	}

	@Override
	public void onDownloadUpdated(final DownloadItem item, final String timeRemaining) {
		// Updates only for this movie: the text shows the manager's time-remaining string, and the
		// bar takes getProgressForMovie.
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// getView is checked too, since this runnable reads views directly from it.
					if(getActivity() == null || getActivity().isFinishing() || getView() == null) {return;}
					
					((TextView)getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading) + " - " + timeRemaining);
					ProgressBar dProgressBar = (ProgressBar)getView().findViewById(R.id.downloading_bar);
					int progress = DownloadManager.getProgressForMovie(item.movieId);
					// The bar is set only when the value changed, which avoids a redundant update
					// for a repeated progress figure.
					if(dProgressBar.getProgress() != progress) {
						dProgressBar.setProgress(progress);
					}
				}
			});
		}
	}

	@Override
	public void onDownloadFinished(DownloadItem item, final boolean licenseRetrieved) {
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing() || getView() == null) {return;}
					
					((TextView)getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.acquiring_license));
					ProgressBar dProgressBar = (ProgressBar)getView().findViewById(R.id.downloading_bar);
					int progress = 100;
					if(dProgressBar.getProgress() != progress) {
						dProgressBar.setProgress(progress);
					}
									
					// The rights area is redrawn here only when the license was already obtained;
					// otherwise onLicenseFinished redraws it later.
					if(licenseRetrieved) {
						UiUtils.setupDetailsRights(getView(), movieItem);
					}
				}
			});
		}
	}

	@Override
	public void onDownloadPaused(DownloadItem item) {
		// Redraws so the controls reflect the paused state reported by the manager.
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					UiUtils.setupDetailsRights(getView(), movieItem);
				}
			});
		}
	}

	@Override
	public void onDownloadResumed(DownloadItem item) {
		// Redraws so the controls reflect the resumed state.
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					UiUtils.setupDetailsRights(getView(), movieItem);
				}
			});
		}
	}

	@Override
	public void onDownloadStarted(final DownloadItem item) {
		// Same movie-id filter as the other callbacks, checked before the activity.
		if(item != null && item.movieId == movieItem.mMovieId && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					UiUtils.setupDetailsRights(getView(), movieItem);					
				}
			});
		}
	}

	@Override
	public void onLicenseFinished(DownloadItem item) {
		// Redraws once the license is in, which completes the path that onDownloadFinished leaves
		// open when licenseRetrieved is false.
		if(getActivity() != null && item != null && item.movieId == movieItem.mMovieId) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity() == null || getActivity().isFinishing()) {return;}
					
					UiUtils.setupDetailsRights(getView(), movieItem);
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void launchTrailer() {
		if(getActivity() != null) {
			PackageManager pm = getActivity().getPackageManager();
	
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("video/mp4");
			List<ResolveInfo> launchers = pm.queryIntentActivities(intent, 2);
	
			if(launchers != null && launchers.size() != 0) {
				ActivityInfo act = launchers.get(0).activityInfo;
				ComponentName name = new ComponentName(act.applicationInfo.packageName, act.name);
	
				final Intent launchIntent = new Intent(Intent.ACTION_VIEW);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				launchIntent.setComponent(name);
				launchIntent.setDataAndType(Uri.parse(responseData.mTrailerUrl), "video/mp4");
	
				getActivity().startActivity(launchIntent);
			}
		}
	}
}
