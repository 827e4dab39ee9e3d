/*
 * Drives the flight trip detail screen under Robolectric against the app's ORMLite trip table.
 * Each test builds or fetches a trip and usually stores it. It then opens FlightPnrDetailActivity
 * with the trip in its intent and polls with waitUntil while refreshes, image loads and ads arrive
 * on other threads. Assertions read views by id through text() and reread stored rows to check
 * that refreshes and deletions reached the database. The last test follows the web check-in button
 * into WebCheckInWebViewActivity and reads the data prepared for its page.
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnr.FlightScreens.waitUntil;
import static com.jalrono.mypnrlib.TripTestSupport.flight;
import static com.jalrono.mypnrlib.TripTestSupport.inMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.activity.WebCheckInWebViewActivity;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

/** J14, J16 and J17: a flight trip's detail, its refreshes, its deletion and its web check-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightPnrDetailActivityTest {

    /**
     * Zone for the expected on-screen departure time, so the assertion does not depend on the
     * machine's default zone.
     */
    private static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");

    /**
     * Robolectric's application, used for the DAO, the PNR lookup, settings and the
     * started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned before every test; trips are written here before their screen opens, so later
     * queries by id or pnr find them.
     */
    private Dao<FlightItinerary, Integer> trips;

    @Before
    public void setUp() throws Exception {
        trips = OrmDatabaseHelper.getInstance(app).getFlightItineraryDao();
    }

    /**
     * Passes the trip as an intent extra and runs the activity through setup(), so it is resumed
     * and visible when returned.
     */
    private FlightPnrDetailActivity detail(FlightItinerary trip) {
        return Robolectric.buildActivity(FlightPnrDetailActivity.class,
                new Intent().putExtra("com.jalrono.mypnr.TRIP", trip)).setup().get();
    }

    /**
     * Casts the found view to TextView, so an id that is missing or names another kind of view
     * fails the test with an exception rather than a wrong value.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A booking as the PNR lookup brings it from the backend. */
    private FlightItinerary booking(String pnr, String airline, String lastName) throws Exception {
        // Only the pnr, airline and last name vary; the other lookup fields are fixed filler
        // shared by every test.
        return FlightPNRStatusHelper.getTripDetail(app, pnr, airline, "dummy", lastName, "dummy@dummy.com",
                "10/10/2014", "", "dummy");
    }

    @Test
    public void aTrackedFlightShowsItsSegmentAndTheDelayItsRefreshBrings() throws Exception {
        // 6E 909 flies from Bengaluru to Delhi in 2 h 45 min when asked for, and runs 30 min late
        FlightItinerary trip = flight("6E909BLRDEL" + new SimpleDateFormat("ddMMyyyy").format(inMinutes(60)),
                "6E", "909", "BLR", 60, "DEL", 60 + 165);
        // never checked: the screen refreshes it when it opens
        trip.setLastUpdated(null);
        // Writes the cleared timestamp to the stored row, which is read back by id at the end of
        // the test.
        trips.update(trip);
        // Expected time on screen: the first segment's scheduled departure as Asia/Kolkata
        // wall-clock time, before the 30-minute shift is added below.
        ZonedDateTime departure = trip.getSegments().iterator().next().getScheduledDeparture().toInstant().atZone(INDIA);

        // The departure is 60 minutes from now and the arrival at 60 + 165 = 225 minutes, a 2 h 45
        // min flight.
        final FlightPnrDetailActivity activity = detail(trip);
        assertEquals("6E 909", text(activity.getWindow().getDecorView(), R.id.tv_toolbar_title));
        final LinearLayout rows = (LinearLayout) activity.findViewById(R.id.ll_onward_segment_list);
        // The refresh answers on another thread, so the status row is polled until its text begins
        // with the delay message.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(rows.getChildAt(0), R.id.tv_trip_flight_status).startsWith("Departure delayed");
            }
        });
        assertEquals(1, rows.getChildCount());
        assertEquals("Departure delayed by 30 mins", text(rows.getChildAt(0), R.id.tv_trip_flight_status));
        // LocalTime.toString gives "HH:mm" when seconds are zero, so a departure of 09:15 is
        // expected to read "09:45".
        assertEquals(departure.plusMinutes(30).toLocalTime().toString(), text(rows.getChildAt(0), R.id.tv_trip_depart_airport_time));
        FlightSegment stored = trips.queryForId(trip.getId()).getSegments().iterator().next();
        // 30 minutes is 30 * 60000 = 1,800,000 ms between the stored updated and scheduled
        // departures, which proves the refresh was saved and not only drawn.
        assertEquals(30 * 60000L, stored.getUpdatedDepart().getTime() - stored.getScheduledDeparture().getTime());

        // Delhi's cover picture is grey, with no vibrant colour: the toolbar takes the theme's primary colour
        final ImageView cover = (ImageView) activity.findViewById(R.id.iv_cover);
        // Loading has finished once the ImageView holds Picasso's own drawable type in place of
        // its placeholder.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cover.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
            }
        });
        // One more idle runs work posted to the main thread after the image arrived, such as
        // setting the scrim colour, before the colour is checked.
        shadowOf(Looper.getMainLooper()).idle();
        CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
        // (the scrim is see-through while the toolbar is expanded: its colour without the alpha)
        assertEquals(activity.getResources().getColor(R.color.primary) & 0xffffff,
                ((ColorDrawable) toolbar.getContentScrim()).getColor() & 0xffffff);
    }

    /** A connection after a flight whose arrival time nobody gave: both rows show. */
    @Test
    public void aConnectionAfterAFlightWithNoArrivalTimeShowsBothRows() throws Exception {
        // Departs 300 minutes ago and is due 170 minutes ago; the due time is then cleared so the
        // first segment has no arrival at all.
        FlightItinerary trip = flight("AI865DEL", "AI", "865", "DEL", -300, "BOM", -170);
        FlightSegment first = trip.getSegments().iterator().next();
        first.setScheduledArrival(null);
        FlightSegment next = new FlightSegment();
        next.setAirlineCode("AI");
        next.setFlightNumber("503");
        next.setDepartAirportCode("BOM");
        next.setArriveAirportCode("BLR");
        // The connection leaves in 60 minutes and lands 165 minutes from now, a 105-minute flight
        // from the airport the first one reached.
        next.setScheduledDeparture(inMinutes(60));
        next.setScheduledArrival(inMinutes(165));
        trip.getSegments().add(next);

        LinearLayout rows = (LinearLayout) detail(trip).findViewById(R.id.ll_onward_segment_list);
        // Two rows show that the missing arrival neither dropped a segment nor merged the two.
        assertEquals(2, rows.getChildCount());
        assertEquals("BOM", text(rows.getChildAt(1), R.id.tv_trip_org_code));
    }

    /** J30: the cab ad on a booking's detail, answered once the screen is laid out, fills its place's width. */
    @Test
    public void theCabAdFillsItsPlace() throws Exception {
        FlightItinerary trip = booking("QX7P2A", "AI", "Rao");
        trips.create(trip);
        final ViewGroup place = (ViewGroup) detail(trip).findViewById(R.id.fl_fragment_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(place, R.id.tv_title).equals("Ad");
            }
        });
        // A positive width rules out an unlaid view, where 0 equal to 0 would pass the next check
        // vacuously.
        assertTrue(place.getWidth() > 0);
        assertEquals(place.getWidth(), place.getChildAt(0).getWidth());
    }

    @Test
    public void aReloadedBookingIsTheOneShownAndTheOneDeleted() throws Exception {
        FlightItinerary trip = booking("J8DW3L", "6E", "Menon");
        // stored a while ago, before the airline moved the second flight's arrival terminal
        trip.setLastUpdated(new Date(System.currentTimeMillis() - 3600000L));
        // Every stored terminal becomes "9", so a second row reading "1" can only come from
        // reloaded data.
        for (FlightSegment segment : trip.getSegments()) {
            segment.setArrivalTerminal("9");
        }
        trips.create(trip);

        final FlightPnrDetailActivity activity = detail(trip);
        final LinearLayout rows = (LinearLayout) activity.findViewById(R.id.ll_onward_segment_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(rows.getChildAt(1), R.id.tv_trip_arrive_terminal).equals("1");
            }
        });
        // Exactly one row for the pnr: the reload updated the stored booking in place and did not
        // add a second one.
        assertEquals(1, trips.queryForEq("pnr", "J8DW3L").size());

        // Clicks menu item 104, then presses the positive button of the dialog that appears.
        shadowOf(activity).clickMenuItem(104);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) needs the row to still exist; the booking is flagged as deleted, not removed from
        // the table.
        assertTrue(trips.queryForEq("pnr", "J8DW3L").get(0).isDeleted());
        assertTrue(activity.isFinishing());
    }

    /** J17: a booking made through the app's own booking gets its passengers and their status from the backend. */
    @Test
    public void aRetrievedBookingListsItsPassengersAndTheirStatus() throws Exception {
        FlightItinerary trip = booking("J8DW3L", "6E", "Menon");
        trip.setCreationSource(Itinerary.CreationSource.IXIBOOK);
        trip.setProviderId(7);
        // With an empty passenger list stored, any passenger rows on screen must come from the
        // backend fetch.
        trip.setPassengers(Collections.<com.jalrono.mypnrlib.model.flight.FlightPax>emptyList());
        trips.create(trip);

        FlightPnrDetailActivity activity = detail(trip);
        final LinearLayout passengers = (LinearLayout) activity.findViewById(R.id.ll_pax_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return passengers.getChildCount() > 0;
            }
        });
        // The container is checked as well as the list, since rows inside a hidden container would
        // not be seen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_pax_list_container).getVisibility());
        assertEquals(2, passengers.getChildCount());
        assertEquals("Mr Ravi Menon", text(passengers.getChildAt(0), R.id.eticket_passenger_name));
        assertEquals("Confirmed", text(passengers.getChildAt(0), R.id.tv_booking_status));
        assertEquals("Mrs Lata Menon", text(passengers.getChildAt(1), R.id.eticket_passenger_name));
        assertEquals("Payment Pending", text(passengers.getChildAt(1), R.id.tv_booking_status));
    }

    /** J16: web check-in from a booking's detail screen, with the trip handed to the page's script. */
    @Test
    public void theAirlinesCheckInPageGetsTheTripAndTheUsersEmail() throws Exception {
        // Gives the device an ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        // nobody is logged in: the e-mail is the device's Google account
        shadowOf(AccountManager.get(app)).addAccount(new Account("asha.rao@mail.example", "com.google"));
        FlightItinerary trip = booking("QX7P2A", "AI", "Rao");
        trips.create(trip);
        detail(trip).findViewById(R.id.web_checkin_button).performClick();

        // and the device gave no advertising id
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return JalronoTracker.getInstance().getReferrerId() != null;
            }
        });
        JalronoTracker.getInstance().setReferrerId(null);
        // Builds the check-in screen from the very intent the click started, rather than a
        // hand-made one.
        WebCheckInWebViewActivity checkIn = Robolectric.buildActivity(WebCheckInWebViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowWebView page = shadowOf(checkIn.getWebView());
        assertEquals("https://book.airindia.in/itd/itd/lang/en/checkin", page.getLastLoadedUrl());
        // The check-in activity itself is the object registered under that interface name for the
        // page's script.
        assertSame(checkIn, page.getJavascriptInterface("jalronoEvents"));
        // what the page's script finds as window.jalronoData
        JSONObject data = ReflectionHelpers.getField(checkIn, "jalronoData");
        assertEquals("QX7P2A", data.getString("PNR"));
        assertEquals("AI", data.getString("airlineCode"));
        assertEquals(2, data.getJSONArray("passengers").length());
        assertEquals("asha.rao@mail.example", data.getString("primaryEmail"));
        // The key must be absent altogether, not merely empty or null.
        assertFalse(data.has("advertisingId"));
    }
}
