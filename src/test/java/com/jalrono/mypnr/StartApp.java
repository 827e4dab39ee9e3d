/*
 * Drives a whole app start from the launcher intent and records each screen along the way. start()
 * opens the splash screen, then runs the main looper in twelve one-second steps. In each step it
 * handles whatever the top activity shows or asks for: a visible consent button, a pending
 * permission request, the services queued on the application, and one queued activity. open()
 * builds each activity up to the resumed state and adds it to a list, which top() reads from the
 * newest end. run() runs services in place. show() and collectTexts() print and paint a screen,
 * and the screens counter numbers both the printout and the PNG file names.
 */
package com.jalrono.mypnr;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test of a job: it does the host's part of starting the app under
 * Robolectric. It starts the backend stand-in on a free port and points NetworkUtils at it;
 * Robolectric boots the Application from the manifest; it launches SplashScreenActivity with the
 * launcher intent and runs the main looper through the splash, starting each activity and service
 * the app asks for. For every screen reached it prints the activity's class and visible texts and
 * writes a PNG to target/screens/.
 * On a first launch the splash asks for SMS consent: the launcher presses the consent button as
 * shown and answers the permission request with a grant, as a user would, so the inbox import runs
 * and the trip list opens.
 *
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The same Application that Robolectric created for this test. Its shadow queues the
     * activities and services that the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every activity opened so far, in the order it was opened. top() searches this list from the
     * end.
     */
    private final List<Activity> activities = new ArrayList<>();

    /**
     * Counts the screens shown so far. show() increments it before use, so the first screen is
     * numbered 1 and its picture is named "1-" followed by the activity's simple name.
     */
    private int screens;

    /** Before Robolectric boots the Application, so that it starts against the stand-in. */
    @BeforeClass
    public static void startBackend() throws Exception {
        // Only StandInServer.local() is called here; its URL is printed so the run log shows where
        // the app's requests go.
        System.out.println("Backend stand-in on " + StandInServer.local().url());
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity.class);
        open(launcher);
        // Twelve steps of one simulated second each give twelve seconds in all. Any delayed task
        // on the main looper that falls within that time gets to run.
        for (int second = 0; second < 12; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Activity top = top();
            // The consent button is looked up on whichever activity is on top now. findViewById
            // returns null on screens that lack it, and the null check covers that.
            View consent = top.findViewById(com.jalrono.mypnrlib.R.id.btn_accept);
            if (consent != null && consent.isShown()) {
                // The consent screen is shown before the click, so its picture records the state
                // before the consent was given.
                show(top);
                consent.performClick();
            }
            // getLastRequestedPermission is read from the shadow without being cleared. The
            // finishing check keeps the result away from an activity that is already closing.
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && !top.isFinishing()) {
                // The grant is recorded on the application first, so any permission check the app
                // makes while handling the result already sees the permission as held.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // Drains every service queued in this step before any activity is opened.
            // getNextStartedService removes each intent it returns, so the loop ends on null.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                run(service);
            }
            // Only one queued activity is opened per step. Any further ones are picked up in the
            // following seconds.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
            }
        }
    }

    private void open(Intent intent) throws Exception {
        // An implicit intent has no component and so names no class here. It is printed, and the
        // method returns without building an activity.
        if (intent.getComponent() == null) {
            System.out.println("Outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // the tasks those callbacks posted before the screen is read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        shadowOf(Looper.getMainLooper()).idle();
        show(activity);
    }

    private void run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        System.out.println("Service: " + type.getName() + " " + intent.getAction());
        // An IntentService has its work run by handleIntent. Any other Service gets one
        // onStartCommand call, with flags 0 and start id 1.
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
        } else {
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
    }

    /**
     * Returns the newest activity that is not finishing. Index 0 is the fallback even when it is
     * finishing, and an empty list throws, but the launcher's open always adds the first entry.
     */
    private Activity top() {
        for (int i = activities.size() - 1; i > 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return activities.get(0);
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + (++screens) + ": " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // A decor view that has not been laid out has zero width or height, and
        // Bitmap.createBitmap rejects zero sizes. Such a screen has its texts printed but no PNG
        // written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens", screens + "-" + activity.getClass().getSimpleName() + ".png");
            // mkdirs creates target/screens on first use. It returns false without failing when
            // the folder already exists.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file.getPath());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown hides its whole subtree, so returning here also skips its
        // children. TextViews with empty text are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
