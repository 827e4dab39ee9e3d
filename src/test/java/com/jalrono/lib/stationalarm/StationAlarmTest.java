/*
 * Follows station alarms from the train detail screen to the alarm screen. setAlarm clicks menu
 * item 100 on a detail screen, confirms the dialog and polls the alarm database until the row
 * appears with the station's coordinates. fences() rebuilds the set of live geofence ids by
 * replaying the Added and Removed lines of the Geofencing log. enter() fires the geofence
 * PendingIntent the app registered and opens the AlarmActivity it starts. Tests compare the live
 * fences with alarm ids, and check the stored alarm's active flag and trigger time.
 */
package com.jalrono.lib.stationalarm;

import static com.jalrono.mypnrlib.TripTestSupport.fireAlarm;
import static com.jalrono.mypnrlib.TripTestSupport.inMinutes;
import static com.jalrono.mypnrlib.TripTestSupport.train;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.jalrono.mypnr.TrainPnrDetailActivity;
import com.jalrono.mypnrlib.TripTestSupport;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.fragment.TrainPnrDetailFragment;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** J10: the station alarm, from the train detail screen through the geofence to the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class StationAlarmTest {

    /**
     * One day as 1440 minutes, the unit of the time offsets given to train() and inMinutes().
     */
    private static final long DAY = 24 * 60;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Kept as a field because later broadcasts go through it, even after a test calls
        // startApp() again.
        app = TripTestSupport.startApp();
    }

    @Test
    public void alarmSetOnTheTrainDetailRingsWhenItsFenceIsEntered() throws Exception {
        // Boarded 300 minutes ago with 360 minutes left to BRC, so the trip is under way and the
        // alarm is active at once.
        SavedTrainAlarm alarm = setAlarm(train("4512345678", "MMCT", -300, "BRC", 360, "CNF"));

        // the backend stand-in's coordinates of Vadodara
        assertEquals(22.3106, alarm.getLatitude(), 1e-9);
        assertEquals(73.1812, alarm.getLongitude(), 1e-9);
        assertTrue(alarm.isActive());
        // One fence, named by the alarm's id.
        assertEquals(ids(alarm), fences());

        AlarmActivity screen = enter(alarm);

        assertEquals("You are about to reach BRC station soon!",
                ((TextView) screen.findViewById(R.id.tv_station_name)).getText().toString());
        // Re-read from the database, because ringing updates the stored row and not this earlier
        // object.
        SavedTrainAlarm rung = stored(alarm);
        assertNotNull(rung.getTriggerTime());
        assertFalse(rung.isActive());
        // Ringing removes the alarm's fence and marks it inactive with a trigger time.
        assertTrue(fences().isEmpty());
        // The button finishes the alarm screen.
        screen.findViewById(R.id.btn_disiss_alarm).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachFenceOpensAndRemovesOnlyItsOwnAlarm() throws Exception {
        TrainItinerary toVadodara = train("4512345678", "MMCT", -300, "BRC", 360, "CNF");
        TrainItinerary toKota = train("4598765432", "MMCT", -120, "KOTA", 600, "CNF");
        // Kota's alarm is registered first: alarm ids differ from the trips' ids
        SavedTrainAlarm kota = setAlarm(toKota);
        SavedTrainAlarm vadodara = setAlarm(toVadodara);
        assertEquals(ids(kota, vadodara), fences());

        // Only Kota's fence fires. Vadodara's fence and active flag must survive.
        AlarmActivity screen = enter(kota);

        assertEquals("You are about to reach KOTA station soon!",
                ((TextView) screen.findViewById(R.id.tv_station_name)).getText().toString());
        assertEquals(ids(vadodara), fences());
        assertTrue(stored(vadodara).isActive());

        // turning the other alarm off on its detail screen removes its fence
        shadowOf(detail(toVadodara)).clickMenuItem(101);
        assertTrue(fences().isEmpty());
        assertTrue(alarms().queryForEq("pnr", "4512345678").isEmpty());
    }

    @Test
    public void bootRestoresTheFencesOfAlarmsNotYetRung() throws Exception {
        SavedTrainAlarm rung = setAlarm(train("4512345678", "MMCT", -300, "BRC", 360, "CNF"));
        SavedTrainAlarm waiting = setAlarm(train("4598765432", "MMCT", -120, "KOTA", 600, "CNF"));
        // The first alarm rings and its screen closes, leaving only the second one armed.
        enter(rung).finish();

        // the reboot drops every fence and the process
        ShadowLog.clear();
        TripTestSupport.startApp();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ids(waiting), fences());
    }

    @Test
    public void hourlyCheckArmsAnAlarmSetMoreThanFourDaysAhead() throws Exception {
        // Boarding is five days (7200 minutes) ahead, so setAlarm saves the alarm disabled and
        // registers no fence.
        TrainItinerary trip = train("4512345678", "MMCT", 5 * DAY, "BRC", 5 * DAY + 600, "CNF");
        SavedTrainAlarm alarm = setAlarm(trip);
        assertFalse(alarm.isEnabled());
        assertTrue(fences().isEmpty());

        // Moves the trip to three days ahead and stores it. fireAlarm then runs the periodic
        // check, which must find the trip close enough to arm it.
        trip.setScheduledBoardTime(inMinutes(3 * DAY));
        trip.setScheduledDeboardTime(inMinutes(3 * DAY + 600));
        OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().update(trip);
        fireAlarm(null);

        assertEquals(ids(alarm), fences());
        assertTrue(stored(alarm).isActive());
    }

    /** Confirms the alarm on the trip's detail screen and waits for the station's coordinates. */
    private SavedTrainAlarm setAlarm(TrainItinerary trip) throws Exception {
        // Item 100 opens the confirmation dialog; its positive button starts the alarm setup.
        shadowOf(detail(trip)).clickMenuItem(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The station's coordinates arrive off the main thread, so this runs up to 100 rounds of
        // idle plus a 50 ms sleep, about five seconds, waiting for the row. It returns the first
        // row for the PNR.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<SavedTrainAlarm> saved = alarms().queryForEq("pnr", trip.getPnr());
            if (!saved.isEmpty()) {
                return saved.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alarm for " + trip.getPnr());
    }

    private TrainPnrDetailActivity detail(TrainItinerary trip) {
        return Robolectric.buildActivity(TrainPnrDetailActivity.class, new Intent(app, TrainPnrDetailActivity.class)
                .putExtra(TrainPnrDetailFragment.TRIP_INFO, trip)).setup().get();
    }

    /** Sends what Play services sends when the alarm's fence is entered; opens the screen it starts. */
    private AlarmActivity enter(SavedTrainAlarm alarm) throws Exception {
        // FLAG_NO_CREATE returns the PendingIntent the app registered for ACTION_GEO_FENCING, or
        // null if there is none, so a missing registration fails at send.
        PendingIntent fence = PendingIntent.getBroadcast(app, 0, new Intent("ACTION_GEO_FENCING"),
                PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent adds the extras GeofencingEvent reads: an enter transition, and the
        // alarm's id as the triggering request id.
        fence.send(app, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_REQUEST_IDS, new String[] {String.valueOf(alarm.getId())}));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the activity start, so the screen is built from the recorded
        // intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The request ids of the fences registered now, from what the geofencing stand-in logged. */
    private static Set<String> fences() {
        Set<String> ids = new HashSet<>();
        // Replays the log in order: an Added line adds its third word and a Removed line takes it
        // out. An id that was added and later removed is therefore absent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Geofencing")) {
            String[] words = item.msg.split(" ");
            if (words.length > 2 && words[0].equals("Added")) {
                ids.add(words[2]);
            } else if (words.length > 2 && words[0].equals("Removed")) {
                ids.remove(words[2]);
            }
        }
        return ids;
    }

    /**
     * Ids as strings, matching the request ids written in the log.
     */
    private static Set<String> ids(SavedTrainAlarm... alarms) {
        Set<String> ids = new HashSet<>();
        for (SavedTrainAlarm alarm : alarms) {
            ids.add(String.valueOf(alarm.getId()));
        }
        return ids;
    }

    private Dao<SavedTrainAlarm, Date> alarms() {
        return AlarmDatabaseHelper.getInstance(app).getAlarmDao();
    }

    private SavedTrainAlarm stored(SavedTrainAlarm alarm) throws Exception {
        // Fails with an index error if the alarm's row was deleted.
        return alarms().queryForEq("id", alarm.getId()).get(0);
    }
}
