/*
 * Checks how the activity turns failures into popups by calling its network callbacks directly,
 * with a null request and a hand-parsed ApiResponse instead of real calls. Each case waits for its
 * popup, compares the title and message, and dismisses it before the next one, because
 * waitForPopup finds whatever popup carries the POPUP tag.
 */
package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belritro.privilegemovies.network.data.ApiRequest;

import java.net.UnknownHostException;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;
import org.junit.Test;

import standin.MovieService;

/** Response codes, session errors and connection failures become popups. */
public class ErrorMappingTest extends AppTest {

    private static ApiRequest.ApiResponse response(int code) {
        ApiRequest.ApiResponse response = new ApiRequest.ApiResponse();
        // The JSON carries only ResponseCode and ErrorMessage; the message is Server says followed
        // by the code, so a popup that shows it can be recognised.
        response.parseString("{\"ResponseCode\": " + code + ", \"ErrorMessage\": \"Server says " + code + "\"}");
        return response;
    }

    @Test
    public void responseCodesAndFailuresMapToTheirPopups() {
        MovieService.addAccount(EMAIL, PASSWORD);
        logInToMovies();

        activity.handleNetworkApiResponse(null, response(14));
        assertEquals("Error: The voucher code is not valid.", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        activity.handleNetworkApiResponse(null, response(20));
        assertEquals("Content not found: This movie is not available.", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        activity.handleNetworkApiResponse(null, response(99));
        // A code with no text of its own falls back to the server's ErrorMessage.
        assertEquals("Network error: Server says 99", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        activity.failedWithException(null, new UnknownHostException("api.service.example"));
        assertEquals("Network error: Please check your connection and try again.", waitForPopup());
        clickPopup(R.id.popup_positive_text);

        activity.failedWithStatus(null, new BasicStatusLine(HttpVersion.HTTP_1_1, 500, "Server Error"));
        assertEquals("Network error: Please check your connection and try again.", waitForPopup());
        clickPopup(R.id.popup_positive_text);
        // None of these failures ends the session.
        assertTrue(activity.isLoggedIn());
    }

    @Test
    public void sessionErrorEndsTheSessionAndOffersLogIn() {
        MovieService.addAccount(EMAIL, PASSWORD);
        logInToMovies();

        activity.handleNetworkApiResponse(null, response(11));
        assertEquals("Error: Your session has expired. Please log in again.", waitForPopup());
        // Code 11 logs out as soon as the popup shows, and its negative button is labelled Log in
        // and leads to the login screen.
        assertFalse(activity.isLoggedIn());
        assertEquals("Log in", text(popup().getView(), R.id.popup_negative_text));

        clickPopup(R.id.popup_negative_text);
        waitForScreen("LoginFragment");
    }
}
