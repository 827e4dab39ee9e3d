/*
 * Checks two TrainItinerary rules: when the delay status is shown, relative to the boarding time,
 * and that a passenger status of CAN makes the trip canceled and maps to the cancel colour through
 * PNRStatusEnum.
 */
package com.jalrono.mypnrlib.model.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.PNRStatusEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrainItineraryTest {

    @Test
    public void delayShowsOnlyWithinSixHoursOfBoarding() {
        TrainItinerary trip = new TrainItinerary();
        // These cases bracket the window. Five hours either side of now is inside; seven hours
        // ahead and 48 hours past are outside. The exact six-hour edge is not tested.
        trip.setBoardTime(DateUtils.addHours(DateUtils.now(), 5));
        assertTrue(trip.showDelayStatus());
        trip.setBoardTime(DateUtils.addHours(DateUtils.now(), -5));
        assertTrue(trip.showDelayStatus());
        trip.setBoardTime(DateUtils.addHours(DateUtils.now(), 7));
        assertFalse(trip.showDelayStatus());
        trip.setBoardTime(DateUtils.addHours(DateUtils.now(), -48));
        assertFalse(trip.showDelayStatus());
    }

    @Test
    public void passengersWithTheCancelCodeMakeACanceledTripInTheCancelColour() {
        TrainPax pax = new TrainPax();
        pax.setStatus("CAN");
        TrainItinerary trip = new TrainItinerary();
        // A single passenger with status CAN is enough for isCanceled to return true.
        trip.setPassengers(Collections.singletonList(pax));
        assertTrue(trip.isCanceled());
        assertEquals(R.color.cancel_color, PNRStatusEnum.getStatusColor(pax.getStatus()));
    }
}
