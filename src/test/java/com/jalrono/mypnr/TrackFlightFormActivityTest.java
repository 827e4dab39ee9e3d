/*
 * Drives the flight-tracking form the way a user would. Step one is filled in through its own
 * pickers, and the flight picked in step two is checked as a stored trip. The FlightScreens
 * helpers find fragments, fill in the airport search and calendar, wait on conditions and read the
 * queued toasts. After each click, the main looper is idled so that the fragment transaction it
 * posted has run before the next lookup.
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnr.FlightScreens.fragment;
import static com.jalrono.mypnr.FlightScreens.pickTomorrow;
import static com.jalrono.mypnr.FlightScreens.search;
import static com.jalrono.mypnr.FlightScreens.superToasts;
import static com.jalrono.mypnr.FlightScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jalrono.lib.components.calendar.CalendarFragment;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.fragment.AirportAutoCompleterFragment;
import com.jalrono.mypnrlib.fragment.TrackFlightFormStep1Fragment;
import com.jalrono.mypnrlib.fragment.TrackFlightFormStep2Fragment;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

/** J12: tracking a flight found by its route and date. */
@RunWith(RobolectricTestRunner.class)
public class TrackFlightFormActivityTest {

    /**
     * System.setProperty lasts for the whole JVM, so later tests in the same run also get the real
     * spinner selection.
     */
    @Before
    public void setUp() throws Exception {
        // a spinner set to the item it shows tells nobody, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * The route's schedule gives each flight's times on its leg, and also lists a flight with no
     * arrival time and one of an airline its appendix doesn't name: those two are left out.
     */
    @Test
    public void theFlightPickedFromTheRoutesListBecomesATrip() throws Exception {
        final TrackFlightFormActivity activity = Robolectric.buildActivity(TrackFlightFormActivity.class).setup().get();
        TrackFlightFormStep1Fragment step1 = fragment(activity, TrackFlightFormStep1Fragment.class);
        // Clicking the departure field opens the airport search fragment, and the idle commits it
        // so fragment() can find it.
        step1.getView().findViewById(R.id.et_deptAirport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Searching "delhi" should offer DEL, and the helper picks it. The arrival airport then
        // goes through the same steps with "mumbai" and BOM.
        search(fragment(activity, AirportAutoCompleterFragment.class), "delhi", "DEL");
        step1.getView().findViewById(R.id.et_arriveAirport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search(fragment(activity, AirportAutoCompleterFragment.class), "mumbai", "BOM");
        step1.getView().findViewById(R.id.et_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickTomorrow(fragment(activity, CalendarFragment.class));

        step1.getView().findViewById(R.id.btn_search).performClick();
        // The second step replaces the first only after the search has finished. Waiting for the
        // fragment to appear avoids relying on a fixed number of idles.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(activity, TrackFlightFormStep2Fragment.class) != null;
            }
        });
        TrackFlightFormStep2Fragment step2 = fragment(activity, TrackFlightFormStep2Fragment.class);
        // the first airline of the route is shown: Air India, whose one flight there is AI 865
        ListView flights = (ListView) step2.getView().findViewById(R.id.lv_flight_number);
        // Exactly one row is expected, which fits the exclusions described above.
        assertEquals(1, flights.getCount());
        shadowOf(flights).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The trip's PNR is the flight number and both airport codes, followed by the date
        // 86,400,000 ms (one day) from now in ddMMyyyy form, so eight digits follow "AI865DELBOM".
        String tomorrow = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis() + 86400000L));
        FlightItinerary trip = OrmDatabaseHelper.getInstance(activity).getFlightItineraryDao().queryBuilder()
                .where().eq("pnr", "AI865DELBOM" + tomorrow).queryForFirst();
        assertEquals(FlightItinerary.Type.TRACKING, trip.getType());
        FlightSegment segment = trip.getSegments().iterator().next();
        // The departure is formatted in Asia/Kolkata, so this check does not depend on the
        // machine's time zone.
        assertEquals("09:00", DateUtils.formatDate(segment.getScheduledDeparture(), "HH:mm", "Asia/Kolkata"));
        assertEquals("Mumbai", segment.getDestination());
        // Picking a flight stores the trip, opens its detail screen and closes the form.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlightPnrDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSearchWithAFieldMissingSaysSoLongEnoughToRead() {
        TrackFlightFormActivity activity = Robolectric.buildActivity(TrackFlightFormActivity.class).setup().get();
        fragment(activity, TrackFlightFormStep1Fragment.class).getView().findViewById(R.id.btn_search).performClick();
        // Two simulated seconds pass before the check. The toast has to still be queued then,
        // which is what "long enough to read" means here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList("Please fill all the fields"), superToasts());
    }
}
