/*
 * Plays a trailer full screen from the URL passed in the launching intent's TRAILER_URL extra,
 * keeping the screen on and the navigation bar hidden. The isPrepared flag and trailerPosition
 * carry state across pause and resume: onPause saves the position and clears the flag, and
 * onPrepared seeks back to it and starts playback. The inner controller hides the navigation bar
 * again 750 ms after it hides itself, and the system UI listener shows the controller for 3
 * seconds when the bars come back. The trailer ending, the back button, or a back key reaching the
 * controller stops playback and closes the screen.
 */
package com.belritro.privilegemovies;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class TrailerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{

    /**
     * Intent extra key under which the caller passes the trailer's URL string.
     */
    public static final String TRAILER_URL = "pm.TRAILER_URL";

    /**
     * Playback position in milliseconds saved by onPause; it stays 0 on a fresh start, so
     * onPrepared begins from the start.
     */
    private int trailerPosition = 0;
    /**
     * True only between onPrepared and the next onPause; it guards position reads and seeks on a
     * player that is not ready.
     */
    private boolean isPrepared;
    private TrailerMediaController controller;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trailer);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        View.OnSystemUiVisibilityChangeListener listener = new View.OnSystemUiVisibilityChangeListener()
        {
            
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                Log.d("SystemVisibility", "visibility - " + visibility);
                // The switch matches whole flag values rather than single bits, so only these
                // exact combinations reach a case.
                switch(visibility)
                {
                    case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                    case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN:
                        // system bar has disappeared
                        break;
                        
                    // The value 0 means all bars are visible again, so the controls are shown for
                    // 3000 ms alongside them.
                    case View.SYSTEM_UI_FLAG_VISIBLE:
                        controller.show(3000);
                        break;

                    default:
                        break;
                }
            }
        };
        
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);
        
        View pb = findViewById(R.id.progressBar);
        pb.animate();

        VideoView vv = (VideoView) findViewById(R.id.video_view);
        
        controller = new TrailerMediaController(this);
        
        vv.setMediaController(controller);
        
        vv.setOnCompletionListener(this);
        vv.setOnPreparedListener(this);
        
        String trailerUrl = getIntent().getStringExtra(TRAILER_URL);

        vv.setVideoURI(Uri.parse(trailerUrl));
        
        // Content is laid out behind the bars and the navigation bar is hidden; hide() later
        // restores only the hide-navigation flag.
        int UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        
        getWindow().getDecorView().setSystemUiVisibility(UI_OPTIONS); 
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (isPrepared)
        {
            trailerPosition = ((VideoView) findViewById(R.id.video_view)).getCurrentPosition();
            ((VideoView) findViewById(R.id.video_view)).pause();
        }

        // Clearing the flag and showing the spinner means onResume does nothing; playback restarts
        // only when onPrepared fires again and seeks to the saved trailerPosition.
        isPrepared = false;
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Acts only while still prepared; after onPause this is false, so restarting is left to
        // onPrepared.
        if (isPrepared)
        {
            ((VideoView) findViewById(R.id.video_view)).seekTo(trailerPosition);
            ((VideoView) findViewById(R.id.video_view)).start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        ((VideoView) findViewById(R.id.video_view)).start();
        ((VideoView) findViewById(R.id.video_view)).stopPlayback();
        // The screen closes when the trailer ends, so there is no replay.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        isPrepared = true;
        // The loading spinner is hidden, then playback seeks to the saved position (0 on first
        // play) before starting.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((VideoView) findViewById(R.id.video_view)).seekTo(trailerPosition);
        ((VideoView) findViewById(R.id.video_view)).start();
    }

    @Override
    public void onBackPressed()
    {
        ((VideoView) findViewById(R.id.video_view)).start();
        ((VideoView) findViewById(R.id.video_view)).stopPlayback();
        super.onBackPressed();
    }

    /**
     * Media controls that hide the navigation bar again after they hide, and turn a back key into
     * closing the trailer.
     */
    public class TrailerMediaController extends MediaController
    {

        public TrailerMediaController(Context context)
        {
            super(context);
        }

        @Override
        public void hide()
        {
            super.hide();
            
            // Hide the navigation bar again after a short delay.
            Timer timer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // The timer task runs on the timer's own thread, so the window change is
                    // posted to the UI thread.
                    TrailerActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (TrailerActivity.this != null && !TrailerActivity.this.isFinishing())
                            {
                                TrailerActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }
                        }
                    });
                    // Its one run is done, so the timer's thread ends.
                    timer.cancel();
                }
            };
            // The navigation bar is hidden again 750 ms after the controls hide.
            timer.schedule(task, 750);
        }

        @Override
        public void show()
        {
            super.show();
        }

        @Override
        public void show(int timeout)
        {
            super.show(timeout);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            boolean result = false;

            // Any back key event, whatever its action, stops playback if prepared, finishes the
            // activity and is reported as handled; all other keys get the default controller
            // handling.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode())
            {
                if (isPrepared)
                {
                    ((VideoView) TrailerActivity.this.findViewById(R.id.video_view)).start();
                    ((VideoView) TrailerActivity.this.findViewById(R.id.video_view)).stopPlayback();
                }
                finish();
                result = true;
            }
            else
            {
                result = super.dispatchKeyEvent(event);
            }
            return result;
        }
    }
}
