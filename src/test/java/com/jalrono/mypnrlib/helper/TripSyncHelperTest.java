/*
 * Runs trip sync end to end with StandInServer: one trip added on the device and uploaded before
 * login, another uploaded straight to the server under the user's account token. Saving
 * credentials must claim the device's trips and download the account's, and logging out must drop
 * the downloaded trip while keeping the local one. AsyncTasks run inline and the main looper is
 * idled after each login state change, so every check sees finished work.
 */
package com.jalrono.mypnrlib.helper;

import static com.jalrono.mypnrlib.TripTestSupport.inMinutes;
import static com.jalrono.mypnrlib.TripTestSupport.train;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthResponse;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.LoginUrl;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.TripTestSupport;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import backend.StandInServer;

/** J22: trip sync with the account, driven by the login and logout broadcasts to LoginReceiver. */
@RunWith(RobolectricTestRunner.class)
public class TripSyncHelperTest {

    @Test
    public void loginClaimsAndDownloadsTheUsersTripsAndLogoutRemovesTheSyncedOnes() throws Exception {
        Application app = TripTestSupport.startApp();
        // Runs every AsyncTask on the calling thread, so sync work finishes inside the call that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // added on this device while logged out: uploaded under the device id
        TrainItinerary local = train("2401230001", "MMCT", 10 * 60, "NDLS", 25 * 60, "CNF/B1/12");
        new TripSyncHelper(app).sendTrip(local);
        // booked by the same user elsewhere
        JSONObject booked = new JSONObject().put("type", "TRAIN").put("typeVersion", 1).put("pnr", "2409870001")
                .put("deleted", false).put("trainNumber", "12951").put("creationSrc", "IXIBOOK")
                .put("boardingStationCode", "MMCT").put("scheduledBoardTime", inMinutes(2 * 24 * 60).getTime())
                .put("deboardingStationCode", "NDLS").put("scheduledDeboardTime", inMinutes(3 * 24 * 60).getTime())
                .put("fare", 2870).put("chartPrepared", false).put("scheduleUpdated", false)
                .put("passengers", new JSONArray().put(new JSONObject().put("name", "Asha Rao").put("status", "CNF")));
        // Logs in once only to get a token for the direct upload; the saved login below makes its
        // own request.
        upload(login().getAccessToken(), new JSONObject().put("itineraries", new JSONArray().put(booked)));
        // Clearing the log leaves only the requests that follow the login.
        StandInServer.local().clearRequests();

        IxiAuth.getInstance().saveCredentials(login());
        // Idling delivers the login broadcast and lets the sync it starts complete.
        shadowOf(Looper.getMainLooper()).idle();

        StandInServer.Logged claim = StandInServer.local().requests("/rest/content/trip/sync").get(0);
        assertEquals("POST", claim.method);
        // The claim is a POST with an empty JSON body whose uuid query parameter names the device.
        assertEquals("{}", claim.body);
        assertNotNull(claim.query.get("uuid"));
        assertNotNull(stored("2409870001"));
        assertNotNull(stored("2401230001"));

        IxiAuth.getInstance().logout();
        // Idling delivers the logout broadcast, after which the downloaded trip has to be gone
        // while the device's own remains.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(stored("2409870001"));
        assertNotNull(stored("2401230001"));
    }

    /** The login answer for the stand-in's Google user, as the login screen gets it. */
    private static AuthResponse login() throws Exception {
        // The token is the account address in URL-safe Base64 without line breaks, sent with grant
        // type "gp".
        String token = Base64.encodeToString("asha.rao@mail.example".getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        Request request = HttpClient.getInstance().newRequestBuilder(LoginUrl.getLoginUrl())
                .post(new FormEncodingBuilder().add("token", token).add("grant_type", "gp").build()).build();
        return (AuthResponse) AuthResponseParser.parse(HttpClient.getInstance().getResponse(request, 0).body().string());
    }

    private static void upload(String accessToken, JSONObject trip) throws Exception {
        Request request = HttpClient.getInstance().newRequestBuilder(NetworkUtils.getBaseUrl() + "/rest/content/trip/sync")
                .header("Authorization", "Bearer " + accessToken)
                .post(RequestBody.create(MediaType.parse("application/json"), trip.toString())).build();
        // Anything but 200 fails here, before any login checks run.
        assertEquals(200, HttpClient.getInstance().getResponse(request, 0).code());
    }

    private static TrainItinerary stored(String pnr) throws Exception {
        // Returns null when no stored train has the PNR.
        return OrmDatabaseHelper.getInstance(null).getTrainItineraryDao().queryBuilder().where().eq("pnr", pnr).queryForFirst();
    }
}
