/*
 * Shows the e-ticket for one flight itinerary, read from the "com.jalrono.mypnr.TRIP" extra, by
 * placing an ETicketFragment straight into the window's content view.
 */
package com.jalrono.mypnr;

import android.os.Bundle;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.mypnrlib.fragment.ETicketFragment;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;

public class ETicketActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlightItinerary tripInfo = (FlightItinerary) getIntent().getSerializableExtra("com.jalrono.mypnr.TRIP");

        // The lookup by tag lets a recreated activity reuse the restored fragment instead of
        // stacking a second copy, so the itinerary is passed in only on first creation.
        ETicketFragment mETicketFragment = (ETicketFragment) getSupportFragmentManager().findFragmentByTag(ETicketFragment.CANONICAL_NAME);
        if(mETicketFragment == null){
            mETicketFragment = ETicketFragment.newInstance(tripInfo);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mETicketFragment, ETicketFragment.CANONICAL_NAME).commitAllowingStateLoss();
        }
    }
}
