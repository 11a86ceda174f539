package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belritro.privilegemovies.download.DownloadItem;
import com.belritro.privilegemovies.download.DownloadListener;
import com.belritro.privilegemovies.download.DownloadManager;
import com.belritro.privilegemovies.fragments.DetailsFragment;
import com.belritro.privilegemovies.fragments.MoviesFragment;
import com.belritro.privilegemovies.network.data.ApiRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.MovieService;

/** Downloads, pause and resume, delete, play, and the service's bookkeeping. */
public class DownloadTest extends AppTest {

    /**
     * A copy-on-write list lets callbacks add entries from another thread while waitFor iterates
     * over it, without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Events are compared as plain strings; the error callbacks append their detail, so tests
     * match the exact tags such as started, paused or licence.
     */
    private final DownloadListener recorder = new DownloadListener() {
        public void onDownloadStarted(DownloadItem item) { events.add("started"); }
        public void onDownloadResumed(DownloadItem item) { events.add("resumed"); }
        public void onDownloadError(DownloadItem item, Exception exception) { events.add("error " + exception); }
        public void onDownloadError(DownloadItem item, String error) { events.add("error " + error); }
        public void onDownloadError(DownloadItem item, ApiRequest.ApiResponse response, ApiRequest apiRequest) { events.add("error " + response.mResponseCode); }
        public void onDownloadUpdated(DownloadItem item, String status) { events.add("updated"); }
        public void onDownloadFinished(DownloadItem item, boolean hasRights) { events.add("finished"); }
        public void onDownloadPaused(DownloadItem item) { events.add("paused"); }
        public void onLicenseFinished(DownloadItem item) { events.add("licence"); }
        public void onWifiLost() { events.add("wifi lost"); }
    };

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network reports itself available in both cases; only its connected flag and detailed
        // state follow the argument.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private void logInOwning(int movieId) {
        MovieService.addAccount(EMAIL, PASSWORD);
        MovieService.addRedeemedMovie(EMAIL, movieId, 3);
        wifi(true);
        logInToMovies();
        // startStandIns empties the listener list before every test, so the recorder has to be
        // registered again here.
        DownloadManager.addDownloadListener(recorder);
    }

    private static File movieFile(int movieId) {
        // The file name is folderName with the id appended directly, not a subfolder: movie 101
        // becomes folderName followed by 101, inside fileDirectory.
        return new File(DownloadManager.fileDirectory, DownloadManager.folderName + movieId);
    }

    private void startFromTile(int movieId, String popupText) {
        tile(movieId).findViewById(R.id.download_clickable).performClick();
        assertEquals(popupText, waitForPopup());
        clickPopup(R.id.popup_positive_text);
    }

    /** A complete file and its licence, as an earlier download leaves them; the list is opened again. */
    private void downloaded(int movieId, long size, boolean licensed) throws Exception {
        movieFile(movieId).getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(movieFile(movieId), "rw")) {
            // setLength gives the file its full size without writing any content.
            file.setLength(size);
        }
        if (licensed) {
            DataManager.setLicense(app(), movieId, "stored-licence");
        }
        // validateDownloads rebuilds the service's records from the disk; the list is then
        // reopened so that its tiles are built from those records.
        DownloadManager.validateDownloads();
        Fragment list = screen();
        openMenuEntry(R.id.browse_nav_text);
        // Comparing with the old fragment makes the wait pass only once the browse entry has put a
        // new list in place.
        waitFor(() -> screen() != list && screen() instanceof MoviesFragment && !overlayShown());
    }

    @Test
    public void downloadFromATileFetchesTheFileAndLicenceThenOffersPlay() {
        logInOwning(101);
        startFromTile(101, "Download: The Long Harbour is 2 MB. Download it now?");

        waitFor(() -> events.contains("licence"));
        // 2097152 is 2 × 1024 × 1024, the full size that matches the 2 MB in the popup.
        assertEquals(2097152, movieFile(101).length());
        assertTrue(events.contains("started") && events.contains("updated") && events.contains("finished"));
        assertTrue(DataManager.getLicense(app(), 101).startsWith("movie101|"));
        // Exactly one download of movie 101 is recorded for the account.
        assertEquals(1, MovieService.timesDownloaded(EMAIL, 101));
        waitFor(() -> shown(tile(101), R.id.play_clickable));
    }

    @Test
    public void theDownloadPopupStartsItsOwnMovieAfterAnotherTap() {
        logInOwning(101);
        tile(101).findViewById(R.id.download_clickable).performClick();
        // The poster is tapped before the popup is confirmed; the popup must still belong to movie
        // 101, and confirming it must fetch that movie.
        tile(101).findViewById(R.id.movie_poster_image).performClick();

        assertEquals("Download: The Long Harbour is 2 MB. Download it now?", waitForPopup());
        clickPopup(R.id.popup_positive_text);
        waitFor(() -> events.contains("licence"));
        assertEquals(2097152, movieFile(101).length());
    }

    @Test
    public void downloadFromDetailsOffersPlayAndDelete() {
        logInOwning(102);
        tile(102).findViewById(R.id.movie_poster_image).performClick();
        // The title check waits until the details of this movie have loaded, not just until some
        // DetailsFragment is showing.
        waitFor(() -> screen() instanceof DetailsFragment && !overlayShown() && text(R.id.title_text).equals("Paper Lanterns"));
        click(R.id.download_clickable);
        assertEquals("Download: Paper Lanterns is 1 MB. Download it now?", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        waitFor(() -> shown(screen().getView(), R.id.play_clickable));
        assertTrue(shown(screen().getView(), R.id.delete_text));
        assertEquals(1572864, movieFile(102).length());
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeContinuesIt() throws Exception {
        // A 40 ms delay per chunk slows the transfer, so the pause lands part way through the
        // file.
        MovieService.setChunkDelayMillis(40);
        logInOwning(103);
        startFromTile(103, "Download: Northern Signal is 3 MB. Download it now?");
        waitFor(() -> events.contains("updated") && shown(tile(103), R.id.pause_clickable));

        tile(103).findViewById(R.id.pause_clickable).performClick();
        waitFor(() -> events.contains("paused"));
        long partial = movieFile(103).length();
        // partial must lie strictly between 0 and 3145728, the full 3 MB.
        assertTrue(partial > 0 && partial < 3145728);
        waitFor(() -> shown(tile(103), R.id.resume_clickable));

        // With the delay back at 0, the resumed part finishes quickly.
        MovieService.setChunkDelayMillis(0);
        tile(103).findViewById(R.id.resume_clickable).performClick();
        waitFor(() -> events.contains("licence"));
        assertTrue(events.contains("resumed"));
        try (RandomAccessFile file = new RandomAccessFile(movieFile(103), "r")) {
            assertEquals(3145728, file.length());
            // The byte at the offset where the pause happened must equal (103 + partial) % 251,
            // the value expected for that position, so the resumed data lines up with what was
            // already on disk.
            file.seek(partial);
            assertEquals((byte) ((103 + partial) % 251), file.readByte());
        }
    }

    @Test
    public void withoutWifiTheDownloadAsksToConnect() {
        logInOwning(101);
        // Wi-Fi goes off after login, so the refusal comes only when the download is confirmed.
        wifi(false);
        startFromTile(101, "Download: The Long Harbour is 2 MB. Download it now?");
        assertEquals("Error: Please connect to Wi-Fi to download The Long Harbour.", waitForPopup());
        assertFalse(DownloadManager.isDownloading());
    }

    @Test
    public void losingWifiWhileDownloadingPausesWithAPopup() {
        MovieService.setChunkDelayMillis(40);
        logInOwning(103);
        startFromTile(103, "Download: Northern Signal is 3 MB. Download it now?");
        waitFor(() -> events.contains("updated"));

        // The broadcast plays the system's Wi-Fi state change while the chunk delay still keeps
        // the download part way through.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("Error: The Wi-Fi connection was lost and the download was paused.", waitForPopup());
        waitFor(() -> events.contains("paused"));
        assertTrue(movieFile(103).length() < 3145728);
    }

    @Test
    public void deletingADownloadRemovesTheFileAndOffersDownloadAgain() throws Exception {
        logInOwning(102);
        // 1572864 bytes is the same size that the details download test leaves for movie 102.
        downloaded(102, 1572864, true);
        tile(102).findViewById(R.id.movie_poster_image).performClick();
        waitFor(() -> screen() instanceof DetailsFragment && shown(screen().getView(), R.id.play_clickable));

        click(R.id.delete_text);
        assertEquals("Delete from device: Delete Paper Lanterns from this device?", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        assertFalse(movieFile(102).exists());
        waitFor(() -> shown(screen().getView(), R.id.download_clickable));
    }

    /** The host starts the player that the app asked for, creates its surface and returns its result. */
    private void returnFromPlayer() {
        // Robolectric only records the app's startActivityForResult, so the test takes that intent
        // and builds the player from it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity player = Robolectric.buildActivity(Radius60PlayerActivity.class, started.intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.v1)).getFakeSurfaceHolder();
        // The fake holder does not report a surface on its own, so each registered callback is
        // told by hand that the surface was created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        waitFor(player::isFinishing);
        // The player must finish with BAD_INIT and error id -7 before its result is handed back
        // through receiveResult, as the system would.
        assertEquals(Radius60PlayerActivity.BAD_INIT, shadowOf(player).getResultCode());
        assertEquals(-7, shadowOf(player).getResultIntent().getIntExtra(Radius60PlayerActivity.ERROR_ID, 0));
        shadowOf(activity).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
    }

    @Test
    public void playingWithTheStoredLicenceEndsInTheRefusedLicencePopup() throws Exception {
        logInOwning(101);
        downloaded(101, 2097152, true);
        waitFor(() -> shown(tile(101), R.id.play_clickable));

        tile(101).findViewById(R.id.play_clickable).performClick();
        returnFromPlayer();

        assertEquals("Error: This movie can't be played.", waitForPopup());
        // The refused licence is removed from storage as well as reported.
        assertNull(DataManager.getLicense(app(), 101));
    }

    @Test
    public void playerWithoutALicenceAsksTheServiceForOne() throws Exception {
        logInOwning(101);
        downloaded(101, 2097152, true);
        // Clearing the stored licence sends the player path to the service for one; the result
        // still ends in the same popup.
        DataManager.setLicense(app(), 101, null);

        // Opens the player directly for the first movie of the list instead of going through a
        // tile.
        activity.gotoRadius60Player(((MoviesFragment) screen()).moviesList.get(0));
        returnFromPlayer();

        assertEquals("Error: This movie can't be played.", waitForPopup());
    }

    @Test
    public void validateDownloadsRebuildsSizesFromTheFilesOnDisk() throws Exception {
        logInOwning(101);
        // A 1000-byte file with no licence still counts as downloaded, and not as paused, after
        // validateDownloads.
        downloaded(101, 1000, false);
        assertTrue(DownloadManager.isDownloaded(101));
        assertFalse(DownloadManager.isDownloadingPaused(101));

        movieFile(101).delete();
        // Validating again after the file is deleted drops the record.
        DownloadManager.validateDownloads();
        assertFalse(DownloadManager.isDownloaded(101));
    }

    @Test
    public void theEmergencyCardCheckFallsBackToTheFixedPathAndLeavesNoFolder() throws Exception {
        File known = DownloadManager.externalDirectory;
        DownloadManager.externalDirectory = null;
        // With no external directory set, the check reports false.
        assertFalse(DownloadManager.emergencyExternalCheck());

        DownloadManager.externalDirectory = Files.createTempDirectory("card").toFile();
        assertTrue(DownloadManager.emergencyExternalCheck());
        // Besides returning true, the check leaves the temporary card directory empty.
        assertEquals(0, DownloadManager.externalDirectory.list().length);
        // The original directory is put back so later tests see the usual location.
        DownloadManager.externalDirectory = known;
    }

    @Test
    public void mainDbWrittenOnPauseIsReadBackWhenTheServiceStartsAgain() {
        MovieService.setChunkDelayMillis(40);
        logInOwning(103);
        startFromTile(103, "Download: Northern Signal is 3 MB. Download it now?");
        waitFor(() -> events.contains("updated"));
        DownloadManager.pauseDownload();
        waitFor(() -> events.contains("paused"));
        // Pausing writes main.db next to the movie files.
        assertTrue(new File(DownloadManager.fileDirectory, "main.db").length() > 0);

        // Emptying the in-memory list leaves main.db as the only source for the paused download,
        // and creating the service again reads it back.
        ReflectionHelpers.setStaticField(DownloadManager.class, "downloadList", new ArrayList<>());
        assertFalse(DownloadManager.isDownloadingPaused(103));
        Robolectric.buildService(DownloadManager.class).create();
        assertTrue(DownloadManager.isDownloadingPaused(103));
    }
}
