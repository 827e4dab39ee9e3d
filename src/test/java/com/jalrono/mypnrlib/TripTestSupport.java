/*
 * Static helpers that Robolectric tests share: they restart the application, override remote
 * config, store train and flight trips timed relative to now, fire scheduled alarms, run the
 * service starts those alarms cause, and read back notifications, list rows and settings entries.
 * Everything goes through the one Robolectric application, the singleton OrmDatabaseHelper and the
 * shadowed alarm and notification managers, so the helpers see the state the code under test
 * writes. Call startApp before storing trips, so that the database and statics belong to the
 * current test. fireAlarm idles the main looper before it drains the started services, because
 * receivers must run first to queue those starts.
 */
package com.jalrono.mypnrlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Starts the app against the backend stand-in, with marketing notifications on; builds trips; runs
 * what the alarms start; finds views and taps settings entries.
 */
public final class TripTestSupport {

    /**
     * Whole-minute unit used to round trip times in inMinutes and to size the two-hour segment in
     * segment.
     */
    public static final long MINUTE = DateUtils.MILLIS_PER_MINUTE;

    private TripTestSupport() {
    }

    public static Application startApp() throws Exception {
        // The same Application instance Robolectric created for this test, so the onCreate below
        // runs on it rather than on a new object.
        Application app = RuntimeEnvironment.getApplication();
        // the Application once more, as a new process would start it (TestMyPNRApplication forgets
        // what the last start left in the statics): on this test's files, against the stand-in
        app.onCreate();
        // commit writes synchronously, so the marketing switch is already on before the caller's
        // next step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.marketing_notifications_preference), true).commit();
        return app;
    }

