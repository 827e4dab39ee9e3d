/*
 * Checks that SMSParser drops messages without a sender or from no known provider, keeps parsing
 * after them, and returns an empty list for a null input.
 */
package com.jalrono.mypnrlib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.TripSMS;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSParserTest {

    /** An SMS without a sender, or from no provider, is left out; the ones after it still parse. */
    @Test
    public void anSmsThatFailsOrHasNoProviderIsLeftOut() {
        Application app = RuntimeEnvironment.getApplication();
        Date now = new Date();
        String flight = "Booking confirmed. PNR: X7KQ2M. Flights: 6E 2134 DEL-BOM 15Aug 06:10-08:20. Thanks.";
        // Only the third message, which has a sender, gives a trip; the first has identical text
        // but no sender, so the result has to come from the third.
        List<TravelItinerary> trips = SMSParser.parseSMSes(app, Arrays.asList(
                new TripSMS("Booking confirmed. PNR: Q9WZ3L. Flights: 6E 2134 DEL-BOM 15Aug 06:10-08:20. Thanks.", now, null),
                new TripSMS("Your PNR 2401234567 is booked", now, "VM-TRAVEL"),
                new TripSMS(flight, now, "AX-SKYFLY")));

        assertEquals(1, trips.size());
        assertEquals("X7KQ2M", trips.get(0).getPnr());
        // A null list gives an empty result rather than an exception.
        assertTrue(SMSParser.parseSMSes(app, null).isEmpty());
    }
}
