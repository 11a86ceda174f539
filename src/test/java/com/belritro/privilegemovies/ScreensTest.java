/*
 * Exercises the app's screens end to end through AppTest's helpers: it launches the activity, logs
 * in against MovieService accounts, clicks views by id and waits for the named fragment, the text
 * or the popup it expects. The lists and details are checked both as the service fills them and as
 * the cache fills them. For the cache, a request is sent to an unreachable host, with the visible
 * fragment as its listener, and the test checks that the fragment redraws from cached data without
 * raising a popup. MovieService's catalogue has four movies in the logged-out list.
 */
package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.privilegemovies.fragments.DetailsFragment;
import com.belritro.privilegemovies.fragments.MoviesFragment;
import com.belritro.privilegemovies.network.ImageLoader;
import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.data.MovieItem;
import com.belritro.privilegemovies.network.data.MovieListRequest;
import com.belritro.privilegemovies.network.data.MovieMetadataRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MovieService;

/** The menu, the movie list, details, trailer and the other screens. */
public class ScreensTest extends AppTest {

    /**
     * The reserved .invalid domain never resolves, so requests built on this base always fail
     * before they reach a server.
     */
    private static final String OFFLINE = "https://offline.invalid/DeviceService.svc/";

    /**
     * Every redeemed movie gets 3 licences; the list test reads that back as
     * mLicenceRemainingCount.
     */
    private void logInOwning(int... movieIds) {
        MovieService.addAccount(EMAIL, PASSWORD);
        for (int id : movieIds) {
            MovieService.addRedeemedMovie(EMAIL, id, 3);
        }
        logInToMovies();
    }

    /**
     * Storing a key first skips the country picker, so the launch goes straight to the login
     * screen.
     */
    private void startLoggedOut() {
        storeApiKey("ZA");
        launch();
        waitForScreen("LoginFragment");
    }

    private void openDetails(int movieId, String title) {
        tile(movieId).findViewById(R.id.movie_poster_image).performClick();
        // Waiting for the title and for the overlay to go means the metadata reply has been drawn,
        // not only that the fragment exists.
        waitFor(() -> screen() instanceof DetailsFragment && screen().getView() != null
                && text(R.id.title_text).equals(title) && !overlayShown());
    }

    @Test
    public void menuOpensEachScreen() {
        logInOwning();
        openMenuEntry(R.id.help_nav_text);
        waitForScreen("HelpFragment");
        openMenuEntry(R.id.about_nav_text);
        waitForScreen("AboutFragment");
        openMenuEntry(R.id.account_nav_text);
        waitForScreen("AccountFragment");
        openMenuEntry(R.id.browse_nav_text);
        waitForScreen("MoviesFragment");
    }

    @Test
    public void loggedOutListShowsEveryMovieWithPostersOrTitles() {
        startLoggedOut();
        openMenuEntry(R.id.browse_nav_text);
        waitForScreen("MoviesFragment");

        View available = tile(101);
        View comingSoon = tile(104);
        waitFor(() -> ((ImageView) available.findViewById(R.id.movie_poster_image)).getDrawable() != null);
        // Movie 104 has no poster, so its tile shows the fallback title and the coming-soon mark
        // instead of an image.
        waitFor(() -> shown(comingSoon, R.id.movie_title_fallback));
        assertEquals("Summer of Kites", text(comingSoon, R.id.movie_title_fallback));
        assertTrue(shown(comingSoon, R.id.coming_soon_image));
        // The download row stays hidden when no one is logged in, even for an available movie.
        assertFalse(shown(available, R.id.download_clickable));
        assertEquals(4, ((MoviesFragment) screen()).moviesList.size());
    }

