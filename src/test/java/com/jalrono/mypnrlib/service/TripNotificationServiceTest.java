/*
 * Exercises the hourly notification pass. Each test stores trips through TripTestSupport helpers,
 * fires the alarm handled by OnAlarmReceiver, and inspects the notifications, the stored trackers
 * and the requests logged by StandInServer. The whole-number time arguments of the train and
 * flight helpers are minutes from now, so each case depends only on those offsets. Several tests
 * fire the alarm twice to show that a tracker stored on the trip stops an offer from being sent
 * again. setUp starts the app before every test.
 */
package com.jalrono.mypnrlib.service;

import static com.jalrono.mypnrlib.TripTestSupport.fireAlarm;
import static com.jalrono.mypnrlib.TripTestSupport.flight;
import static com.jalrono.mypnrlib.TripTestSupport.notification;
import static com.jalrono.mypnrlib.TripTestSupport.notificationTitles;
import static com.jalrono.mypnrlib.TripTestSupport.runStartedServices;
import static com.jalrono.mypnrlib.TripTestSupport.train;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.TripTestSupport;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.handlers.BookACabNotificationHandler;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import backend.StandInServer;

/** J18: the hourly alarm's pass over the trips, through OnAlarmReceiver and TripNotificationService. */
@RunWith(RobolectricTestRunner.class)
public class TripNotificationServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TripTestSupport.startApp();
    }

    @Test
    public void hourlyAlarmNotifiesAChangedTrainStatusAndStoresAndUploadsIt() throws Exception {
        // The trip is fetched for this PNR, and every passenger is set to "W/L 12" before storing,
        // so the status the pass fetches, W/L 4, counts as a change.
        TrainItinerary train = TrainPNRStatusHelper.getTripDetail(app, "2407654321");
        for (TrainPax pax : train.getPassengers()) {
            pax.setStatus("W/L 12");
        }
        OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().create(train);
        // Clears the logged requests, so the upload checked below must come from this pass.
        StandInServer.local().clearRequests();

        // fireAlarm(null) delivers the plain hourly alarm; a later test passes an action to fire a
        // different trigger.
        fireAlarm(null);

        // Exactly one notification is expected: the status change, with no other offer for this
        // trip.
        assertEquals(Collections.singletonList(app.getString(R.string.pnr_status_changed)), notificationTitles());
        TrainItinerary stored = OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().queryForId(train.getId());
        assertEquals("W/L 4", stored.getPassengers().iterator().next().getStatus());
        // The first request to the trip sync path is a POST whose
        // itineraries[0].passengers[0].status holds the new status.
        StandInServer.Logged upload = StandInServer.local().requests("/rest/content/trip/sync").get(0);
        assertEquals("POST", upload.method);
        assertEquals("W/L 4", new JSONObject(upload.body).getJSONArray("itineraries").getJSONObject(0)
                .getJSONArray("passengers").getJSONObject(0).getString("status"));
    }

    @Test
    public void checkinOpensOnceForAFlight22HoursAhead() throws Exception {
        // Departs BOM 22 hours from now and lands at DEL two hours later.
        flight("CK22AB", "AI", "999", "BOM", 22 * 60, "DEL", 24 * 60);

        fireAlarm(null);
        assertEquals(Collections.singletonList(app.getString(R.string.checkin_open)), notificationTitles());

        TripTestSupport.notificationManager().cancelAll();
        fireAlarm(null);
        // The shown notifications were cleared, yet the second pass sends nothing, so the check-in
        // offer is remembered as sent on the trip and not read from the screen.
        assertEquals(Collections.<String>emptyList(), notificationTitles());
    }

    /** J20: a train reaching a station with cabs in the window gets the offer; its press opens the cabs app's store page. */
    @Test
    public void bookACabOfferForATrainArrivingAtAStationWithCabs() throws Exception {
        // boarded at a station without cabs: the deboarding station's cabs decide
        train("2401112223", "BRC", -60, "NDLS", 4 * 60, "CNF/B1/12");

        // A single pass with the train boarded an hour ago at BRC and due at NDLS in four hours
        // gives the arrival cab offer.
        fireAlarm(null);

        // The offer is found by its title. Sending its content intent and idling the looper lets
        // the started activity be read.
        Notification offer = notification("Get picked up at your destination");
        offer.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details?id=com.jalrono.cabs"));
    }

    /** J20: with the cabs app installed, the pass schedules the pick-up trigger, whose alarm asks the app for a cab. */
    @Test
    public void oneTapAlarmAsksTheCabsAppForAPickUpAtTheStation() throws Exception {
        PackageInfo cabs = new PackageInfo();
        cabs.packageName = "com.jalrono.cabs";
        // A package named com.jalrono.cabs is installed, so the offer takes the one-tap path
        // instead of the store page.
        shadowOf(app.getPackageManager()).installPackage(cabs);
        // Boarded at MMCT five hours ago and due at NDLS in 20 minutes.
        train("2403334445", "MMCT", -5 * 60, "NDLS", 20, "CNF/B1/12");

        fireAlarm(null);
        // The first pass schedules the pick-up trigger; the second call fires that trigger's alarm
        // directly with its action.
        fireAlarm("com.jalrono.mypnrlib.ACTION_LAUNCH_ONE_TAP_CAB_BOOKING");

        List<Intent> sent = new ArrayList<>();
        // Only broadcasts addressed to the cabs package are kept, so other broadcasts from the
        // passes do not count.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.jalrono.cabs".equals(broadcast.getPackage())) {
                sent.add(broadcast);
            }
        }
        // There is exactly one request, and it asks for a pick-up by the arrival station code
        // NDLS.
        assertEquals(1, sent.size());
        assertEquals("com.jalrono.cabs.ONE_TAP_BOOK_USING_STATION_CODE", sent.get(0).getAction());
        assertEquals("NDLS", sent.get(0).getStringExtra("STATION_CODE"));
    }

    /** J21, and the hotel tracker is stored: the next day's pass does not offer the same trip again. */
    @Test
    public void hotelOfferForATrainsDestinationOnce() throws Exception {
        // Turns hotel offers on and sets their hour to the current hour, so this pass falls inside
        // it.
        TripTestSupport.remoteConfig("\"hotelNotificationEnabled\": true, \"hourOfDayForHotelNotification\": "
                + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // Boards in 10 hours and arrives in 25.
        train("2405556667", "MMCT", 10 * 60, "NDLS", 25 * 60, "CNF/B1/12");

        fireAlarm(null);
        assertTrue(notificationTitles().contains("Best hotel deals for NDLS station"));

        TripTestSupport.notificationManager().cancelAll();
        // Removing the last-hotel-offer time rules out a time gap as the block on a second offer,
        // so only the trip's stored tracker can stop it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("KEY_LAST_HOTEL_NOTIFICATION_TIME").commit();
        fireAlarm(null);
        assertFalse(notificationTitles().contains("Best hotel deals for NDLS station"));
    }

    /** J33: boot re-arms the hourly alarm; a connectivity change starts the pass, at most once an hour. */
    @Test
    public void bootReArmsTheHourlyAlarmAndConnectivityStartsThePassOncePerHour() throws Exception {
        // Cancels every alarm set at startup, so the alarm read after boot must be one created by
        // the boot broadcast.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : TripTestSupport.alarms().getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) is the alarm created by the boot broadcast, since the list was emptied first.
        ShadowAlarmManager.ScheduledAlarm hourly = TripTestSupport.alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, hourly.getIntervalMs());
        // Its PendingIntent targets OnAlarmReceiver.
        assertEquals(OnAlarmReceiver.class.getName(), shadowOf(hourly.operation).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The first connectivity change starts one pass, and a second change within the same hour
        // starts none.
        assertEquals(1, runStartedServices());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runStartedServices());
    }

    /** A train whose delay changes after the first live status is announced as delayed again. */
    @Test
    public void aChangedTrainDelayIsAnnouncedAgain() throws Exception {
        // Leaves ST in 150 minutes and reaches NDLS in 15 hours.
        TrainItinerary train = train("2407778889", "ST", 150, "NDLS", 15 * 60, "CNF/B1/12");
        // Stores a first running status on the saved trip before the pass.
        setRunningStatus(train, "Late by 00 Hour(s) 30 Minute(s)");
        fireAlarm(null);
        assertEquals(Collections.singletonList(app.getString(R.string.train_delayed)), notificationTitles());

        TripTestSupport.notificationManager().cancelAll();
        // A 45-minute delay in place of 30 counts as a change, so the delayed notice is sent a
        // second time.
        setRunningStatus(train, "Late by 00 Hour(s) 45 Minute(s)");
        fireAlarm(null);
        assertEquals(Collections.singletonList(app.getString(R.string.train_delayed)), notificationTitles());
    }

    /** A flight known to be on time that the status service now reports late is announced as delayed. */
    @Test
    public void aFlightThatTurnsLateIsAnnouncedAsDelayed() throws Exception {
        // Leaves BLR in 150 minutes and lands at DEL 165 minutes after that.
        FlightItinerary flight = flight("DLY30A", "6E", "909", "BLR", 150, "DEL", 150 + 165);
        FlightSegment segment = flight.getSegments().iterator().next();
        // The delay flag is saved on the stored trip before the pass runs.
        segment.setDelayInfoAvailable(true);
        OrmDatabaseHelper.getInstance(app).getFlightItineraryDao().update(flight);

        fireAlarm(null);

        assertTrue(notificationTitles().contains(app.getString(R.string.flight_delayed)));
        // The delayed notice is sent instead of an on-time one, not alongside it.
        assertFalse(notificationTitles().contains(app.getString(R.string.flight_ontime)));
    }

    /** The arrival offer asks whether cabs serve the arrival airport, not the departure one. */
    @Test
    public void arrivalCabOfferChecksTheArrivalAirport() throws Exception {
        // Departs BLR in 150 minutes and lands at BOM 270 minutes from now; the offer has to
        // depend on cabs at BOM.
        flight("CB2ARR", "AI", "998", "BLR", 150, "BOM", 270);

        fireAlarm(null);

        assertTrue(notificationTitles().contains("Get picked up at your destination"));
    }

    /** The daily cap counts every offer a pass sends: with one a day, a train gets its drop offer only. */
    @Test
    public void dailyCabCapCountsEachOfferOfAPass() throws Exception {
        // Caps cab offers at one per day.
        TripTestSupport.remoteConfig("\"countCabNotificationInOneDay\": 1");
        // Boards in 200 minutes and arrives 330 minutes from now. With the cap at one, only the
        // departure tracker may be marked sent.
        TrainItinerary train = train("2409990001", "MMCT", 200, "NDLS", 330, "CNF/B1/12");

        fireAlarm(null);

        // Read back from the database, so the trackers checked are the ones the pass stored.
        TrainItinerary stored = OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().queryForId(train.getId());
        assertTrue(stored.getOrCreateNotifTracker(BookACabNotificationHandler.CAB_NOTIFICATION_TRAIN_DEPARTURE, train.getPnr()).isSent());
        assertFalse(stored.getOrCreateNotifTracker(BookACabNotificationHandler.CAB_NOTIFICATION_TRAIN_ARRIVAL, train.getPnr()).isSent());
    }

    private void setRunningStatus(TrainItinerary train, String runningStatus) throws Exception {
        // Edits the stored row rather than the object passed in, so that trackers saved by earlier
        // passes are not overwritten.
        TrainItinerary stored = OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().queryForId(train.getId());
        stored.setRunningStatus(runningStatus);
        OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().update(stored);
    }
}
