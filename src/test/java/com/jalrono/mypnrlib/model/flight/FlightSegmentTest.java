/*
 * Checks how FlightSegment displays times and works out delays, how segments sort, which JSON keys
 * a FlightItinerary writes for its segments, and the journey date range. Times are stored as
 * absolute Dates and rendered in the departure and arrival zones set on each segment, so one
 * instant prints differently at each end. The segment helper from TripTestSupport builds the legs
 * for the date-range test.
 */
package com.jalrono.mypnrlib.model.flight;

import static com.jalrono.mypnrlib.TripTestSupport.segment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightSegmentTest {

    /**
     * One hour in milliseconds, used to offset every other time from DEPART.
     */
    private static final long HOUR = 3600000L;
    // 2030-01-02 15:00 UTC
    private static final long DEPART = 1893596400000L;

    /** Times shown on the detail and e-ticket screens: local zones, "(+1)" for the next day, delays. */
    @Test
    public void timesAreLocalAndDelaysCountFromSchedule() {
        FlightSegment segment = new FlightSegment();
        segment.setDepartTimezone("Asia/Kolkata");
        segment.setArriveTimezone("Asia/Singapore");
        segment.setScheduledDeparture(new Date(DEPART));
        segment.setScheduledArrival(new Date(DEPART + 4 * HOUR));
        // 15:00 UTC is 20:30 in Kolkata (UTC+5:30). Four hours later, 19:00 UTC is 03:00 the next
        // day in Singapore (UTC+8), hence the "(+1)".
        assertEquals("20:30", segment.getDepartTime());
        assertEquals("03:00 (+1)", segment.getArriveTime());
        assertFalse(segment.isDepartureDelayed());
        // With only the schedule set, there is no delay and the delay text is null.
        assertNull(segment.getDepartDelay());

        // The estimate is 65 minutes after the schedule, so the shown departure moves to 21:35 and
        // the delay reads "1 hr 5 mins".
        segment.setEstimatedDeparture(new Date(DEPART + HOUR + 5 * 60000L));
        // An actual arrival one minute early is not a delay. The shown arrival switches from the
        // scheduled time to the actual one, 02:59 the next day.
        segment.setActualArrival(new Date(DEPART + 4 * HOUR - 60000L));
        assertEquals("21:35", segment.getDepartTime());
        assertEquals("1 hr 5 mins", segment.getDepartDelay());
        assertFalse(segment.isArrivalDelayed());
        assertEquals("02:59 (+1)", segment.getArriveTime());
    }

    /** Legs sort by scheduled departure, and the upload names the segment keys as the sync reads them. */
    @Test
    public void segmentsSortByDepartureAndUploadUnderSyncNames() throws Exception {
        FlightSegment first = new FlightSegment();
        first.setScheduledDeparture(new Date(DEPART));
        // Only the earlier leg gets its own PNR and the delay flag, so the first uploaded element
        // can be recognised after sorting.
        first.setPnr("XY12Z");
        first.setDelayInfoAvailable(true);
        FlightSegment second = new FlightSegment();
        second.setScheduledDeparture(new Date(DEPART + 5 * HOUR));
        List<FlightSegment> segments = new ArrayList<>();
        segments.add(second);
        segments.add(first);
        // The legs were added in reverse order, and sorting by scheduled departure puts first at
        // index 0.
        Collections.sort(segments);
        assertEquals(first, segments.get(0));

        FlightItinerary trip = new FlightItinerary();
        trip.setPnr("AB12CD");
        trip.setSegments(segments);
        first.setFlightItinerary(trip);
        // Element 0 of the trip's "segments" array is the earlier leg, because the list was sorted
        // before setSegments.
        JSONObject json = trip.toJsonObject().getJSONArray("segments").getJSONObject(0);
        // The segment PNR differs from the trip's AB12CD, so reading XY12Z here shows that the
        // leg's own PNR is written under this key.
        assertEquals("XY12Z", json.getString("segmentPNR"));
        assertTrue(json.getBoolean("isDelayInfoAvailable"));
    }

    /** The trip's dates: a round trip back on the same day of the next month spans both dates. */
    @Test
    public void aRoundTripBackAMonthLaterShowsBothDates() {
        FlightSegment onward = segment("AI", "101", "DEL", "BOM", DEPART);
        // DEPART plus 31 days is 2 February at the same hour, so the range runs from 02 Jan to 02
        // Feb.
        FlightSegment back = segment("AI", "102", "BOM", "DEL", DEPART + 31 * 24 * HOUR);
        FlightItinerary trip = new FlightItinerary();
        trip.setPnr("QX7P2A");
        trip.setSegments(Arrays.asList(onward, back));
        assertEquals("02 Jan - 02 Feb", trip.getJourneyDateStr("dd MMM"));
    }
}
