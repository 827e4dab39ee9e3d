/*
 * Checks how TrainProvider turns a rail booking SMS into TrainItinerary objects. It covers the
 * static PNR-only fallback, the bundled providers that ProviderFactory loads from the raw
 * providers resource, the order in which a provider's message patterns are tried, and how seats
 * are paired with passengers. Every test that uses bundled patterns calls ProviderFactory.init
 * with the resource JSON before it looks up a provider by sender. The fallback test needs neither
 * step.
 */
package com.jalrono.mypnrlib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrainProviderTest {

    @Test
    public void fallbackTakesOnlyATenDigitRunBoundedOnBothSides() {
        // The first number has eleven digits, so none of its ten-digit stretches is taken. The
        // result is the ten digits after "PNR:", which end at the full stop.
        assertEquals("4521367890", TrainProvider.parseSMSFallback(sms("Ref:45213678901,PNR:4521367890.")).getPnr());
        // This gives null even though the text starts with exactly ten digits, so a run at the
        // very start of the text is not accepted.
        assertNull(TrainProvider.parseSMSFallback(sms("4521367890 is your PNR")));
        // An eleven-digit number yields nothing, because a ten-digit PNR is not cut out of a
        // longer run of digits.
        assertNull(TrainProvider.parseSMSFallback(sms("Your PNR is 45213678901, have a safe trip")));
    }

    @Test
    public void theBundledProvidersPatternParsesTheSmsIntoTheTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The raw providers resource is read as one string and passed to ProviderFactory.init, so
        // that the sender lookup below resolves against the bundled providers.
        ProviderFactory.init(context, CommonUtils.readRawResourceAsString(context, R.raw.providers));
        // The sender "AD-IRCTC" selects the bundled provider, which is cast to TrainProvider to
        // reach parseSMS. The text has a newline inside "Boarding at", and the SMS time passed is
        // 0.
        List<TrainItinerary> trips = ((TrainProvider) ProviderFactory.getProviderByFrom(context, "AD-IRCTC"))
                .parseSMS("PNR:4521367890,TRAIN:12951,DOJ:15-08-2025,TIME:16:55,SL,NDLS-MMCT,Boarding\nat NDLS,"
                        + "RAVI KUMAR+1,S4 23,S4 24,Fare:1250,SC:20.0+PG CHGS.", "AD-IRCTC", 0L);
        assertEquals(1, trips.size());
        TrainItinerary trip = trips.get(0);
        assertEquals("4521367890", trip.getPnr());
        assertEquals("12951", trip.getTrainNumber());
        assertEquals("SL", trip.getFareClass());
        assertEquals("NDLS", trip.getBoardingStationName());
        assertEquals("MMCT", trip.getDeboardingStationName());
        // Only the "Fare:" figure counts, so the "SC:20.0" charge that follows it is not added.
        assertEquals(1250, trip.getFare());
        // Two passengers come from the two seats S4 23 and S4 24, although only one name appears.
        // The line below shows that "RAVI KUMAR+1" is kept whole as the first passenger's name.
        assertEquals(2, trip.getPassengers().size());
        assertEquals("RAVI KUMAR+1", trip.getPassengers().iterator().next().getName());
        assertEquals(new Date(1755257100000L), trip.getScheduledBoardTime()); // 15-08-2025 16:55 IST
    }

    @Test
    public void aLaterPatternIsTriedBeforeThePnrOnlyFallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderFactory.init(context, CommonUtils.readRawResourceAsString(context, R.raw.providers));
        TrainProvider provider = new TrainProvider();
        // The first pattern cannot match, because this SMS never contains "Ticket ... booked". A
        // parsed trip therefore shows that the bundled pattern in second place was tried before
        // the fallback.
        provider.setMessagePatterns(Arrays.asList("(?i)Ticket (?{pnr}\\d{10}) booked(?{end})",
                ProviderFactory.getProviderByFrom(context, "AD-IRCTC").getMessagePatterns().get(0)));
        List<TrainItinerary> trips = provider.parseSMS("PNR:4521367890,TRAIN:12951,DOJ:15-08-2025,TIME:16:55,SL,"
                + "NDLS-MMCT,RAVI KUMAR+1,S4 23,S4 24,Fare:1250,SC:20.0+PG CHGS.", "AD-IRCTC", 0L);
        assertEquals(1, trips.size());
        // A train number and two passengers can only come from the full bundled pattern, since the
        // PNR-only fallback gives just a PNR.
        assertEquals("12951", trips.get(0).getTrainNumber());
        assertEquals(2, trips.get(0).getPassengers().size());
    }

    @Test
    public void anUnpairedOrUnknownSeatStillGivesEveryPassenger() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderFactory.init(context, CommonUtils.readRawResourceAsString(context, R.raw.providers));
        // The text lists one seat followed by the token NOSB instead of a second seat.
        List<TrainItinerary> trips = ((TrainProvider) ProviderFactory.getProviderByFrom(context, "AD-IRCTC"))
                .parseSMS("PNR:4521367890,TRAIN:12951,DOJ:15-08-2025,TIME:16:55,SL,NDLS-MMCT,"
                        + "RAVI KUMAR+1,S4 23 NOSB,Fare:1250,SC:20.0+PG CHGS.", "AD-IRCTC", 0L);
        List<TrainPax> pax = new ArrayList<>(trips.get(0).getPassengers());
        assertEquals(2, pax.size());
        // The first passenger gets seat S4 23 with status CNF. The second has no seat of its own,
        // so it takes NOSB as both its seat and its status.
        assertEquals("S4 23", pax.get(0).getSeat());
        assertEquals("CNF", pax.get(0).getStatus());
        assertEquals("NOSB", pax.get(1).getSeat());
        assertEquals("NOSB", pax.get(1).getStatus());
    }

    private static TripSMS sms(String text) {
        // The sender and the zero timestamp are fixed values, because the fallback tests read only
        // the text.
        return new TripSMS(text, new Date(0L), "RAILTX");
    }
}
