package com.jalrono.mypnrlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.jalrono.mypnr.FlightPnrDetailActivity;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import backend.StandInServer;

/** J16: web check-in from a booking's detail screen, with the trip handed to the page's script. */
@RunWith(RobolectricTestRunner.class)
public class WebCheckInWebViewActivityTest {

    @Test
    public void theAirlinesCheckInPageGetsTheTripAndTheUsersEmail() throws Exception {
        StandInServer.local();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        // nobody is logged in: the e-mail is the device's Google account
        shadowOf(AccountManager.get(app)).addAccount(new Account("asha.rao@mail.example", "com.google"));
        FlightItinerary trip = FlightPNRStatusHelper.getTripDetail(app, "QX7P2A", "AI", "dummy", "Rao",
                "dummy@dummy.com", "10/10/2014", "", "dummy");
        OrmDatabaseHelper.getInstance(app).getFlightItineraryDao().create(trip);
        FlightPnrDetailActivity detail = Robolectric.buildActivity(FlightPnrDetailActivity.class,
                new Intent().putExtra("com.jalrono.mypnr.TRIP", trip)).setup().get();
        detail.findViewById(R.id.web_checkin_button).performClick();

        WebCheckInWebViewActivity checkIn = Robolectric.buildActivity(WebCheckInWebViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowWebView page = shadowOf(checkIn.getWebView());
        assertEquals("https://book.airindia.in/itd/itd/lang/en/checkin", page.getLastLoadedUrl());
        assertSame(checkIn, page.getJavascriptInterface("jalronoEvents"));

        // what the page's script finds as window.jalronoData
        JSONObject data = ReflectionHelpers.getField(checkIn, "jalronoData");
        assertEquals("QX7P2A", data.getString("PNR"));
        assertEquals("AI", data.getString("airlineCode"));
        assertEquals(2, data.getJSONArray("passengers").length());
        assertEquals("asha.rao@mail.example", data.getString("primaryEmail"));
    }
}
