/*
 * Shows one flight trip's details screen: a row per onward and return segment, per-passenger
 * booking status for one creation source, a disclaimer, and an options menu for refresh, e-ticket,
 * share and delete. The trip arrives as a serializable argument, is rendered at once, and is
 * refreshed in the background through one of three loaders chosen by the trip's creation source,
 * type and passenger list. Loader results are written back through the ORM DAO, re-rendered, and
 * in some paths announced with a local "trips updated" broadcast. The retrieve-booking loader
 * chains into the flight-status loader once its result is shown. Deleting is a soft delete
 * followed by a background sync of the trip.
 */
package com.jalrono.mypnrlib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AdUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.LineSeparators;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.common.PnrEventsTracker;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.fragment.ad.CabNativeAdFragment;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.http.FlightPNRStatusHelper;
import com.jalrono.mypnrlib.loader.RetrieveBookingLoader;
import com.jalrono.mypnrlib.model.Itinerary;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.flight.FlightPax;
import com.jalrono.mypnrlib.model.flight.FlightPax.BookingStatus;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.jalrono.mypnrlib.util.MyPNRLibUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds the shown trip in mTrip, which refresh() replaces and every render reads; the host sets
 * Callbacks to receive e-ticket and PNR-lookup requests.
 */
public class FlightPnrDetailFragment extends Fragment
{
    /**
     * Passed as the date argument to fetchTripDetails on every PNR reload, whatever the trip's own
     * dates are.
     */
    private static final String DUMMY_DATE = "10/10/2014";

    /**
     * The three loader ids share this fragment's LoaderManager; ids 1 and 2 also share
     * flightPnrLoaderCallbacks, which tells them apart by loader.getId().
     */
    private static final int ID_LOADER_FLIGHT_PNR_RELOAD = 1;

    private static final int ID_LOADER_FLIGHT_STATUS = 2;

    private static final int ID_LOADER_RETRIEVE_BOOKING = 3;

    public static final String CANONICAL_NAME = FlightPnrDetailFragment.class.getCanonicalName();

    /**
     * 15 × 60 × 1000 = 900,000 ms; a trip whose last update is older than this is refreshed when
     * the view is created.
     */
    private static final long FIFTEEN_MINUTES_MILLIS = 15 * 60 * 1000;

    public static final String TAG = FlightPnrDetailFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the trip and onCreate reads it back.
     */
    public static final String TRIP_INFO = "com.jalrono.mypnr.TRIP";

    /**
     * Menu ids are also passed as the item order, so items sort as refresh, e-ticket, share,
     * delete.
     */
    private static final int ID_MENU_REFRESH = 101;

    private static final int ID_MENU_SHOW_ETICKET = 102;

    private static final int ID_MENU_SHARE = 103;

    private static final int ID_MENU_DELETE = 104;

    /**
     * Bundle keys for loader arguments: the trip to load and whether the user asked for the
     * refresh.
     */
    private static final String KEY_TRIP = "KEY_TRIP";

    private static final String KEY_USER_TRIGGERED = "KEY_USER_TRIGGERED";

    /**
     * Inflated once in onCreate and reused as the refresh item's action view; the loader callbacks
     * spin and stop its image to show a load in progress.
     */
    private View refreshActionItem;

    private LinearLayout paxListContainer;

    /**
     * Set by getScrollViewRowLayout to the expanded layout of the row whose segment equals the
     * trip's current segment.
     */
    private LinearLayout segmentToBeScrolledToInitially = null;

    /**
     * The trip being shown; replaced by refresh() and read by every render, menu and loader path.
     */
    private FlightItinerary mTrip;

    private LinearLayout scrollableOnwardSegmentList;

    private LinearLayout scrollableReturnSegmentList;

    private Callbacks callbacks;

    /**
     * Taken once from the trip given at creation; feeds the refresh-menu condition and the ad
     * fragment.
     */
    private FlightSegment mCurrentSegment;

