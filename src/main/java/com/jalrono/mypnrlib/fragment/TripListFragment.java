/*
 * Shows the user's stored train and flight trips in a list that separates upcoming trips from a
 * collapsible "Previous Trips" section. refreshListView rebuilds the adapter from the non-deleted
 * database rows. It runs when the view is created, on onStart, after the background loader
 * finishes and when a trips-updated local broadcast arrives. The loader asks providers for fresh
 * details of valid active trips and writes them back, and the list is then rebuilt from the
 * database. Pull-to-refresh and the reload menu go through syncAndReload, which may offer to
 * restore deleted SMS-based trips before asking MyPNR to parse SMS. The hosting activity opens
 * trip details by implementing Callbacks.
 */
package com.jalrono.mypnrlib.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.login.LoginFragment;
import com.jalrono.lib.social.IxiSocial;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.adapter.TripListAdapter;
import com.jalrono.mypnrlib.adapter.TripListAdapter.NoUpcomingItem;
import com.jalrono.mypnrlib.adapter.TripListAdapter.TravelHeader;
import com.jalrono.mypnrlib.adapter.TripListAdapter.TravelItem;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.dialog.SmsUsageConsentDialogFragment;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.flight.FlightItinerary;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.dao.Dao;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TripListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<TravelItinerary>> {

    /**
     * Preference key for whether the Previous Trips header is expanded. It is kept in the default
     * SharedPreferences, so the choice survives restarts: header clicks write it and
     * refreshListView reads it.
     */
    private static final String KEY_IS_HEADER_EXPANDED = "KEY_IS_HEADER_EXPANDED";

    public static final String TAG = TripListFragment.class.getSimpleName();

    /**
     * Item id of the reload entry; the debug login entry uses the literal id 3 instead of a
     * constant.
     */
    private static final int MENU_RELOAD = 1;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView lvTrips;

    private TripListAdapter adapter;

    /**
     * The hosting activity, cast in onCreateView; it stays null when the activity does not
     * implement Callbacks, and showTripDetail then does nothing.
     */
    private Callbacks callbacks;

    public static TripListFragment newInstance() {
        return new TripListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.pnr_fragment_trip_list, container, false);
        lvTrips = (ListView) view.findViewById(R.id.lv_trips);
        // The adapter is only attached in onViewCreated, after the header and footer views are
        // added, because older Android versions require addHeaderView before setAdapter.
        adapter = new TripListAdapter(getActivity(), new ArrayList<>());
        try {
            // A failed cast is caught and logged, so a host without Callbacks still shows the list
            // but trip taps open nothing.
            callbacks = (Callbacks) getActivity();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the dialog is shown and accepted, smsUsageConsentDialogFragmentCallbacks starts the
        // SMS permission request.
        MyPNR.getInstance().showSmsUsageConsentDialogIfRequired(getActivity(),
                smsUsageConsentDialogFragmentCallbacks);

        // Both receivers live as long as the view: they are registered here and unregistered in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tripsUpdatedReceiver,
                new IntentFilter("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serviceStatusReceiver,
                new IntentFilter("com.jalrono.mypnrlib.BROADCAST_SERVICE_STATUS"));

        // A 5dp non-selectable spacer above the first row. List positions count this row, so the
        // click listeners index the adapter with id rather than position.
        View headerView = new View(getActivity());
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) CommonUtils.scaleByDensity(5.0F, getActivity())));
        lvTrips.addHeaderView(headerView, null, false);

        // An empty 70dp non-selectable footer that leaves space below the last row.
        View footerView = new LinearLayout(getActivity());
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) CommonUtils.scaleByDensity(70.0F, getActivity())));
        lvTrips.addFooterView(footerView, null, false);

        lvTrips.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(-7971968, -947945);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh");
                // The spinner is already showing when this fires; syncAndReload turns it off on
                // the paths that do not start an SMS reload.
                syncAndReload();
            }
        });
        lvTrips.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Pull-to-refresh works only while list position 0 (the spacer header) is the
                // first visible row, so pulling down mid-list scrolls the list instead of starting
                // a reload.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0);
            }
        });

        lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Clicking the Previous Trips header toggles it. Collapsing removes the rows below
                // it in place, while expanding rebuilds the whole list.
                if (adapter.getItem((int) id) instanceof TravelHeader) {
                    final TravelHeader header = (TravelHeader) adapter.getItem((int) id);
                    header.setFromHeaderClick(true);
                    if (header.isExpanded()) {
                        // Collapse: first scroll back to the top over 200ms, then after the same
                        // 200ms mark the header collapsed, persist that and drop the past-trip
                        // rows.
                        lvTrips.smoothScrollToPositionFromTop(0,
                                CommonUtils.dpToPx(getActivity(), 10), 200);
                        lvTrips.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                header.setExpanded(false);
                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .edit()
                                        .putBoolean(KEY_IS_HEADER_EXPANDED, false)
                                        .apply();
                                // Removes from the end back to just after the header, so each
                                // remaining index stays valid. For example, with the header at
                                // index 3 and 6 rows, rows 5 and 4 are removed.
                                for (int i = adapter.getCount() - 1; i > (int) id; i--) {
                                    adapter.remove(adapter.getItem(i));
                                }
                            }
                        }, 200);
                    } else {
                        // The preference must be written before refreshListView, which reads it to
                        // decide whether to append past trips. Passing true marks the new header
                        // as coming from a click.
                        header.setExpanded(true);
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean(KEY_IS_HEADER_EXPANDED, true)
                                .apply();
                        refreshListView(true);

                        // The 100ms delay lets the rebuilt list lay out before the clicked header
                        // row scrolls to 10dp from the top.
                        lvTrips.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lvTrips.smoothScrollToPositionFromTop(position,
                                        CommonUtils.dpToPx(getActivity(), 10), 200);
                            }
                        }, 100);
                    }
                } else if (adapter.getItem((int) id) instanceof TravelItem) {
                    // A trip row opens its details through showTripDetail; NoUpcomingItem rows do
                    // nothing on click.
                    TravelItem travelItem = (TravelItem) adapter.getItem((int) id);
                    TravelItinerary itinerary = travelItem.getItinerary();
                    showTripDetail(itinerary);
                }
            }
        });
        lvTrips.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press puts one trip row into menu mode and takes every other row out of
                // it, redrawing only the rows that changed.
                TripListAdapter.Item item = adapter.getItem((int) id);
                if (item instanceof TravelItem) {
                    // first set all other long click triggered menu view to false
                    TravelItem otherLongClickTriggeredItem = null;
                    for (TripListAdapter.Item i : (List<TripListAdapter.Item>) adapter.getList()) {
                        // Only one other row can be in menu mode, because this handler leaves at
                        // most one set at a time; it is remembered so its view can be redrawn too.
                        if (!i.equals(item) && i instanceof TravelItem && ((TravelItem) i).isMenuMode()) {
                            ((TravelItem) i).setIsMenuMode(false);
                            ((TravelItem) i).setIsFromItemLongClick(true);
                            // set this to provide this back for getView update
                            otherLongClickTriggeredItem = (TravelItem) i;
                        }
                    }
                    // second, set the clicked item to true
                    if (!((TravelItem) item).isMenuMode()) {
                        ((TravelItem) item).setIsMenuMode(true);
                        ((TravelItem) item).setIsFromItemLongClick(true);
                    }
                    // third, call getView for the visible items in the ListView
                    int firstListItemPosition = lvTrips.getFirstVisiblePosition();
                    int lastListItemPosition = lvTrips.getLastVisiblePosition();

                    // Re-binds only the visible rows that changed, by calling getView with their
                    // existing child views, instead of redrawing the whole list. The child index
                    // is the list position minus the first visible position: for example, position
                    // 4 with first visible 2 is child 2.
                    for (int i = firstListItemPosition; i <= lastListItemPosition ; i++) {
                        if (item == lvTrips.getItemAtPosition(i) || otherLongClickTriggeredItem == lvTrips.getItemAtPosition(i)) {
                            View v = lvTrips.getChildAt(i - firstListItemPosition);
                            lvTrips.getAdapter().getView(i, v, lvTrips);
                        }
                    }
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        // Shows what the database holds right away, before the slower status update finishes.
        refreshListView(false);
        // Updates the active trips' status in the background; onLoadFinished shows the result.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds on each start, so trips changed while the fragment was stopped appear.
        refreshListView(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears any spinner left running when the screen is left during a reload.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Rebuilds every row. Active trips come first, in sorted order. If any past trip without
     * requiresUserData exists, the list adds a NoUpcomingItem (only when no active trip exists),
     * then one header, then, when expanded, the past trips in reverse sorted order. New TravelItem
     * objects are created each time, so any menu mode is lost.
     */
    public void refreshListView(boolean fromHeaderClick) {
        List<TravelItinerary> itineraries = new ArrayList<>();

        try {
            List<TravelItinerary> travelItineraries = new ArrayList<>();
            // The filtered list is only filled after both queries succeed, so a SQLException from
            // either one leaves the list empty and shows the no-trips view.
            travelItineraries.addAll(OrmDatabaseHelper.getInstance(getActivity())
                    .getFlightItineraryDao().queryForEq(
                            "deleted",
                            false));
            travelItineraries.addAll(OrmDatabaseHelper.getInstance(getActivity())
                    .getTrainItineraryDao().queryForEq(
                            "deleted",
                            false));
            // Valid trains and flights are kept. An invalid trip is kept only if it is a flight
            // that requires user data, and such a flight appears only while active, because the
            // past-trip loop skips it.
            for (TravelItinerary itinerary : travelItineraries) {
                if (itinerary.isValid()) {
                    if (itinerary instanceof TrainItinerary) {
                        itineraries.add(itinerary);
                    } else if (itinerary instanceof FlightItinerary) {
                        itineraries.add(itinerary);
                    }
                } else {
                    if (itinerary instanceof FlightItinerary && itinerary.requiresUserData()) {
                        itineraries.add(itinerary);
                    }
                }
            }
            // Sorted by TravelItinerary's natural ordering. Both the active rows and the reversed
            // past rows depend on this order.
            Collections.sort(itineraries);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Cleared only after the database read, so the old rows stay until new data is ready.
        adapter.clear();

        boolean isUpcomingPresent = false;
        for (TravelItinerary itinerary : itineraries) {
            if (itinerary.isActive()) {
                isUpcomingPresent = true;
                TravelItem travelItem = new TravelItem();
                travelItem.setItinerary(itinerary);
                adapter.add(travelItem);
            }
        }

        boolean isHeaderExpanded = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            isHeaderExpanded = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getBoolean(KEY_IS_HEADER_EXPANDED, false);
        }
        // A reversed copy puts the past trips in the opposite order to the active ones. For
        // example, past trips sorted A, B, C show as C, B, A.
        List<TravelItinerary> reversedItineraries = new ArrayList<>(itineraries);
        Collections.reverse(reversedItineraries);
        boolean isPreviousHeaderAdded = false;
        boolean isNoUpcomingItemAdded = false;
        for (TravelItinerary itinerary : reversedItineraries) {
            if (itinerary.isActive()) {
                continue;
            }
            if (itinerary.requiresUserData()) {
                continue;
            }
            // NoUpcomingItem is added at most once and only when a past trip exists, so with no
            // trips at all the adapter stays empty and rl_no_trips is shown.
            if (!isUpcomingPresent && !isNoUpcomingItemAdded) {
                NoUpcomingItem noUpcomingItem = new NoUpcomingItem();
                adapter.add(noUpcomingItem);
                isNoUpcomingItemAdded = true;
            }
            if (!isPreviousHeaderAdded) {
                TravelHeader header = new TravelHeader();
                header.setHeader("Previous Trips");
                // The header starts in the persisted expansion state. When collapsed, the loop
                // below adds only this header and no past rows.
                header.setExpanded(isHeaderExpanded);
                header.setFromHeaderClick(fromHeaderClick);
                adapter.add(header);
                isPreviousHeaderAdded = true;
            }
            if (isHeaderExpanded) {
                TravelItem travelItem = new TravelItem();
                travelItem.setItinerary(itinerary);
                adapter.add(travelItem);
            }
        }
        // The count is 0 only when no active trip and no past trip without requiresUserData
        // exists.
        if (adapter.getCount() == 0) {
            getView().findViewById(R.id.rl_no_trips).setVisibility(View.VISIBLE);
            lvTrips.setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.rl_no_trips).setVisibility(View.GONE);
            lvTrips.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<List<TravelItinerary>> onCreateLoader(int id, Bundle args) {
        // The only loader this fragment starts, with id 0.
        return new UpdatePNRStatusLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<TravelItinerary>> loader, List<TravelItinerary> data) {
        // The loader has stored the updated trips: the list is rebuilt from the database, so the
        // header and the past trips stay.
        refreshListView(false);
    }

    @Override
    public void onLoaderReset(Loader<List<TravelItinerary>> loader) {

    }

    /**
     * A static nested class holds no reference to the fragment, and the loader keeps the
     * application context, so the background work does not hold on to the fragment or activity.
     */
    public static class UpdatePNRStatusLoader extends AsyncTaskLoader<List<TravelItinerary>> {

        public UpdatePNRStatusLoader(Context context) {
            super(context);
        }

        @Override
        public List<TravelItinerary> loadInBackground() {

            // Unlike refreshListView, this keeps only trips that are both valid and active, since
            // only those are refreshed.
            List<TravelItinerary> itineraries = new ArrayList<>();
            try {
                List<TravelItinerary> travelItineraries = new ArrayList<>();
                travelItineraries.addAll(OrmDatabaseHelper.getInstance(getContext())
                        .getFlightItineraryDao().queryForEq(
                                "deleted",
                                false));
                travelItineraries.addAll(OrmDatabaseHelper.getInstance(getContext())
                        .getTrainItineraryDao().queryForEq(
                                "deleted",
                                false));
                for (TravelItinerary itinerary : travelItineraries) {
                    if (itinerary.isValid() && itinerary.isActive()) {
                        itineraries.add(itinerary);
                    }
                }
                Collections.sort(itineraries);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Trains are updated only when confirmed; flights are updated every time. API and
            // parse errors are logged per trip, and the loop goes on to the next trip.
            for (TravelItinerary itinerary : itineraries) {
                try {
                    if (itinerary instanceof TrainItinerary) {
                        if (((TrainItinerary) itinerary).isConfirmed()) {
                            ProviderFactory.getGenericTrainProvider()
                                    .updateTripDetails(getContext(), (TrainItinerary) itinerary);
                        }
                    } else if (itinerary instanceof FlightItinerary) {
                        ProviderFactory.getGenericFlightProvider()
                                .updateTripDetails(getContext(), (FlightItinerary) itinerary);
                    }
                } catch (TripApiException e) {
                    Log.e(TAG, e.getMessage());
                } catch (TripParseException e) {
                    Log.e(TAG, e.getMessage());
                }
                // Logged for every trip in the loop, whether or not its update succeeded.
                Log.i(TAG, "update trip pnr " + itinerary.getPnr());
            }

            // Every trip from the first loop is written back, even one whose update failed. A
            // SQLException is printed for that trip only, and the remaining trips are still
            // written.
            for (TravelItinerary itinerary : itineraries) {
                try {
                    if (itinerary instanceof FlightItinerary) {
                        OrmDatabaseHelper.getInstance(getContext()).getFlightItineraryDao()
                                .update((FlightItinerary) itinerary);
                    } else if (itinerary instanceof TrainItinerary) {
                        OrmDatabaseHelper.getInstance(getContext()).getTrainItineraryDao()
                                .update((TrainItinerary) itinerary);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // onLoadFinished ignores this list and reloads from the database, so it only signals
            // that the writes are done.
            return itineraries;
        }
    }

    private SmsUsageConsentDialogFragment.Callbacks smsUsageConsentDialogFragmentCallbacks =
            new SmsUsageConsentDialogFragment.Callbacks() {
        @Override
        public void onAccept() {
            // Dexter allows one request at a time. An ongoing request is resumed with the same
            // listener rather than a second one being started.
            if (Dexter.isRequestOngoing()) {
                Dexter.continuePendingRequestsIfPossible(smsPermissionListener);
            } else {
                Dexter.checkPermissions(smsPermissionListener,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS);
            }
        }

        @Override
        public void onDecline() {
        }
    };

    private BroadcastReceiver serviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive " + intent.getAction());
            // A missing extra counts as false, so only a broadcast that reports parsing complete
            // stops the spinner.
            boolean parsingComplete = intent.getBooleanExtra("com.jalrono.mypnrlib.KEY_PARSING_COMPLETED", false);
            if (parsingComplete) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private BroadcastReceiver tripsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive " + intent.getAction());
            // refreshListView reaches getView(), so it runs only while the fragment is attached
            // and has a view.
            if (!isDetached() && getView() != null) {
                refreshListView(false);
            }
        }
    };

    /**
     * Three outcomes. If SMS parsing is unavailable, or there is no network, the spinner stops and
     * nothing loads. Otherwise the user may be asked about deleted trips first, and then MyPNR
     * parses SMS; the serviceStatusReceiver stops the spinner when parsing completes.
     */
    public void syncAndReload() {
        if (!MyPNR.getInstance().isSmsParsingAvailable()) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (!NetworkUtils.isConnected(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // check for existence of deleted trips and if yes, show confirmation to user
            List<TrainItinerary> deletedTrainItineraries = new ArrayList<>();
            List<FlightItinerary> deletedFlightItineraries = new ArrayList<>();
            boolean isAnyDeletedFound = false;
            try {
                // Only deleted trips that still have smsText count, since those are the ones a
                // restore can bring back. The flight query is skipped once a train match is found,
                // because one match is enough to ask.
                deletedTrainItineraries.addAll(OrmDatabaseHelper.getInstance(getActivity())
                        .getTrainItineraryDao().queryBuilder().where().eq("deleted", true)
                        .and().isNotNull("smsText")
                        .query());
                if (!deletedTrainItineraries.isEmpty()) {
                    isAnyDeletedFound = true;
                }
                if (!isAnyDeletedFound) {
                    deletedFlightItineraries.addAll(OrmDatabaseHelper.getInstance(getActivity())
                            .getFlightItineraryDao().queryBuilder().where().eq("deleted", true)
                            .and().isNotNull("smsText")
                            .query());
                    if (!deletedFlightItineraries.isEmpty()) {
                        isAnyDeletedFound = true;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Yes restores the trips and then reloads, No reloads without restoring, and
            // cancelling the dialog stops the spinner without reloading.
            if (isAnyDeletedFound) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.confirm_restore_deleted_trips);
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreDeletedTrips();
                        // now sync and reload
                        swipeRefreshLayout.setRefreshing(true);
                        MyPNR.getInstance().loadTripsFromSms();
                    }
                });
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // now sync and reload
                        swipeRefreshLayout.setRefreshing(true);
                        MyPNR.getInstance().loadTripsFromSms();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                alertDialog.create().show();

            } else {
                // no deleted
                swipeRefreshLayout.setRefreshing(true);
                MyPNR.getInstance().loadTripsFromSms();
            }

            // Tracked both when the dialog is shown and on a direct reload, with the host
            // activity's class name as the source.
            String source = getActivity().getClass().getSimpleName();
            JalronoTracker.getInstance().trackSimpleEvent(getActivity(), source, "Reload SMS");
        }
    }

    // restore all deleted trips that still have their original smsText
    private void restoreDeletedTrips() {
        // Queries again rather than reuse syncAndReload's lists, which may hold only train
        // results. Each matching train and flight row is undeleted and updated on its own, and the
        // isDeleted check repeats the query filter.
        try {
            // train itineraries
            Dao<TrainItinerary, Integer> trainItineraryDao = OrmDatabaseHelper
                    .getInstance(getActivity()).getTrainItineraryDao();
            List<TrainItinerary> deletedTrainItineraries = trainItineraryDao.queryBuilder()
                    .where().eq("deleted", true).and()
                    .isNotNull("smsText").query();
            for (TrainItinerary itinerary : deletedTrainItineraries) {
                if (itinerary.isDeleted()) {
                    // restore
                    itinerary.setDeleted(false);
                    trainItineraryDao.update(itinerary);
                }
            }

            // flight itineraries
            Dao<FlightItinerary, Integer> flightItineraryDao = OrmDatabaseHelper
                    .getInstance(getActivity()).getFlightItineraryDao();
            List<FlightItinerary> deletedFlightItineraries = flightItineraryDao.queryBuilder()
                    .where().eq("deleted", true).and()
                    .isNotNull("smsText").query();
            for (FlightItinerary itinerary : deletedFlightItineraries) {
                if (itinerary.isDeleted()) {
                    // restore
                    itinerary.setDeleted(false);
                    flightItineraryDao.update(itinerary);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The reload title depends on the mode: BOTH gives "Reload SMS", any other mode gives
        // "Reload & Sync".
        String reloadString = MyPNR.getInstance().getMode() == MyPNR.Mode.BOTH ?
                "Reload SMS" :
                "Reload & Sync";
        menu.add(0, MENU_RELOAD, 1, reloadString);
        // Only debuggable builds get the login item with id 3; onPrepareOptionsMenu sets its title
        // from the login state.
        if (AppInfo.isDebuggable(getActivity())) {
            menu.add(0, 3, 3, "Login");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Null in non-debuggable builds, where the item was never added.
        MenuItem loginItem = menu.findItem(3);
        if (loginItem != null) {
            if (IxiSocial.getInstance().isLoggedIn()) {
                loginItem.setTitle("Logout");
            } else {
                loginItem.setTitle("Login");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RELOAD:
                // Without SMS parsing the consent dialog is shown instead. Accepting it leads
                // through the permission check back to syncAndReload.
                if (MyPNR.getInstance().isSmsParsingAvailable()) {
                    syncAndReload();
                } else {
                    showSmsUsageConsentDialog();
                }
                return true;
            case 3:
                if (!IxiSocial.getInstance().isLoggedIn()) {
                    IxiAuth.getInstance().showLoginFragment(getActivity(),
                            null, new LoginFragment.LoginCallback() {
                        @Override
                        public void onLoginSuccessFull() {
                            getActivity().invalidateOptionsMenu();
                        }

                        public void onLoginError() {
                        }

                        @Override
                        public void onLoginCancelled() {
                        }
                    });
                } else {
                    IxiSocial.getInstance().logout();
                    getActivity().invalidateOptionsMenu();
                }
                // The login branch returns the superclass result rather than true.
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private MultiplePermissionsListener smsPermissionListener = new MultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            // Grant saves the always-use-SMS setting and reloads straight away. Denial saves the
            // opposite and shows a snackbar with a shortcut to settings.
            if (report.areAllPermissionsGranted()) {
                MyPNR.getInstance().setUseSmsParsingServiceAlways(true);
                syncAndReload();
            } else {
                MyPNR.getInstance().setUseSmsParsingServiceAlways(false);
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        "Automatic Trip Organization requires SMS permission.",
                        Snackbar.LENGTH_LONG)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the system details page for this app's own package, where
                                // the user can grant the SMS permissions.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getActivity().getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                        .show();
            }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            // No rationale is shown; the request just continues to the system prompt.
            token.continuePermissionRequest();
        }
    };

    @Override
    public void onResume() {
        // Redraws the rows on resume so they reflect the menu mode that onPause cleared.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onPause() {
        // No trip row stays in menu mode after the screen is left.
        for (TripListAdapter.Item item : (List<TripListAdapter.Item>) adapter.getList()) {
            if (item instanceof TravelItem) {
                ((TravelItem) item).setIsMenuMode(false);
                ((TravelItem) item).setIsFromItemLongClick(false);
            }
        }
        super.onPause();
    }

    protected void showTripDetail(TravelItinerary itinerary) {
        if (callbacks != null) {
            // A flight that still requires user data asks for PNR details instead of opening its
            // detail view.
            if (itinerary instanceof FlightItinerary && itinerary.requiresUserData()) {
                callbacks.onFlightPnrDetailsRequired((FlightItinerary) itinerary);
            }
            else if (itinerary instanceof FlightItinerary) {
                callbacks.onDisplayFlightDetails((FlightItinerary) itinerary);
            } else if (itinerary instanceof TrainItinerary) {
                callbacks.onDisplayTrainDetails((TrainItinerary) itinerary);
            }
        }
    }

    public void showSmsUsageConsentDialog() {
        MyPNR.getInstance().showSmsUsageConsentDialog(getActivity(),
                smsUsageConsentDialogFragmentCallbacks);
    }

    /**
     * The hosting activity implements this to open the screen for a tapped trip.
     */
    public interface Callbacks {
        void onFlightPnrDetailsRequired(FlightItinerary flightItinerary);

        void onDisplayFlightDetails(FlightItinerary flightItinerary);

        void onDisplayTrainDetails(TrainItinerary trainItinerary);
    }

    @Override
    public void onDestroyView() {
        // Matches the registrations in onViewCreated, so no receiver calls into this fragment
        // after its view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tripsUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                serviceStatusReceiver);
        super.onDestroyView();
    }

}
