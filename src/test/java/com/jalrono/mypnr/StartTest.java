/*
 * Starts the app from the launcher intent and follows the splash screen to the trip list, both on
 * a later launch and on a first launch with its SMS consent choices. Each test builds
 * SplashScreenActivity with launch(), advances simulated time with wait(), and pops the
 * application's queue of started activities with nextActivity(). Preferences and the stored trips,
 * and the application's queues of started activities and services, are the shared state that the
 * assertions read.
 */
package com.jalrono.mypnr;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.mypnrlib.MyPNR;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalrono.mypnrlib.TripTestSupport.rowTexts;
import static com.jalrono.mypnrlib.TripTestSupport.train;
import static com.jalrono.mypnrlib.TripTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and J2 first-launch SMS consent, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * These are the default shared preferences. The splash screen's first-launch flag and the SMS
     * parsing switch are read from here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private SplashScreenActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity.class);
        return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
    }

    /**
     * This static wait(int) overloads Object's final wait(long). An int argument matches it
     * exactly, so calls here never reach the monitor wait. idleFor(0) runs only the tasks that are
     * due now.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Each call removes the intent it returns from the queue, so two calls in a row give two
     * different activities.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchOpensTheTripListWithTheStoredTrips() throws Exception {
        // Setting the first-launch flag to false skips the consent screen, so the splash goes
        // straight on to the list.
        prefs.edit().putBoolean("KEY_FIRST_LAUNCH", false).commit();
        // The KOTA trip has the smaller offsets and the NDLS trip the larger ones. The list is
        // expected to show them in that order.
        train("2407654321", "MMCT", 30 * 60, "KOTA", 40 * 60, "W/L 4");
        train("2401234567", "MMCT", 60 * 60, "NDLS", 70 * 60, "W/L 4");

        SplashScreenActivity splash = launch();
        // Five simulated seconds let the splash's delayed hand-off run.
        wait(5);
        Intent main = nextActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("KEY_STARTED_INDEPENDENTLY", false));
        assertTrue(splash.isFinishing());

        // The list activity is built from the very intent the splash sent, extras included, as the
        // system would build it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        wait(1);
        ListView list = (ListView) activity.findViewById(com.jalrono.mypnrlib.R.id.lv_trips);
        assertEquals(Arrays.asList("Trip to KOTA station", "Trip to NDLS station"),
                rowTexts(list, com.jalrono.mypnrlib.R.id.tv_trip_title));
    }

    @Test
    public void acceptingConsentWithThePermissionsGrantedStartsTheImport() {
        SplashScreenActivity splash = launch();
        wait(1);
        // Both SMS permissions are granted before the click, so Dexter's check finds them already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        splash.findViewById(com.jalrono.mypnrlib.R.id.btn_accept).performClick();

        // Dexter asks through its own transparent screen
        Robolectric.buildActivity(DexterActivity.class, nextActivity()).setup();
        // wait(0) runs the permission callback that the Dexter screen posted, before the queued
        // service is checked.
        wait(0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.jalrono.mypnrlib.ACTION_PARSE_EXISTING_MESSAGES", service.getAction());
        assertTrue(prefs.getBoolean(MyPNR.KEY_PREF_USE_SMS_PARSING_SERVICE, false));
        assertFalse(prefs.getBoolean("KEY_FIRST_LAUNCH", true));

        // The list opens only after the splash delay, so the consent flow alone does not start it.
        wait(5);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void decliningConsentOpensTheList() {
        SplashScreenActivity splash = launch();
        // Unchecking the SMS consent box turns the accept button into a decline: nothing is
        // requested, no service is queued, and the list opens at once.
        wait(1);
        ((CheckBox) splash.findViewById(com.jalrono.mypnrlib.R.id.cb_sms_consent)).setChecked(false);
        splash.findViewById(com.jalrono.mypnrlib.R.id.btn_accept).performClick();

        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("KEY_FIRST_LAUNCH", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusingThePermissionsOpensTheListWithTheSnackbar() {
        SplashScreenActivity splash = launch();
        wait(1);
        splash.findViewById(com.jalrono.mypnrlib.R.id.btn_accept).performClick();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, nextActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // A denial is built for every permission that Dexter asked for, so a change in the number
        // of permissions requested does not break the test.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        wait(0);

        Intent next = nextActivity();
        while (next.getComponent() == null) {
            next = nextActivity(); // the system's permission screen
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs.getBoolean(MyPNR.KEY_PREF_USE_SMS_PARSING_SERVICE, true));
        // The snackbar is looked for in the splash screen's own decor view, since that is where
        // the refusal is reported.
        assertTrue(texts(splash.getWindow().getDecorView()).contains("Automatic Trip Organization requires SMS permission"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Collects the text of every TextView that the views helper returns under root, empty ones
     * included. Visibility is not checked here.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, new ArrayList<View>())) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
