package com.jalrono.mypnr;

import static com.jalrono.mypnr.FlightScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import backend.StandInServer;

/** J14 and J17: a flight trip's detail, its refreshes and its deletion. */
@RunWith(RobolectricTestRunner.class)
public class FlightPnrDetailActivityTest {

    private static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");

    private final Application app = RuntimeEnvironment.getApplication();
    private Dao<FlightItinerary, Integer> trips;

    @Before
    public void setUp() throws Exception {
        StandInServer.local();
        trips = OrmDatabaseHelper.getInstance(app).getFlightItineraryDao();
    }

    private FlightPnrDetailActivity detail(FlightItinerary trip) {
        return Robolectric.buildActivity(FlightPnrDetailActivity.class,
                new Intent().putExtra("com.jalrono.mypnr.TRIP", trip)).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A booking as the PNR lookup brings it from the backend. */
    private FlightItinerary booking(String pnr, String airline, String lastName) throws Exception {
        return FlightPNRStatusHelper.getTripDetail(app, pnr, airline, "dummy", lastName, "dummy@dummy.com",
                "10/10/2014", "", "dummy");
    }

    @Test
    public void aTrackedFlightShowsItsSegmentAndTheDelayItsRefreshBrings() throws Exception {
        // 6E 2134 leaves Delhi at 14:30 and lands in Mumbai at 16:45; the stand-in has it late today and tomorrow
        ZonedDateTime now = ZonedDateTime.now(INDIA);
        LocalDate day = now.toLocalTime().isBefore(LocalTime.of(16, 45)) ? now.toLocalDate() : now.toLocalDate().plusDays(1);
        FlightSegment segment = new FlightSegment();
        segment.setAirlineCode("6E");
        segment.setAirlineName("IndiGo");
        segment.setFlightNumber("2134");
        segment.setDepartAirportCode("DEL");
        segment.setArriveAirportCode("BOM");
        segment.setOrigin("New Delhi");
        segment.setDestination("Mumbai");
        segment.setDepartTimezone("Asia/Kolkata");
        segment.setArriveTimezone("Asia/Kolkata");
        segment.setScheduledDeparture(Date.from(day.atTime(14, 30).atZone(INDIA).toInstant()));
        segment.setScheduledArrival(Date.from(day.atTime(16, 45).atZone(INDIA).toInstant()));
        segment.setDelayInfoAvailable(false);
        FlightItinerary trip = new FlightItinerary();
        trip.setPnr("6E2134DELBOM" + new SimpleDateFormat("ddMMyyyy").format(segment.getScheduledDeparture()));
        trip.setSegments(Collections.singletonList(segment));
        trips.create(trip);

        final FlightPnrDetailActivity activity = detail(trip);
        assertEquals("6E 2134", text(activity.getWindow().getDecorView(), R.id.tv_toolbar_title));
        final LinearLayout rows = (LinearLayout) activity.findViewById(R.id.ll_onward_segment_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(rows.getChildAt(0), R.id.tv_trip_flight_status).startsWith("Departure delayed");
            }
        });
        assertEquals(1, rows.getChildCount());
        assertEquals("Departure delayed by 50 mins", text(rows.getChildAt(0), R.id.tv_trip_flight_status));
        assertEquals("15:20", text(rows.getChildAt(0), R.id.tv_trip_depart_airport_time));
        FlightSegment stored = trips.queryForId(trip.getId()).getSegments().iterator().next();
        assertEquals(50 * 60000L, stored.getUpdatedDepart().getTime() - stored.getScheduledDeparture().getTime());
    }

    @Test
    public void aReloadedBookingIsTheOneShownAndTheOneDeleted() throws Exception {
        FlightItinerary trip = booking("J8DW3L", "6E", "Menon");
        // stored a while ago, before the airline moved the second flight's arrival terminal
        trip.setLastUpdated(new Date(System.currentTimeMillis() - 3600000L));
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
        assertEquals(1, trips.queryForEq("pnr", "J8DW3L").size());

        shadowOf(activity).clickMenuItem(104);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trips.queryForEq("pnr", "J8DW3L").get(0).isDeleted());
        assertTrue(activity.isFinishing());
    }

    /** J17: a booking made through the app's own booking gets its passengers and their status from the backend. */
    @Test
    public void aRetrievedBookingListsItsPassengersAndTheirStatus() throws Exception {
        FlightItinerary trip = booking("J8DW3L", "6E", "Menon");
        trip.setCreationSource(Itinerary.CreationSource.IXIBOOK);
        trip.setProviderId(7);
        trip.setPassengers(Collections.<com.jalrono.mypnrlib.model.flight.FlightPax>emptyList());
        trips.create(trip);

        FlightPnrDetailActivity activity = detail(trip);
        final LinearLayout passengers = (LinearLayout) activity.findViewById(R.id.ll_pax_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return passengers.getChildCount() > 0;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_pax_list_container).getVisibility());
        assertEquals(2, passengers.getChildCount());
        assertEquals("Mr Ravi Menon", text(passengers.getChildAt(0), R.id.eticket_passenger_name));
        assertEquals("Confirmed", text(passengers.getChildAt(0), R.id.tv_booking_status));
        assertEquals("Mrs Lata Menon", text(passengers.getChildAt(1), R.id.eticket_passenger_name));
        assertEquals("Payment Pending", text(passengers.getChildAt(1), R.id.tv_booking_status));
    }
}
