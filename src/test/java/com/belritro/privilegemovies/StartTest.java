package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void startsThroughTheSplashToTheLoginScreen() {
        storeApiKey("ZA");
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("se");
        launch();
        waitForScreen("SplashFragment");
        waitForScreen("LoginFragment");
        assertEquals("Log in", text(R.id.title_text));
        assertEquals("Email address", ((android.widget.EditText) screen().getView().findViewById(R.id.email_edit_text)).getHint().toString());
    }
}