    @Test
    public void aPosterRequestForATileSinceReusedLeavesItsTitleAlone() {
        ImageView reused = new ImageView(RuntimeEnvironment.getApplication());
        // The tag holds the movie id a tile shows now. Both requests below ask for id 1, but this
        // view's tag is already 2, so the loader must not touch its title.
        reused.setTag(2);
        TextView reusedTitle = new TextView(RuntimeEnvironment.getApplication());
        reusedTitle.setVisibility(View.GONE);
        ImageView current = new ImageView(RuntimeEnvironment.getApplication());
        current.setTag(1);
        TextView currentTitle = new TextView(RuntimeEnvironment.getApplication());
        currentTitle.setVisibility(View.GONE);

        ImageLoader.queueImageRequest(RuntimeEnvironment.getApplication(), reused, reusedTitle, 1, "http://localhost/files/poster101.png", null);
        // With a null URL there is no poster to load, so the loader shows the current tile's title
        // instead.
        ImageLoader.queueImageRequest(RuntimeEnvironment.getApplication(), current, currentTitle, 1, null, null);

        waitFor(() -> currentTitle.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, reusedTitle.getVisibility());
    }

    @Test
    public void loggedInListShowsTheRedeemedMoviesAndFallsBackToItsCacheOffline() {
        logInOwning(101, 103);
        MoviesFragment movies = (MoviesFragment) screen();
        // Only the two redeemed movies, 101 and 103, are listed once logged in.
        waitFor(() -> movies.moviesList.size() == 2);
        assertEquals(3, movies.moviesList.get(0).mLicenceRemainingCount);
        assertTrue(shown(tile(103), R.id.download_clickable));
        List<MovieItem> cached = DataManager.getCachedMovieList(RuntimeEnvironment.getApplication());
        // The cache keeps the list in the order received, with 103 second.
        assertEquals(103, cached.get(1).mMovieId);

        // Emptying the list means the size check below can only pass if the failed request
        // refilled it from the cache.
        movies.moviesList = new ArrayList<>();
        MovieListRequest offline = new MovieListRequest(MovieService.regionalKey("ZA"), "EN", "EN") {
            @Override
            public String generateHttpRequestUrl(String nonce) {
                return OFFLINE + "RequestMovieListL";
            }
        };
        offline.responseListener = movies;
        NetworkManager.addRequest(activity, offline);
        waitFor(() -> movies.moviesList.size() == 2);
        // A failed load that has a cache to fall back on raises no popup.
        assertNull(popup());
    }

    @Test
    public void detailsShowTheMetadataAndItsCacheOffline() {
        logInOwning(101, 103);
        openDetails(101, "The Long Harbour");
        assertEquals("(2012)", text(R.id.year_text));
        // Rating and running time share one line, joined by " | ".
        assertEquals("PG | 112 min", text(R.id.details_text));
        assertEquals("Ana Ferreira", text(R.id.director_text));
        assertEquals("Tom Beck, Lena Ivers, Raj Mehta", text(R.id.starring_text));
        assertEquals("A harbour pilot guides one last ship through a storm.", text(R.id.synopsis_text));
        assertEquals("(c) 2012 Harbour Films", text(R.id.copyright_text));
        assertNotNull(DataManager.getCachedMetaData(RuntimeEnvironment.getApplication(), 101));

        activity.onBackPressed();
        openDetails(103, "Northern Signal");
        // Metadata for 101 is requested while 103's details are shown, so the title changing back
        // proves that the failure path drew 101's cached metadata.
        MovieMetadataRequest offline = new MovieMetadataRequest(MovieService.regionalKey("ZA"), 101, "EN") {
            @Override
            public String generateHttpRequestUrl(String nonce) {
                return OFFLINE + "RequestMovieMetadataL";
            }
        };
        offline.responseListener = (DetailsFragment) screen();
        NetworkManager.addRequest(activity, offline);
        waitFor(() -> text(R.id.title_text).equals("The Long Harbour"));
        assertNull(popup());
    }

