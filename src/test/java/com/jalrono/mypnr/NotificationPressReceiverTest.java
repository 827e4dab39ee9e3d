/*
 * Checks that pressing a trip notification starts the trip's screen with that trip in its intent.
 * Each test starts the app, builds trips with the shared helpers and sends notifications through
 * the factory. It then fires one notification's content intent, found by title, and reads the next
 * activity Robolectric recorded as started. The second test shows that when two notifications of
 * the same kind are sent for one trip, the shown one carries the trip as the later send had it.
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnrlib.TripTestSupport.flight;
import static com.jalrono.mypnrlib.TripTestSupport.notification;
import static com.jalrono.mypnrlib.TripTestSupport.train;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalrono.mypnrlib.TripTestSupport;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.notification.EticketTripNotification;
import com.jalrono.mypnrlib.model.notification.HotelNotificationHelper;
import com.jalrono.mypnrlib.model.notification.StatusTripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotificationEnum;
import com.jalrono.mypnrlib.model.notification.TripNotificationFactory;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: pressing a trip notification opens its trip. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPressReceiverTest {

    @Test
    public void pressingATripNotificationOpensItsTrip() throws Exception {
        // Starts the application first, so the notification helpers and the database are ready
        // before any trip is built.
        Application app = TripTestSupport.startApp();
        // The train leaves 10 hours from now (600 minutes) and arrives at 25 hours (1,500
        // minutes).
        TrainItinerary train = train("2401234000", "MMCT", 10 * 60, "NDLS", 25 * 60, "W/L 3");
        FlightItinerary flight = flight("ET1234", "AI", "999", "BOM", 60, "DEL", 180);

        TripNotificationFactory.createNotification(StatusTripNotification.class, app, train,
                TripNotificationEnum.STATUS_CHANGE_TRAIN).send();
        assertOpens(press(app.getString(R.string.pnr_status_changed)), TrainPnrDetailActivity.class, train);

        TripNotification eticket = TripNotificationFactory.createNotification(EticketTripNotification.class, app,
                flight, TripNotificationEnum.ETICKET_FLIGHT);
        // The e-ticket notification is given the flight's first segment before it is sent.
        eticket.setSegment(flight.getSegments().iterator().next());
        eticket.send();
        assertOpens(press(app.getString(R.string.eticket_open)), ETicketActivity.class, flight);

        // the hotel offer of a train trip opens that trip too
        HotelNotificationHelper.getInstance(app).issueNotification("New Delhi", "NDLS", train.getPnr());
        // The hotel offer is found by its title, built from the city name passed to
        // issueNotification.
        assertOpens(press("Best hotel deals for New Delhi"), TrainPnrDetailActivity.class, train);
    }

    @Test
    public void aLaterNotificationOfTheSameKindOpensTheTripAsThatOneHasIt() throws Exception {
        Application app = TripTestSupport.startApp();
        TrainItinerary train = train("2401234000", "MMCT", 10 * 60, "NDLS", 25 * 60, "W/L 3");
        TripNotificationFactory.createNotification(StatusTripNotification.class, app, train,
                TripNotificationEnum.STATUS_CHANGE_TRAIN).send();
        // the next pass over the trips reads the trip again and finds it confirmed
        TrainItinerary confirmed = OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().queryForId(train.getId());
        confirmed.getPassengers().iterator().next().setStatus("CNF");
        TripNotificationFactory.createNotification(StatusTripNotification.class, app, confirmed,
                TripNotificationEnum.STATUS_CHANGE_TRAIN).send();

        TrainItinerary opened = (TrainItinerary) press(app.getString(R.string.pnr_status_changed))
                .getSerializableExtra(TravelItinerary.TRIP_INFO);
        assertEquals("CNF", opened.getPassengers().iterator().next().getStatus());
    }

    /**
     * Fires the content intent of the notification with that title, then idles the main looper so
     * the resulting start is recorded. Returns that started intent, or null if nothing was
     * started.
     */
    private static Intent press(String title) throws Exception {
        notification(title).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * from_notification defaults to false here, so an intent that lacks the flag fails the check.
     */
    private static void assertOpens(Intent opened, Class<?> screen, TravelItinerary trip) {
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(trip.getPnr(), ((TravelItinerary) opened.getSerializableExtra(TravelItinerary.TRIP_INFO)).getPnr());
        assertTrue(opened.getBooleanExtra("from_notification", false));
    }
}