    /**
     * The trip must be set through this factory, because onCreate reads it from the arguments
     * without a null check.
     */
    public static final FlightPnrDetailFragment newInstance(FlightItinerary trip) {
        FlightPnrDetailFragment cf = new FlightPnrDetailFragment();
        Bundle b = new Bundle();
        b.putSerializable(TRIP_INFO, trip);
        cf.setArguments(b);

        return cf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clicking the action view runs a user-triggered refresh, so a missing connection shows a
        // toast instead of failing silently.
        refreshActionItem = LayoutInflater.from(getActivity()).inflate(R.layout.action_refresh, null);
        refreshActionItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                refreshTrip(true);
            }
        });

        // Must run before onViewCreated, which renders and refreshes this trip.
        mTrip = (FlightItinerary) getArguments().getSerializable(TRIP_INFO);
        // Must be non-null when the menu is built for a TRACKING trip, since its
        // isTrackingRequired() is called there.
        mCurrentSegment = mTrip.getCurrentTripSegment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.pnr_fragment_flight_pnr_detail, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before renderTrip, which fills the segment list views looked up here.
        findAllViewsById(view);
        renderTrip(mTrip);
        // Refreshes when the trip came from the IXIBOOK source, was never updated, or is stale;
        // for example, a last update 20 minutes ago gives 1,200,000 ms > 900,000 ms and triggers a
        // refresh.
        if (mTrip.getCreationSource() == Itinerary.CreationSource.IXIBOOK
                || mTrip.getLastUpdated() == null || (mTrip.getLastUpdated() != null && System.currentTimeMillis() - mTrip
                .getLastUpdated().getTime() > FIFTEEN_MINUTES_MILLIS)) {
            refreshTrip();
        }
        Log.i(TAG, "From Notification: " + getActivity().getIntent().getBooleanExtra("from_notification", false));

        // The cab ad fragment is added only when the ad network is supported and cabs are enabled;
        // the ad unit id comes from remote config, with the literal as fallback.
        if (AdUtils.isNetworkSupported(AdUtils.AdNetwork.MOPUB) && MyPNR.getInstance().isCabsEnabled()) {
            // commitAllowingStateLoss lets the transaction go through even if the activity's state
            // has already been saved.
            getChildFragmentManager().beginTransaction().replace(R.id.fl_fragment_view,
                    CabNativeAdFragment.getInstanceForFlight(RemoteConfig.getString(
                            "ads_FlightPnrDetailActivity_NATIVE", "YOUR_MOPUB_AD_UNIT_ID"), mCurrentSegment),
                    CabNativeAdFragment.CANONICAL_NAME)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Static so it can be called without a fragment; the context both launches the chooser and,
     * held by the AsyncTask, builds the sync helper.
     */
    public static void share(final Context context, final FlightItinerary trip) {
        StringBuilder body = new StringBuilder();
        body.append("PNR ").append(trip.getPnr());
        body.append(LineSeparators.LINE_SEPARATOR);
        // Needs at least one onward segment; the route reads as first departure code to last
        // onward arrival code, e.g. "DEL - BOM".
        body.append(trip.getOnwardSegments().get(0).getDepartAirportCode()).append(" - ");
        body.append(trip.getOnwardSegments().get(trip.getOnwardSegments().size() - 1).getArriveAirportCode());
        // For a return trip the last return arrival is appended, so DEL→BOM and back gives "DEL -
        // BOM - DEL".
        if (trip.isReturn()) {
            body.append(" - ").append(
                    trip.getReturnSegments().get(trip.getReturnSegments().size() - 1).getArriveAirportCode());
        }
        body.append(LineSeparators.LINE_SEPARATOR);
        body.append(LineSeparators.LINE_SEPARATOR);
        // The link is built from the PNR alone.
        body.append("More Info: ").append(MyPNRLibUtils.getTrainTripShareUrl(trip.getPnr()));

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                "Trip to " + trip.getOnwardSegments().get(trip.getOnwardSegments().size() - 1).getDestination());
        shareIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

        // If no app can handle the chooser, the exception is swallowed and tracking and sync below
        // still run.
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
        catch (ActivityNotFoundException e) {
            // Ignore
        }
        JalronoTracker.getInstance().trackEvent(context, context.getClass().getSimpleName(), "share_flight_details",
                "trip", trip.getPnr());

        // Sends the shared trip to the sync helper off the main thread after the chooser is shown.
        new AsyncTask<FlightItinerary, Void, Void>()
        {

            @Override
            protected Void doInBackground(FlightItinerary... params) {
                TripSyncHelper helper = new TripSyncHelper(context);
                helper.sendTrip(params[0]);
                return null;
            }
        }.execute(trip);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps items from being added twice when the menu is rebuilt.
        menu.clear();
        // && binds tighter than ||, so refresh shows for an active BOOKING trip, or for a TRACKING
        // trip whose current segment needs tracking.
        if (FlightItinerary.Type.BOOKING == mTrip.getType() && mTrip.isActive()
                || FlightItinerary.Type.TRACKING == mTrip.getType() && mCurrentSegment.isTrackingRequired()) {
            menu.add(0, ID_MENU_REFRESH, ID_MENU_REFRESH, "Refresh").setActionView(refreshActionItem)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // E-ticket and share appear only for BOOKING trips.
        if (FlightItinerary.Type.BOOKING == mTrip.getType()) {
            menu.add(0, ID_MENU_SHOW_ETICKET, ID_MENU_SHOW_ETICKET, "Show E-Ticket")
                    .setIcon(R.drawable.ic_action_eticket).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (FlightItinerary.Type.BOOKING == mTrip.getType()) {
            menu.add(0, ID_MENU_SHARE, ID_MENU_SHARE, "Share").setIcon(R.drawable.ic_action_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Trips from the IXIBOOK source cannot be deleted from this menu; the delete item sits in
        // the overflow.
        if (Itinerary.CreationSource.IXIBOOK != mTrip.getCreationSource()) {
            menu.add(0, ID_MENU_DELETE, ID_MENU_DELETE, "Delete").setIcon(R.drawable.ic_action_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for handled items; only the default branch defers to the superclass.
        boolean consumed = true;

        Log.i(TAG, "onOptionsItemSelected");
        int itemId = item.getItemId();
        switch (itemId) {
        // ID_MENU_REFRESH has no case: that item shows refreshActionItem, whose own click listener
        // starts the refresh.
        case ID_MENU_SHOW_ETICKET:
            // With no passengers there is nothing to put on a ticket, so the host is asked to look
            // up the PNR instead; either call is skipped when no callbacks are set.
            if (mTrip.getPassengers() == null || mTrip.getPassengers().isEmpty()) {
                if (callbacks != null) {
                    callbacks.OnPnrLookupRequired(mTrip);
                }
            }
            else {
                if (callbacks != null) {
                    callbacks.OnShowETicket(mTrip);
                }
            }
            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(),
                    "menu_eticket_" + "flight" + "_trip");
            break;
        // Only opens a confirmation dialog; the actual deletion happens in its positive button.
        case ID_MENU_DELETE:
            delete();
            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(),
                    "menu_delete_" + "flight" + "_trip");
            break;
        case ID_MENU_SHARE:
            FlightPnrDetailFragment.share(getActivity(), mTrip);
            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(),
                    "menu_share_" + "flight" + "_trip");
            break;
        // Unknown ids go to the superclass, whose result becomes the return value.
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }

        return consumed;
    }

    public void refreshTrip() {
        refreshTrip(false);
    }

    /**
     * Picks the loader by creation source and type: IXIBOOK retrieves the booking; APP BOOKING
     * with passengers reloads the PNR; APP BOOKING without passengers, APP TRACKING and CASHBACK
     * update flight status; any other source starts nothing.
     */
    private void refreshTrip(boolean userTriggered) {
        // With no connection nothing loads; the toast appears only for a user-triggered refresh,
        // so automatic refreshes stay silent.
        if (!NetworkUtils.isConnected(getActivity())) {
            if (userTriggered) {
                CommonUtils.showNoInternetToast(getActivity());
            }
            return;
        }

        // restartLoader drops any running loader with the same id and builds a new one; forceLoad
        // starts it, since these AsyncTaskLoaders add no start logic of their own.
        if (Itinerary.CreationSource.IXIBOOK == mTrip.getCreationSource()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_TRIP, mTrip);
            bundle.putBoolean(KEY_USER_TRIGGERED, userTriggered);
            getLoaderManager().restartLoader(ID_LOADER_RETRIEVE_BOOKING, bundle, retrieveBookingLoaderCallbacks)
                    .forceLoad();
        }
        else if (Itinerary.CreationSource.APP == mTrip.getCreationSource()) {
            // A booking without passengers cannot be reloaded by PNR details, so only its flight
            // status is updated.
            if (mTrip.getType() == FlightItinerary.Type.BOOKING) {
                if (mTrip.getPassengers() == null || mTrip.getPassengers().isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_TRIP, mTrip);
                    bundle.putBoolean(KEY_USER_TRIGGERED, userTriggered);
                    getLoaderManager().restartLoader(ID_LOADER_FLIGHT_STATUS, bundle, flightPnrLoaderCallbacks)
                            .forceLoad();
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_TRIP, mTrip);
                    bundle.putBoolean(KEY_USER_TRIGGERED, userTriggered);
                    getLoaderManager().restartLoader(ID_LOADER_FLIGHT_PNR_RELOAD, bundle, flightPnrLoaderCallbacks)
                            .forceLoad();
                }
            }
            else if (mTrip.getType() == FlightItinerary.Type.TRACKING) {
                // Tracking trips have no booking to reload and get a status update only.
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_TRIP, mTrip);
                bundle.putBoolean(KEY_USER_TRIGGERED, userTriggered);
                getLoaderManager().restartLoader(ID_LOADER_FLIGHT_STATUS, bundle, flightPnrLoaderCallbacks).forceLoad();
            }
        }
        else if (Itinerary.CreationSource.CASHBACK == mTrip.getCreationSource()) {
            // CASHBACK trips likewise get a status update only.
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_TRIP, mTrip);
            bundle.putBoolean(KEY_USER_TRIGGERED, userTriggered);
            getLoaderManager().restartLoader(ID_LOADER_FLIGHT_STATUS, bundle, flightPnrLoaderCallbacks).forceLoad();
        }
    }

    private void findAllViewsById(View v) {
        scrollableOnwardSegmentList = (LinearLayout) v.findViewById(R.id.ll_onward_segment_list);
        scrollableReturnSegmentList = (LinearLayout) v.findViewById(R.id.ll_return_segment_list);

        TextView tvReturnLbl = (TextView) v.findViewById(R.id.tv_return_trip_lbl);
        tvReturnLbl.setTypeface(FontLoader.getFontRegular());
        TextView tvDisclaimerHeading = (TextView) v.findViewById(R.id.tv_disclaimer_lbl);
        tvDisclaimerHeading.setTypeface(FontLoader.getFontSecondary());

        TextView tvDisclaimerPoint1Lbl = (TextView) v.findViewById(R.id.tv_one_lbl);
        tvDisclaimerPoint1Lbl.setTypeface(FontLoader.getFontSecondary());
        TextView tvDisclaimerPoint1 = (TextView) v.findViewById(R.id.tv_disclaimer_point_1);
        tvDisclaimerPoint1.setTypeface(FontLoader.getFontSecondary());
        paxListContainer = (LinearLayout) v.findViewById(R.id.ll_pax_list_container);

        // The null check is needed because comparing the Integer provider id with 12 unboxes it;
        // only this source and id show the two-point disclaimer table.
        if (Itinerary.CreationSource.IXIBOOK == mTrip.getCreationSource()
                && mTrip.getProviderId() != null
                && mTrip.getProviderId() == 12) {
            v.findViewById(R.id.tableRow3).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_disclaimer_text).setVisibility(View.GONE);
            TextView tvDisclaimerPoint2Lbl = (TextView) v.findViewById(R.id.tv_two_lbl);
            tvDisclaimerPoint2Lbl.setTypeface(FontLoader.getFontSecondary());
            TextView tvDisclaimerPoint2 = (TextView) v.findViewById(R.id.tv_disclaimer_point_2);
            tvDisclaimerPoint2.setTypeface(FontLoader.getFontSecondary());
            tvDisclaimerPoint2.setText("Booked via Cleartrip.");

        }
        else {
            // Every other trip hides the table and shows a single disclaimer line built from two
            // string resources.
            v.findViewById(R.id.tl_disclaimer).setVisibility(View.GONE);
            TextView tvDisclaimerText = (TextView) v.findViewById(R.id.tv_disclaimer_text);
            tvDisclaimerText.setTypeface(FontLoader.getFontSecondary());
            tvDisclaimerText.setVisibility(View.VISIBLE);
            tvDisclaimerText.setText(getString(R.string.disclaimer_lbl) + ": "
                    + getString(R.string.flight_status_disclaimer));
        }

        // The return container is made visible here but never hidden, so it keeps the layout's
        // default for one-way trips.
        if (mTrip.isReturn()) {
            v.findViewById(R.id.ll_return_trip_cont).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Segments are rendered before passengers; animateToCurrentSegment reads the row that
     * renderSegments marks as current.
     */
    private void renderTrip(FlightItinerary trip) {
        renderSegments(trip);
        renderPax(trip);
        animateToCurrentSegment();
    }

    /**
     * Clearing both lists first lets this run again on refresh without duplicating rows.
     */
    private void renderSegments(final FlightItinerary trip) {
        scrollableOnwardSegmentList.removeAllViews();
        scrollableReturnSegmentList.removeAllViews();

        int i;
        List<FlightSegment> segments = trip.getOnwardSegments();
        // Sorts the list returned by the getter in place, by FlightSegment's natural order, before
        // rows are built.
        Collections.sort(segments);
        // Rows are built by index so each row can look at the previous segment to compute the
        // layover.
        for (i = 0; i < segments.size(); i++) {
            LinearLayout layout = getScrollViewRowLayout(i, segments);
            scrollableOnwardSegmentList.addView(layout);
        }

        // The return list is filled only for return trips; otherwise it stays empty after the
        // clear above.
        if (trip.isReturn()) {
            segments = trip.getReturnSegments();
            Collections.sort(segments);
            for (i = 0; i < segments.size(); i++) {
                LinearLayout layout = getScrollViewRowLayout(i, segments);
                scrollableReturnSegmentList.addView(layout);
            }
        }
    }

    /**
     * Only IXIBOOK trips show passengers; for other sources the passenger container is left as the
     * layout sets it.
     */
    private void renderPax(FlightItinerary trip) {
        if (Itinerary.CreationSource.IXIBOOK == trip.getCreationSource()) {
            // Groups each passenger's booking statuses across all segments; LinkedHashMap keeps
            // first-seen order, and passengers equal under FlightPax equals/hashCode share one
            // entry.
            Map<FlightPax, Set<BookingStatus>> paxMap = new LinkedHashMap<FlightPax, Set<BookingStatus>>();
            for (FlightSegment segment : trip.getSegments()) {
                if (segment.getPaxList() != null) {
                    for (FlightPax pax : segment.getPaxList()) {
                        // Statuses go into a set, so a passenger CONFIRMED on two segments keeps
                        // one status, while CONFIRMED on one and CANCELLED on another keeps two.
                        if (paxMap.containsKey(pax)) {
                            paxMap.get(pax).add(pax.getBookingStatus());
                        }
                        else {
                            Set<BookingStatus> bookingStatusList = new HashSet<BookingStatus>();
                            bookingStatusList.add(pax.getBookingStatus());
                            paxMap.put(pax, bookingStatusList);
                        }
                    }
                }
            }

            // Cleared before adding rows so repeated renders do not stack passengers.
            LinearLayout llPaxList = (LinearLayout) getView().findViewById(R.id.ll_pax_list);
            llPaxList.removeAllViews();

            TextView tvPassengerHeading = (TextView) getView().findViewById(R.id.tv_eticket_passenger_name_lbl);
            tvPassengerHeading.setTypeface(FontLoader.getFontSecondary());

            for (Entry<FlightPax, Set<BookingStatus>> paxEntry : paxMap.entrySet()) {
                LinearLayout paxRow = (LinearLayout) LayoutInflater.from(getActivity())
                        .inflate(R.layout.passenger_row, null);
                TextView tvPaxName = (TextView) paxRow.findViewById(R.id.eticket_passenger_name);
                tvPaxName.setText(paxEntry.getKey().getName());
                tvPaxName.setTypeface(FontLoader.getFontRegular());

                TextView tvPaxBookingStatus = (TextView) paxRow.findViewById(R.id.tv_booking_status);
                tvPaxBookingStatus.setTypeface(FontLoader.getFontRegular());

                // More than one distinct status means a mixed booking, shown as "View eTicket"
                // rather than a single status.
                if (paxEntry.getValue().size() > 1) {
                    Log.i(TAG, "Pax " + paxEntry.getKey().getId() + " Status: " + "Mixed");
                    tvPaxBookingStatus.setText("View eTicket");
                    tvPaxBookingStatus.setTextColor(getResources().getColor(R.color.ixibook_pax_ref_color));
                }
                else {
                    Log.i(TAG,
                            "Pax " + paxEntry.getKey().getId() + " Status: " + paxEntry.getValue().iterator().next());
                    BookingStatus bookingStatus = paxEntry.getValue().iterator().next();
                    // A single status is colored by name, compared case-insensitively: confirmed
                    // and cancelled get their own colors, any other status the reference color.
                    if (bookingStatus.getName().equalsIgnoreCase(BookingStatus.CONFIRMED.getName())) {
                        tvPaxBookingStatus.setText(bookingStatus.toString());
                        tvPaxBookingStatus.setTextColor(getResources().getColor(R.color.ixibook_pax_cnf_color));
                    }
                    else if (bookingStatus.getName().equalsIgnoreCase(BookingStatus.CANCELLED.getName())) {
                        tvPaxBookingStatus.setText(bookingStatus.toString());
                        tvPaxBookingStatus.setTextColor(getResources().getColor(R.color.ixibook_pax_can_color));
                    }
                    else {
                        tvPaxBookingStatus.setText(bookingStatus.toString());
                        tvPaxBookingStatus.setTextColor(getResources().getColor(R.color.ixibook_pax_ref_color));
                    }
                }
                llPaxList.addView(paxRow);
            }

            // The container is shown only when at least one passenger row was added, and never
            // hidden here.
            if (llPaxList.getChildCount() > 0) {
                paxListContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles both the PNR-reload loader and the flight-status loader; the retrieve-booking path
     * also ends here through its chained status load.
     */
    private LoaderManager.LoaderCallbacks<FlightItinerary> flightPnrLoaderCallbacks = new LoaderManager.LoaderCallbacks<FlightItinerary>()
    {
        // Set in onCreateLoader from the bundle and read in onLoadFinished; a bundle without the
        // key, as in the chained status load, leaves it false.
        private boolean userTriggered;

        // Both ids start the refresh spinner and record who triggered the load; any other id
        // returns a null loader.
        @Override
        public Loader<FlightItinerary> onCreateLoader(int id, Bundle args) {
            Loader<FlightItinerary> loader = null;
            if (id == ID_LOADER_FLIGHT_PNR_RELOAD) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_action_refresh);
                refreshActionItem.findViewById(R.id.imageView).startAnimation(animation);
                // Must be stored before the load ends, because onLoadFinished uses it to decide
                // whether to show an error toast.
                userTriggered = args.getBoolean(KEY_USER_TRIGGERED, false);
                loader = new FlightPnrReloadLoader(getActivity(), (FlightItinerary) args.getSerializable(KEY_TRIP));
            }
            else if (id == ID_LOADER_FLIGHT_STATUS) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_action_refresh);
                refreshActionItem.findViewById(R.id.imageView).startAnimation(animation);
                userTriggered = args.getBoolean(KEY_USER_TRIGGERED, false);
                loader = new FlightStatusUpdateLoader(getActivity(), (FlightItinerary) args.getSerializable(KEY_TRIP));
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<FlightItinerary> loader, FlightItinerary trip) {
            // SQLException from any DAO call is only printed; the spinner may already have been
            // stopped by then.
            try {
                OrmDatabaseHelper helper = OrmDatabaseHelper.getInstance(getActivity());
                Dao<FlightItinerary, Integer> flightPnrDao = helper.getFlightItineraryDao();
                // Stops the spinner for both loader ids before the results are handled.
                refreshActionItem.findViewById(R.id.imageView).clearAnimation();
                // The reload path swaps rows instead of updating: it finds the stored row by its
                // "pnr" column, deletes it and creates the reloaded trip, which gets a new id and
                // becomes the shown trip. If no row with that PNR is stored, nothing is saved,
                // nothing is re-rendered and no broadcast goes out.
                if (loader.getId() == ID_LOADER_FLIGHT_PNR_RELOAD) {
                    // A null reload result means the provider call failed.
                    if (trip == null) {
                        // The error toast appears only for an APP trip whose refresh the user
                        // asked for.
                        if (Itinerary.CreationSource.APP == mTrip.getCreationSource() && userTriggered) {
                            SuperToast.create(getActivity(), getString(R.string.error_flight_pnr_reload), SuperToast.Duration.LONG).show();
                        }
                    }
                    else {
                        // Replace the stored trip with the reloaded one
                        FlightItinerary deletingTrip = flightPnrDao.queryBuilder().where()
                                .eq("pnr", trip.getPnr()).queryForFirst();
                        // Deletion and creation run only when a stored row matched the PNR.
                        if (deletingTrip != null) {
                            flightPnrDao.delete(deletingTrip);
                            flightPnrDao.create(trip);
                            refresh(trip);

                            LocalBroadcastManager
                                    .getInstance(getActivity())
                                    .sendBroadcast(
                                            new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
                        }
                    }
                }
                else if (loader.getId() == ID_LOADER_FLIGHT_STATUS) {
                    // A status result that is not null writes and redraws mTrip; the returned
                    // object is not stored or shown itself.
                    if (trip != null) {
                        flightPnrDao.update(mTrip);
                        renderTrip(mTrip);
                    }
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoaderReset(Loader<FlightItinerary> loader) {
        }
    };

    /**
     * Used only for IXIBOOK trips; on success it refreshes this fragment and its sibling cover and
     * footer fragments, then starts a status update.
     */
    private LoaderManager.LoaderCallbacks<FlightItinerary> retrieveBookingLoaderCallbacks = new LoaderManager.LoaderCallbacks<FlightItinerary>()
    {
        // The trip's cancelled state before the retrieve, captured in onCreateLoader and compared
        // with the result to spot a new cancellation.
        private boolean cancelled;

        @Override
        public Loader<FlightItinerary> onCreateLoader(int id, Bundle args) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_action_refresh);
            refreshActionItem.findViewById(R.id.imageView).startAnimation(animation);
            FlightItinerary trip = (FlightItinerary) args.getSerializable(KEY_TRIP);
            // Captured here because the retrieved trip replaces mTrip before onLoadFinished
            // compares the two states.
            cancelled = trip.isCanceled();
            // The booking is fetched again by PNR and provider id alone.
            return new RetrieveBookingLoader(getActivity(), trip.getPnr(), trip.getProviderId());
        }

        @Override
        public void onLoadFinished(Loader<FlightItinerary> loader, FlightItinerary trip) {
            Log.i(TAG, "onLoadFinished " + trip);
            // On failure only the spinner stops; on success it keeps spinning until the chained
            // status load finishes.
            if (trip == null) {
                refreshActionItem.findViewById(R.id.imageView).clearAnimation();
            }
            else {
                // A cancellation is tracked only on the change from not cancelled to cancelled, so
                // repeated refreshes of a cancelled trip do not track it again.
                if (!cancelled && trip.isCanceled()) {
                    PnrEventsTracker.trackFlightCancellation(getActivity(), trip);
                }
                // Replaces mTrip with the retrieved trip, so the status load below works on the
                // new trip.
                refresh(trip);
                // Sibling fragments are found by tag in the same fragment manager and updated only
                // if they are present.
                FlightPnrDetailCoverFragment coverFragment = (FlightPnrDetailCoverFragment) getFragmentManager()
                        .findFragmentByTag(FlightPnrDetailCoverFragment.CANONICAL_NAME);
                if (coverFragment != null) {
                    coverFragment.refresh(trip);
                }
                FlightPnrDetailFooterFragment footerFragment = (FlightPnrDetailFooterFragment) getFragmentManager()
                        .findFragmentByTag(FlightPnrDetailFooterFragment.CANONICAL_NAME);
                if (footerFragment != null) {
                    footerFragment.renderFragment(trip);
                }
                // Load updated status after above operations are completed
                Bundle bundle = new Bundle();
                // The bundle has no user-triggered flag, so a failure in this chained load never
                // shows a toast.
                bundle.putSerializable(KEY_TRIP, mTrip);
                getLoaderManager()
                        .restartLoader(ID_LOADER_FLIGHT_STATUS, bundle, flightPnrLoaderCallbacks).forceLoad();
            }
        }

        @Override
        public void onLoaderReset(Loader<FlightItinerary> loader) {
        }
    };

    /**
     * Fetches full trip details again from the provider chosen by the current segment's airline
     * code.
     */
    private static class FlightPnrReloadLoader extends AsyncTaskLoader<FlightItinerary>
    {
        private FlightItinerary trip;

        public FlightPnrReloadLoader(Context context, FlightItinerary trip) {
            super(context);
            this.trip = trip;
        }

        @Override
        public FlightItinerary loadInBackground() {
            try {
                // Sends PNR, airline code, passenger name, email, the fixed date, booking website
                // and the first segment's departure code; the result replaces the field and is
                // returned.
                trip = ProviderFactory.getProviderByAirlineCode(getContext(), trip
                        .getCurrentTripSegment().getAirlineCode()).fetchTripDetails(getContext(), trip.getPnr(),
                        trip.getCurrentTripSegment().getAirlineCode(), trip.getFirstName(), trip.getLastName(),
                        trip.getEmail(), DUMMY_DATE, trip.getBookingWebsite(), trip.getSegments().iterator().next()
                                .getDepartAirportCode());
                return trip;
            }
            catch (TripApiException e) {
                e.printStackTrace();
            }
            catch (TripParseException e) {
                e.printStackTrace();
            }
            // Either provider exception is printed and null returned, which the callbacks treat as
            // a failed reload.
            return null;
        }
    }

    /**
     * Updates flight status on the given trip object in place through FlightPNRStatusHelper.
     */
    private static class FlightStatusUpdateLoader extends AsyncTaskLoader<FlightItinerary>
    {
        private FlightItinerary trip;

        public FlightStatusUpdateLoader(Context context, FlightItinerary trip) {
            super(context);
            this.trip = trip;
        }

        @Override
        public FlightItinerary loadInBackground() {
            try {
                // Any exception is logged and swallowed, so a failed update still returns the
                // unchanged trip.
                FlightPNRStatusHelper.updateFlightStatus(trip);
            }
            catch (Exception e) {
                Log.e(TAG, "Problem making Flight PNR request", e);
            }
            // Returns the same object it was given, updated or not.
            return trip;
        }
    }

    /**
     * Grows the view from height 0 to its measured height over the system's long animation time.
     */
    private void expand(View view) {
        // set Visible
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measured before the height is forced to 0, so the target is the view's natural height.
        final int targetHeight = view.getMeasuredHeight();
        final View v = view;
        // Starting at 0 while visible keeps the view from flashing at full size before the
        // animation runs.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly, e.g. a 300 px target at interpolatedTime 0.5 gives 150
                // px; at the end WRAP_CONTENT is set so later content changes can resize the row.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Uses the platform's long animation duration, the same as collapse.
        a.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        view.startAnimation(a);
    }

    /**
     * Shrinks the view from its current measured height to nothing, then hides it.
     */
    private void collapse(View view) {
        // Uses the last measured height, so the view must already have been laid out.
        final int initialHeight = view.getMeasuredHeight();
        final View v = view;

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view becomes GONE and keeps its last set height; expand resets
                // the height to 0 before growing it again.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                }
                else {
                    // Height shrinks linearly, e.g. 200 px at interpolatedTime 0.25 gives 200 − 50
                    // = 150 px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));

        view.startAnimation(a);
    }

    /**
     * Does nothing unless a current-segment row was marked during renderSegments.
     */
    private void animateToCurrentSegment() {
        if (segmentToBeScrolledToInitially != null) {
            int[] location = new int[2];
            segmentToBeScrolledToInitially.getLocationOnScreen(location);
        }
    }

    /**
     * Builds one segment row: header, collapsed and expanded views, layover, times, terminals,
     * flight status and, for IXIBOOK trips, the segment PNR and booking status.
     */
    private LinearLayout getScrollViewRowLayout(int rowPosition, final List<FlightSegment> segmentList) {
        LinearLayout tripRowCont = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.flight_detail_row,
                null);
        // segmentList must already be sorted so that index − 1 is the preceding leg.
        final FlightSegment segment = segmentList.get(rowPosition);
        // The per-segment PNR is shown only for IXIBOOK trips.
        if (Itinerary.CreationSource.IXIBOOK == mTrip.getCreationSource()) {
            View pnrCont = tripRowCont.findViewById(R.id.ll_segment_pnr_and_status);
            pnrCont.setVisibility(View.VISIBLE);
            TextView tvLabel = (TextView) tripRowCont.findViewById(R.id.tv_segment_pnr_lbl);
            tvLabel.setTypeface(FontLoader.getFontSecondary());

            TextView tvPnr = (TextView) tripRowCont.findViewById(R.id.tv_segment_pnr);
            tvPnr.setText(segment.getPnr());
            tvPnr.setTypeface(FontLoader.getFontTertiary());
        }
        TextView tv_trip_flight_header_date = (TextView) tripRowCont
                .findViewById(R.id.tv_trip_flight_header_date);
        tv_trip_flight_header_date.setText(DateUtils.formatDate(segment.getScheduledDeparture(), "dd MMM yyyy",
                segment.getDepartTimezone()));
        tv_trip_flight_header_date.setTypeface(FontLoader.getFontSecondary());

        TextView tv_trip_flight_header_carrier_no = (TextView) tripRowCont
                .findViewById(R.id.tv_trip_flight_header_carrier_no);
        tv_trip_flight_header_carrier_no.setText(segment.getAirlineCode() + " "
                + segment.getFlightNumber());
        tv_trip_flight_header_carrier_no.setTypeface(FontLoader.getFontSecondary());

        TextView tv_trip_flight_header_carrier_name = (TextView) tripRowCont
                .findViewById(R.id.tv_trip_flight_header_carrier_name);
        tv_trip_flight_header_carrier_name.setText(segment.getAirlineName());
        tv_trip_flight_header_carrier_name.setTypeface(FontLoader.getFontTertiary());

        TextView tv_trip_flight_header_org_name = (TextView) tripRowCont
                .findViewById(R.id.tv_trip_flight_header_org_name);
        tv_trip_flight_header_org_name.setText(segment.getOrigin());
        tv_trip_flight_header_org_name.setTypeface(FontLoader.getFontRegular());

        TextView tv_trip_flight_header_dst_name = (TextView) tripRowCont
                .findViewById(R.id.tv_trip_flight_header_dst_name);
        tv_trip_flight_header_dst_name.setText(segment.getDestination());
        tv_trip_flight_header_dst_name.setTypeface(FontLoader.getFontRegular());

        final LinearLayout collapsedLayout = (LinearLayout) tripRowCont.findViewById(R.id.ll_collapsed_trip_row);
        final LinearLayout expandedLayout = (LinearLayout) tripRowCont.findViewById(R.id.ll_expanded_trip_row);

        // Tapping the collapsed row expands the detail view and collapses the summary at the same
        // moment.
        collapsedLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                expand(expandedLayout);
                collapse(collapsedLayout);
            }
        });

        // The listener reads mTrip when tapped, so it sees the trip current at that time, not the
        // one used to build the row.
        expandedLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // A trip with only one segment cannot collapse its detail view.
                if (mTrip.getSegments().size() != 1) {
                    expand(collapsedLayout);
                    collapse(expandedLayout);
                }
            }
        });

        // The first leg has no earlier flight, so no layover is shown.
        if (rowPosition == 0) {
            View ll_trip_flight_duration_cont = tripRowCont.findViewById(R.id.ll_trip_flight_duration_cont);
            ll_trip_flight_duration_cont.setVisibility(View.GONE);
        }
        else {
            // Uses the updated arrival and departure times, so delays change the layover length.
            FlightSegment prevSegment = segmentList.get(rowPosition - 1);
            Date prevArrive = null;
            if (prevSegment != null) {
                prevArrive = prevSegment.getUpdatedArrive();
            }
            Date currDepart = segment.getUpdatedDepart();
            // A layover is shown only when both times are known and departure is after the
            // previous arrival; otherwise the layout's default text stays.
            if (currDepart != null && prevArrive != null) {
                if (currDepart.after(prevArrive)) {
                    // Formats the gap, e.g. arrival at 10:00 and next departure at 12:30 give a 2
                    // h 30 min difference to format.
                    String haltTime = DateUtils.formatDifference(prevArrive, currDepart);
                    TextView tv_flight_halt_duration = (TextView) tripRowCont
                            .findViewById(R.id.tv_flight_halt_duration);
                    tv_flight_halt_duration.setText(haltTime);
                    tv_flight_halt_duration.setTypeface(FontLoader.getFontRegular());
                    TextView tvLayoverLabel = (TextView) tripRowCont.findViewById(R.id.tv_layover_label);
                    tvLayoverLabel.setTypeface(FontLoader.getFontSecondary());
                }
            }
        }

        TextView tv_expanded_flight_segment_date = (TextView) tripRowCont
                .findViewById(R.id.tv_expanded_flight_segment_date);
        tv_expanded_flight_segment_date.setText(DateUtils.formatDate(segment.getScheduledDeparture(),
                "dd MMM yyyy", segment.getDepartTimezone()));
        tv_expanded_flight_segment_date.setTypeface(FontLoader.getFontSecondary());

        TextView tv_trip_org_code = (TextView) tripRowCont.findViewById(R.id.tv_trip_org_code);
        tv_trip_org_code.setText(segment.getDepartAirportCode());
        tv_trip_org_code.setTypeface(FontLoader.getFontSecondary());

        TextView tv_trip_dst_code = (TextView) tripRowCont.findViewById(R.id.tv_trip_dst_code);
        tv_trip_dst_code.setText(segment.getArriveAirportCode());
        tv_trip_dst_code.setTypeface(FontLoader.getFontSecondary());

        TextView tv_trip_flight_no = (TextView) tripRowCont.findViewById(R.id.tv_trip_flight_no);
        tv_trip_flight_no.setText(segment.getAirlineCode() + " " + segment.getFlightNumber());
        tv_trip_flight_no.setTypeface(FontLoader.getFontSecondary());

        TextView tv_flight_name = (TextView) tripRowCont.findViewById(R.id.tv_flight_name);
        tv_flight_name.setText(segment.getAirlineName());
        tv_flight_name.setTypeface(FontLoader.getFontTertiary());

        TextView tv_trip_depart_airport_time = (TextView) tripRowCont.findViewById(R.id.tv_trip_depart_airport_time);
        tv_trip_depart_airport_time.setText(segment.getDepartTime());
        tv_trip_depart_airport_time.setTypeface(FontLoader.getFontRegular());

        TextView tv_trip_depart_airport_name = (TextView) tripRowCont.findViewById(R.id.tv_trip_depart_airport_name);
        tv_trip_depart_airport_name.setText(segment.getDepartAirport());
        tv_trip_depart_airport_name.setTypeface(FontLoader.getFontRegular());

        TextView tv_trip_depart_terminal = (TextView) tripRowCont.findViewById(R.id.tv_trip_depart_terminal);
        String  departTerminal;
        // A blank departure terminal falls back to a string resource.
        if(StringUtils.isNotBlank(segment.getDepartureTerminal())) {
            departTerminal = segment.getDepartureTerminal();
        } else {
            departTerminal = getResources().getString(R.string.sample_depart_ter_txt);
        }
        tv_trip_depart_terminal.setText(departTerminal);
        tv_trip_depart_terminal.setTypeface(FontLoader.getFontRegular());

        TextView tv_trip_arrive_airport_time = (TextView) tripRowCont.findViewById(R.id.tv_trip_arrive_airport_time);
        TextView tv_trip_arrive_airport_time_subtitle_day = (TextView) tripRowCont.findViewById(R.id.tv_trip_arrive_airport_time_subtitle_day);
        // getArriveTime() must return a non-null value here, since contains() is called on it.
        String arriveTime = segment.getArriveTime();

        // A parenthesised part becomes a separate day subtitle, e.g. "23:40 (+1)" gives the
        // subtitle "+1".
        if (arriveTime.contains("(")) {
            String arriveDayDifferenceText = arriveTime.substring(arriveTime.indexOf("(") + 1, arriveTime.indexOf(")"));
            // Cuts one character before "(", assuming a space there: "23:40 (+1)" has "(" at index
            // 6, so substring(0, 5) gives "23:40".
            arriveTime = arriveTime.substring(0, arriveTime.indexOf("(")-1);
            tv_trip_arrive_airport_time_subtitle_day.setTypeface(FontLoader.getFontRegular());
            tv_trip_arrive_airport_time_subtitle_day.setVisibility(View.VISIBLE);
            tv_trip_arrive_airport_time_subtitle_day.setText(arriveDayDifferenceText);
        }
        tv_trip_arrive_airport_time.setText(arriveTime);
        tv_trip_arrive_airport_time.setTypeface(FontLoader.getFontRegular());

        TextView tv_trip_arrive_airport_name = (TextView) tripRowCont.findViewById(R.id.tv_trip_arrive_airport_name);
        tv_trip_arrive_airport_name.setText(segment.getArriveAirport());
        tv_trip_arrive_airport_name.setTypeface(FontLoader.getFontRegular());

        TextView tv_trip_arrive_terminal = (TextView) tripRowCont.findViewById(R.id.tv_trip_arrive_terminal);
        String arriveTerminal;
        // Arrival uses the same fallback resource as departure when the terminal is blank.
        if(StringUtils.isNotBlank(segment.getArrivalTerminal())) {
            arriveTerminal = segment.getArrivalTerminal();
        } else {
            arriveTerminal = getResources().getString(R.string.sample_depart_ter_txt);
        }
        tv_trip_arrive_terminal.setText(arriveTerminal);
        tv_trip_arrive_terminal.setTypeface(FontLoader.getFontRegular());

        TextView tv_flight_pnr_segment_origin = (TextView) tripRowCont.findViewById(R.id.tv_flight_pnr_segment_origin);
        tv_flight_pnr_segment_origin.setText(segment.getOrigin());
        tv_flight_pnr_segment_origin.setTypeface(FontLoader.getFontRegular());

        TextView tv_flight_pnr_segment_dst = (TextView) tripRowCont.findViewById(R.id.tv_flight_pnr_segment_dst);
        tv_flight_pnr_segment_dst.setText(segment.getDestination());
        tv_flight_pnr_segment_dst.setTypeface(FontLoader.getFontRegular());

        TextView tvDepartTerminalLabel = (TextView) tripRowCont.findViewById(R.id.tv_trip_depart_terminal_label);
        tvDepartTerminalLabel.setTypeface(FontLoader.getFontSecondary());
        TextView tvArriveTerminalLabel = (TextView) tripRowCont.findViewById(R.id.tv_trip_arrive_terminal_label);
        tvArriveTerminalLabel.setTypeface(FontLoader.getFontSecondary());

        TextView tvDepartLabel = (TextView) tripRowCont.findViewById(R.id.tv_trip_depart_lbl);
        tvDepartLabel.setTypeface(FontLoader.getFontSecondary());
        TextView tvArriveLabel = (TextView) tripRowCont.findViewById(R.id.tv_trip_arrive_lbl);
        tvArriveLabel.setTypeface(FontLoader.getFontSecondary());

        // Flight Status
        TextView tv_trip_flight_status = (TextView) tripRowCont.findViewById(R.id.tv_trip_flight_status);
        ImageView iv_plane_icon = (ImageView) tripRowCont.findViewById(R.id.iv_plane_icon);
        // Status shows only when the delay-info flag is known and the segment needs tracking;
        // otherwise the status line is hidden.
        if (segment.isDelayInfoAvailable() != null && segment.isTrackingRequired()) {
            // Checked in this order: no delay info, departure delay, arrival delay, then any plain
            // status, so a flight delayed both ways shows only the departure delay.
            if (!segment.isDelayInfoAvailable() && segment.isTrackingRequired()) {
                tv_trip_flight_status.setText("Status Not Available");
                tv_trip_flight_status.setTypeface(FontLoader.getFontSecondary());
                tv_trip_flight_status.setTextColor(getActivity().getResources().getColor(
                        R.color.train_route_header_background));
            }
            else if (segment.isDepartureDelayed()) {
                // A departure delay turns the status, the departure time and the plane icon red.
                tv_trip_flight_status.setVisibility(View.VISIBLE);
                tv_trip_flight_status.setText("Departure delayed by " + segment.getDepartDelay());
                tv_trip_flight_status.setTypeface(FontLoader.getFontRegular());
                tv_trip_flight_status.setTextColor(getActivity().getResources().getColor(R.color.red));
                tv_trip_depart_airport_time.setTextColor(getActivity().getResources().getColor(R.color.red));
                iv_plane_icon.setImageResource(R.drawable.plane_red);
            }
            else if (segment.isArrivalDelayed()) {
                tv_trip_flight_status.setVisibility(View.VISIBLE);
                tv_trip_flight_status.setText("Arrival delayed by " + segment.getArriveDelay());
                tv_trip_flight_status.setTypeface(FontLoader.getFontRegular());
                tv_trip_flight_status.setTextColor(getActivity().getResources().getColor(R.color.red));
                tv_trip_arrive_airport_time.setTextColor(getActivity().getResources().getColor(R.color.red));
                tv_trip_arrive_airport_time_subtitle_day.setTextColor(getActivity().getResources().getColor(R.color.red));
                iv_plane_icon.setImageResource(R.drawable.plane_red);
            }
            else {
                // With no delay and no status object, the status line is hidden.
                if (segment.getFlightStatus() != null) {
                    tv_trip_flight_status.setVisibility(View.VISIBLE);
                    tv_trip_flight_status.setText(segment.getFlightStatus().getStatusMessage());
                    tv_trip_flight_status.setTypeface(FontLoader.getFontRegular());
                }
                else {
                    tv_trip_flight_status.setVisibility(View.GONE);
                }
            }
        }
        else {
            tv_trip_flight_status.setVisibility(View.GONE);
        }

        // Segment Booking Status - Only In cases on Ixibook
        if (Itinerary.CreationSource.IXIBOOK == mTrip.getCreationSource() && segment.getPaxList() != null) {
            // Collects the distinct statuses of all passengers on this segment.
            Set<BookingStatus> bookingStatusList = new HashSet<BookingStatus>();
            for (FlightPax pax : segment.getPaxList()) {
                bookingStatusList.add(pax.getBookingStatus());
            }
            TextView paxStatusLbl = (TextView) tripRowCont.findViewById(R.id.tv_segment_booking_status);
            // Only a single shared status is shown; mixed statuses or an empty list leave the
            // label as the layout sets it.
            if (!bookingStatusList.isEmpty() && bookingStatusList.size() <= 1) {
                BookingStatus bookingStatus = bookingStatusList.iterator().next();
                // CANCELLED is shown in the label's default color; CONFIRMED shows nothing.
                if (bookingStatus.getName().equalsIgnoreCase(BookingStatus.CANCELLED.getName())) {
                    paxStatusLbl.setText(bookingStatus.toString());
                    paxStatusLbl.setVisibility(View.VISIBLE);
                }
                else if (!bookingStatus.getName().equalsIgnoreCase(BookingStatus.CONFIRMED.getName())) {
                    // Any other single status is shown in the reference color.
                    paxStatusLbl.setText(bookingStatus.toString());
                    paxStatusLbl.setVisibility(View.VISIBLE);
                    paxStatusLbl.setTextColor(getResources().getColor(R.color.ixibook_pax_ref_color));
                }
            }
        }

        // The row for the trip's current segment starts expanded; if several rows match, the last
        // one built is kept as the scroll target.
        if (mTrip.getCurrentTripSegment().equals(segment)) {
            segmentToBeScrolledToInitially = null;
            expandedLayout.setVisibility(View.VISIBLE);
            collapsedLayout.setVisibility(View.GONE);
            segmentToBeScrolledToInitially = expandedLayout;
        }

        return tripRowCont;
    }

    /**
     * Asks for confirmation; Cancel only dismisses the dialog.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to delete this trip?").setTitle("Delete Trip")
                .setCancelable(true)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        // A soft delete: the trip stays in the table with the deleted flag set and
                        // notifications off.
                        mTrip.setNotify(false);
                        mTrip.setDeleted(true);
                        try {
                            Dao<FlightItinerary, Integer> flightPnrDao = OrmDatabaseHelper.getInstance(getActivity())
                                    .getFlightItineraryDao();
                            // A failed update is only printed; the broadcast and finish below
                            // still happen.
                            flightPnrDao.update(mTrip);
                        }
                        catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Lets other screens reload their trip lists.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
                        // Finishes the activity before starting the sync task, which the
                        // background code accounts for.
                        getActivity().finish();

                        // Only BOOKING trips are sent to the sync helper after deletion.
                        if (mTrip.getType() == FlightItinerary.Type.BOOKING) {
                            new AsyncTask<FlightItinerary, Void, Void>()
                            {

                                @Override
                                protected Void doInBackground(FlightItinerary... params) {
                                    // The fragment may already be detached once the activity has finished
                                    Context ctx = getActivity();
                                    if (ctx != null) {
                                        Context appContext = ctx.getApplicationContext();
                                        if (appContext != null) {
                                            TripSyncHelper helper = new TripSyncHelper(appContext);
                                            helper.sendTrip(params[0]);
                                        }
                                    }
                                    return null;
                                }
                            }.execute(mTrip);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Replaces the shown trip and redraws segments and passengers; also called from outside by
     * sibling screens and from the loader callbacks.
     */
    public void refresh(FlightItinerary flightItinerary) {
        this.mTrip = flightItinerary;
        renderTrip(mTrip);
    }

    /**
     * May be left unset; the e-ticket menu checks for null before calling it.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Implemented by the host to handle e-ticket requests from the menu.
     */
    public interface Callbacks
    {
        /**
         * Called when the trip has passengers and the e-ticket can be shown.
         */
        void OnShowETicket(FlightItinerary t);

        /**
         * Called instead when the trip has no passengers, so a PNR lookup is needed first.
         */
        void OnPnrLookupRequired(FlightItinerary t);
    }
}
