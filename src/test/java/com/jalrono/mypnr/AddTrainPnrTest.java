/*
 * Drives MainActivity's add-train-PNR menu dialog and checks the outcome in the ORM database, in
 * local broadcasts, in started activities and in the StandInServer's request log. addPnr types a
 * PNR into the dialog and confirms it. The lookup runs off the main thread, so waitFor polls a
 * condition while idling the main looper until it holds or 15 seconds pass. findText and find walk
 * view trees collected by TripTestSupport.views to reach toasts, dialogs and their fields.
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnrlib.TripTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.StandInServer;

/** J8: a train PNR typed in the home screen's menu, looked up on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddTrainPnrTest {

    private static final int MENU_ADD_TRAIN_PNR = 6;
    private StandInServer server;
    /**
     * Counted by a receiver that runs on the main looper, so it only changes during an idle.
     */
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.local();
    }

    @Test
    public void aKnownPnrIsStoredAndAnnouncedAndASecondAddOpensIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter(MyPNR.BROADCAST_TRIPS_UPDATED));

        addPnr(activity, "2407654321");
        waitFor(() -> stored("2407654321") != null);
        TrainItinerary trip = stored("2407654321");
        assertEquals("12951", trip.getTrainNumber());
        assertEquals(2, trip.getPassengers().size());
        assertTrue(trip.isValid());
        // LocalBroadcastManager delivers through the main looper, so the broadcast is counted only
        // after this idle.
        idle();
        assertTrue(broadcasts > 0);
        // The first add stores the trip without opening any screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cleared so the final check sees only requests from the second add.
        server.clearRequests();
        addPnr(activity, "2407654321");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainPnrDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2407654321", ((TrainItinerary) opened.getSerializableExtra("com.jalrono.mypnr.TRIP")).getPnr());
        // An already stored PNR opens its detail without another status lookup.
        assertTrue(server.requests("/rest/trip/train/pnr_status").isEmpty());
    }

    @Test
    public void anInvalidPnrIsToastedWithNoRequestAndAnUnknownOneShowsTheError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A three-digit PNR is rejected in the app: a toast, and no request.
        addPnr(activity, "123");
        assertNotNull(findText(activity.getString(R.string.invalid_train_pnr)));
        assertTrue(server.requests("/rest/trip/train/pnr_status").isEmpty());

        addPnr(activity, "2400000000");
        // the progress dialog stands until MyPNR's error dialog replaces it
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.equals(activity.getString(R.string.error_pnr_check))
                || message.equals(activity.getString(R.string.error_irctc_check)));
        // A failed lookup stores nothing.
        assertNull(stored("2400000000"));
    }

    private void addPnr(MainActivity activity, String pnr) {
        // Opens the add dialog through the menu item; that dialog is then the latest one shown.
        shadowOf(activity).clickMenuItem(MENU_ADD_TRAIN_PNR);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class).setText(pnr);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted to the main thread by the click run before the caller asserts.
        idle();
    }

    private static TrainItinerary stored(String pnr) throws Exception {
        // Reads the first itinerary row with this PNR, or null if none was stored.
        return OrmDatabaseHelper.getInstance(MyPNR.getInstance().getAppContext()).getTrainItineraryDao()
                .queryBuilder().where().eq("pnr", pnr).queryForFirst();
    }

    /** A shown view (dialogs and toasts included) with this text, or null. */
    private static View findText(String text) {
        // Every window root is scanned because toasts and dialogs sit in windows of their own,
        // outside the activity's view tree.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            for (View view : views(WindowManagerGlobal.getInstance().getRootView(name), new ArrayList<View>())) {
                // contentEquals compares the text as a CharSequence, so spanned text matches too.
                if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                    return view;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        for (View view : views(root, new ArrayList<View>())) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 15 seconds from now; once it passes, the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            // Sleeps briefly so background threads can make progress between looper idles.
            Thread.sleep(20);
        }
        // One last idle so main-thread work posted alongside the result runs before the caller
        // asserts.
        idle();
    }
}
