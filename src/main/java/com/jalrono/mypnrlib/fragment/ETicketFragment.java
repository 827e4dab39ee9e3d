/*
 * Shows a flight itinerary as swipeable e-ticket pages, one per segment. The itinerary comes from
 * the fragment arguments, and the index of its current segment picks the page the pager opens on.
 * A circle indicator is attached only when there are several segments. ETicketPagerAdapter
 * inflates each page and fills in flight, airport, terminal and PNR details. Passenger rows go
 * into the page's list through the shared listView field, which must be set before
 * renderPassengerDetails runs. Each page also registers its own page-change listener, which shows
 * or hides that page's current-segment label.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.lib.components.animation.PagerTransformer;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ETicketFragment extends Fragment {

    public static final String TAG = ETicketFragment.class.getSimpleName();

    public static final String CANONICAL_NAME = ETicketFragment.class.getCanonicalName();

    public static final String TRIP_INFO = "com.jalrono.mypnr.TRIP";

    private FlightItinerary trip;

    private LinearLayout listView;

    /**
     * Passes the itinerary as a serializable argument; onCreateView reads it back under TRIP_INFO.
     */
    public static ETicketFragment newInstance(FlightItinerary trip) {

        ETicketFragment eTicketFragment = new ETicketFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRIP_INFO, trip);
        eTicketFragment.setArguments(args);
        return eTicketFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View eticket = inflater.inflate(R.layout.fragment_eticket_main, null);

        ViewPager vpEticketPager = (ViewPager) eticket.findViewById(R.id.vp_eticket_pager);
        trip = (FlightItinerary) getArguments().getSerializable(TRIP_INFO);
        // Copies the segments into a list to find the current segment's position. For segments [A,
        // B, C] with B current, the index is 1 and the pager opens on the second page. If the
        // current segment is not in the list, the index is -1 and no page position matches it.
        int currentSegmentIndex = new ArrayList<FlightSegment>(trip.getSegments()).indexOf(trip.getCurrentTripSegment());
        ETicketPagerAdapter adapter = new ETicketPagerAdapter(trip, vpEticketPager, currentSegmentIndex);
        vpEticketPager.setPageTransformer(true, new PagerTransformer());
        vpEticketPager.setAdapter(adapter);

        // With a single segment the indicator is never wired to the pager.
        if (trip.getSegments().size() > 1) {

            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) eticket.findViewById(R.id.circle_page_indicator);
            circlePageIndicator.setFillColor(getResources().getColor(R.color.grey));
            circlePageIndicator.setRadius(CommonUtils.scaleByDensity(5.0F, getActivity()));
            circlePageIndicator.setStrokeColor(getResources().getColor(R.color.gray_medium_dark));
            circlePageIndicator.setViewPager(vpEticketPager);
            circlePageIndicator.setSnap(true);
        }

        // Scrolls to the current segment after the adapter is set, so the page exists; a -1 index
        // is clamped to the first page by ViewPager.
        vpEticketPager.setCurrentItem(currentSegmentIndex, true);

        return eticket;
    }

    /**
     * Appends one row per passenger to whatever listView currently points at, so the caller must
     * first point it at the target page's list.
     */
    private void renderPassengerDetails(List<FlightPax> flightPaxes) {

        for (FlightPax flightPax : flightPaxes) {

            listView.addView(getPassengerRowLayout(flightPax));
        }
    }

    /**
     * The booking status text is set only when the status is non-null; otherwise the row keeps its
     * layout default.
     */
    private View getPassengerRowLayout(FlightPax flightPax) {

        View passRow = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.passenger_row, null);
        TextView passengerName = (TextView) passRow.findViewById(R.id.eticket_passenger_name);
        passengerName.setText(flightPax.getName());
        passengerName.setTypeface(FontLoader.getFontRegular());

        if (flightPax.getBookingStatus() != null) {

            TextView bookingStatus = (TextView) passRow.findViewById(R.id.tv_booking_status);
            bookingStatus.setTypeface(FontLoader.getFontRegular());
            bookingStatus.setText(flightPax.getBookingStatus().toString());
        }

        return passRow;
    }

    /**
     * Holds its own ordered copy of the segments plus the current segment's index, which each
     * page's listener compares against.
     */
    private class ETicketPagerAdapter extends PagerAdapter {

        private FlightItinerary trip;

        private List<FlightSegment> segments;

        private ViewPager viewPager;

        private int currentSegmentIndex;

        public ETicketPagerAdapter(FlightItinerary trip, ViewPager viewPager, int currentSegmentIndex) {

            this.trip = trip;
            // Built from trip.getSegments() the same way as the copy in onCreateView, so that
            // index lines up with pager positions.
            this.segments = new ArrayList<FlightSegment>(trip.getSegments());
            this.viewPager = viewPager;
            this.currentSegmentIndex = currentSegmentIndex;
        }

        @Override
        public int getCount() {

            return segments.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Each page's view is also its key object, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            LinearLayout eTicketView = (LinearLayout) layoutInflater.inflate(R.layout.fragment_eticket, null);

            FlightSegment segment = segments.get(position);

            // With a null segment, the detail fields keep their layout defaults, but the current
            // label and the listener are still set up.
            if (trip != null && segment != null) {

                TextView fltNo = (TextView) eTicketView.findViewById(R.id.eticket_flt_no);
                fltNo.setText(segment.getAirlineCode() + " " + segment.getFlightNumber());
                fltNo.setTypeface(FontLoader.getFontSecondary());

                TextView airlineName = (TextView) eTicketView.findViewById(R.id.eticket_airline_name);
                airlineName.setText(segment.getAirlineName());
                airlineName.setTypeface(FontLoader.getFontTertiary());

                TextView tripDate = (TextView) eTicketView.findViewById(R.id.eticket_trip_date);
                // The doubled quote in the pattern prints a single apostrophe before the two-digit
                // year; formatting uses the departure timezone.
                tripDate.setText(DateUtils.formatDate(segment.getScheduledDeparture(), "dd MMM ''yy", segment.getDepartTimezone()));
                tripDate.setTypeface(FontLoader.getFontRegular());

                TextView orginCode = (TextView) eTicketView.findViewById(R.id.eticket_org_code);
                orginCode.setText(segment.getDepartAirportCode());
                orginCode.setTypeface(FontLoader.getFontSecondary());

                TextView destinationCode = (TextView) eTicketView.findViewById(R.id.eticket_dst_code);
                destinationCode.setText(segment.getArriveAirportCode());
                destinationCode.setTypeface(FontLoader.getFontSecondary());

                TextView departureTime = (TextView) eTicketView.findViewById(R.id.eticket_departure_time);
                departureTime.setText(segment.getDepartTime());
                departureTime.setTypeface(FontLoader.getFontRegular());

                TextView arriveAirportTime = (TextView) eTicketView.findViewById(R.id.eticket_arrival_time);
                String arriveTime = segment.getArriveTime();
                // A note in parentheses after the arrival time is split off and shown as the day subtitle
                if (arriveTime.contains("(")) {

                    // For "10:30 (+1 day)" the subtitle becomes "+1 day" and the time "10:30". The
                    // second substring stops one character before "(", dropping the space before
                    // it, and the first needs a ")" after the "(".
                    String arriveTimeDaySubtitle = arriveTime.substring(arriveTime.indexOf("(") + 1, arriveTime.indexOf(")"));
                    arriveTime = arriveTime.substring(0, arriveTime.indexOf("(") - 1);

                    TextView arriveTimeSubtitle = (TextView) eTicketView.findViewById(R.id.eticket_arrive_airport_time_subtitle_day);
                    arriveTimeSubtitle.setTypeface(FontLoader.getFontRegular());
                    arriveTimeSubtitle.setVisibility(View.VISIBLE);
                    arriveTimeSubtitle.setText(arriveTimeDaySubtitle);
                }
                arriveAirportTime.setText(arriveTime);
                arriveAirportTime.setTypeface(FontLoader.getFontRegular());

                TextView originAirport = (TextView) eTicketView.findViewById(R.id.eticket_org_airport);
                originAirport.setText(segment.getDepartAirport());
                originAirport.setTypeface(FontLoader.getFontRegular());

                TextView destinationAirport = (TextView) eTicketView.findViewById(R.id.eticket_dst_airport);
                destinationAirport.setText(segment.getArriveAirport());
                destinationAirport.setTypeface(FontLoader.getFontRegular());

                TextView orgAirportTerminal = (TextView) eTicketView.findViewById(R.id.eticket_org_airport_terminal);
                orgAirportTerminal.setTypeface(FontLoader.getFontRegular());
                // An empty or missing terminal falls back to a string resource; the arrival
                // terminal below works the same way.
                if (StringUtils.isNotEmpty(segment.getDepartureTerminal())) {

                    orgAirportTerminal.setText(segment.getDepartureTerminal());
                }
                else {

                    orgAirportTerminal.setText(getResources().getString(R.string.sample_depart_ter_txt));
                }
                TextView dstAirportTerminal = (TextView) eTicketView.findViewById(R.id.eticket_dst_airport_terminal);
                dstAirportTerminal.setTypeface(FontLoader.getFontRegular());
                if (StringUtils.isNotEmpty(segment.getArrivalTerminal())) {

                    dstAirportTerminal.setText(segment.getArrivalTerminal());
                }
                else {

                    dstAirportTerminal.setText(getResources().getString(R.string.sample_arrive_ter_txt));
                }

                TextView pnr = (TextView) eTicketView.findViewById(R.id.eticket_pnr);
                pnr.setText(segment.getPnr());
                pnr.setTypeface(FontLoader.getFontRegular());

                TextView passengerName = (TextView) eTicketView.findViewById(R.id.tv_eticket_passenger_name_lbl);
                passengerName.setTypeface(FontLoader.getFontSecondary());
                TextView eticketPnr = (TextView) eTicketView.findViewById(R.id.eticket_pnr_lbl);
                eticketPnr.setTypeface(FontLoader.getFontSecondary());

                // Repoints the shared field at this page's passenger list before rendering, so
                // rows land on the page being built.
                listView = (LinearLayout) eTicketView.findViewById(R.id.passenger_list);

                // Trips with creation source IXIBOOK and a per-segment passenger list show that
                // list; all others show the trip-wide passengers on every page.
                if (Itinerary.CreationSource.IXIBOOK == trip.getCreationSource() && segment.getPaxList() != null) {

                    renderPassengerDetails(segment.getPaxList());
                }
                else {

                    renderPassengerDetails(new ArrayList<FlightPax>(trip.getPassengers()));
                }

                // Logs the from_notification extra of the hosting activity's intent, defaulting to
                // false.
                Log.i(TAG, "From Notification: " + getActivity().getIntent().getBooleanExtra("from_notification", false));

            }

            // Final so the page-change listener below can capture this page's label.
            final TextView currentLbl = (TextView) eTicketView.findViewById(R.id.tv_current_status);
            currentLbl.setTypeface(FontLoader.getFontRegular());

            // Every instantiated page registers its own listener on the pager, kept as the page's
            // tag so destroyItem removes it. Each one toggles only its own page's label, showing it
            // while the selected page is the current segment.
            ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int position) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // The check ignores which page this listener belongs to: every live page shows
                    // its label when the selected position equals the current segment's index, and
                    // hides it otherwise.
                    if (currentSegmentIndex == position) {

                        currentLbl.setVisibility(View.VISIBLE);
                    }
                    else {

                        currentLbl.setVisibility(View.GONE);
                    }
                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);
            // Storing the listener as the view's tag lets destroyItem find and unregister it.
            eTicketView.setTag(pageChangeListener);

            container.addView(eTicketView);
            return eTicketView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the view that instantiateItem added, which is also the key object, and its
            // page change listener.
            container.removeView((LinearLayout) object);
            // Without this removal, listeners of destroyed pages would stay registered and keep
            // toggling labels of detached views.
            viewPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) ((LinearLayout) object).getTag());
        }
    }

}
