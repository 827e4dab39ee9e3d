/*
 * Checks how FlightProvider parses airline booking SMS into FlightItinerary objects with
 * FlightSegment legs, and the order of the airline list from ProviderFactory. A message pattern
 * captures the text of the legs, and a segment pattern is applied to each leg. The SMS dates carry
 * no year, so the SMS time passed to parseSMS is the only source of the year the assertions
 * expect. The second half of the parsing test builds a provider by hand whose segment pattern adds
 * a PNR to each leg, which gives one trip per leg. Tests that use bundled data call
 * ProviderFactory.init first.
 */
package com.jalrono.mypnrlib.model.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.TripSMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FlightProviderTest {

    @Test
    public void fallbackTakesTheFirstCodeBoundedOnBothSides() {
        // X7KQ2M follows "PNR: " and ends at a full stop, so it is taken; the flight number later
        // in the text is not.
        assertEquals("X7KQ2M", FlightProvider.parseSMSFallback(sms("Booking confirmed. PNR: X7KQ2M. Flights: 6E 2134")).getPnr());
        // This gives null even though X7KQ2M appears, here as the last characters of the text.
        assertNull(FlightProvider.parseSMSFallback(sms("Dear Customer, your booking ref is X7KQ2M")));
    }

    @Test
    public void messageAndSegmentPatternsGiveOneTripWithItsSegmentsOrOneTripPerSegmentPnr() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderFactory.init(context, CommonUtils.readRawResourceAsString(context, R.raw.providers));
        // The SMS time fixes the year: with 01-08-2025, the "15Aug" in the message must be read as
        // 15-08-2025 for the assertions below to hold.
        Date smsTime = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse("01-08-2025");
        FlightProvider bundled = (FlightProvider) ProviderFactory.getProviderByFrom(context, "VM-SKYFLY");
        // The two legs are separated by ";" and a newline. The bundled patterns must collect both
        // legs under the single PNR.
        List<FlightItinerary> trips = bundled.parseSMS("Booking confirmed. PNR: X7KQ2M. Flights: 6E 2134 DEL-BOM 15Aug 06:10-08:20;\n"
                        + "6E 5321 BOM-GOI 15Aug 10:05-11:15. Have a safe trip.", "VM-SKYFLY", smsTime.getTime());
        assertEquals(1, trips.size());
        assertEquals("X7KQ2M", trips.get(0).getPnr());
        List<FlightSegment> segments = new ArrayList<FlightSegment>(trips.get(0).getSegments());
        assertEquals(2, segments.size());
        // Origin, destination, airline code and flight number are joined with spaces, so that one
        // assertion covers all four fields of the first leg.
        assertEquals("DEL BOM 6E 2134", segments.get(0).getOrigin() + " " + segments.get(0).getDestination() + " "
                + segments.get(0).getAirlineCode() + " " + segments.get(0).getFlightNumber());
        assertEquals("BOM GOI 5321", segments.get(1).getOrigin() + " " + segments.get(1).getDestination() + " "
                + segments.get(1).getFlightNumber());
        SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
        // "10:05-11:15" gives a departure and an arrival on the same day. The expected Dates are
        // parsed in the JVM default time zone, so the provider's times must match that zone.
        assertEquals(time.parse("15-08-2025 10:05"), segments.get(1).getScheduledDeparture());
        assertEquals(time.parse("15-08-2025 11:15"), segments.get(1).getScheduledArrival());

        // No bundled provider gives each segment its own PNR: the message pattern here has no pnr group.
        FlightProvider perSegment = new FlightProvider();
        // The message pattern keeps everything after "Booking confirmed. " as the segment text and
        // has no pnr group of its own.
        perSegment.setMessagePattern("(?i)Booking confirmed\\. (?{segments}.+)(?{end})");
        // Putting a pnr group in front of the bundled segment pattern lets each leg carry its own
        // PNR. The bundled date-time format is copied on the next line so that the "20Aug 19:00"
        // style still parses.
        perSegment.setSegmentPattern("PNR (?{pnr}[A-Z0-9]{6}) " + bundled.getSegmentPattern());
        perSegment.setDateTimeFormat(bundled.getDateTimeFormat());
        trips = perSegment.parseSMS("Booking confirmed. PNR X7KQ2M 6E 2134 DEL-BOM 15Aug 06:10-08:20; "
                        + "PNR Q9WZ3L AI 0865 BOM-DEL 20Aug 19:00-21:05.", "SKYFLY", smsTime.getTime());
        // Two PNRs give two trips in message order, and the second trip holds the BOM-DEL leg of
        // AI 0865.
        assertEquals(2, trips.size());
        assertEquals("Q9WZ3L", trips.get(1).getPnr());
        assertEquals("BOM", trips.get(1).getSegments().iterator().next().getOrigin());
    }

    /** The form takes the last airline of the list for one it doesn't know: OTHER AIRLINE, whatever the names. */
    @Test
    public void otherAirlineSortsLast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a newer providers JSON that lists two more airlines
        ProviderFactory.init(context, CommonUtils.readRawResourceAsString(context, R.raw.providers)
                .replace("\"version\": 1", "\"version\": 2").replace("\"airlines\": [", "\"airlines\": ["
                + "{\"code\": \"UK\", \"name\": \"Vistara\", \"callCenterNo\": \"\", \"onlineCheckinUrl\": \"\", \"fields\": [\"PNR\"]},"
                + "{\"code\": \"SG\", \"name\": \"SpiceJet\", \"callCenterNo\": \"\", \"onlineCheckinUrl\": \"\", \"fields\": [\"PNR\"]},"));
        List<AirlineProvider> airlines = ProviderFactory.getAllAirlines(context);
        // There are six entries: the two added airlines plus four more from the resource. OTHER
        // AIRLINE must be last even though it would come before Vistara alphabetically.
        assertEquals(6, airlines.size());
        assertEquals("OTHER AIRLINE", airlines.get(5).getName());
        assertEquals("Vistara", airlines.get(4).getName());
    }

    private static TripSMS sms(String text) {
        // The sender and the zero time are fixed values, because the fallback reads only the text.
        return new TripSMS(text, new Date(0L), "SKYFLY");
    }
}
