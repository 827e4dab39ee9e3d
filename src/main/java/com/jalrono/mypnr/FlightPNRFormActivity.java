/*
 * Hosts a flight PNR form and routes its outcome by the launching intent's action. In onCreate the
 * action picks the form's title and mode: CREATE_NEW for the detail action, AUGMENT for the
 * e-ticket action. The itinerary from the "com.jalrono.mypnr.TRIP" extra is handed to the form.
 * The form reports back through the callbacks field, which opens the detail, e-ticket or
 * track-flight screen with the same extra key and then finishes this activity. A fresh start with
 * any other action adds no form.
 */
package com.jalrono.mypnr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.mypnrlib.fragment.FlightPnrFormFragment;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;

public class FlightPNRFormActivity extends BaseAppCompatActivity{

    public static final String CLASS_NAME = FlightPNRFormActivity.class.getSimpleName();

    /**
     * Each callback ends with finish(), so the form screen leaves the back stack once it has
     * handed off to the next screen.
     */
    private FlightPnrFormFragment.Callbacks callbacks = new FlightPnrFormFragment.Callbacks() {
        @Override
        public void onTripDetailsReceived(FlightItinerary itineraryInfo) {

            // For the e-ticket action the itinerary is set as this activity's result and also
            // passed straight to a new ETicketActivity. A caller that used startActivityForResult
            // receives the result when finish() runs.
            if("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_ETICKET".equals(getIntent().getAction())) {
                Intent intent = new Intent();
                intent.putExtra("com.jalrono.mypnr.TRIP", itineraryInfo);
                setResult(Activity.RESULT_OK, intent);

                Intent launchETicketIntent = new Intent(FlightPNRFormActivity.this, ETicketActivity.class);
                launchETicketIntent.putExtra("com.jalrono.mypnr.TRIP", itineraryInfo);
                startActivity(launchETicketIntent);

            } else if ("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL".equals(getIntent().getAction())) {
                Intent launchDetailIntent = new Intent(getApplicationContext(), FlightPnrDetailActivity.class);
                launchDetailIntent.putExtra("com.jalrono.mypnr.TRIP", itineraryInfo);
                startActivity(launchDetailIntent);
            }

            // This runs for any action, including one matching neither branch, in which case
            // nothing is launched before closing.
            finish();
        }

        @Override
        public void onTripAlreadyExists(FlightItinerary itineraryInfo) {
            Intent launchDetailIntent = new Intent(getApplicationContext(), FlightPnrDetailActivity.class);
            launchDetailIntent.putExtra("com.jalrono.mypnr.TRIP", itineraryInfo);
            startActivity(launchDetailIntent);

            finish();
        }

        @Override
        public void onTrackFlightRequested() {
            Intent trackFlightFormIntent = new Intent(FlightPNRFormActivity.this, TrackFlightFormActivity.class);
            startActivity(trackFlightFormIntent);

            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmp_activity_generic);

        FlightItinerary tripInfo = (FlightItinerary) getIntent().getSerializableExtra("com.jalrono.mypnr.TRIP");

        // After a recreation (on rotation, say) the form is restored with its state: it gets the
        // callbacks again, and no second form is added.
        FlightPnrFormFragment restoredForm = (FlightPnrFormFragment) getSupportFragmentManager().findFragmentById(R.id.fl_content);
        if (restoredForm != null) {
            restoredForm.setCallbacks(callbacks);
        }

        if("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_DETAIL".equals(getIntent().getAction())) {
            getSupportActionBar().setTitle("New Flight Trip");

            FlightPnrFormFragment mFlightFormFragment = FlightPnrFormFragment.newInstance(FlightPnrFormFragment.Mode.CREATE_NEW, tripInfo);
            mFlightFormFragment.setCallbacks(callbacks);
            // The form is added only on a first start. After recreation, the restored form already
            // holds the callbacks set above and stays in fl_content.
            if (restoredForm == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fl_content, mFlightFormFragment).commitAllowingStateLoss();
            }

        } else if("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_ETICKET".equals(getIntent().getAction())) {
            getSupportActionBar().setTitle("View E-Ticket");

            FlightPnrFormFragment mFlightFormFragment = FlightPnrFormFragment.newInstance(FlightPnrFormFragment.Mode.AUGMENT, tripInfo);
            mFlightFormFragment.setCallbacks(callbacks);
            if (restoredForm == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fl_content, mFlightFormFragment).commitAllowingStateLoss();
            }
        }

    }
}
