/*
 * Builds each request directly and checks its URL, without sending anything. The tests then feed
 * its own response object a JSON string, checking the fields it fills and the nonce parseString
 * returns. Account and session requests append and return nonces; content and up-to-date requests
 * do not. The last test covers how a reply that is missing a required key, is not JSON, or carries
 * an error code is turned into mResponseCode. Robolectric runs it, with no AppTest set-up.
 */
package com.belritro.privilegemovies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belritro.privilegemovies.network.data.AgeCheckRequest;
import com.belritro.privilegemovies.network.data.ApiRequest;
import com.belritro.privilegemovies.network.data.AppWordingRequest;
import com.belritro.privilegemovies.network.data.IsInfoContentUpdatedRequest;
import com.belritro.privilegemovies.network.data.IsMovieListUpdatedRequest;
import com.belritro.privilegemovies.network.data.IsMovieMetaUpdatedRequest;
import com.belritro.privilegemovies.network.data.MovieMetadataDrmIdRequest;
import com.belritro.privilegemovies.network.data.MovieMetadataRequest;
import com.belritro.privilegemovies.network.data.MovieOfMonthRequest;
import com.belritro.privilegemovies.network.data.PurchaseLocationRequest;
import com.belritro.privilegemovies.network.data.RegisterRequest;
import com.belritro.privilegemovies.network.data.RenewSessionRequest;
import com.belritro.privilegemovies.network.data.ReportErrorRequest;
import com.belritro.privilegemovies.network.data.WhiteLabelInfoContentRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The requests that no screen sends build their URLs and parse their replies. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * Requests are split across three base URLs: VENDOR for account, session, location and info
     * calls, SERVICE for metadata and up-to-date checks, and BASE for the age check and wording.
     */
    private static final String SERVICE = "https://api.service.example/DeviceService.svc/";
    private static final String VENDOR = "https://api.vendor.example/DeviceService.svc/";
    private static final String BASE = "https://api.movie-promo.com/DeviceService.svc/";

    /**
     * Parses json into the request's own response and checks that parseString returns the expected
     * nonce (null where the reply carries none). T comes from the caller's declared type, so a
     * wrong type fails as a ClassCastException at the assignment.
     */
    private static <T extends ApiRequest.ApiResponse> T parse(ApiRequest request, String json, String nonce) {
        @SuppressWarnings("unchecked")
        T response = (T) request.getResponse();
        assertEquals(nonce, response.parseString(json));
        return response;
    }

    @Test
    public void accountAndSessionRequests() {
        RegisterRequest register = new RegisterRequest("K", "a+b@c.d", "p&1", "p&1", "EN", true, true, false);
        // Parameters are form encoded: "+" becomes %2B, "@" becomes %40 and "&" becomes %261's
        // %26. The booleans print as true or false in the order given, and the nonce "n" passed in
        // is not appended for registration.
        assertEquals(VENDOR + "RegisterUser?ApiKey=K&Email=a%2Bb%40c.d&Password=p%261&ConfirmPassword=p%261&AgeChecked=true&AcceptTCs=true&AcceptPrivacy=false&AppLanguage=EN",
                register.generateHttpRequestUrl("n"));
        RegisterRequest.Response registered = parse(register, "{\"SessionId\":\"S1\",\"Nonce\":\"N1\"}", "N1");
        assertEquals("S1", registered.mSessionId);

        RenewSessionRequest renew = new RenewSessionRequest("K", "S1");
        // RenewSession, unlike RegisterUser, appends the nonce it is given as the last parameter.
        assertEquals(VENDOR + "RenewSession?ApiKey=K&SessionId=S1&Nonce=N1", renew.generateHttpRequestUrl("N1"));
        RenewSessionRequest.Response renewed = parse(renew, "{\"SessionId\":\"S2\",\"Nonce\":\"N2\"}", "N2");
        assertEquals("S2", renewed.mSessionId);

        ReportErrorRequest report = new ReportErrorRequest("K", "disk full & #2=bad", "2014-01-01");
        // Form encoding turns a space into "+" and "&", "#" and "=" into %26, %23 and %3D. A null
        // nonce is accepted because ReportError sends none.
        assertEquals(VENDOR + "ReportError?ApiKey=K&ErrorMessage=disk+full+%26+%232%3Dbad&Timestamp=2014-01-01", report.generateHttpRequestUrl(null));
        // A null timestamp is replaced with a generated one; the test checks only that it is not
        // empty.
        assertTrue(new ReportErrorRequest("K", "boom", null).mTimeStamp.length() > 0);
    }

    @Test
    public void contentRequests() {
        AgeCheckRequest age = new AgeCheckRequest("K");
        assertEquals(BASE + "RequestAgeCheck?ApiKey=K", age.generateHttpRequestUrl(null));
        AgeCheckRequest.Response ageReply = parse(age, "{\"IsAgeCheckRequired\":true,\"Age\":18}", null);
        assertTrue(ageReply.mIsAgeCheckrequired);
        // "IsAgeCheckRequired" maps to mIsAgeCheckrequired, and "Age" to mAge as an int.
        assertEquals(18, ageReply.mAge);

        PurchaseLocationRequest locations = new PurchaseLocationRequest("K");
        assertEquals(VENDOR + "RequestPurchaseLocations?ApiKey=K", locations.generateHttpRequestUrl(null));
        PurchaseLocationRequest.Response places = parse(locations,
                "{\"PurchaseLocations\":[{\"PurchaseLocationId\":\"7\",\"PurchaseLocationName\":\"Shop\"}]}", null);
        assertEquals("Shop", places.mPurchaseLocations.get(0).mPurchaseLocationName);

        MovieOfMonthRequest month = new MovieOfMonthRequest("K");
        assertEquals(VENDOR + "GetMovieOfTheMonth?ApiKey=K", month.generateHttpRequestUrl(null));
        MovieOfMonthRequest.Response featured = parse(month, "{\"Id\":5,\"Title\":\"T\",\"Packshots\":[{\"PackshotType\":\"Large\",\"PackshotURL\":\"u\",\"Width\":1,\"Height\":2}]}", null);
        assertEquals(5, featured.mMovieId);
        assertEquals(2, featured.mPackShots.get(0).mHeight);

        WhiteLabelInfoContentRequest info = new WhiteLabelInfoContentRequest("K");
        assertEquals(VENDOR + "RequestWhitelabelSpecificInfoContent?ApiKey=K", info.generateHttpRequestUrl(null));
        WhiteLabelInfoContentRequest.Response pages = parse(info, "{\"LastUpdated\":\"L\",\"StaticContents\":[{\"Type\":\"FAQs\",\"HTMLContent\":\"<p>\"}]}", null);
        assertEquals("FAQs", pages.mInfoContentList.get(0).mType);

        AppWordingRequest wording = new AppWordingRequest("K", "EN");
        assertEquals(BASE + "RequestSpecificWordingContentL?ApiKey=K&AppLanguage=EN", wording.generateHttpRequestUrl(null));
        AppWordingRequest.Response words = parse(wording, "{\"Content\":\"http://x\"}", null);
        assertEquals("http://x", words.mContent);

        MovieMetadataDrmIdRequest drm = new MovieMetadataDrmIdRequest("K", "DRM9", "/m", "EN");
        assertEquals(SERVICE + "RequestMovieMetaDataUsingDRMContentID?ApiKey=K&DrmContentId=DRM9", drm.generateHttpRequestUrl(null));
        // The DRM id request uses the metadata response class. Before any parsing, mMovieId holds
        // -1.
        MovieMetadataRequest.Response meta = (MovieMetadataRequest.Response) drm.getResponse();
        assertEquals(-1, meta.mMovieId);
    }

    @Test
    public void upToDateChecks() {
        IsInfoContentUpdatedRequest info = new IsInfoContentUpdatedRequest("K", "T1");
        assertEquals(SERVICE + "IsInfoContentUpToDate?ApiKey=K&Timestamp=T1", info.generateHttpRequestUrl(null));
        assertTrue(((IsInfoContentUpdatedRequest.Response) parse(info, "{\"UpToDate\":true}", null)).mIsUpdated);

        IsMovieListUpdatedRequest list = new IsMovieListUpdatedRequest("K", "T2");
        assertEquals(SERVICE + "IsMovieListUpToDate?ApiKey=K&Timestamp=T2", list.generateHttpRequestUrl(null));
        assertFalse(((IsMovieListUpdatedRequest.Response) parse(list, "{\"UpToDate\":false}", null)).mIsUpdated);

        IsMovieMetaUpdatedRequest meta = new IsMovieMetaUpdatedRequest("K", 42, "T3");
        // Timestamp comes before MovieId in the query, even though the constructor takes the movie
        // id first.
        assertEquals(SERVICE + "IsMovieMetadataUpToDate?ApiKey=K&Timestamp=T3&MovieId=42", meta.generateHttpRequestUrl(null));
    }

    @Test
    public void missingRequiredKeyOrBadJsonIsCodeMinusOneAndAnErrorCodeSkipsTheBody() {
        // "UpToDate" is required, so a reply with a ResponseCode of 0 but no such key still parses
        // to -1.
        ApiRequest.ApiResponse missing = parse(new IsMovieListUpdatedRequest("K", "T"), "{\"ResponseCode\":0}", null);
        assertEquals(-1, missing.mResponseCode);

        // A session reply must carry a Nonce; without one the code is -1 even though a SessionId
        // is present.
        ApiRequest.ApiResponse noNonce = parse(new RenewSessionRequest("K", "S"), "{\"SessionId\":\"S2\"}", null);
        assertEquals(-1, noNonce.mResponseCode);

        assertEquals(-1, parse(new AgeCheckRequest("K"), "not json", null).mResponseCode);

        // A non-zero ResponseCode keeps the code and ErrorMessage and skips the rest of the body,
        // so mSessionId stays null.
        RegisterRequest.Response refused = parse(new RegisterRequest("K", "a", "p", "p", "EN", true, true, true),
                "{\"ResponseCode\":26,\"ErrorMessage\":\"taken\"}", null);
        assertEquals(26, refused.mResponseCode);
        assertEquals("taken", refused.mErrorMessage);
        assertNull(refused.mSessionId);
    }
}
