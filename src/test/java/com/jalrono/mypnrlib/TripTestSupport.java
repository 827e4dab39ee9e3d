package com.jalrono.mypnrlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.db.StationAlarmDatabaseHelper;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.NetworkUtils2;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.jalrono.mypnrlib.service.TripNotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.StandInServer;

/**
 * Starts the app against the backend stand-in, with marketing notifications on; builds trips; runs
 * what the alarms start.
 */
public final class TripTestSupport {

    public static final long MINUTE = DateUtils.MILLIS_PER_MINUTE;

    private TripTestSupport() {
    }

    public static Application startApp() throws Exception {
        StandInServer.local().clearRequests();
        Application app = RuntimeEnvironment.getApplication();
        // the Application once more, as a new process would start it: on this test's files, against the stand-in
        stopApp();
        app.onCreate();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.marketing_notifications_preference), true).commit();
        return app;
    }

    /**
     * Forgets the process state a test leaves in the statics, which the sandbox keeps between tests:
     * the databases opened on its files, the remote config version, the login token.
     */
    public static void stopApp() throws Exception {
        setStatic(OrmDatabaseHelper.class, "helper", null);
        setStatic(AlarmDatabaseHelper.class, "instance", null);
        setStatic(StationAlarmDatabaseHelper.class, "instance", null);
        setStatic(RemoteConfig.class, "remoteVersion", 0);
        NetworkUtils2.HttpClient.getInstance().setAuthToken(null);
    }

    /** Remote config values over the bundled ones, as a newer downloaded config would set them. */
    public static void remoteConfig(String values) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE).edit()
                .putString("RemoteConstantsJson", "{\"_remoteConstantVersion\": 100, " + values + "}").commit();
        RemoteConfig.init(app, R.raw.remote_config_defaults, NetworkUtils.getBaseUrl() + "/config/remote.json");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Date inMinutes(long minutes) {
        return new Date((System.currentTimeMillis() / MINUTE + minutes) * MINUTE);
    }

    /** A valid train trip boarding and deboarding the given minutes from now, stored. */
    public static TrainItinerary train(String pnr, String boarding, long boardIn, String deboarding, long deboardIn,
            String... statuses) throws Exception {
        TrainItinerary train = new TrainItinerary();
        train.setPnr(pnr);
        train.setTrainNumber("12951");
        train.setBoardingStationCode(boarding);
        train.setBoardingStationName(boarding + " station");
        train.setScheduledBoardTime(inMinutes(boardIn));
        train.setDeboardingStationCode(deboarding);
        train.setDeboardingStationName(deboarding + " station");
        train.setScheduledDeboardTime(inMinutes(deboardIn));
        train.setLastUpdated(new Date());
        for (String status : statuses) {
            TrainPax pax = new TrainPax();
            pax.setStatus(status);
            pax.setTrainItinerary(train);
            train.getPassengers().add(pax);
        }
        OrmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getTrainItineraryDao().create(train);
        return train;
    }

    /** A booked one-segment flight departing and arriving the given minutes from now, stored. */
    public static FlightItinerary flight(String pnr, String airline, String number, String from, long departIn,
            String to, long arriveIn) throws Exception {
        FlightItinerary flight = new FlightItinerary();
        flight.setBookingId(pnr);
        FlightSegment segment = new FlightSegment();
        segment.setAirlineCode(airline);
        segment.setFlightNumber(number);
        segment.setDepartAirportCode(from);
        segment.setOrigin(from + " city");
        segment.setDepartTimezone("Asia/Kolkata");
        segment.setScheduledDeparture(inMinutes(departIn));
        segment.setArriveAirportCode(to);
        segment.setDestination(to + " city");
        segment.setArriveTimezone("Asia/Kolkata");
        segment.setScheduledArrival(inMinutes(arriveIn));
        segment.setFlightItinerary(flight);
        flight.getSegments().add(segment);
        FlightPax pax = new FlightPax();
        pax.setName("Asha Rao");
        pax.setFlightItinerary(flight);
        flight.getPassengers().add(pax);
        flight.setLastUpdated(new Date());
        OrmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getFlightItineraryDao().create(flight);
        return flight;
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarm whose intent has the action (null: the hourly one). */
    public static void fireAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            String alarmAction = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action == null ? alarmAction == null : action.equals(alarmAction)) {
                alarms().fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    /** Runs each TripNotificationService start the receivers asked for; returns how many. */
    public static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int runs = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (TripNotificationService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(TripNotificationService.class, started).create().handleIntent();
                runs++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return runs;
    }

    /** The titles of the notifications shown now. */
    public static List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    public static Notification notification(String title) {
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title + " in " + notificationTitles());
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
