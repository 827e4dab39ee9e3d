/*
 * Drives the SMS-to-trip flow from end to end under Robolectric. PNRSMSReceiver gets a built PDU
 * and requests a start of SMSParsingService. The test then runs that start by hand, idles the main
 * looper, and reads the results from the ORM database, the notifications and the recorded local
 * broadcasts. Three entry points are covered: a newly received SMS, the import of inbox messages
 * through a content provider registered for the sms authority, and the retry of SMS held in the
 * retry table. setUp declares telephony support, sends parsing through the service, and records
 * every trips-updated and service-status broadcast for later searches.
 */
package com.jalrono.mypnrlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.internal.telephony.GsmAlphabet;
import com.jalrono.mypnr.MainActivity;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.TripTestSupport;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.RetryTripSMS;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Booking SMS into trips: J3 (a new SMS), J4 (the inbox import), J5 (SMS that failed before). */
@RunWith(RobolectricTestRunner.class)
public class SMSParsingServiceTest {

    /**
     * One day in milliseconds, used to put travel dates a few days after the current time.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** A PNR the backend stand-in knows (trains.json); the flight needs no lookup. */
    private static final String TRAIN_PNR = "2401234567";

    private Application app;
    /**
     * Filled by the receiver registered in setUp. JUnit creates a new instance for each test, so
     * the list starts empty every time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shadow package manager reports telephony support to the code under test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // After this, every booking SMS is expected to produce a started SMSParsingService, which
        // runStartedService then picks up.
        MyPNR.getInstance().setUseSmsParsingServiceAlways(true);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Both actions are recorded. The status broadcasts carry KEY_PARSING_COMPLETED, which
        // hasParsingCompleted searches for.
        IntentFilter filter = new IntentFilter(MyPNR.BROADCAST_TRIPS_UPDATED);
        filter.addAction(SMSParsingService.BROADCAST_SERVICE_STATUS);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private static String trainSms(String pnr) {
        SimpleDateFormat doj = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // The travel date is three days ahead. The fields follow the same layout that the bundled
        // pattern parses in TrainProviderTest.
        return "PNR:" + pnr + ",TRAIN:12951,DOJ:" + doj.format(new Date(System.currentTimeMillis() + 3 * DAY))
                + ",TIME:17:00,3A,MMCT-NDLS,RAVI KUMAR+1,B2 34,B2 35,Fare:2870,SC:20.0+PG CHGS.";
    }

    private static String flightSms() {
        // Day and month in the "15Aug" form, five days ahead; both legs use the same day.
        String day = new SimpleDateFormat("ddMMM", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 5 * DAY));
        return "Booking confirmed. PNR: X7KQ2M. Flights: 6E 2134 DEL-BOM " + day + " 06:10-08:20; 6E 5321 BOM-GOI "
                + day + " 10:05-11:15. Have a safe trip.";
    }

    /** A GSM SMS-DELIVER PDU as the radio hands it on: alphanumeric sender, 7-bit text, sent now. */
    private static byte[] pdu(String sender, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The service-centre address has zero length, so the SMS-DELIVER body starts at the next
        // byte.
        out.write(0);
        // First octet of an SMS-DELIVER message.
        out.write(0x04);
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        // The address length counts semi-octets of packed 7-bit text. For "AD-IRCTCi", 9
        // characters times 7 bits is 63 bits, and (63 + 3) / 4 rounds that up to 16.
        out.write((sender.length() * 7 + 3) / 4);
        // Type-of-address byte for an alphanumeric sender.
        out.write(0xD0);
        // Byte 0 of the packed array holds the septet count rather than address data, so it is
        // skipped here. For the body below it is kept and acts as the user data length.
        out.write(address, 1, address.length - 1);
        // Protocol identifier and data coding scheme, both zero, which selects the default 7-bit
        // alphabet.
        out.write(0);
        out.write(0);
        // The timestamp is built in UTC and given a zero zone byte, so it reads as the current
        // time.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int v : new int[]{now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0}) {
            // Each value is written as two swapped decimal digits, low digit in the high nibble:
            // for example, 25 becomes 0x52.
            out.write((v % 10) << 4 | v / 10);
        }
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private void receiveSms(String sender, String body) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU goes in the "pdus" extra, and the receiver is called directly rather than
        // through a system broadcast.
        intent.putExtra("pdus", new Object[]{pdu(sender, body)});
        new PNRSMSReceiver().onReceive(app, intent);
    }

    /** Runs the parsing service on the next start the app asked for, as the system would. */
    private Intent runStartedService() {
        // The next queued start request recorded by the shadow application, or null if nothing
        // asked for a start.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SMSParsingService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent runs on the test thread after onCreate, so parsing has finished when it
        // returns.
        Robolectric.buildService(SMSParsingService.class, started).create().get().onHandleIntent(started);
        // Idling the main looper delivers work posted there, such as the local broadcasts, before
        // any assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private TrainItinerary storedTrain(String pnr) throws Exception {
        // The first stored itinerary whose pnr column equals the value, or null when there is
        // none; failedSmsAreRetriedAtStart relies on that null.
        return OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().queryBuilder().where().eq("pnr", pnr).queryForFirst();
    }

    private FlightItinerary storedFlight(String pnr) throws Exception {
        return OrmDatabaseHelper.getInstance(app).getFlightItineraryDao().queryBuilder().where().eq("pnr", pnr).queryForFirst();
    }

    /** J3: a train booking SMS becomes a stored trip with its passengers, a notification and a list update. */
    @Test
    public void aTrainBookingSmsBecomesANotifiedTrip() throws Exception {
        receiveSms("AD-IRCTCi", trainSms(TRAIN_PNR));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock taken on receipt must still be held here, before the started service has
        // run.
        assertTrue(lock.isHeld());

        // A fresh SMS starts the service with ACTION_PARSE_NEW_MESSAGES. Once the service
        // finishes, the wake lock taken on receipt is released.
        assertEquals(SMSParsingService.ACTION_PARSE_NEW_MESSAGES, runStartedService().getAction());

        assertFalse(lock.isHeld());
        TrainItinerary trip = storedTrain(TRAIN_PNR);
        assertEquals("12951", trip.getTrainNumber());
        assertTrue(trip.isValid());
        List<TrainPax> passengers = new ArrayList<>(trip.getPassengers());
        assertEquals(2, passengers.size());
        assertEquals("RAVI KUMAR+1", passengers.get(0).getName());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
        // Some recorded broadcast must carry this trip under KEY_TRIP with KEY_UPDATE_COMPLETE set
        // to true. It need not be the only broadcast or the last one.
        boolean listUpdated = false;
        for (Intent broadcast : broadcasts) {
            TrainItinerary updated = (TrainItinerary) broadcast.getSerializableExtra(MyPNR.KEY_TRIP);
            listUpdated |= updated != null && TRAIN_PNR.equals(updated.getPnr())
                    && broadcast.getBooleanExtra(MyPNR.KEY_UPDATE_COMPLETE, false);
        }
        assertTrue(listUpdated);
    }

    /** J3: a flight SMS with two segments makes one trip holding both; a plain SMS starts nothing. */
    @Test
    public void aFlightSmsMakesOneTripWithBothSegmentsAndAPlainSmsNothing() throws Exception {
        // A message with no booking text starts nothing. The queue stays empty, so the start run
        // below belongs to the flight SMS.
        receiveSms("AD-HELLO", "See you at the station at 5, bring the tickets");
        assertNull(shadowOf(app).getNextStartedService());

        receiveSms("AX-SKYFLY", flightSms());
        runStartedService();

        FlightItinerary trip = storedFlight("X7KQ2M");
        assertEquals(2, trip.getSegments().size());
        // The booking website does not appear in the SMS text, so it must come from the matched
        // provider's data.
        assertEquals("sampleairbookings.example", trip.getBookingWebsite());
        // Exactly one flight row exists, so both legs went into the single X7KQ2M trip.
        assertEquals(1, OrmDatabaseHelper.getInstance(app).getFlightItineraryDao().countOf());
    }

    /** A test inbox for content://sms, rows as the telephony provider gives them. */
    public static class Inbox extends ContentProvider {
        /**
         * Static, so the test can fill the rows before Robolectric creates the provider instance.
         * Each row gives _id, address, date in milliseconds and body, in the cursor's column
         * order.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns all rows, whatever the URI, projection, selection or sort order.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "date", "body"});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes and type lookups change nothing and return null or zero.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * J4: the inbox import stores the trips, reports completion and is not repeated at the next
     * start; a pull to refresh offers to restore a deleted trip that came from an SMS.
     */
    @Test
    public void theInboxImportStoresTripsAndPullToRefreshOffersToRestoreDeletedOnes() throws Exception {
        long now = System.currentTimeMillis();
        // The rows are static and persist across tests in the same JVM, so they are cleared first.
        Inbox.rows.clear();
        Inbox.rows.add(new Object[]{1, "AD-IRCTCi", now - DAY, trainSms(TRAIN_PNR)});
        Inbox.rows.add(new Object[]{2, "AX-SKYFLY", now - DAY, flightSms()});
        Inbox.rows.add(new Object[]{3, "+919800000000", now, "Call me when you land"});
        Robolectric.setupContentProvider(Inbox.class, "sms");

        MyPNR.getInstance().loadTripsFromSms();
        // The import starts the service with ACTION_PARSE_EXISTING_MESSAGES, which is run the same
        // way as a new-SMS start.
        assertEquals(SMSParsingService.ACTION_PARSE_EXISTING_MESSAGES, runStartedService().getAction());

        assertNotNull(storedTrain(TRAIN_PNR));
        assertNotNull(storedFlight("X7KQ2M"));
        assertTrue(hasParsingCompleted());
        // Once the import is done, the first-launch flag is stored as true, and MyPNR.init below
        // then starts no service.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(MyPNR.KEY_PREF_FIRST_LAUNCH_PARSING_COMPLETE, false));
        MyPNR.init(MyPNR.Mode.BOTH, app, MyPNR.getProvidersJsonUrl());
        assertNull(shadowOf(app).getNextStartedService());

        TrainItinerary train = storedTrain(TRAIN_PNR);
        // The trip is only flagged as deleted, so its row still exists for the restore to clear
        // the flag.
        train.setDeleted(true);
        OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().update(train);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout swipe = null;
        // Walks every view under the content root and keeps the first SwipeRefreshLayout it finds.
        for (View view : TripTestSupport.views(activity.findViewById(android.R.id.content), new ArrayList<View>())) {
            if (swipe == null && view instanceof SwipeRefreshLayout) {
                swipe = (SwipeRefreshLayout) view;
            }
        }
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refresh shows a dialog offering the restore, and pressing its positive button
        // accepts the offer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the restore, the trip is no longer deleted, and a new existing-messages parse has
        // been queued that this test leaves unrun.
        assertFalse(storedTrain(TRAIN_PNR).isDeleted());
        assertEquals(SMSParsingService.ACTION_PARSE_EXISTING_MESSAGES, shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Returns true when any recorded broadcast carried KEY_PARSING_COMPLETED as true; the order of
     * broadcasts does not matter.
     */
    private boolean hasParsingCompleted() {
        for (Intent broadcast : broadcasts) {
            if (broadcast.getBooleanExtra(SMSParsingService.KEY_PARSING_COMPLETED, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * J5: at start, a failed SMS whose PNR the backend now knows becomes a trip and leaves the
     * retry table; one it still can't look up is kept with its count raised.
     */
    @Test
    public void failedSmsAreRetriedAtStart() throws Exception {
        // The two retry rows share sender and wording and differ only in the PNR. The assertions
        // expect 2407654321 to resolve into a trip and 2400000001 not to.
        RetryTripSMS known = new RetryTripSMS();
        known.setSms("Your PNR 2407654321 is booked, happy journey");
        known.setSmsSender("VM-TRAVEL");
        known.setSmsTime(new Date());
        RetryTripSMS unknown = new RetryTripSMS();
        unknown.setSms("Your PNR 2400000001 is booked, happy journey");
        unknown.setSmsSender("VM-TRAVEL");
        unknown.setSmsTime(new Date());
        OrmDatabaseHelper.getInstance(app).getRetryTripSMSDao().create(known);
        OrmDatabaseHelper.getInstance(app).getRetryTripSMSDao().create(unknown);
        // the inbox was imported at an earlier start
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MyPNR.KEY_PREF_FIRST_LAUNCH_PARSING_COMPLETE, true).commit();

        MyPNR.init(MyPNR.Mode.BOTH, app, MyPNR.getProvidersJsonUrl());
        // With the inbox import marked done, startup runs the retry pass under
        // ACTION_REPARSE_FAILED_MESSAGES.
        assertEquals(SMSParsingService.ACTION_REPARSE_FAILED_MESSAGES, runStartedService().getAction());

        assertTrue(storedTrain("2407654321").isValid());
        // The resolved SMS leaves the retry table. The other SMS stays, its retry count raised to
        // 1 after this single pass, and no trip is stored for it.
        List<RetryTripSMS> left = OrmDatabaseHelper.getInstance(app).getRetryTripSMSDao().queryForAll();
        assertEquals(1, left.size());
        assertEquals(unknown.getSms(), left.get(0).getSms());
        assertEquals(1, left.get(0).getRetryCount());
        assertNull(storedTrain("2400000001"));
    }
}
