/*
 * Drives FlightPNRFormActivity, which completes a flight trip by looking its booking up through
 * the airline's own site or a booking site and then the backend. Results are checked in the
 * database, in started activities, in the activity's result and in the StandInServer's request
 * log. Trips come from needsData, and the Intent action passed to form decides whether the detail
 * screen or the e-ticket opens after a successful lookup. Pickers and the calendar are driven
 * through FlightScreens helpers, and waitUntil polls while the lookup runs off the main thread.
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnr.FlightScreens.fragment;
import static com.jalrono.mypnr.FlightScreens.pickTomorrow;
import static com.jalrono.mypnr.FlightScreens.search;
import static com.jalrono.mypnr.FlightScreens.superToasts;
import static com.jalrono.mypnr.FlightScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.lib.components.calendar.CalendarFragment;

import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.fragment.AirlineAutoCompleterFragment;
import com.jalrono.mypnrlib.fragment.AirportAutoCompleterFragment;
import com.jalrono.mypnrlib.fragment.FlightPnrFormFragment;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import backend.StandInServer;

/** J11: a flight PNR looked up through its airline's provider and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightPNRFormActivityTest {

    /**
     * Obtained before every test; its request log shows which sites and backend paths the lookup
     * reached.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.local();
    }

    /** A trip that an SMS left without the data the lookup needs: its PNR, airline and booking site. */
    private static FlightItinerary needsData(String pnr, String airline, String website) {
        FlightSegment segment = new FlightSegment();
        segment.setAirlineCode(airline);
        // Departure one day ahead: 86400000 ms is 24 hours.
        segment.setScheduledDeparture(new Date(System.currentTimeMillis() + 86400000L));
        FlightItinerary trip = new FlightItinerary();
        trip.setPnr(pnr);
        trip.setBookingWebsite(website);
        trip.setSegments(Collections.singletonList(segment));
        return trip;
    }

    private static Activity form(String action, FlightItinerary trip) {
        // The trip travels as a Serializable extra under the key the detail and e-ticket screens
        // also read.
        return Robolectric.buildActivity(FlightPNRFormActivity.class,
                new Intent(action).putExtra("com.jalrono.mypnr.TRIP", trip)).setup().get();
    }

    private static FlightItinerary stored(String pnr) throws Exception {
        // First stored itinerary with this PNR, or null.
        return OrmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getFlightItineraryDao()
                .queryBuilder().where().eq("pnr", pnr).queryForFirst();
    }

    @Test
    public void aKnownPnrIsStoredAndItsDetailOpens() throws Exception {
        // booked on the airline's own site, which has a provider of its own but no place in the booking-site list
        final Activity form = form("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL", needsData("MHK42T", "MH", "malaysiaairlines.com"));
        assertEquals("Other Website", ((EditText) form.findViewById(R.id.et_booking_provider)).getText().toString());
        ((EditText) form.findViewById(R.id.et_last_name)).setText("Tan");
        form.findViewById(R.id.btn_add_flight_trip).performClick();
        // A successful lookup ends by finishing the form, so that is the signal to wait for.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });

        FlightItinerary trip = stored("MHK42T");
        // The passenger and arrival airport come from the lookup, as the trip given had neither.
        assertEquals("Mei Tan", trip.getPassengers().iterator().next().getName());
        assertEquals("KUL", trip.getSegments().iterator().next().getArriveAirportCode());
        // the airline's site was asked with the traveller's last name, and its page handed to the backend
        assertTrue(server.requests("/MHOnline/ReservationRetrieveRemote.do").get(0).body
                .contains("remoteSearchCriteria.travelerLastName=Tan&"));
        assertEquals("POST", server.requests("/rest/trip/flight/pnr_status").get(0).method);
        // The detail screen is started through the application and carries the stored trip.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlightPnrDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("MHK42T", ((FlightItinerary) detail.getSerializableExtra("com.jalrono.mypnr.TRIP")).getPnr());
    }

    /** The e-ticket of a booking without passengers: the form completes the trip, returns it and opens its e-ticket. */
    @Test
    public void theETicketLookupReturnsTheCompletedTripAndOpensItsETicket() throws Exception {
        final Activity form = form("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_ETICKET",
                needsData("J8DW3L", "6E", "sampleairbookings.example"));
        // the booking site knows the e-mail its bookings are made under
        assertEquals(View.GONE, form.findViewById(R.id.et_email).getVisibility());
        ((EditText) form.findViewById(R.id.et_last_name)).setText("Menon");
        form.findViewById(R.id.btn_add_flight_trip).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });

        // The e-mail sent is the one the booking site knows, although the user typed none.
        assertEquals("bookings@sampleairbookings.example",
                server.requests("/rest/trip/flight/pnr_status").get(0).query.get("email"));
        // The e-ticket action returns the completed trip to the caller and also opens the
        // e-ticket.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        FlightItinerary trip = (FlightItinerary) shadowOf(form).getResultIntent().getSerializableExtra("com.jalrono.mypnr.TRIP");
        assertEquals(2, trip.getPassengers().size());
        Intent eTicket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ETicketActivity.class.getName(), eTicket.getComponent().getClassName());
    }

    /**
     * J13: on the form from the home menu, the airline and airport pickers search, and with the
     * calendar they fill the form; the booking site left as "Other Website", Add looks the booking up.
     * A picker whose search found nothing shows its popular list again once the text is cut short.
     */
    @Test
    public void thePickersFillTheFormFromTheirSearches() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 4 starts the form; its intent is taken from the started activities and built
        // into a real activity.
        shadowOf(home).clickMenuItem(4);
        Activity form = Robolectric.buildActivity(FlightPNRFormActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Other Website", ((EditText) form.findViewById(R.id.et_booking_provider)).getText().toString());
        form.findViewById(R.id.airline_code).performClick();
        // Idling commits the fragment transaction that opens the picker.
        shadowOf(Looper.getMainLooper()).idle();
        noMatchThenShortText(fragment((FragmentActivity) form, AirlineAutoCompleterFragment.class));
        // Searches for vist and picks the entry with code UK; the field then shows the airline's
        // name with the code in brackets.
        search(fragment((FragmentActivity) form, AirlineAutoCompleterFragment.class), "vist", "UK");
        assertEquals("Vistara (UK)", ((EditText) form.findViewById(R.id.airline_code)).getText().toString());
        // an airline with no form of its own asks for the departure as well
        assertEquals(View.VISIBLE, form.findViewById(R.id.depart_airport).getVisibility());

        form.findViewById(R.id.depart_airport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        noMatchThenShortText(fragment((FragmentActivity) form, AirportAutoCompleterFragment.class));
        search(fragment((FragmentActivity) form, AirportAutoCompleterFragment.class), "delhi", "DEL");
        assertEquals("DEL", ((TextView) form.findViewById(R.id.depart_airport)).getText().toString());

        form.findViewById(R.id.et_journey_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a date closes the calendar fragment, as checked below.
        pickTomorrow(fragment((FragmentActivity) form, CalendarFragment.class));
        // The field shows the date one day ahead in the MMM dd, yyyy pattern.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date(System.currentTimeMillis() + 86400000L)),
                ((EditText) form.findViewById(R.id.et_journey_date)).getText().toString());
        assertNull(fragment((FragmentActivity) form, CalendarFragment.class));

        ((EditText) form.findViewById(R.id.et_flight_pnr)).setText("UK4R7T");
        ((EditText) form.findViewById(R.id.et_last_name)).setText("Rao");
        form.findViewById(R.id.btn_add_flight_trip).performClick();
        // The flow ends in an AlertDialog, so its appearance marks a finished lookup.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        // The airline chosen in the picker is the one sent to the backend.
        assertEquals("UK", server.requests("/rest/trip/flight/pnr_status").get(0).query.get("airlineCode"));
    }

    private static void noMatchThenShortText(Fragment picker) throws Exception {
        TextView text = (TextView) picker.getView().findViewById(R.id.cet_search_text);
        final View noResults = picker.getView().findViewById(R.id.tv_no_results_found);
        // A query with no match must bring up the no-results text.
        text.setText("zqxw");
        waitUntil(() -> noResults.getVisibility() == View.VISIBLE);
        // One character clears the no-results text and brings the list back.
        text.setText("z");
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(View.VISIBLE, picker.getView().findViewById(R.id.lv_auto_completer).getVisibility());
    }

    /** A listed airline picked after the trip's unlisted one is the one asked for. */
    @Test
    public void theAirlinePickedLastIsLookedUp() throws Exception {
        // No booking site is set, so the e-mail field stays shown and is filled below.
        final Activity form = form("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL", needsData("J8DW3L", "UK", null));
        form.findViewById(R.id.airline_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search(fragment((FragmentActivity) form, AirlineAutoCompleterFragment.class), "indigo", "6E");
        ((EditText) form.findViewById(R.id.et_last_name)).setText("Menon");
        ((EditText) form.findViewById(R.id.et_email)).setText("ravi.menon@mail.example");
        form.findViewById(R.id.btn_add_flight_trip).performClick();
        // Waits for the status request itself, since its airline code is checked before the form
        // finishes.
        waitUntil(() -> !server.requests("/rest/trip/flight/pnr_status").isEmpty());
        assertEquals("6E", server.requests("/rest/trip/flight/pnr_status").get(0).query.get("airlineCode"));
        // Also waits for the form to finish, so no lookup work is left running after the test.
        waitUntil(() -> form.isFinishing());
    }

    /** A booking site that knows the e-mail hides the field; another site chosen instead shows it again. */
    @Test
    public void anotherBookingSiteAsksForTheEmailAgain() throws Exception {
        Activity form = form("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_ETICKET", needsData("J8DW3L", "6E", "sampleairbookings.example"));
        assertEquals(View.GONE, form.findViewById(R.id.et_email).getVisibility());
        form.findViewById(R.id.et_booking_provider).performClick();
        // The booking-site field opens a list dialog; its last row is Other Website, as the check
        // below confirms.
        ListView sites = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick with a null view still calls the list's item click listener for that
        // position.
        sites.performItemClick(null, sites.getCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other Website", ((EditText) form.findViewById(R.id.et_booking_provider)).getText().toString());
        // Other Website knows no e-mail, so the field shows again.
        assertEquals(View.VISIBLE, form.findViewById(R.id.et_email).getVisibility());
    }

    /** Turned on its side first: the restored form is the only one, and its failed lookup still reaches the activity. */
    @Test
    public void anUnknownPnrOffersToTrackTheFlight() throws Exception {
        // recreate destroys and rebuilds the activity as a rotation would, restoring its fragments
        // from saved state.
        Activity form = Robolectric.buildActivity(FlightPNRFormActivity.class,
                new Intent("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL").putExtra("com.jalrono.mypnr.TRIP",
                        needsData("ZX9K2P", "AI", null))).setup().recreate().get();
        int forms = 0;
        for (Fragment fragment : ((FragmentActivity) form).getSupportFragmentManager().getFragments()) {
            forms += fragment instanceof FlightPnrFormFragment ? 1 : 0;
        }
        // The restored form fragment must not be joined by a new one added on recreation.
        assertEquals(1, forms);
        ((EditText) form.findViewById(R.id.et_last_name)).setText("Rao");
        form.findViewById(R.id.btn_add_flight_trip).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        // Exactly one request reached the site's guest logon path for this airline.
        assertEquals(1, server.requests("/itd/itd/lang/en/reservations/guestlogon").size());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TrackFlightFormActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(form.isFinishing());
    }

    @Test
    public void anEmptyRequiredFieldIsAFormError() throws Exception {
        // The last name is cleared, leaving a required field empty.
        Activity form = form("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL", needsData("QX7P2A", "AI", null));
        ((EditText) form.findViewById(R.id.et_last_name)).setText("");
        form.findViewById(R.id.btn_add_flight_trip).performClick();
        // The only toast shown is the generic form error.
        assertEquals(Collections.singletonList(form.getString(R.string.error_form)), superToasts());
        // Validation stops the lookup before any request to the airline's site.
        assertEquals(0, server.requests("/itd/itd/lang/en/reservations").size());
    }
}
