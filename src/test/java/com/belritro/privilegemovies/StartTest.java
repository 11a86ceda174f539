/*
 * Covers how the app finds its country and first screen. A stored API key sends the launch through
 * the splash, which fetches the language pack and ends at login. With no key, the debug build
 * shows a country picker. The country comes from the SIM network, else a GPS fix, else an IP
 * lookup through LocationService. Remembered credentials log in with no input. The GPS test calls
 * LocationHelper directly and resets its static listener first.
 */
package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import standin.LocationService;
import standin.MovieService;

/** The start, the debug country picker and the activity's own log-in. */
public class StartTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void simCountryGetsTheKeyAndLanguagePackThenTheLoginScreen() throws Exception {
        // A stored key skips the picker, so the launch goes straight to the splash.
        DataManager.setPreference(app(), DataManager.LOCAL_API_KEY, MovieService.regionalKey("ZA"));
        // The network country reported by TelephonyManager wins, so LocationHelper gives "se" with
        // no GPS or IP lookup.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("se");
        // Language files are UTF-16BE JSON. Changing one string and serving that pack makes "Sign
        // in" prove that the downloaded pack, not the asset, reached the login screen.
        String english = new String(Files.readAllBytes(Paths.get("src/main/assets/en.json")), StandardCharsets.UTF_16BE);
        Path pack = Files.createTempFile("pack", ".json");
        Files.write(pack, english.replace("\"log_in\": \"Log in\"", "\"log_in\": \"Sign in\"").getBytes(StandardCharsets.UTF_16BE));
        MovieService.setLanguagePack("EN", pack);

        launch();
        waitForScreen("SplashFragment");
        waitForScreen("LoginFragment");

        assertEquals("Sign in", text(R.id.title_text));
        assertEquals("Email address", ((EditText) screen().getView().findViewById(R.id.email_edit_text)).getHint().toString());
        assertEquals("se", LocationHelper.getISOLocation(app()));
        // The pack is stored in the cache directory under its language code.
        assertTrue(new File(app().getCacheDir(), "EN").exists());
    }

    @Test
    public void withoutSimCountryOrLocationFixTheIpLookupGivesTheTerritory() {
        DataManager.setPreference(app(), DataManager.LOCAL_API_KEY, MovieService.regionalKey("ZA"));
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationService.setCountry("127.0.0.1", "TH");

        launch();
        waitFor(() -> "TH".equals(LocationHelper.getISOLocation(app())));
        waitForScreen("LoginFragment");
    }

    @Test
    public void aGpsFixEndsItsRequestAndALaterRequestWaitsForItsOwnFix() {
        // updateListener is static, so it is cleared here; otherwise a listener left by an earlier
        // test could take the fixes.
        ReflectionHelpers.setStaticField(LocationHelper.class, "updateListener", null);
        List<String> results = new CopyOnWriteArrayList<>();
        LocationHelper.LocationUpdateListener listener = new LocationHelper.LocationUpdateListener() {
            public void receivedLocation(String isoCountryCode) { results.add("fix"); }
            public void locationFailed() { results.add("failed"); }
        };
        ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        for (int request = 0; request < 2; request++) {
            LocationHelper.initialGPSRequest(app(), listener);
            gps.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
            // Idling the main looper delivers the simulated fix. One "fix" per round shows each
            // request ends on its own fix and the second gets a new one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("fix", "fix"), results);
    }

    @Test
    public void debugBuildWithoutKeyShowsThePickerAndATapStartsTheSplash() {
        launch();
        // No key is stored, so the debug build opens the picker.
        waitForScreen("LocationFragment");

        click(R.id.poland_clickable);

        waitForScreen("SplashFragment");
        waitForScreen("LoginFragment");
        assertEquals("Log in", text(R.id.title_text));
        // The tap sets the debug locale to PL and stores the PL regional key before the splash
        // starts.
        assertEquals("PL", LocationHelper.getDebugLocale());
        assertEquals(MovieService.regionalKey("PL"), DataManager.getStringPreference(app(), DataManager.LOCAL_API_KEY));
    }

    @Test
    public void rememberedCredentialsLogInOnTheirOwn() {
        MovieService.addAccount(EMAIL, PASSWORD);
        storeApiKey("ZA");
        // AUTO_LOGIN and the saved email and password together let the launch log in and open the
        // movie list without the login screen.
        DataManager.setPreference(app(), DataManager.AUTO_LOGIN, true);
        DataManager.setPreference(app(), DataManager.USER_EMAIL, EMAIL);
        DataManager.setPreference(app(), DataManager.USER_PASSWORD, PASSWORD);

        launch();
        waitForScreen("MoviesFragment");

        assertTrue(activity.isLoggedIn());
        assertTrue(activity.hasLoggedIn());
    }
}
