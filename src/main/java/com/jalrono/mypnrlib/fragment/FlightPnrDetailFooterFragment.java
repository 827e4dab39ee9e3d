/*
 * Renders the action buttons under a flight itinerary: web check-in, and calling the booking
 * provider or the airline. onCreateView reads the trip from the arguments into mTrip, and
 * onViewCreated passes it to renderFragment. renderFragment looks up the current segment and the
 * airline entry from ProviderFactory, then shows each button only for active BOOKING trips that
 * have a check-in URL or phone number. Clicks go to webCheckin, callProvider or callAirline, which
 * start the check-in activity or the phone dialer and log JalronoTracker events. renderFragment
 * only ever makes buttons visible, so it never hides a button shown earlier.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.activity.WebCheckInWebViewActivity;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.flight.AirlineProvider;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightSegment;

public class FlightPnrDetailFooterFragment extends Fragment {

    public static final String TAG = FlightPnrDetailFooterFragment.class.getSimpleName();
    public static final String CANONICAL_NAME = FlightPnrDetailFooterFragment.class.getCanonicalName();

    public static final String KEY_TRIP = "KEY_TRIP";

    /**
     * Set in onCreateView. The click handlers read this field rather than the trip passed to
     * renderFragment, so a later renderFragment call with another trip changes which buttons show
     * but not what they act on.
     */
    private FlightItinerary mTrip;

    public static FlightPnrDetailFooterFragment newInstance(FlightItinerary trip) {
        FlightPnrDetailFooterFragment fragment = new FlightPnrDetailFooterFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TRIP, trip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTrip = (FlightItinerary) getArguments().getSerializable(KEY_TRIP);
        return inflater.inflate(R.layout.pnr_fragment_flight_detail_footer, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        renderFragment(mTrip);
    }

    public void renderFragment(final FlightItinerary trip) {
        View view = getView();
        // Returns silently before the view exists or after it is destroyed.
        if (view != null) {
            LinearLayout webCheckinLayout = (LinearLayout) view.findViewById(R.id.web_checkin_button);
            // Unlike webCheckin and callAirline, this path does not null-check the current
            // segment.
            FlightSegment currentTripSegment = trip.getCurrentTripSegment();
            AirlineProvider airline = ProviderFactory.getAirlineByCode(getActivity(), currentTripSegment.getAirlineCode());
            // The button shows when either the segment has its own check-in URL or the airline
            // entry has an online check-in URL. That matches the two sources webCheckin chooses
            // between, so a visible button always has a URL to open.
            if (trip.getType() == FlightItinerary.Type.BOOKING && trip.isActive() && (StringUtils.isNotBlank(currentTripSegment.getCheckinUrl()) || (airline != null && StringUtils.isNotBlank(airline.getOnlineCheckinUrl())))) {
                webCheckinLayout.setVisibility(View.VISIBLE);
                webCheckinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webCheckin(mTrip);
                        JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(), "Web Checkin");
                    }
                });
            }


            LinearLayout callBtn = (LinearLayout) view.findViewById(R.id.call_airline_button);
            TextView tvCallBtnText = (TextView) view.findViewById(R.id.tv_call_btn_text);
            // There are four cases: both the provider and segment airline phones present opens a
            // chooser dialog, only one present calls that one directly, and neither leaves the
            // button as the layout defines it. The checks use only the segment's airline phone,
            // not the airline call-center fallback that callAirline also accepts.
            if (trip.getType() == FlightItinerary.Type.BOOKING && trip.isActive()) {
                if (StringUtils.isNotBlank(trip.getProviderPhone()) && StringUtils.isNotBlank(currentTripSegment.getAirlinePhone())) {
                    callBtn.setVisibility(View.VISIBLE);
                    tvCallBtnText.setText(getString(R.string.call));
                    callBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            // Provider id 12 gets its own name in the label; every other provider
                            // is labelled "Call provider".
                            final String callLabel = "Call " + (mTrip.getProviderId() == 12 ? "Cleartrip" : "provider");
                            adb.setItems(new CharSequence[]{callLabel, "Call " + mTrip.getCurrentTripSegment().getAirlineName()}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index into the items array above: 0 is the
                                    // provider entry and 1 is the airline entry.
                                    switch (which) {
                                        case 0:
                                            Log.i(TAG, callLabel);
                                            callProvider(mTrip);
                                            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getClass().getSimpleName(), callLabel);
                                            break;
                                        case 1:
                                            Log.i(TAG, "Call airline");
                                            callAirline(mTrip);
                                            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getClass().getSimpleName(), "Call " + mTrip.getCurrentTripSegment().getAirlineName());
                                            break;
                                    }

                                }
                            });
                            adb.show();
                        }
                    });
                } else if (StringUtils.isNotBlank(trip.getProviderPhone())) {
                    callBtn.setVisibility(View.VISIBLE);
                    final String callLabel = "Call " + (mTrip.getProviderId() == 12 ? "Cleartrip" : "provider");
                    tvCallBtnText.setText(callLabel);
                    callBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callProvider(mTrip);
                            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getClass().getSimpleName(), callLabel);
                        }
                    });
                } else if (StringUtils.isNotBlank(currentTripSegment.getAirlinePhone())) {
                    callBtn.setVisibility(View.VISIBLE);
                    tvCallBtnText.setText("Call " + mTrip.getCurrentTripSegment().getAirlineName());
                    callBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callAirline(mTrip);
                            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getClass().getSimpleName(), "Call " + mTrip.getCurrentTripSegment().getAirlineName());
                        }
                    });
                }

            }
        }
    }

    /**
     * The URL is the segment's check-in URL when non-empty, otherwise the airline entry's online
     * check-in URL, otherwise "". For example, an empty segment URL and an airline URL "u" send
     * "u". The trip and URL go to WebCheckInWebViewActivity as extras under the keys below.
     * Nothing happens if there is no current segment.
     */
    public void webCheckin(FlightItinerary trip) {
        String url = "";
        FlightSegment currentTripSegment = trip.getCurrentTripSegment();
        if (currentTripSegment != null) {
            AirlineProvider airline = ProviderFactory.getAirlineByCode(getActivity(), currentTripSegment.getAirlineCode());
            url = (StringUtils.isNotEmpty(currentTripSegment.getCheckinUrl())) ? currentTripSegment.getCheckinUrl() : "";
            if (StringUtils.isEmpty(url) && airline != null) {
                url = airline.getOnlineCheckinUrl();
            }
            Intent intent = new Intent(getActivity(), WebCheckInWebViewActivity.class);
            intent.putExtra("com.jalrono.mypnr.checkin.TRIP", trip);
            intent.putExtra("com.jalrono.mypnr.checkin.URL", url);
            startActivity(intent);

            try {
                // The try/catch keeps a tracking failure from affecting the check-in flow, which
                // has already started. The label joins airline code and flight number, so "XY" and
                // "123" become "XY123".
                JalronoTracker.getInstance().trackEvent(getActivity(), getActivity().getClass().getSimpleName(), "button_checkin", "flight", currentTripSegment.getAirlineCode() + currentTripSegment.getFlightNumber());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The number is the segment's airline phone when non-empty, otherwise the airline entry's
     * call-center number. The dialer opens only if one of them is non-empty, while the tracking
     * event is sent either way.
     */
    public void callAirline(FlightItinerary trip) {
        String phNo = "";
        FlightSegment currentTripSegment = trip.getCurrentTripSegment();
        if (currentTripSegment != null) {
            AirlineProvider airline = ProviderFactory.getAirlineByCode(getActivity(), currentTripSegment.getAirlineCode());
            phNo = (StringUtils.isNotEmpty(currentTripSegment.getAirlinePhone())) ? currentTripSegment.getAirlinePhone() : "";
            if (StringUtils.isEmpty(phNo) && airline != null) {
                phNo = airline.getCallCenterNo();
            }
            try {
                JalronoTracker.getInstance().trackEvent(getActivity(), getClass().getSimpleName(), "button_call", "flight", currentTripSegment.getAirlineCode() + currentTripSegment.getFlightNumber());
            } catch (Exception e) {
            }
            if (StringUtils.isNotEmpty(phNo)) {
                launchDialer(phNo);
            }
        }
    }

    private void callProvider(FlightItinerary trip) {
        try {
            // A null provider id makes toString throw; the catch swallows that, and the dialer
            // step below still runs.
            JalronoTracker.getInstance().trackEvent(getActivity(), getClass().getSimpleName(), "button_call", "provider", trip.getProviderId().toString());
        } catch (Exception e) {
        }
        if (StringUtils.isNotEmpty(trip.getProviderPhone())) {
            launchDialer(trip.getProviderPhone());
        }
    }

    private void launchDialer(String phoneNo) {
        // Strips every character except digits and '+'. For example, "+1 (555) 010-0100" becomes
        // "+15550100100", which makes a usable tel: URI.
        String cleanPhoneNo = phoneNo.replaceAll("([^0-9\\+]+)", "");
        String phCall = "tel:" + cleanPhoneNo;
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phCall));
        startActivity(intent);
    }

}
