/*
 * Plays a downloaded, licence-protected movie on a SurfaceView and resumes it from the position
 * saved for that movie. Before playback starts it needs a licence string, either cached by
 * DataManager or fetched through a one-time code request and then a licence URL request. It also
 * needs a surface. Whichever of the two arrives second calls startMovie. AsyncOpen then opens the
 * first movie file it finds and prepares the player, and the player's init_done callback enables
 * playback and seeks to the saved position. The field duration carries that position in
 * milliseconds through the seek bar, the pause and resume steps and the save calls.
 */
package com.belritro.privilegemovies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belritro.privilegemovies.download.DownloadManager;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.GetOneTimeLicenseCodeRequest;
import com.belritro.privilegemovies.network.data.LicenseUrlRequest;
import com.belritro.privilegemovies.network.data.MovieItem;
import com.example.MediaPlayer.MediaPlayer;

import java.io.File;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.StatusLine;

public class Radius60PlayerActivity extends Activity implements
        NetworkResponseListener, SurfaceHolder.Callback, MediaPlayer.MediaPlayerCallback,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Keys of the result Intent that AsyncOpen sets, together with BAD_INIT, when the movie file
     * cannot be opened.
     */
    public static final String MOVIE_ID = "pmg.MOVIE_ID";
    public static final String ERROR_ID = "pmg.ERROR_ID";
    /**
     * Keys of the extras that onCreate reads; MOVIE_ITEM's mMovieId is read right away, so callers
     * must supply a MovieItem.
     */
    public static final String MOVIE_ITEM = "pm.MOVIE_ITEM";
    public static final String SESSION_ID = "pm.SESSION_ID";
    public static final int BAD_INIT = 1;

    private static final String COMPONENT_SEPERATOR = "|";
    private static final String QUERY_SEPERATOR = "&";
    private static final String EQUAL_SIGN = "=";

    private SurfaceHolder surfaceHolder;
    private MovieItem movieItem;
    private String sessionId;
    /**
     * licenseStr is the pipe-joined licence that is passed to MediaPlayer.Open; licenseCode is the
     * one-time code from the first licence request.
     */
    private String licenseStr;
    private String licenseCode;
    private boolean initComplete;
    /**
     * Set only by the player callbacks (playing, paused, error, eos); the play/pause button reads
     * it to decide which call to make.
     */
    private boolean isPlaying;
    private MediaPlayer mediaPlayer;
    private SeekBar panel_seekBar;
    private TextView play_timestamp;
    /**
     * Holds the playback position in milliseconds, not the movie length; it is loaded from and
     * saved to DataManager per movie and is the target of every Seek.
     */
    private long duration;
    /**
     * Hides the control panel once, 7 seconds after onCreate.
     */
    private AsyncTask dismissPanelTask;
    private AlertDialog dialog;

    /**
     * Runs the delayed hiding of the navigation bar in onClick; onDestroy cancels it.
     */
    private Timer timer = new Timer();
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ACTIVITY

    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both extras come from the launching Intent; sessionId goes into both licence requests.
        movieItem = (MovieItem) getIntent().getSerializableExtra(MOVIE_ITEM);
        sessionId = getIntent().getStringExtra(SESSION_ID);

        setContentView(R.layout.radius60_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View.OnSystemUiVisibilityChangeListener listener = new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                Log.d("SystemVisibility", "visibility - " + visibility);
                View panel = findViewById(R.id.panel);

                // The match is exact, so any other flag combination leaves the panel as it is.
                if (visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        || visibility == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN)) {
                    panel.setVisibility(View.GONE);
                } else if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    // The panel is shown again only after the player has reported init_done, so no
                    // controls appear before playback can respond.
                    if (initComplete) {
                        panel.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        this.getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(listener);

        findViewById(R.id.panel).setVisibility(View.VISIBLE);
        // Sleeps for 7000 ms on a background thread, then hides the panel and the navigation bar
        // on the UI thread.
        dismissPanelTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Thread.sleep(7000);
                } catch (InterruptedException e) {
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                findViewById(R.id.panel).setVisibility(View.GONE);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }.execute(null, null);

        SurfaceView sv = (SurfaceView) findViewById(R.id.v1);
        SurfaceHolder sh = sv.getHolder();
        sh.addCallback(this);

        // The position saved when the movie was last left; init_done and onResume seek to it.
        duration = DataManager.getDuration(this, movieItem.mMovieId);
        initComplete = false;

        // Created here but only initialised in surfaceCreated, which passes this activity as the
        // callback receiver.
        mediaPlayer = new MediaPlayer();

        play_timestamp = (TextView) findViewById(R.id.play_timestamp);
        panel_seekBar = (SeekBar) findViewById(R.id.panel_seekBar);
        ((ImageButton) findViewById(R.id.panel_butPlayPause))
                .setImageResource(R.drawable.pause);

        // The controls stay disabled and without listeners until AsyncOpen's onPostExecute enables
        // them.
        findViewById(R.id.root_layout).setEnabled(false);
        findViewById(R.id.panel_butPlayPause).setEnabled(false);
        panel_seekBar.setEnabled(false);

        // A cached license from an earlier session. If null, playback waits for receivedResponse
        // to supply one, which starts with a one-time licence code.
        licenseStr = DataManager.getLicense(this, movieItem.mMovieId);
        if (licenseStr == null) {
            GetOneTimeLicenseCodeRequest request = new GetOneTimeLicenseCodeRequest(
                    DataManager.getStringPreference(this, DataManager.LOCAL_API_KEY), sessionId, movieItem.mMovieId);
            request.responseListener = this;
            // The response arrives in receivedResponse, which chains the licence URL request.
            NetworkManager.addRequest(this, request);
        }
    }

    @Override
    protected void onPause() {

        if (initComplete) {
            // The player is paused only after init_done; before that there is nothing to pause.
            mediaPlayer.Pause();
        }

        mediaPlayer.GetPosition();

        if (movieItem != null) {

            if (initComplete) {
                // if the duration (saved from last time playing )
                // is equal to the duration playing currently then video is
                // finished
                if (duration == mediaPlayer.GetDuration()) {
                    duration = 0;
                }
            }
            // The position is saved on every pause, so leaving the screen and coming back resumes
            // at the same point.
            DataManager.saveDuration(this, movieItem.mMovieId, duration);
        }

        AudioManager am = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        // Undoes the setStreamSolo(true) from onResume, so the other streams are not left muted
        // while this screen is paused.
        am.setStreamSolo(AudioManager.STREAM_MUSIC, false);
        // Given back here; onResume asks for it again.
        am.abandonAudioFocus(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks back to the saved position after a pause; the icon is set to pause, the state it
        // shows while playing.
        if (initComplete) {
            mediaPlayer.Seek(duration);
            mediaPlayer.SeekDone();
            ((ImageButton) findViewById(R.id.panel_butPlayPause))
                    .setImageResource(R.drawable.pause);
        }
        AudioManager am = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // Mutes the other audio streams while this screen is in front; onPause turns this off
        // again.
        am.setStreamSolo(AudioManager.STREAM_MUSIC, true);
    }

    public void onDestroy() {

        try {
            // Close runs only if Open and init_done went through; a failure during teardown is
            // ignored so super.onDestroy still runs.
            if (initComplete) {
                mediaPlayer.Pause();
                mediaPlayer.Close();

            }

            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
        }

        initComplete = false;
        // Cancels any pending navigation-hide task from onClick, so it cannot touch the window
        // after the activity is gone.
        timer.cancel();
        super.onDestroy();

    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // API
    private void temporaryErrorPopup(String msg) {
        final String finalMsg = StringManager.getString(StringManager.ID.generic_network_failure);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built only while the activity is not finishing, because showing it
                // on a closing window would fail.
                if (!(Radius60PlayerActivity.this == null || Radius60PlayerActivity.this.isFinishing())) {
                    // error response
                    dialog = new AlertDialog.Builder(Radius60PlayerActivity.this)
                            .setTitle(StringManager.getString(StringManager.ID.network_error))
                            .setMessage(finalMsg)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dlg) {
                                    // Clearing the field means onDestroy dismisses only a dialog
                                    // that is still shown.
                                    dialog = null;
                                }
                            }).create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
        // Both failure callbacks show the same generic network dialog.
        temporaryErrorPopup(" - " + status.getStatusCode());
    }

    @Override
    public void failedWithException(ApiRequest sentRequest, Exception exception) {
        temporaryErrorPopup("");
    }

    @Override
    public void receivedResponse(ApiRequest sentRequest,
                                 ApiRequest.ApiResponse data) {

        // Only REQUEST_SUCCESS (0) goes on; any other code shows the error dialog.
        if (data.mResponseCode == ServiceConstants.CallbackConstants.REQUEST_SUCCESS) {

            // A successful response that is not the one-time code response is cast to
            // LicenseUrlRequest.Response, the second step of the chain.
            if (!(data instanceof GetOneTimeLicenseCodeRequest.Response)) {
                // license is what we're after
                licenseStr = getLicenseString(((LicenseUrlRequest.Response) data).mLicenceUrl);

                // If the surface already exists, surfaceCreated has already run without a licence,
                // so playback must be started here; otherwise surfaceCreated starts it.
                if (surfaceHolder != null)
                    startMovie();
                // save license
                DataManager.setLicense(this, movieItem.mMovieId, licenseStr);

            } else {
                GetOneTimeLicenseCodeRequest.Response response = (GetOneTimeLicenseCodeRequest.Response) data;
                licenseCode = response.mRequestCode;
                // Second step: the one-time code and the movie id are exchanged for a licence URL,
                // which comes back to this same method.
                LicenseUrlRequest request = new LicenseUrlRequest(
                        DataManager.getStringPreference(this, DataManager.LOCAL_API_KEY), sessionId, licenseCode, movieItem.mMovieId);
                request.responseListener = this;
                NetworkManager.addRequest(this, request);
            }

        } else {
            // error response
            temporaryErrorPopup(data.mErrorMessage);
        }
    }

    /**
     * The licence string of a licence URL: its query values joined with "|".
     */
    public static String getLicenseString(String lUrl) {
        URI uri = URI.create(lUrl);

        // parameters of query (delimited by &)
        String[] query = uri.getQuery().split(QUERY_SEPERATOR);
        StringBuilder builder = new StringBuilder();

        // Keeps the text after the first '=' of each component. For "a=1&b=x+y" the builder
        // becomes "1|x+y|"; a component without '=' is kept whole, because indexOf gives -1 and
        // the substring starts at 0.
        for (String comp : query) {
            // substring = value only
            builder.append(comp.substring(comp.indexOf(EQUAL_SIGN) + 1));
            builder.append(COMPONENT_SEPERATOR);
        }
        // Drops the trailing separator, so "1|x+y|" becomes "1|x+y".
        builder.deleteCharAt(builder.lastIndexOf(COMPONENT_SEPERATOR));
        String licenseStr = builder.toString();
        // getQuery decodes percent escapes but leaves '+', so form-style pluses turn into spaces
        // here: "1|x+y" gives "1|x y".
        return licenseStr.replace('+', ' ');
    }

    private void startMovie() {
        // Opening runs off the UI thread; the result is handled in AsyncOpen.onPostExecute.
        new AsyncOpen().execute();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // MEDIAPLAYER
    @Override
    public void init_done() {
        // From here on, the pause, resume, surface and click paths talk to the player.
        initComplete = true;

        isPlaying = false;

        // play begins at 'duration'

        panel_seekBar.setMax((int) (mediaPlayer.GetDuration() / 1000));
        // The seek bar works in whole seconds: a 7,200,000 ms movie gives max 7200, and a saved
        // 90,500 ms position gives progress 90.
        panel_seekBar.setProgress((int) (duration / 1000));

        // Playback starts first and then jumps to the saved position; Seek followed by SeekDone is
        // the same pair used in onResume and onStopTrackingTouch.
        mediaPlayer.Play();

        mediaPlayer.Seek(duration);
        mediaPlayer.SeekDone();
    }

    @Override
    public void playing() {
        isPlaying = true;
    }

    @Override
    public void error(String errmessage, int errorCode) {
        isPlaying = false;
    }

    @Override
    public void paused() {
        isPlaying = false;
    }

    @Override
    public void eos() {

        // At the end of the stream the saved position is reset to 0, so the next viewing starts
        // from the beginning.
        duration = 0;
        DataManager.saveDuration(this, movieItem.mMovieId, duration);

        isPlaying = false;
        finish();
    }

    @Override
    public void pos(int pos) {
        // The position is read from the player; the pos argument is not used.
        duration = mediaPlayer.GetPosition();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!(Radius60PlayerActivity.this == null || Radius60PlayerActivity.this.isFinishing())) {
                    // The label and the seek bar are updated on the UI thread, and not while the
                    // activity is finishing.
                    play_timestamp.setText(longMillisToStringTime(duration)
                            + " : "
                            + longMillisToStringTime(mediaPlayer
                            .GetDuration()));

                    panel_seekBar.setProgress((int) (duration / 1000));
                }
            }
        });
    }

    /**
     * Formats milliseconds as hours, minutes and seconds, each taking what is left over from the
     * larger unit.
     */
    private String longMillisToStringTime(long timeMillis) {

        String timeString = "%02d:%02d:%02d";

        long hours = TimeUnit.MILLISECONDS.toHours(timeMillis);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis)
                - TimeUnit.HOURS.toMinutes(hours);

        // Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5
        // seconds, so "01:02:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis)
                - TimeUnit.HOURS.toSeconds(hours)
                - TimeUnit.MINUTES.toSeconds(minutes);

        return String.format(timeString, hours, minutes, seconds);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ------------- MEDIAPLAYER --------------------/

    private class AsyncOpen extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... params) {

            // Stays -1 when none of the four paths exists.
            int errVal = -1;

            File fExt = new File(DownloadManager.externalDirectory,
                    DownloadManager.folderName + movieItem.mMovieId);
            File fInt = new File(DownloadManager.internalDirectory,
                    DownloadManager.folderName + movieItem.mMovieId);
            File fPriFld = new File(DownloadManager.privateDirectory,
                    DownloadManager.folderName + movieItem.mMovieId);
            File fPrivate = new File(DownloadManager.privateDirectory, ""
                    + movieItem.mMovieId);

            // The paths are tried in a fixed order: external folder, internal folder, private
            // folder, then a private file named by the bare movie id.
            if (fExt.exists()) {
                errVal = mediaPlayer.Open(fExt.toString(), licenseStr);

            } else if (fInt.exists()) {
                errVal = mediaPlayer.Open(fInt.toString(), licenseStr);

            } else if (fPriFld.exists()) {
                errVal = mediaPlayer.Open(fPriFld.toString(), licenseStr);

            } else if (fPrivate.exists()) {

                errVal = mediaPlayer.Open(fPrivate.toString(), licenseStr);
            }

            return errVal;
        }

        @Override
        protected void onPostExecute(Integer errVal) {

            findViewById(R.id.loading_bar).setVisibility(View.GONE);

            findViewById(R.id.root_layout).setOnClickListener(
                    Radius60PlayerActivity.this);
            findViewById(R.id.panel_butPlayPause).setOnClickListener(
                    Radius60PlayerActivity.this);
            ((SeekBar) findViewById(R.id.panel_seekBar))
                    .setOnSeekBarChangeListener(Radius60PlayerActivity.this);

            findViewById(R.id.root_layout).setEnabled(true);
            findViewById(R.id.panel_butPlayPause).setEnabled(true);
            ((SeekBar) findViewById(R.id.panel_seekBar)).setEnabled(true);

            // Only PRDY_MEDIA_SUCCESS goes on to Prepare; init_done follows from the player after
            // that.
            switch (errVal) {
                case MediaPlayer.PRDY_MEDIA_SUCCESS:
                    // The surface may have been destroyed while the file was opening; Prepare is
                    // skipped then.
                    if (mediaPlayer != null && surfaceHolder != null) {
                        mediaPlayer.Prepare(surfaceHolder);
                    }
                    break;
                // Any other result ends the activity with BAD_INIT, the movie id and the player's
                // error value.
                default:
                    // failed
                    Intent data = new Intent();
                    data.putExtra(MOVIE_ID, movieItem.mMovieId);
                    data.putExtra(ERROR_ID, errVal);
                    setResult(Radius60PlayerActivity.BAD_INIT, data);
                    finish();
                    break;
            }

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        // The holder is stored on every change; it is passed to the player only once init_done has
        // run.
        surfaceHolder = holder;

        if (initComplete) {
            mediaPlayer.UpdateSurface(surfaceHolder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Init runs on each surface creation; playback starts here only if a licence is already at
        // hand, and otherwise receivedResponse starts it.
        mediaPlayer.Init(this, this);
        surfaceHolder = holder;

        if (licenseStr != null) {
            startMovie();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A null holder stops receivedResponse and AsyncOpen from using a surface that is gone.
        surfaceHolder = null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CLICK Listener
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Tapping the video toggles the panel; hiding it also hides the navigation bar 750 ms
            // later, on the UI thread.
            case R.id.root_layout:
                View panel = findViewById(R.id.panel);

                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (!(Radius60PlayerActivity.this == null || Radius60PlayerActivity.this.isFinishing())) {
                                        getWindow().getDecorView()
                                                .setSystemUiVisibility(
                                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                    }
                                }
                            });
                        }
                    }, 750);
                    break;
                } else {
                    // Before init_done a tap does not bring the panel back.
                    if (initComplete) {
                        panel.setVisibility(View.VISIBLE);
                    }
                    break;
                }

            case R.id.panel_butPlayPause:

                if (initComplete) {
                    // isPlaying reflects the last player callback, not the button icon, so the
                    // icon is set here to match the action taken.
                    if (isPlaying == true) {
                        ((ImageButton) findViewById(R.id.panel_butPlayPause))
                                .setImageResource(R.drawable.play);
                        mediaPlayer.Pause();
                    } else {
                        ((ImageButton) findViewById(R.id.panel_butPlayPause))
                                .setImageResource(R.drawable.pause);
                        mediaPlayer.Play();
                    }
                }

                break;

        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CONTROLS
    @Override
    public void seekcomplete() {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // duration is what will be seeked to

        // progress is in seconds whereas duration is in ms
        if (fromUser == true && initComplete == true) {
            // The seek bar counts seconds and the player uses milliseconds: progress 90 gives
            // 90,000 ms. Only user drags after init_done seek.
            duration = progress * 1000L;
            mediaPlayer.Seek(duration);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release the last dragged position is committed with SeekDone; during the drag only
        // Seek was called.
        mediaPlayer.Seek(duration);
        mediaPlayer.SeekDone();

        ((ImageButton) findViewById(R.id.panel_butPlayPause))
                .setImageResource(R.drawable.pause);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio focus change

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

}
