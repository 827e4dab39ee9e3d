/*
 * Checks HttpClient's shared instance against real requests answered by a StandInServer, which
 * logs each request's path, method, body and headers. Each test either calls fetch or request with
 * a URL and the wanted result type, or builds an OkHttp Request through newRequestBuilder and runs
 * it with executeRequest. It then asserts on both the parsed result and the server's log. Requests
 * to outside hosts land in the same log, so the token, cookie and form-body checks all read from
 * one place.
 */
package com.jalrono.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import backend.StandInServer;

/** The HTTP core's rules, through real requests to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        // Obtained before every test; the assertions read its request log, keyed by path.
        server = StandInServer.local();
    }

    @Test
    public void bodiesComeBackAsTheTypeAskedAndBadJsonIsAnIOException() throws Exception {
        HttpClient client = HttpClient.getInstance();
        // The trailing 1 is the retry count, as the retry test shows: a failing call with n
        // retries reaches the server n + 1 times.
        JSONObject airports = client.fetch(JSONObject.class,
                NetworkUtils.getBaseUrl() + "/api/flights/locations/search?q=" + UrlUtils.encode("mumbai"), 1);
        assertEquals("BOM", airports.getJSONArray("r").getJSONObject(0).getString("c"));
        JSONArray station = client.fetch(JSONArray.class,
                NetworkUtils.getBaseUrl() + "/action/content/trainstation?searchFor=trainstationsLatLon&value=NDLS", 1);
        assertEquals("28.643", station.getJSONObject(0).getString("lat"));
        // With no retry count given, the body comes back as the raw page text.
        String page = client.fetch(String.class, "https://book.airindia.in/itd/itd/lang/en/reservations");
        assertTrue(page.contains("name=\"secret\""));
        try {
            // This path answers with a JSON array, so asking for an object must surface as an
            // IOException rather than a JSON parsing exception.
            client.fetch(JSONObject.class, NetworkUtils.getBaseUrl() + "/action/content/trainstation?value=NDLS");
            fail("an array is not an object");
        } catch (IOException expected) {
        }
    }

    @Test
    public void anEmptyBodyIsNull() throws Exception {
        HttpClient client = HttpClient.getInstance();
        Request request = client.newRequestBuilder(NetworkUtils.getBaseUrl() + "/ixi-api/appInstalls/install")
                .post(new FormEncodingBuilder().add("referrer", "utm_source=test").build()).build();
        // An empty response body yields null, not an empty string.
        assertNull(client.executeRequest(String.class, request));
        // Form encoding escapes the '=' inside the value, so utm_source=test arrives as
        // utm_source%3Dtest.
        assertEquals("referrer=utm_source%3Dtest", server.requests("/ixi-api/appInstalls/install").get(0).body);
    }

    @Test
    public void aStatusOutside2xxIsAnIOExceptionAfterTheRetries() throws Exception {
        String unknown = NetworkUtils.getBaseUrl() + "/rest/trains/hotelInfo/XYZ";
        // Retry counts 0 and 2 must give 1 and 3 requests before the IOException.
        for (int retries : new int[] {0, 2}) {
            // Cleared each round so the count covers only this round's attempts.
            server.clearRequests();
            try {
                HttpClient.getInstance().fetch(JSONObject.class, unknown, retries);
                fail("404 must fail");
            } catch (IOException expected) {
            }
            assertEquals(retries + 1, server.requests("/rest/trains/hotelInfo/XYZ").size());
        }
    }

    @Test
    public void theTokenGoesToTheBackendOnlyAndOutsideSitesReachTheStandIn() throws Exception {
        // The token is set on the shared instance, so it applies to every later call made through
        // it in this test.
        HttpClient.getInstance().setAuthToken("t0k3n");
        HttpClient.getInstance().request(String.class,
                NetworkUtils.getBaseUrl() + "/rest/content/trip/sync?uuid=d1", HttpClient.Method.POST,
                "{}", 0);
        Request.Builder suggest = HttpClient.getInstance()
                .newRequestBuilder("http://www.flightstats.com/go/Suggest/airlineSuggest.do?responseType=json&term=" + UrlUtils.encode("air"));
        suggest.addHeader("Referer", "http://www.flightstats.com/go/Home/home.do");
        JSONArray airlines = HttpClient.getInstance().executeRequest(JSONArray.class, suggest.build());

        assertEquals("*Air* India (AI)", airlines.getJSONObject(0).getString("label"));
        // The client adds the Bearer prefix, and the server log holds the header under the
        // lower-case key.
        assertEquals("Bearer t0k3n", server.requests("/rest/content/trip/sync").get(0).headers.get("authorization"));
        List<StandInServer.Logged> outside = server.requests("/go/Suggest/airlineSuggest.do");
        // The same token is withheld from a host other than the backend base URL.
        assertFalse(outside.get(0).headers.containsKey("authorization"));
    }

    @Test
    public void theSessionCookieIsKeptBetweenCalls() throws Exception {
        HttpClient client = HttpClient.getInstance();
        Request retrieve = client.newRequestBuilder("https://bookings.malaysiaairlines.com/MHOnline/ReservationRetrieveRemote.do")
                .post(new FormEncodingBuilder().add("remoteSearchCriteria.travelerLastName", "Tan")
                        .add("bookingReference", "MHK42T").add("vsessionid", "").add("ajaxAction", "true").build())
                .build();
        // Only the cookie this response sets matters here; its body is ignored.
        client.executeRequest(String.class, retrieve);
        // Same host with its default port written out; the page shows the booking only if the
        // session cookie from the previous call is sent.
        String page = client.fetch(String.class, "https://bookings.malaysiaairlines.com:443/MHOnline/ConfirmationForward.do");
        assertTrue(page, page.contains("Booking MHK42T") && page.contains("MH 191 DEL-KUL"));
    }
}
