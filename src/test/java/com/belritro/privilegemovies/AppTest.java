package com.belritro.privilegemovies;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belritro.privilegemovies.download.DownloadManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.MovieService;
import standin.StandIns;

/**
 * Shared steps: the stand-ins, starting the app as its host does, and waiting for the screens that
 * the network replies lead to.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String EMAIL = "viewer@example.com";
    protected static final String PASSWORD = "secret1";

    protected ActivityController<PMMainActivity> controller;
    protected PMMainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        StandIns.reset();
        LocationHelper.setDebugLocale(null);
        // The app keeps its downloads and their listeners in statics, which outlive a test.
        ReflectionHelpers.setStaticField(DownloadManager.class, "downloadList", new ArrayList<>());
        ReflectionHelpers.setStaticField(DownloadManager.class, "downloadListeners", new ArrayList<>());
    }

    /** A key that an earlier start stored, so the start skips the debug country picker. */
    protected void storeApiKey(String territory) {
        DataManager.setPreference(RuntimeEnvironment.getApplication(), DataManager.LOCAL_API_KEY, MovieService.regionalKey(territory));
        LocationHelper.saveISOLocation(RuntimeEnvironment.getApplication(), territory);
    }

    /** Launches the activity and creates the download service that it starts. */
    protected PMMainActivity launch() {
        controller = Robolectric.buildActivity(PMMainActivity.class).setup();
        activity = controller.get();
        // startCommand(0, 1) delivers one start with no flags and start id 1.
        Robolectric.buildService(DownloadManager.class).create().startCommand(0, 1);
        return activity;
    }

    /** Starts with a stored key, logs in to the account on the login screen, and waits for the list. */
    protected void logInToMovies() {
        storeApiKey("ZA");
        launch();
        waitForScreen("LoginFragment");
        type(R.id.email_edit_text, EMAIL);
        type(R.id.pass_edit_text, PASSWORD);
        click(R.id.log_in_button);
        waitForScreen("MoviesFragment");
        // The list can already be on screen while the loading overlay still covers it, so callers
        // go on only after the overlay hides.
        waitFor(() -> !overlayShown());
    }

    protected void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of wall time. A condition that is already true returns at
        // once, without pumping the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each turn runs the main-thread work that is due, sleeps 10 ms so background threads
            // such as the network worker can deliver, then advances the looper clock by 20 ms so
            // delayed posts fall due.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The movie list's tile of that movie, once the grid shows it. */
    protected View tile(int movieId) {
        waitFor(() -> findTile(movieId) != null);
        // waitFor returns no value, so the tile is looked up once more after the condition holds.
        return findTile(movieId);
    }

    private View findTile(int movieId) {
        // Only a screen whose root view is a GridView counts. Only the children the grid has laid
        // out are searched, each matched by an Integer tag equal to the movie id.
        if (!(screen().getView() instanceof GridView)) {
            return null;
        }
        GridView grid = (GridView) screen().getView();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Integer.valueOf(movieId).equals(grid.getChildAt(i).getTag())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    protected void openMenuEntry(int navId) {
        activity.findViewById(R.id.menu_button).performClick();
        // The overflow menu is a PopupWindow kept in the private field actionOverflow and read by
        // reflection, because its views are not in the activity's hierarchy.
        PopupWindow menu = ReflectionHelpers.getField(activity, "actionOverflow");
        menu.getContentView().findViewById(navId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected void waitForScreen(String name) {
        // The view check waits until the fragment has built its layout, so type and click on the
        // new screen can find their views.
        waitFor(() -> screen() != null && screen().getClass().getSimpleName().equals(name) && screen().getView() != null);
    }

    protected Fragment popup() {
        return activity.getFragmentManager().findFragmentByTag("POPUP");
    }

    /** Waits for a popup and returns its title and message. */
    protected String waitForPopup() {
        waitFor(() -> popup() != null && popup().getView() != null);
        // Returned as the title, a colon and the message, the form that the tests compare against.
        return text(popup().getView(), R.id.popup_title_text) + ": " + text(popup().getView(), R.id.popup_content_text);
    }

    protected void clickPopup(int buttonId) {
        popup().getView().findViewById(buttonId).performClick();
        // Waits until the popup fragment is gone, so a later waitForPopup cannot pick up this one
        // again.
        waitFor(() -> popup() == null);
    }

    protected static boolean shown(View root, int id) {
        // The id must exist under root; if findViewById returns null, this ends in a
        // NullPointerException.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected boolean overlayShown() {
        return activity.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(screen().getView(), id);
    }

    /**
     * Sets the text in one call rather than through key events.
     */
    protected void type(int id, String value) {
        ((TextView) screen().getView().findViewById(id)).setText(value);
    }

    protected void click(int id) {
        screen().getView().findViewById(id).performClick();
        // One idle runs only what the click posted; screens that wait on a reply still need
        // waitFor afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
