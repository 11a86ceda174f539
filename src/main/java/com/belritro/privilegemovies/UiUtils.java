/*
 * Sets which action control (download, pause, resume, play or coming soon) a movie view shows,
 * based on the movie's flags, the DownloadManager's download state and whether DataManager holds a
 * license for it. setupButtonRights serves a view tagged with a position, and setupDetailsRights
 * serves a details view that also has progress panels, a coming soon control and an optional
 * delete label. Both hide every control first and then show at most one state. Both print and
 * swallow any exception.
 */
package com.belritro.privilegemovies;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegemovies.download.DownloadManager;
import com.belritro.privilegemovies.network.data.MovieItem;

import java.io.File;

public class UiUtils
{
    /**
     * Returns true for an existing file or directory at this path.
     */
    public static boolean checkFileExist(String fileName)
    {
        File file = new File(fileName);
        return file.exists(); // check folder or file existing
    }

    /**
     * Decision order: a coming soon movie shows only the image; an active paused download shows
     * resume with its progress; an active running download shows pause with an animated bar.
     * Otherwise a redeemed movie shows play when it is downloaded and licensed, resume when it is
     * paused or downloaded without a license, and download in all other cases. A movie that is not
     * coming soon, not downloading and not redeemed shows no control.
     */
    public static void setupButtonRights(View myView, MovieItem currentMovie, int position)
    {
        try
        {
            View pause_clickable = myView.findViewById(R.id.pause_clickable);
            View resume_clickable = myView.findViewById(R.id.resume_clickable);
            View play_clickable = myView.findViewById(R.id.play_clickable);
            View download_clickable = myView.findViewById(R.id.download_clickable);
            View coming_soon_image = myView.findViewById(R.id.coming_soon_image);

            // Each control carries the position as its tag, so a click on it can be mapped back to
            // the item.
            pause_clickable.setTag(position);
            resume_clickable.setTag(position);
            play_clickable.setTag(position);
            download_clickable.setTag(position);

            // Everything is hidden first, so that only the branch chosen below leaves a control
            // visible, whatever the view showed before.
            pause_clickable.setVisibility(View.GONE);
            resume_clickable.setVisibility(View.GONE);
            play_clickable.setVisibility(View.GONE);
            download_clickable.setVisibility(View.GONE);
            coming_soon_image.setVisibility(View.GONE);

            if (!currentMovie.isComingSoon())
            {
                if (DownloadManager.isDownloading(currentMovie.mMovieId))
                {
                    if (DownloadManager.isDownloadingPaused(currentMovie.mMovieId))
                    {
                        resume_clickable.setVisibility(View.VISIBLE);
                        // In this view a paused download uses resume_bar; setupDetailsRights uses
                        // paused_bar instead.
                        ProgressBar paused_bar = (ProgressBar) myView.findViewById(R.id.resume_bar);
                        paused_bar.setProgress(DownloadManager.getProgressForMovie(currentMovie.mMovieId));
                        ((TextView) myView.findViewById(R.id.paused_text)).setText(StringManager
                                .getString(StringManager.ID.paused));
                    }
                    else
                    {
                        pause_clickable.setVisibility(View.VISIBLE);
                        ProgressBar downloading_bar = (ProgressBar) myView.findViewById(R.id.downloading_bar);
                        LayerDrawable ld = (LayerDrawable) downloading_bar.getProgressDrawable();

                        ld.findDrawableByLayerId(android.R.id.progress);
                        ((AnimationDrawable) ld.findDrawableByLayerId(android.R.id.progress)).start();

                        downloading_bar.setProgress(DownloadManager.getProgressForMovie(currentMovie.mMovieId));
                        ((TextView) myView.findViewById(R.id.downlaoding_text)).setText(StringManager
                                .getString(StringManager.ID.downloading));
                    }
                }
                else
                {
                    if (currentMovie.hasBeenRedeemed())
                    {
                        // A finished download counts as playable only when a license is also
                        // stored for the movie.
                        if (DownloadManager.isDownloaded(currentMovie.mMovieId)
                                && DataManager.getLicense(myView.getContext(), currentMovie.mMovieId) != null)
                        {
                            play_clickable.setVisibility(View.VISIBLE);
                            ((TextView) myView.findViewById(R.id.play_text)).setText(StringManager
                                    .getString(StringManager.ID.play));
                        }
                        else if (DownloadManager.isDownloadingPaused(currentMovie.mMovieId)
                                || (DownloadManager.isDownloaded(currentMovie.mMovieId)
                                        && DataManager.getLicense(myView.getContext(), currentMovie.mMovieId) == null))
                        {
                            resume_clickable.setVisibility(View.VISIBLE);
                            ProgressBar paused_bar = (ProgressBar) myView.findViewById(R.id.resume_bar);
                            paused_bar.setProgress(DownloadManager.getProgressForMovie(currentMovie.mMovieId));
                            ((TextView) myView.findViewById(R.id.paused_text)).setText(StringManager
                                    .getString(StringManager.ID.paused));
                        }
                        else
                        {
                            // The movie is redeemed but has no download under way or stored, so
                            // the download control is offered.
                            download_clickable.setVisibility(View.VISIBLE);
                            ((TextView) myView.findViewById(R.id.download_text)).setText(StringManager
                                    .getString(StringManager.ID.download));
                        }
                    }

                }
            }
            else
            {
                coming_soon_image.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing view returning null, is only logged; views changed
            // before the failure keep their new state.
            e.printStackTrace();
        }

    }

    /**
     * Applies the same decision as setupButtonRights to a details view, adding the delete label
     * beside play or resume, and the coming soon control beside its image.
     */
    public static void setupDetailsRights(View myView, MovieItem currentMovie)
    {
        try
        {
            View pause_clickable = myView.findViewById(R.id.pause_clickable);
            View resume_clickable = myView.findViewById(R.id.resume_clickable);
            View coming_soon_clickable = myView.findViewById(R.id.coming_soon_clickable);
            // The coming soon control is disabled, so it only displays state.
            coming_soon_clickable.setEnabled(false);
            View play_clickable = myView.findViewById(R.id.play_clickable);
            View download_clickable = myView.findViewById(R.id.download_clickable);
            View delete_text = myView.findViewById(R.id.delete_text);
            View downloading_progress = myView.findViewById(R.id.downloading_progress);
            View paused_progress = myView.findViewById(R.id.paused_progress);
            View coming_soon_image = myView.findViewById(R.id.coming_soon_image);

            pause_clickable.setVisibility(View.GONE);
            resume_clickable.setVisibility(View.GONE);
            coming_soon_clickable.setVisibility(View.GONE);
            play_clickable.setVisibility(View.GONE);
            download_clickable.setVisibility(View.GONE);
            downloading_progress.setVisibility(View.GONE);
            paused_progress.setVisibility(View.GONE);
            coming_soon_image.setVisibility(View.GONE);
            // delete_text is optional in this layout; all the other views are expected to exist.
            if (delete_text != null)
            {
                delete_text.setVisibility(View.GONE);
            }
            if (!currentMovie.isComingSoon())
            {
                if (DownloadManager.isDownloading(currentMovie.mMovieId))
                {
                    if (DownloadManager.isDownloadingPaused(currentMovie.mMovieId))
                    {
                        // Here the paused bar sits in its own paused_progress panel, which is
                        // shown together with resume.
                        paused_progress.setVisibility(View.VISIBLE);
                        ProgressBar paused_bar = (ProgressBar) myView.findViewById(R.id.paused_bar);
                        paused_bar.setProgress(DownloadManager.getProgressForMovie(currentMovie.mMovieId));
                        resume_clickable.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // The running download gets its own progress panel beside the pause
                        // control.
                        downloading_progress.setVisibility(View.VISIBLE);
                        ProgressBar downloading_bar = (ProgressBar) myView.findViewById(R.id.downloading_bar);
                        LayerDrawable ld = (LayerDrawable) downloading_bar.getProgressDrawable();

                        ld.findDrawableByLayerId(android.R.id.progress);
                        ((AnimationDrawable) ld.findDrawableByLayerId(android.R.id.progress)).start();

                        // If downloading, set the progress.
                        downloading_bar.setProgress(DownloadManager.getProgressForMovie(currentMovie.mMovieId));

                        pause_clickable.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (currentMovie.hasBeenRedeemed())
                    {
                        
                        // Play and delete both require a finished download with a stored license.
                        if(DownloadManager.isDownloaded(currentMovie.mMovieId) && DataManager.getLicense(myView.getContext(),currentMovie.mMovieId)!=null)
                        {
                            play_clickable.setVisibility(View.VISIBLE);
                            if (delete_text != null)
                            {
                                delete_text.setVisibility(View.VISIBLE);
                            }
                        }
                        else if (DownloadManager.isDownloadingPaused(currentMovie.mMovieId) || (DownloadManager.isDownloaded(currentMovie.mMovieId) && DataManager.getLicense(myView.getContext(),currentMovie.mMovieId) == null))
                        {
                            // A paused or unlicensed download shows its progress panel, resume and
                            // the delete label.
                            paused_progress.setVisibility(View.VISIBLE);
                            resume_clickable.setVisibility(View.VISIBLE);
                            ProgressBar paused_bar = (ProgressBar) myView.findViewById(R.id.paused_bar);
                            paused_bar.setProgress(DownloadManager.getProgressForMovie(currentMovie.mMovieId));
                            if (delete_text != null)
                            {
                                delete_text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            download_clickable.setVisibility(View.VISIBLE);
                        }
                    }
                    
                }

            }
            else
            {
                // A coming soon movie shows both the disabled control and the image, with no
                // action control.
                coming_soon_clickable.setVisibility(View.VISIBLE);
                coming_soon_image.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
