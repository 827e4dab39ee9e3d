/*
 * Drives the trip list inside a fully set up MainActivity with trips stored beforehand. It checks
 * that past trips stay folded under a header until the header is tapped, that the row's delete
 * action flags the trip and removes its row, and that a recycled row drops a booking icon left by
 * the trip it showed before. showList waits for the list's loaders to finish, and settle moves the
 * main looper forward one second after each action.
 */
package com.jalrono.mypnrlib.fragment;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.mypnr.MainActivity;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static com.jalrono.mypnrlib.TripTestSupport.flight;
import static com.jalrono.mypnrlib.TripTestSupport.rowTexts;
import static com.jalrono.mypnrlib.TripTestSupport.train;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: the trip list in MainActivity, upcoming trips above the "Previous Trips" header, and the row menu. */
@RunWith(RobolectricTestRunner.class)
public class TripListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void upcomingTripsShowAbovePreviousOnesAndTheRowMenuDeletes() throws Exception {
        // Boards in 30 hours; the second train ended 38 hours ago, so only the first counts as
        // upcoming.
        TrainItinerary upcoming = train("2407654321", "MMCT", 30 * 60, "KOTA", 40 * 60, "W/L 4");
        train("2409998887", "MMCT", -48 * 60, "ST", -38 * 60, "W/L 4");
        ListView list = showList();
        // The past trip's title is not laid out yet, because its section starts folded.
        assertEquals(Collections.singletonList("Trip to KOTA station"), rowTexts(list, R.id.tv_trip_title));
        assertEquals(Collections.singletonList("Previous Trips"), rowTexts(list, R.id.tv_previous_trips_labels));

        // the header opens the previous trips below it
        list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
        settle();
        assertEquals(Arrays.asList("Trip to KOTA station", "Trip to ST station"), rowTexts(list, R.id.tv_trip_title));

        // long press turns the row into its menu; delete marks the trip deleted and drops it
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, list.getItemIdAtPosition(1));
        settle();
        View delete = row(list, 1).findViewById(R.id.ib_delete_action);
        assertTrue(delete.isShown());
        delete.performClick();
        settle();
        // Checked in the database: deleting keeps the row but flags it.
        assertTrue(OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().queryForId(upcoming.getId()).isDeleted());
        assertEquals(Collections.singletonList("Trip to ST station"), rowTexts(list, R.id.tv_trip_title));
        // With its only upcoming trip gone, the list shows its empty-upcoming view.
        assertFalse(rowTexts(list, R.id.tv_no_upcoming_view).isEmpty());
    }

    @Test
    public void aRowReusedForATrainShowsNoBookingMarkOfTheFlightBefore() throws Exception {
        FlightItinerary booked = flight("ET1234", "AI", "999", "BOM", 60, "DEL", 180);
        // The creation source is set after the trip was stored, so this update is what writes it.
        booked.setCreationSource(Itinerary.CreationSource.IXIBOOK);
        OrmDatabaseHelper.getInstance(app).getFlightItineraryDao().update(booked);
        train("2407654321", "MMCT", 30 * 60, "KOTA", 40 * 60, "W/L 4");
        ListView list = showList();
        // The flight departs in an hour and the train in 30 hours, so the flight takes position 1
        // and the train position 2.
        View flightRow = row(list, 1);
        assertTrue(flightRow.findViewById(R.id.iv_ixibook_icon).isShown());

        // the list hands the flight's row to the train, as it does when rows scroll or shift
        View trainRow = list.getAdapter().getView(2, flightRow, list);
        assertEquals("Trip to KOTA station", ((TextView) trainRow.findViewById(R.id.tv_trip_title)).getText().toString());
        assertFalse(trainRow.findViewById(R.id.iv_ixibook_icon).isShown());
    }

    private static ListView showList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TripListFragment fragment = (TripListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TripListFragment.TAG);
        // the status update runs once the list shows; its result rebuilds the list
        for (int i = 0; i < 1000 && fragment.getLoaderManager().hasRunningLoaders(); i++) {
            Thread.sleep(30);
            settle();
        }
        return (ListView) activity.findViewById(R.id.lv_trips);
    }

    private static void settle() {
        // idleFor also moves the looper clock forward, so delayed posts of up to a second run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View row(ListView list, int position) {
        // Child views are indexed from the first visible position, so this returns null for a row
        // that is not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
