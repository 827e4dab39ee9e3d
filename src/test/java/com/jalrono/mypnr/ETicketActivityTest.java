/*
 * Starts ETicketActivity with a two-segment flight trip, one already flown and one ahead. It reads
 * the ViewPager's pages to check that each shows its own flight, route and both passengers, and
 * that the page in view is the upcoming segment.
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnrlib.TripTestSupport.segment;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J15: the e-ticket shows one page per segment and opens on the current one. */
@RunWith(RobolectricTestRunner.class)
public class ETicketActivityTest {

    /**
     * One hour in milliseconds, for the segment departure offsets.
     */
    private static final long HOUR = 3600000L;

    /**
     * A passenger with only its name set.
     */
    static FlightPax pax(String name) {
        FlightPax pax = new FlightPax();
        pax.setName(name);
        return pax;
    }

    @Test
    public void onePagePerSegmentOpeningOnTheNextFlight() {
        long now = System.currentTimeMillis();
        FlightItinerary trip = new FlightItinerary();
        trip.setPnr("J8DW3L");
        // Departures 30 hours ago and 20 hours ahead, so the next flight is at index 1.
        trip.setSegments(Arrays.asList(segment("6E", "2134", "DEL", "BOM", now - 30 * HOUR),
                segment("AI", "503", "BOM", "BLR", now + 20 * HOUR)));
        trip.setPassengers(Arrays.asList(pax("Ravi Menon"), pax("Lata Menon")));

        ETicketActivity activity = Robolectric.buildActivity(ETicketActivity.class,
                new Intent().putExtra("com.jalrono.mypnr.TRIP", trip)).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_eticket_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Both pages exist as children, so each can be read without swiping.
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            String flight = ((TextView) page.findViewById(R.id.eticket_flt_no)).getText().toString();
            String route = ((TextView) page.findViewById(R.id.eticket_org_code)).getText() + "-"
                    + ((TextView) page.findViewById(R.id.eticket_dst_code)).getText();
            // Child order is not assumed, so each page's route is matched to its flight number.
            assertEquals(flight.equals("6E 2134") ? "DEL-BOM" : "BOM-BLR", route);
            LinearLayout passengers = (LinearLayout) page.findViewById(R.id.passenger_list);
            assertEquals(2, passengers.getChildCount());
            // Passenger rows follow the trip's order, so the second row shows the second
            // passenger's name.
            assertEquals("Lata Menon", ((TextView) passengers.getChildAt(1).findViewById(R.id.eticket_passenger_name)).getText());
        }
        // the page in view is the next flight's
        CharSequence shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one on screen.
            if (page.getLeft() == pager.getScrollX()) {
                shown = ((TextView) page.findViewById(R.id.eticket_flt_no)).getText();
            }
        }
        assertEquals("AI 503", shown);
    }
}
