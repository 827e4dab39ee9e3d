/*
 * Hosts the trip list fragment and turns menu choices and fragment callbacks into screen launches.
 * The options menu depends on MyPNR's mode: flight items appear unless the mode is TRAIN, and the
 * train item appears unless it is FLIGHT. Adding a train PNR goes through a dialog that saves the
 * number to history and hands it to MyPNR, whose callbacks open and close the progress dialog.
 * Back press goes through the interstitial when onCreate created one, and onDestroy releases it.
 */
package com.jalrono.mypnr;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.components.promotion.ads.InterstitialAdController;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.fragment.TripListFragment;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

/**
 * Home screen: the trip list, and a menu to add a flight or train PNR, track a flight and open the
 * settings. Item ids 1 and 3 belong to TripListFragment's menu.
 */
public class MainActivity extends BaseAppCompatActivity implements TripListFragment.Callbacks {

    /**
     * Each id is also passed as the item's order in onCreateOptionsMenu, so the items appear in
     * this sequence after the fragment's.
     */
    private static final int MENU_ADD_FLIGHT_PNR = 4;
    private static final int MENU_TRACK_FLIGHT = 5;
    private static final int MENU_ADD_TRAIN_PNR = 6;
    private static final int MENU_SETTINGS = 7;

    /** True when the splash was opened from the launcher rather than by another screen. */
    protected boolean startedIndependently;

    /**
     * Created when a lookup starts and dismissed when it completes. It stays null until the first
     * lookup, hence the null check before dismissing.
     */
    private ProgressDialog progressDialog;

    /** Only a session opened from the launcher leaves the app from here, through an interstitial. */
    private InterstitialAdController interstitialAdController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so an intent without this extra gets no interstitial and back press
        // leaves in the normal way.
        startedIndependently = getIntent().getBooleanExtra("KEY_STARTED_INDEPENDENTLY", false);
        if (startedIndependently) {
            interstitialAdController = new InterstitialAdController(this);
            // Tying the finish to the ad is why onBackPressed skips super when showAd succeeds.
            interstitialAdController.setFinishOnShow(true);
            // Loading starts at creation so the ad has time to be ready before the user presses
            // back.
            interstitialAdController.loadAd();
        }

        // After a configuration change the fragment manager restores the fragment under this tag.
        // Adding it only when it is absent prevents a second list on top of the first.
        if (getSupportFragmentManager().findFragmentByTag(TripListFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, TripListFragment.newInstance(), TripListFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The remote config names the latest version; an older install is asked to update.
        RemoteConfig.showUpdateDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read each time the menu is built. With BOTH all four items appear. With TRAIN only the
        // train PNR and settings items appear. With FLIGHT every item except the train PNR
        // appears.
        MyPNR.Mode mode = MyPNR.getInstance().getMode();
        if (mode != MyPNR.Mode.TRAIN) {
            menu.add(0, MENU_ADD_FLIGHT_PNR, 4, R.string.menu_add_flight_pnr);
            menu.add(0, MENU_TRACK_FLIGHT, 5, R.string.menu_track_flight);
        }
        if (mode != MyPNR.Mode.FLIGHT) {
            menu.add(0, MENU_ADD_TRAIN_PNR, 6, R.string.menu_add_train_pnr);
        }
        menu.add(0, MENU_SETTINGS, 7, R.string.menu_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD_FLIGHT_PNR:
                // An empty trip lets the form apply its defaults, "Other Website" among them
                startActivity(new Intent(this, FlightPNRFormActivity.class)
                        .setAction("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL")
                        .putExtra("com.jalrono.mypnr.TRIP", new FlightItinerary()));
                return true;
            case MENU_TRACK_FLIGHT:
                startActivity(new Intent(this, TrackFlightFormActivity.class));
                return true;
            case MENU_ADD_TRAIN_PNR:
                showAddTrainPnrDialog();
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, UserPreferencesActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showAddTrainPnrDialog() {
        final AutoCompleteTextView etPnr = new AutoCompleteTextView(this);
        // The numeric input type brings up a number keypad, while the dropdown still offers past
        // PNRs from history.
        etPnr.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPnr.setHint(R.string.hint_train_pnr);
        etPnr.setThreshold(0);
        etPnr.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                MyPNR.getInstance().getPnrsFromHistory()));

        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_add_train_pnr)
                .setView(etPnr)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // trim drops spaces around the number. An empty string is not rejected
                        // here and goes on to MyPNR as it is.
                        String pnr = etPnr.getText().toString().trim();
                        // Saved to history before the lookup, so even a PNR whose lookup fails
                        // shows in the dropdown next time.
                        MyPNR.getInstance().savePnrInHistory(pnr);
                        MyPNR.getInstance().addTrainPnr(MainActivity.this, pnr, trainPnrCallbacks);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Dismissing works only when onTrainPnrLookupStarted ran before onTrainPnrLookupComplete.
     * Otherwise the field is null or still points at an earlier dialog that was already dismissed.
     */
    private final MyPNR.TrainPnrCallbacks trainPnrCallbacks = new MyPNR.TrainPnrCallbacks() {
        @Override
        public void onTrainPnrLookupStarted(String pnr) {
            // ProgressDialog.show creates and shows the dialog in one call. The field keeps it so
            // the completion callback can dismiss it.
            progressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.checking_train_pnr, pnr));
        }

        @Override
        public void onTrainPnrLookupComplete(String pnr, TrainItinerary trainItinerary) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On failure MyPNR has already shown the error dialog; on success it stored the trip
            // and the list reloads from its broadcast.
        }

        @Override
        public void onTrainPnrAlreadyExists(TravelItinerary trainItinerary) {
            // A PNR that is already stored opens its detail screen instead of being added again.
            // The cast throws ClassCastException if MyPNR passes a trip that is not a
            // TrainItinerary.
            onDisplayTrainDetails((TrainItinerary) trainItinerary);
        }
    };

    /**
     * Uses the same form action as the add-flight menu item, but carries the existing trip instead
     * of an empty FlightItinerary.
     */
    @Override
    public void onFlightPnrDetailsRequired(FlightItinerary flightItinerary) {
        startActivity(new Intent(this, FlightPNRFormActivity.class)
                .setAction("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL")
                .putExtra("com.jalrono.mypnr.TRIP", flightItinerary));
    }

    /**
     * Every detail and form screen launched here reads the trip from the same
     * "com.jalrono.mypnr.TRIP" extra.
     */
    @Override
    public void onDisplayFlightDetails(FlightItinerary flightItinerary) {
        startActivity(new Intent(this, FlightPnrDetailActivity.class)
                .putExtra("com.jalrono.mypnr.TRIP", flightItinerary));
    }

    @Override
    public void onDisplayTrainDetails(TrainItinerary trainItinerary) {
        startActivity(new Intent(this, TrainPnrDetailActivity.class)
                .putExtra("com.jalrono.mypnr.TRIP", trainItinerary));
    }

    /**
     * Leaving through the interstitial: closing the ad finishes this screen, and the exit screen
     * shows the app's name and icon for a moment.
     */
    @Override
    public void onBackPressed() {
        // showAd returning false means no ad was shown, and back then behaves normally. Without a
        // controller, which is the case when the launcher extra was absent, back is always normal.
        if (interstitialAdController == null || !interstitialAdController.showAd()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Only a launcher-started session has a controller to release, and it is released before
        // the superclass tears down.
        if (interstitialAdController != null) {
            interstitialAdController.destroy();
        }
        super.onDestroy();
    }
}
