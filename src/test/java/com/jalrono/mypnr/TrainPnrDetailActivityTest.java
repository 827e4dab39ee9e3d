package com.jalrono.mypnr;

import static com.jalrono.mypnr.AddTrainPnrTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrono.lib.components.activity.GenericWebViewActivity;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.jalrono.mypnrlib.util.MyPNRLibUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import backend.StandInServer;

/** J9: the train trip detail, refreshed against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrainPnrDetailActivityTest {

    private StandInServer server;
    /**
     * JUnit creates a new instance of the class for each test, so this count starts at 0 every
     * time.
     */
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.local();
    }

    /** The charted, late PNR as it stood before the chart: waitlisted, synced five minutes ago. */
    private TrainItinerary storedTrip() throws Exception {
        TrainItinerary trip = TrainPNRStatusHelper.getTripDetail(RuntimeEnvironment.getApplication(), "2409998887");
        trip.setChartPrepared(false);
        trip.setRunningStatus(null);
        trip.getPassengers().iterator().next().setStatus("W/L 9");
        trip.setSmsText("PNR 2409998887 booked");
        trip.setLastUpdated(new Date(System.currentTimeMillis() - 5 * 60 * 1000));
        // The trip is saved before the screen opens. Both the refresh and the delete then update
        // this stored row.
        OrmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getTrainItineraryDao().create(trip);
        return trip;
    }

    /**
     * Returns the controller rather than the activity so that a test can recreate the screen.
     */
    private static ActivityController<TrainPnrDetailActivity> start(TrainItinerary trip) {
        return Robolectric.buildActivity(TrainPnrDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrainPnrDetailActivity.class)
                        .putExtra("com.jalrono.mypnr.TRIP", trip)).setup();
    }

    private static TrainPnrDetailActivity open(TrainItinerary trip) {
        return start(trip).get();
    }

    private static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    @Test
    public void opensWithPredictionAndCoverAndARefreshShowsTheNewStatusAndChart() throws Exception {
        TrainPnrDetailActivity activity = open(storedTrip());
        final ViewGroup passengers = (ViewGroup) activity.findViewById(R.id.passenger_list_container);
        final TextView prediction = text(passengers.getChildAt(0), R.id.tv_jalrono_predicion);
        // The prediction view appears only after its request finishes, so the test polls for it
        // instead of reading it straight away.
        waitFor(() -> prediction.getVisibility() == View.VISIBLE);
        assertEquals("No (52%)", prediction.getText().toString());
        assertEquals("W/L 9", text(passengers.getChildAt(0), R.id.passenger_current_status).getText().toString());
        assertEquals("Chart Not Prepared", text(activity.findViewById(R.id.fragment), R.id.chartStatus).getText().toString());
        // New Delhi has its own arrival time in the train's schedule
        assertEquals("08:32", text(activity.findViewById(R.id.fragment), R.id.arriveText).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wifi_details_container).getVisibility());
        waitFor(() -> !server.requests("/node_image/t_medium/entityId/5a1c0000000000000000b005.jpg").isEmpty());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(102).getActionView().performClick();
        waitFor(() -> "CNF/B4/12".equals(text(passengers.getChildAt(0), R.id.passenger_current_status).getText().toString()));
        assertEquals("Chart Prepared", text(activity.findViewById(R.id.fragment), R.id.chartStatus).getText().toString());
        assertEquals(View.GONE, text(passengers.getChildAt(0), R.id.tv_jalrono_predicion).getVisibility());
        TrainItinerary refreshed = OrmDatabaseHelper.getInstance(activity).getTrainItineraryDao()
                .queryForEq("pnr", "2409998887").get(0);
        TrainPax pax = refreshed.getPassengers().iterator().next();
        assertEquals("CNF/B4/12", pax.getStatus());
        assertTrue(refreshed.isChartPrepared());
        // The refreshed running status gives a delay of 85, which makes the trip count as delayed.
        // The passenger count stays at one, so the refresh does not add a second passenger row.
        assertEquals(85, refreshed.getDelayFromRunningStatus());
        assertTrue(refreshed.isDelayed());
        assertEquals(1, refreshed.getPassengers().size());
    }

    @Test
    public void sharesShowsTheSmsOpensTheWifiPageAndDeletes() throws Exception {
        TrainPnrDetailActivity activity = open(storedTrip());
        // The receiver is registered on the local broadcast manager, so it counts only the
        // broadcasts the app sends in process.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter(MyPNR.BROADCAST_TRIPS_UPDATED));

        shadowOf(activity).clickMenuItem(104);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // "RAC 7" is the booking status that comes from the helper, and "W/L 9" the current status
        // set in storedTrip(). The share text lists both and ends with the trip's share URL.
        assertTrue(shared, shared.contains("PAX1: RAC 7 -> W/L 9") && shared.endsWith(MyPNRLibUtils.getTrainTripShareUrl("2409998887")));

        shadowOf(activity).clickMenuItem(103);
        AlertDialog sms = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows exactly the SMS text saved by storedTrip().
        assertEquals("PNR 2409998887 booked", text(sms.getWindow().getDecorView(), R.id.sms_text).getText().toString());
        sms.dismiss();

        activity.findViewById(R.id.btn_know_more).performClick();
        Intent wifi = shadowOf(activity).getNextStartedActivity();
        GenericWebViewActivity page = Robolectric.buildActivity(GenericWebViewActivity.class, wifi).setup().get();
        assertEquals("How to enable free WiFi", page.getSupportActionBar().getTitle());
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        // The page loads the very URL that the intent carried under KEY_URL.
        assertEquals(wifi.getStringExtra("KEY_URL"), url);
        assertTrue(url.contains("/standalone-project-resource/trainAppStatic/trainWifi.html"));

        shadowOf(activity).clickMenuItem(106);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed through the dialog's positive button. Waiting for the broadcast
        // makes sure the database write has finished before the row is read.
        waitFor(() -> broadcasts > 0);
        assertTrue(activity.isFinishing());
        TrainItinerary deleted = OrmDatabaseHelper.getInstance(activity).getTrainItineraryDao()
                .queryForEq("pnr", "2409998887").get(0);
        // The row is still present after the delete. Only its deleted flag is set and its notify
        // flag cleared, which is why queryForEq still finds it.
        assertTrue(deleted.isDeleted());
        assertFalse(deleted.isNotify());
    }

    @Test
    public void aJourneyDateAtMidnightShowsNoDepartureTime() throws Exception {
        TrainItinerary trip = storedTrip();
        // The boarding time is set to exactly midnight in Asia/Kolkata, which the screen treats as
        // having no time and shows as "N/A".
        trip.setScheduledBoardTime(DateUtils.parseDateStrict("15-08-2025 00:00", "dd-MM-yyyy HH:mm", "Asia/Kolkata"));
        TrainPnrDetailActivity activity = open(trip);
        assertEquals("N/A", text(activity.findViewById(R.id.fragment), R.id.departText).getText().toString());
    }

    @Test
    public void aRecreatedScreenKeepsOneCoverAndOneDetail() throws Exception {
        // If the recreated activity added its fragments again on top of the restored ones, each
        // container would hold two children.
        ActivityController<TrainPnrDetailActivity> controller = start(storedTrip()).recreate();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fl_cover)).getChildCount());
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment)).getChildCount());
    }
}