    @Test
    public void trailerRowPlaysTheTrailerInTheAppsOwnPlayer() {
        logInOwning(101);
        openDetails(101, "The Long Harbour");
        click(R.id.trailer_clickable);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), started.getComponent().getClassName());
        // The trailer plays in TrailerActivity from the URL in its TRAILER_URL extra, and no
        // outside player is started.
        assertEquals("http://localhost/files/trailer101.mp4", started.getStringExtra(TrailerActivity.TRAILER_URL));
        // Starting the activity with that same intent checks that it builds its video view from
        // it.
        assertNotNull(Robolectric.buildActivity(TrailerActivity.class, started).setup().get().findViewById(R.id.video_view));
    }

    @Test
    public void helpLostCodeAndAboutScreens() {
        startLoggedOut();
        openMenuEntry(R.id.help_nav_text);
        waitForScreen("HelpFragment");
        assertEquals("Support: support-ZA@movies.example", text(R.id.support_contact_text));

        click(R.id.lost_code_text);
        waitForScreen("LostCodeFragment");
        assertEquals("Your voucher code is in the confirmation you received from Google Play.", text(R.id.lost_code_text));

        openMenuEntry(R.id.about_nav_text);
        waitForScreen("AboutFragment");
        assertEquals("Version 1.0", text(R.id.about_info));
    }

    @Test
    public void accountShowsCreditsAndChangesThePassword() {
        logInOwning();
        openMenuEntry(R.id.account_nav_text);
        waitForScreen("AccountFragment");
        assertEquals("Movie credits: 0", text(R.id.credits_text));

        click(R.id.change_password_text);
        waitForScreen("ChangePasswordFragment");
        type(R.id.current_edit_text, PASSWORD);
        type(R.id.new_edit_text, "better1");
        type(R.id.confirm_edit_text, "better2");
        click(R.id.save_button);
        // Mismatched new passwords are refused with an error popup, and the screen stays open for
        // another try.
        assertEquals("Error: The passwords do not match.", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        type(R.id.confirm_edit_text, "better1");
        click(R.id.save_button);
        assertEquals("Change password: Your new password was saved.", waitForPopup());
        clickPopup(R.id.popup_positive_text);
        waitForScreen("MoviesFragment");
        // Only a matching pair is saved, and MovieService then holds the new password.
        assertEquals("better1", MovieService.password(EMAIL));
    }

    @Test
    public void redeemingAVoucherAddsCreditsAndABadCodeIsRefused() {
        MovieService.addVoucher("GIFT-2", 2);
        logInOwning();
        openMenuEntry(R.id.account_nav_text);
        waitForScreen("AccountFragment");
        click(R.id.credits_text);
        waitForScreen("RedeemFragment");

        type(R.id.voucher_text, "NOPE");
        click(R.id.submit_button);
        // An unknown voucher gives an error popup and adds nothing.
        assertEquals("Error: The voucher code is not valid.", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        type(R.id.voucher_text, "GIFT-2");
        click(R.id.submit_button);
        waitForScreen("AccountFragment");
        waitFor(() -> !overlayShown());
        // GIFT-2 was registered with 2 credits, and redeeming it adds them to the account, which
        // started at 0.
        assertEquals(2, MovieService.credits(EMAIL));
    }

    @Test
    public void loggingOutShowsTheWholeCatalogue() {
        logInOwning(101);
        openMenuEntry(R.id.account_nav_text);
        waitForScreen("AccountFragment");
        click(R.id.log_out_text);

        waitForScreen("MoviesFragment");
        assertFalse(activity.isLoggedIn());
        // After logging out, the list shows the whole catalogue of 4, not the single redeemed
        // movie.
        waitFor(() -> ((MoviesFragment) screen()).moviesList.size() == 4);
    }

    @Test
    public void lowBatteryWarnsWhileResumed() {
        startLoggedOut();
        // The low-battery warning comes from a broadcast received while the activity is resumed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals("Warning: Your battery is low. Plug in your device to keep downloading.", waitForPopup());
    }
}