    /** Remote config values over the bundled ones, as a newer downloaded config would set them. */
    public static void remoteConfig(String values) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Callers pass JSON members without braces, for example "\"a\": 1", which gives
        // {"_remoteConstantVersion": 100, "a": 1}; the high version marks these values as newer
        // than the bundled defaults.
        app.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE).edit()
                .putString("RemoteConstantsJson", "{\"_remoteConstantVersion\": 100, " + values + "}").commit();
        // Runs after the commit above, so init reads the values just written rather than the
        // earlier ones.
        RemoteConfig.init(app, R.raw.remote_config_defaults, NetworkUtils.getBaseUrl() + "/config/remote.json");
    }

    public static Date inMinutes(long minutes) {
        // Floors the current time to a whole minute and then adds the offset, so trips built
        // within one test line up on exact minutes; at 10:07:42 with minutes 5 this gives
        // 10:12:00, and negative minutes give past times.
        return new Date((System.currentTimeMillis() / MINUTE + minutes) * MINUTE);
    }

    /** A valid train trip boarding and deboarding the given minutes from now, stored. */
    public static TrainItinerary train(String pnr, String boarding, long boardIn, String deboarding, long deboardIn,
            String... statuses) throws Exception {
        TrainItinerary train = new TrainItinerary();
        train.setPnr(pnr);
        // Fixed train number; only the PNR, stations and times vary between the trips a test
        // creates.
        train.setTrainNumber("12951");
        train.setBoardingStationCode(boarding);
        train.setBoardingStationName(boarding + " station");
        train.setScheduledBoardTime(inMinutes(boardIn));
        train.setDeboardingStationCode(deboarding);
        train.setDeboardingStationName(deboarding + " station");
        train.setScheduledDeboardTime(inMinutes(deboardIn));
        train.setLastUpdated(new Date());
        // Adds one passenger per status, numbered from 1 in argument order, so "CNF", "W/L 4"
        // gives Passenger 1 (CNF) and Passenger 2 (W/L 4); with no statuses the trip has no
        // passengers.
        for (String status : statuses) {
            TrainPax pax = new TrainPax();
            pax.setName("Passenger " + (train.getPassengers().size() + 1));
            pax.setStatus(status);
            // The back-link to the train lets the stored passenger row carry its itinerary's id.
            pax.setTrainItinerary(train);
            train.getPassengers().add(pax);
        }
        // Stored through the singleton helper, the same one the app code under test reads.
        OrmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getTrainItineraryDao().create(train);
        return train;
    }

    /** A booked one-segment flight departing and arriving the given minutes from now, stored. */
    public static FlightItinerary flight(String pnr, String airline, String number, String from, long departIn,
            String to, long arriveIn) throws Exception {
        FlightItinerary flight = new FlightItinerary();
        // The flight's PNR is stored as its booking id.
        flight.setBookingId(pnr);
        FlightSegment segment = new FlightSegment();
        segment.setAirlineCode(airline);
        segment.setFlightNumber(number);
        segment.setDepartAirportCode(from);
        segment.setOrigin(from + " city");
        // Both ends use the same zone, so the scheduled times are shown exactly as inMinutes
        // produced them.
        segment.setDepartTimezone("Asia/Kolkata");
        segment.setScheduledDeparture(inMinutes(departIn));
        segment.setArriveAirportCode(to);
        segment.setDestination(to + " city");
        segment.setArriveTimezone("Asia/Kolkata");
        segment.setScheduledArrival(inMinutes(arriveIn));
        // Back-links from segment and passenger to the flight tie their stored rows to it.
        segment.setFlightItinerary(flight);
        flight.getSegments().add(segment);
        FlightPax pax = new FlightPax();
        pax.setName("Asha Rao");
        pax.setFlightItinerary(flight);
        flight.getPassengers().add(pax);
        flight.setLastUpdated(new Date());
        // Creating the flight also writes the segment and passenger added to its collections
        // above.
        OrmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getFlightItineraryDao().create(flight);
        return flight;
    }

    /** A segment of PNR J8DW3L, two hours long, not stored. */
    public static FlightSegment segment(String airline, String number, String from, String to, long departure) {
        FlightSegment segment = new FlightSegment();
        // Every segment built here shares this PNR, so tests can put several on one booking.
        segment.setPnr("J8DW3L");
        segment.setAirlineCode(airline);
        segment.setFlightNumber(number);
        segment.setDepartAirportCode(from);
        segment.setArriveAirportCode(to);
        segment.setDepartTimezone("Asia/Kolkata");
        segment.setArriveTimezone("Asia/Kolkata");
        segment.setScheduledDeparture(new Date(departure));
        // Arrival is always two hours after departure; a departure of 0 ms gives an arrival at
        // 7,200,000 ms.
        segment.setScheduledArrival(new Date(departure + 120 * MINUTE));
        return segment;
    }

    public static ShadowAlarmManager alarms() {
        // A shadow over the application's one AlarmManager, so repeated calls see the same
        // scheduled alarms.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarm whose intent has the action (null: the hourly one). */
    public static void fireAlarm(String action) {
        // Takes the first alarm whose action matches, in the order the shadow lists them, and
        // fires only that one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            String alarmAction = shadowOf(alarm.operation).getSavedIntent().getAction();
            // A null action matches only alarms whose saved intent has no action.
            if (action == null ? alarmAction == null : action.equals(alarmAction)) {
                alarms().fireAlarm(alarm);
                // Idling the main looper delivers the broadcast to its receiver before the
                // services it queued are run.
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
                return;
            }
        }
        // Reached only when no scheduled alarm has the action.
        throw new AssertionError("no alarm " + action);
    }

    /** Runs each TripNotificationService start the receivers asked for; returns how many. */
    public static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int runs = 0;
        // Each getNextStartedService call takes one start off the queue, so the loop drains it;
        // starts for other services are taken off too but neither run nor counted.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (TripNotificationService.class.getName().equals(started.getComponent().getClassName())) {
                // Builds and runs the IntentService synchronously on the test thread, so its
                // notifications and database writes are done when this returns.
                Robolectric.buildIntentService(TripNotificationService.class, started).create().handleIntent();
                runs++;
            }
        }
        // Idles once more so that work the services posted to the main thread also runs.
        shadowOf(Looper.getMainLooper()).idle();
        return runs;
    }

    /** The titles of the notifications shown now. */
    public static List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            // A notification without a title shows up as the string "null".
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    public static Notification notification(String title) {
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            // Returns the first notification whose title equals the argument; a null title
            // argument throws before any comparison.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        // The message lists the titles that were present, to show what was shown instead.
        throw new AssertionError("no notification " + title + " in " + notificationTitles());
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The view and every view below it. */
    public static List<View> views(View view, List<View> into) {
        // Depth-first, with each view before its children; the list passed in is filled and
        // returned, so callers usually pass a new empty list.
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The texts that the views with the id show in the list's rows. */
    public static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Walks only the rows laid out as child views, not every adapter item, so rows scrolled
        // out of view are not read.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            // Rows without the id, or where that view is hidden, add nothing; a row whose id
            // belongs to a view that is not a TextView fails the cast.
            if (text != null && text.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Taps the row of the settings entry with the key. */
    public static void clickPreference(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        // Searches adapter items rather than laid-out children, so an entry is found even when its
        // row is off-screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Builds a fresh row for the click, and passes the position as the item id too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached only when no Preference in the list has the key.
        throw new AssertionError("no entry " + key);
    }
}
