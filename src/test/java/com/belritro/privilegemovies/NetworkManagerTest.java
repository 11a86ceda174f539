/*
 * Drives NetworkManager with requests for the ZA regional key from MovieService. Each test gives
 * its requests recorder listeners, which log one line per callback, then waits for the expected
 * number of lines and compares the whole sequence. Requests are processed off the JUnit thread;
 * the first test would deadlock otherwise, so the log is shared between threads. The tests cover
 * queue order by priority, the nonce DataManager keeps between session requests, and that a 404 or
 * a listener's own exception does not stall the queue.
 */
package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.belritro.privilegemovies.network.NetworkManager;
import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.GetDownloadCreditRequest;
import com.belritro.privilegemovies.network.data.LoginRequest;
import com.belritro.privilegemovies.network.data.MovieListRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.http.StatusLine;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.MovieService;

/** The network manager: its queue order, the nonce it carries and the failures it reports. */
public class NetworkManagerTest extends AppTest {

    /**
     * A CopyOnWriteArrayList, because listeners append from the worker while waitFor reads size()
     * and assertEquals reads the whole list from the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final String key = MovieService.regionalKey("ZA");

    /**
     * Only the last successful reply is kept, so a test must read it before it sends the next
     * request; the nonce test takes the login's session id this way.
     */
    private ApiRequest.ApiResponse last;

    /**
     * Log lines are "name code", "name exception" or "name status N", so one string list records
     * both which request answered and which callback path it took.
     */
    private NetworkResponseListener recorder(String name) {
        return new NetworkResponseListener() {
            public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
                last = response;
                // A code of 0 is what every success below expects.
                events.add(name + " " + response.mResponseCode);
            }

            public void failedWithException(ApiRequest request, Exception e) {
                events.add(name + " exception");
            }

            public void failedWithStatus(ApiRequest request, StatusLine statusLine) {
                events.add(name + " status " + statusLine.getStatusCode());
            }
        };
    }

    /**
     * Priority and listener are set before addRequest, so the queue sees the final priority when
     * it orders the request.
     */
    private void send(ApiRequest request, String name, int priority) {
        request.priority = priority;
        request.responseListener = recorder(name);
        NetworkManager.addRequest(context, request);
    }

    @Test
    public void regularRequestsGoBeforeLowOnesAndInTheOrderSent() throws Exception {
        // The blocker keeps the worker inside generateHttpRequestUrl until release is counted
        // down, so the three later requests are all queued before any of them can be taken.
        CountDownLatch release = new CountDownLatch(1);
        MovieListRequest blocker = new MovieListRequest(key, "EN", "EN") {
            @Override
            public String generateHttpRequestUrl(String nonce) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.generateHttpRequestUrl(nonce);
            }
        };
        send(blocker, "blocker", ApiRequest.REGULAR_PRIORITY);
        // This gives the worker time to take the blocker first; without it, the blocker could
        // still be queued and be reordered with the others.
        Thread.sleep(200);
        send(new MovieListRequest(key, "EN", "EN"), "low", ApiRequest.LOW_PRIORITY);
        send(new MovieListRequest(key, "EN", "EN"), "first", ApiRequest.REGULAR_PRIORITY);
        send(new MovieListRequest(key, "EN", "EN"), "second", ApiRequest.REGULAR_PRIORITY);
        release.countDown();

        waitFor(() -> events.size() == 4);
        // Regular requests go before the earlier low one, and requests of equal priority keep the
        // order they were sent in: blocker, first, second, then low.
        assertEquals(List.of("blocker 0", "first 0", "second 0", "low 0"), events);
    }

    @Test
    public void theNonceOfEachReplyGoesWithTheNextSessionRequest() {
        MovieService.addAccount(EMAIL, PASSWORD);
        send(new LoginRequest(key, EMAIL, PASSWORD, null), "login", ApiRequest.REGULAR_PRIORITY);
        waitFor(() -> events.size() == 1);
        String sessionId = ((LoginRequest.Response) last).mSessionId;
        // The nonce from the login reply, as DataManager saved it, read before the credit requests
        // replace it.
        String loginNonce = DataManager.getStringPreference(context, DataManager.USER_NOUNCE);

        send(new GetDownloadCreditRequest(key, sessionId), "credits", ApiRequest.REGULAR_PRIORITY);
        send(new GetDownloadCreditRequest(key, sessionId), "again", ApiRequest.REGULAR_PRIORITY);
        waitFor(() -> events.size() == 3);

        assertEquals(List.of("login 0", "credits 0", "again 0"), events);
        // Both credit requests succeeded with a nonce carried forward, and the stored value is no
        // longer the login's, so each reply's nonce overwrote the stored one.
        assertNotEquals(loginNonce, DataManager.getStringPreference(context, DataManager.USER_NOUNCE));
    }

    @Test
    public void otherStatusesAndListenerFaultsAreReportedApart() {
        MovieListRequest missing = new MovieListRequest(key, "EN", "EN") {
            @Override
            public String generateHttpRequestUrl(String nonce) {
                // An unknown service path, which the server answers with 404; that arrives through
                // failedWithStatus, not as a parsed reply.
                return "https://api.service.example/NoSuchService.svc/Call";
            }
        };
        send(missing, "missing", ApiRequest.REGULAR_PRIORITY);
        MovieListRequest throwing = new MovieListRequest(key, "EN", "EN");
        // This listener logs its success and then throws. The expected log has no "throwing
        // exception", so that fault is not passed back to failedWithException, and "after 0" shows
        // the queue goes on.
        throwing.responseListener = new NetworkResponseListener() {
            public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
                events.add("throwing 0");
                throw new IllegalStateException("listener fault");
            }

            public void failedWithException(ApiRequest request, Exception e) {
                events.add("throwing exception");
            }

            public void failedWithStatus(ApiRequest request, StatusLine statusLine) {
                events.add("throwing status");
            }
        };
        // Queued without send, so it keeps the priority the request was built with.
        NetworkManager.addRequest(context, throwing);
        send(new MovieListRequest(key, "EN", "EN"), "after", ApiRequest.REGULAR_PRIORITY);

        waitFor(() -> events.size() == 3);
        assertEquals(List.of("missing status 404", "throwing 0", "after 0"), events);
    }
}
