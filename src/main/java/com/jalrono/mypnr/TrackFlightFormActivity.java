/*
 * Hosts a two-step flight tracking form in fl_content. The step 1 fragment loads a list of airline
 * details and hands it to its callback. The callback pushes a step 2 fragment built from that list
 * onto the back stack. Both outcomes of step 2, a new trip or one that already exists, open
 * FlightPnrDetailActivity with the itinerary and close this form.
 */
package com.jalrono.mypnr;

import android.content.Intent;
import android.os.Bundle;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.mypnrlib.entity.AirlineDetail;
import com.jalrono.mypnrlib.fragment.TrackFlightFormStep1Fragment;
import com.jalrono.mypnrlib.fragment.TrackFlightFormStep2Fragment;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;

import java.util.List;

public class TrackFlightFormActivity extends BaseAppCompatActivity implements TrackFlightFormStep2Fragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmp_activity_generic);

        // A step 1 fragment restored by tag is reused. Its callback is set on every create so that
        // it reports to this activity instance.
        TrackFlightFormStep1Fragment fragment = (TrackFlightFormStep1Fragment) getSupportFragmentManager()
                .findFragmentByTag(TrackFlightFormStep1Fragment.CANONICAL_NAME);
        if (fragment == null) {
            fragment = TrackFlightFormStep1Fragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_content, fragment, TrackFlightFormStep1Fragment.CANONICAL_NAME)
                    .commitAllowingStateLoss();
        }
        fragment.setCallbacks(new TrackFlightFormStep1Fragment.Callbacks() {
            @Override
            public void onFlightsLoaded(List<AirlineDetail> flights) {
                TrackFlightFormStep2Fragment fragment = TrackFlightFormStep2Fragment.newInstance(flights);
                // Step 2 is added on top of step 1 rather than replacing it, so Back pops step 2
                // and shows step 1 again.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fl_content, fragment, TrackFlightFormStep2Fragment.CANONICAL_NAME)
                        .addToBackStack(TrackFlightFormStep2Fragment.CANONICAL_NAME)
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onNewTripAdded(FlightItinerary flightItinerary) {
        Intent intent = new Intent(getApplicationContext(), FlightPnrDetailActivity.class);
        intent.putExtra("com.jalrono.mypnr.TRIP", flightItinerary);
        startActivity(intent);
        // finish() removes the form, so pressing Back on the detail screen does not return here.
        finish();
    }

    /**
     * Same handling as a new trip: the existing itinerary is passed under "com.jalrono.mypnr.TRIP".
     */
    @Override
    public void onTripAlreadyExists(FlightItinerary flightItinerary) {
        Intent intent = new Intent(getApplicationContext(), FlightPnrDetailActivity.class);
        intent.putExtra("com.jalrono.mypnr.TRIP", flightItinerary);
        startActivity(intent);
        finish();
    }
}
