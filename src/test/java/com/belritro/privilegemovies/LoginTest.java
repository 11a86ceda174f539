package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.MovieService;

/** Log in, forgot password and the temporary password change. */
public class LoginTest extends AppTest {

    private void startOnLoginScreen() {
        MovieService.addAccount(EMAIL, PASSWORD);
        storeApiKey("ZA");
        launch();
        waitForScreen("LoginFragment");
    }

    private void logIn(String email, String password) {
        type(R.id.email_edit_text, email);
        type(R.id.pass_edit_text, password);
        click(R.id.log_in_button);
    }

    @Test
    public void loggingInOpensTheMovieListAndRemembersTheSession() {
        startOnLoginScreen();
        ((android.widget.CheckBox) screen().getView().findViewById(R.id.remember_check_box)).setChecked(true);
        logIn(EMAIL, PASSWORD);

        waitForScreen("MoviesFragment");
        assertTrue(activity.isLoggedIn());
        assertEquals(activity.getSessionId(), DataManager.getStringPreference(RuntimeEnvironment.getApplication(), DataManager.SESSION_ID));
        assertEquals(PASSWORD, DataManager.getStringPreference(RuntimeEnvironment.getApplication(), DataManager.USER_PASSWORD));
        assertTrue(DataManager.getBooleanPreference(RuntimeEnvironment.getApplication(), DataManager.AUTO_LOGIN));
    }

    @Test
    public void wrongPasswordAndUnknownAccountGetTheirPopups() {
        startOnLoginScreen();
        logIn(EMAIL, "wrong");
        assertEquals("Error: The password is incorrect.", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        // The wrong-password popup was dismissed first, so the popup awaited here can only be the
        // unknown-account one.
        logIn("nobody@example.com", PASSWORD);
        assertEquals("Error: No account was found for this email address.", waitForPopup());
        assertFalse(activity.isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsTheEmailThenTheTemporaryPasswordMustBeChanged() {
        startOnLoginScreen();
        click(R.id.forgot_pass_text);
        waitForScreen("ForgotPasswordFragment");
        type(R.id.email_edit_text, EMAIL);
        click(R.id.send_button);

        assertEquals("Password: A temporary password was sent to " + EMAIL + ".", waitForPopup());
        clickPopup(R.id.popup_positive_text);
        // After the email is sent the app moves on to the movie list, so the test returns to the
        // login screen itself.
        waitForScreen("MoviesFragment");

        activity.gotoLogin();
        waitForScreen("LoginFragment");
        logIn(EMAIL, MovieService.temporaryPassword(EMAIL));
        waitForScreen("TemporaryPasswordFragment");

        type(R.id.new_edit_text, "newpass1");
        // Different values make the save fail with the mismatch popup; setting the confirm field
        // to match is then enough for the second save.
        type(R.id.confirm_edit_text, "newpass2");
        click(R.id.save_button);
        assertEquals("Error: The passwords do not match.", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        type(R.id.confirm_edit_text, "newpass1");
        click(R.id.save_button);
        assertEquals("Change password: Your new password was saved.", waitForPopup());
        clickPopup(R.id.popup_positive_text);
        waitForScreen("MoviesFragment");
        assertEquals("newpass1", MovieService.password(EMAIL));
    }
}
