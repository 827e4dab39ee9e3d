/*
 * Shows the details of one flight itinerary from the "com.jalrono.mypnr.TRIP" extra, built from
 * cover, detail and footer fragments plus a banner ad. The detail fragment's callbacks open the
 * e-ticket directly. When a PNR lookup is needed, they instead start FlightPNRFormActivity with
 * the e-ticket action for a result. That form returns the looked-up itinerary as its result, and
 * onActivityResult hands it to the detail fragment's refresh so the screen shows the updated trip.
 */
package com.jalrono.mypnr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.util.Log;
import android.widget.TextView;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.components.promotion.ads.BannerAdFragment;
import com.jalrono.mypnrlib.fragment.FlightPnrDetailCoverFragment;
import com.jalrono.mypnrlib.fragment.FlightPnrDetailFooterFragment;
import com.jalrono.mypnrlib.fragment.FlightPnrDetailFragment;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;

public class FlightPnrDetailActivity extends BaseAppCompatActivity {
    private static final String LOG_TAG = FlightPnrDetailActivity.class.getSimpleName();
    /**
     * This is the request code for the PNR lookup, and onActivityResult acts only on results
     * carrying this same value.
     */
    private int requestCode = 1;

    private FlightPnrDetailFragment.Callbacks callbacks = new FlightPnrDetailFragment.Callbacks() {
        @Override
        public void OnShowETicket(FlightItinerary flightItinerary) {
            Log.i(LOG_TAG, "OnShowETicket");
            Intent eTicketIntent = new Intent(FlightPnrDetailActivity.this, ETicketActivity.class);
            eTicketIntent.putExtra("com.jalrono.mypnr.TRIP", flightItinerary);
            startActivity(eTicketIntent);
        }

        @Override
        public void OnPnrLookupRequired(FlightItinerary flightItinerary) {
            Intent eTicketRetrieveIntent = new Intent(FlightPnrDetailActivity.this, FlightPNRFormActivity.class);
            eTicketRetrieveIntent.setAction("ACTION_RETRIEVE_BOOKING_AND_LAUNCH_ETICKET");
            eTicketRetrieveIntent.putExtra("com.jalrono.mypnr.TRIP", flightItinerary);
            startActivityForResult(eTicketRetrieveIntent, requestCode );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_flight_pnr_detail);

        FlightItinerary itineraryInfo = (FlightItinerary) getIntent().getSerializableExtra("com.jalrono.mypnr.TRIP");

        // Tracking itineraries are titled by the current segment's airline code and flight number
        // joined by a space, so code "AB" and number "123" give "AB 123". Every other type shows
        // the booking id.
        if(itineraryInfo.getType().equals(FlightItinerary.Type.TRACKING)) {
            ((TextView)findViewById(R.id.tv_toolbar_title))
                    .setText(itineraryInfo.getCurrentTripSegment().getAirlineCode() + " " + itineraryInfo.getCurrentTripSegment().getFlightNumber());
        } else {
            ((TextView)findViewById(R.id.tv_toolbar_title)).setText(itineraryInfo.getBookingId());
        }

        // Each fragment is looked up by tag before being added, so after a recreation the restored
        // instance is reused and no container gets a duplicate.
        FlightPnrDetailCoverFragment pnrDetailCoverFragment = (FlightPnrDetailCoverFragment) getSupportFragmentManager().findFragmentByTag(FlightPnrDetailCoverFragment.CANONICAL_NAME);
        if(pnrDetailCoverFragment == null) {
            pnrDetailCoverFragment = FlightPnrDetailCoverFragment.newInstance(itineraryInfo);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_cover, pnrDetailCoverFragment, FlightPnrDetailCoverFragment.CANONICAL_NAME).commitAllowingStateLoss();
        }

        // The callbacks are set on every onCreate, including on a restored fragment, so they refer
        // to the current activity instance. The cover's loaded color becomes the collapsing
        // toolbar's scrim color, and cancel clicks do nothing.
        pnrDetailCoverFragment.setCallbacks(new FlightPnrDetailCoverFragment.Callbacks() {
            @Override
            public void onCoverImageLoaded(int color) {
                CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
                collapsingToolbar.setContentScrimColor(color);
            }

            @Override
            public void onCancelClick(FlightItinerary flightItinerary) {}
        });

        FlightPnrDetailFragment pnrDetailFragment = (FlightPnrDetailFragment) getSupportFragmentManager().findFragmentByTag(FlightPnrDetailFragment.CANONICAL_NAME);
        if(pnrDetailFragment == null) {
            pnrDetailFragment = FlightPnrDetailFragment.newInstance(itineraryInfo);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, pnrDetailFragment, FlightPnrDetailFragment.CANONICAL_NAME).commitAllowingStateLoss();
        }
        pnrDetailFragment.setCallbacks(callbacks);

        FlightPnrDetailFooterFragment pnrDetailFooterFragment = (FlightPnrDetailFooterFragment) getSupportFragmentManager().findFragmentByTag(FlightPnrDetailFooterFragment.CANONICAL_NAME);
        if(pnrDetailFooterFragment == null) {
            pnrDetailFooterFragment = FlightPnrDetailFooterFragment.newInstance(itineraryInfo);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_footer, pnrDetailFooterFragment, FlightPnrDetailFooterFragment.CANONICAL_NAME).commitAllowingStateLoss();
        }

        BannerAdFragment.attachTo( getSupportFragmentManager(), R.id.fl_ad_container, BannerAdFragment.Size.BANNER);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Both checks matter: a result with another request code, or a cancelled form whose data
        // may be null, leaves the screen unchanged.
        if(requestCode == reqCode && resultCode == Activity.RESULT_OK) {

            // The detail fragment is found by the same tag used to add it in onCreate.
            FlightItinerary tripInfo = (FlightItinerary) data.getSerializableExtra("com.jalrono.mypnr.TRIP");
            FlightPnrDetailFragment mTripDetailFragment = (FlightPnrDetailFragment) getSupportFragmentManager().findFragmentByTag(FlightPnrDetailFragment.CANONICAL_NAME);
            mTripDetailFragment.refresh(tripInfo);
        }
    }
}
