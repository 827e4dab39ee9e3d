/*
 * Shows one train booking (stations, times, fare, platforms, WiFi, chart and delay state,
 * passengers, cancellation charge) and offers share, SMS, notify, delete and station-alarm menu
 * actions. The trip comes serialized in the arguments, is read once in onCreate into mTrip, and is
 * rendered as soon as the view is built. onCreateView then starts a status-update loader when the
 * trip is active and its last sync is missing or older than fifteen minutes, and always starts a
 * cover-image-id loader for the deboarding station. Each render also starts a confirmation-chance
 * loader for unconfirmed passengers. A successful update is persisted, re-rendered and announced
 * with a local broadcast. The host receives cover ids and cancellation requests through Callbacks.
 */
package com.jalrono.mypnrlib.fragment;

import android.app.ProgressDialog;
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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.activity.GenericWebViewActivity;
import com.jalrono.lib.components.promotion.ads.loader.CrossSellLoader;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.FontLoader;
import com.jalrono.lib.utils.LineSeparators;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.common.UrlBuilder;
import com.jalrono.mypnrlib.crosspromotion.fragment.CrossSellNativeAdFragment;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.helper.ItineraryHelper;
import com.jalrono.mypnrlib.helper.StationAlarmHelper;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;
import com.jalrono.mypnrlib.model.PNRStatusEnum;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.model.train.TrainPax;
import com.jalrono.mypnrlib.pnrprediction.loader.PnrPredictionLoader;
import com.jalrono.mypnrlib.pnrprediction.model.PnrPredictionRequest;
import com.jalrono.mypnrlib.pnrprediction.model.PnrPredictionResponse;
import com.jalrono.mypnrlib.pnrprediction.util.PnrPredictionHelper;
import com.jalrono.mypnrlib.util.MyPNRLibUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Needs TRIP_INFO in its arguments before onCreate runs, because onCreate reads the argument
 * bundle without a null check; newInstance builds that bundle.
 */
public class TrainPnrDetailFragment extends Fragment {

  public static final String TAG = TrainPnrDetailFragment.class.getSimpleName();
  public static final String CANONICAL_NAME = TrainPnrDetailFragment.class.getCanonicalName();

  /**
   * Loader ids must stay distinct within this fragment's LoaderManager, because restartLoader
   * replaces any loader already registered under the same id.
   */
  private static final int ID_LOADER_UPDATE_TRIP = 1;
  private static final int ID_LOADER_PNR_PREDICTION = 2;
  private static final int ID_LOADER_TRAIN_COVER_IMAGE = 3;
  public static final int ID_LOADER_LAT_LNG = 4;

  /**
   * Bundle keys used to hand inputs to the loaders' onCreateLoader methods.
   */
  private static final String KEY_PNR_PREDICTION_REQUEST = "KEY_PNR_PREDICTION_REQUEST";
  private static final String KEY_TRIP = "KEY_TRIP";
  private static final String KEY_RAILWAY_CODE = "KEY_RAILWAY_CODE";
  public static final String KEY_STATION_CODE = "KEY_STATION_CODE";

  /**
   * Each menu id is also passed as the order value in menu.add, so items are laid out in ascending
   * id order.
   */
  private static final int ID_MENU_STATION_ALARM_OFF = 100;
  private static final int ID_MENU_STATION_ALARM_ON = 101;
  private static final int ID_MENU_REFRESH = 102;
  private static final int ID_MENU_SHOW_SMS = 103;
  private static final int ID_MENU_SHARE = 104;
  private static final int ID_MENU_NOTIFICATION_ENABLED = 105;
  private static final int ID_MENU_DELETE = 106;

  /**
   * Argument key under which newInstance stores the itinerary and onCreate reads it back.
   */
  public static final String TRIP_INFO = "com.jalrono.mypnr.TRIP";

  /**
   * 15 * 60 * 1000 = 900,000 ms; a sync older than this makes onCreateView start an automatic
   * status update.
   */
  private static final long FIFTEEN_MINUTES_MILLIS = 15 * 60 * 1000;

  /**
   * Assigned from the arguments in onCreate. The update loader's result is rendered but never
   * assigned here, so sharing, menus and delete act on this reference.
   */
  private TrainItinerary mTrip;
  // ************************* Views ***********************************//
  private LinearLayout passengerListContainer;
  private TextView mTripTrainName;
  private TextView mTripTrainNo;
  private TextView tvFare;
  private TextView mTripSrc;
  private TextView mTripDest;
  private TextView mTripDepart;
  private TextView tvDepartPlatform;
  private TextView mTripArrive;
  private TextView tvArrivePlatform;
  private TextView tvWifiDetails;
  private TextView mTripDelay;
  private TextView mTripChartStatus;
  private TextView mLastChecked;
  private TextView srcStnDate, destnStnDate;
  private TextView mTripClass;
  private TextView mBoardingCity, mDeboardingCity;

  private ImageView mTrainIcon;

  private TextView serailNoLbl;
  private TextView bookingStatusLbl;
  private TextView currentStatusLbl;
  private TextView coachPositionLbl;

  /**
   * Built in onCreate for mTrip; its callbacks toast, close the progress dialog and rebuild the
   * menu so the alarm icon matches isAlarmSet().
   */
  private StationAlarmHelper stationAlarmHelper;
  /**
   * Shown after the alarm is confirmed and dismissed by the helper's enabled or error callback;
   * set back to null after dismissal.
   */
  private ProgressDialog progressDialog;
  /**
   * Custom action view for the Refresh item; it is inflated in onCreate because
   * onCreateOptionsMenu attaches it and the update loader spins its image.
   */
  private View refreshActionItem;
  private TextView mTripTrainOriginStnCode;
  private TextView mTripTrainDstStnCode;
  /**
   * May stay null; every use checks it, so without setCallbacks the cover id and cancellation taps
   * are dropped.
   */
  private Callbacks callbacks;

  /**
   * Stores the itinerary as a Serializable argument so the fragment can be rebuilt from its
   * arguments alone.
   */
  public static TrainPnrDetailFragment newInstance(TrainItinerary trainItinerary) {
    TrainPnrDetailFragment trainPnrDetailFragment = new TrainPnrDetailFragment();
    Bundle args = new Bundle();
    args.putSerializable(TRIP_INFO, trainItinerary);
    trainPnrDetailFragment.setArguments(args);
    return trainPnrDetailFragment;
  }

  /**
   * Does nothing while mTrip is null, that is before onCreate has read the arguments.
   */
  public void sharePNR(Context context) {
    if (mTrip != null) {
      shareStatus(context, mTrip);
    }
  }

  /**
   * Builds a plain-text summary and opens a share chooser, then tracks the event and syncs the
   * trip off the main thread. Scheduled times appear only when present. Each passenger yields a
   * line such as "PAX1: seat -> status", with the arrow only when both parts are non-empty; a
   * status alone gives "PAX1: status", and neither gives "PAX1: ". The text ends with a share URL
   * built from the PNR.
   */
  public static void shareStatus(final Context context, final TrainItinerary trip) {
    StringBuilder body = new StringBuilder();
    body.append("PNR ").append(trip.getPnr());
    body.append(LineSeparators.LINE_SEPARATOR);
    body.append(trip.getTrainNumber() + " " + trip.getTrainName());
    body.append(LineSeparators.LINE_SEPARATOR);
    body.append(trip.getBoardingStationName() + " (" + trip.getBoardingStationCode() + ")").
        append(" - ").
        append(trip.getDeboardingStationName() + " (" + trip.getDeboardingStationCode() + ")");
    body.append(LineSeparators.LINE_SEPARATOR);
    body.append(LineSeparators.LINE_SEPARATOR);
    if (trip.getScheduledBoardTime() != null) {
      String scheduledAt = "dd MMMM HH:mm";
      // Times are formatted in the Asia/Kolkata zone whatever the device zone, giving for example
      // "05 March 14:30".
      String departText = DateUtils.formatDate(trip.getScheduledBoardTime(), scheduledAt, "Asia/Kolkata");
      body.append("Depart: ").append(departText);
      body.append(LineSeparators.LINE_SEPARATOR);

    }
    if (trip.getScheduledDeboardTime() != null) {
      String arriveText = DateUtils.formatDate(trip.getScheduledDeboardTime(), "dd MMMM HH:mm", "Asia/Kolkata");
      body.append("Arrive: ").append(arriveText);
      body.append(LineSeparators.LINE_SEPARATOR);

    }
    body.append(LineSeparators.LINE_SEPARATOR);
    for (int i = 0; i < trip.getPassengers().size(); i++) {
      // The passenger collection is copied into a list so it can be indexed; the numbering follows
      // that collection's iteration order.
      TrainPax passenger = new ArrayList<>(trip.getPassengers()).get(i);
      body.append("PAX").append(i + 1).append(": ");
      if (StringUtils.isNotEmpty(passenger.getSeat())) {
        body.append(passenger.getSeat());
      }
      if (StringUtils.isNotEmpty(passenger.getStatus())) {
        if (StringUtils.isNotEmpty(passenger.getSeat())) {
          body.append(" -> ");
        }
        body.append(passenger.getStatus());
      }
      body.append(LineSeparators.LINE_SEPARATOR);

    }
    body.append(LineSeparators.LINE_SEPARATOR);
    body.append("More Info: ").
        append(MyPNRLibUtils.getTrainTripShareUrl(trip.getPnr()));

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");

    // Subject uses the embark city, falling back to the arrive station name when the city is
    // empty.
    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
        "Trip to " + (StringUtils.isNotEmpty(trip.getTrainEmbarkCity()) ?
            trip.getTrainEmbarkCity() : trip.getArriveStationName()));
    shareIntent.putExtra(Intent.EXTRA_TEXT, body.toString());


    // When no activity can handle the chooser the exception is swallowed, and tracking and the
    // background sync still run.
    try {
      context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    } catch (ActivityNotFoundException e) {
    }

    JalronoTracker.getInstance().trackEvent(context, context.getClass().getSimpleName(), "share_train_pnr", "trip", trip.getPnr());

    // sendTrip runs on a background thread; the task keeps the given context until it finishes.
    new AsyncTask<TrainItinerary, Void, Void>() {
      @Override
      protected Void doInBackground(TrainItinerary... params) {
        new TripSyncHelper(context).sendTrip(params[0]);
        return null;
      }
    }.execute(trip);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Inflated without a parent, since the menu item later takes it as its action view; the click
    // starts the same refresh as the menu.
    refreshActionItem = LayoutInflater.from(getActivity()).inflate(R.layout.action_refresh, null);
    refreshActionItem.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        refreshStatus();
      }
    });

    mTrip = (TrainItinerary) getArguments().getSerializable(TRIP_INFO);
    stationAlarmHelper = new StationAlarmHelper(getActivity(), mTrip);
    // Enabled shows a toast, records an event, closes the progress dialog and rebuilds the menu;
    // disabled toasts and rebuilds the menu; error toasts and closes the dialog without a menu
    // rebuild.
    stationAlarmHelper.setCallbacks(new StationAlarmHelper.Callbacks() {
      @Override public void onStationAlarmEnabled() {
        SuperToast.create(getActivity(), "Alarm set for " + mTrip.getDeboardingStationName(), SuperToast.Duration.MEDIUM, Style.getStyle(Style.GRAY, SuperToast.Animations.FLYIN)).show();
        JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(), "train_alarm_created");
        hideProgressDialog();
        getActivity().invalidateOptionsMenu();
      }

      @Override public void onStationAlarmDisabled() {
        SuperToast.create(getActivity(), "Alarm off", SuperToast.Duration.MEDIUM, Style.getStyle(Style.GRAY, SuperToast.Animations.FLYIN)).show();
        getActivity().invalidateOptionsMenu();
      }

      @Override public void onError() {
        SuperToast.create(getActivity(), "Alarm off", SuperToast.Duration.MEDIUM, Style.getStyle(Style.GRAY, SuperToast.Animations.FLYIN)).show();
        hideProgressDialog();
      }
    });
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Lets onCreateOptionsMenu and onPrepareOptionsMenu contribute this fragment's items.
    setHasOptionsMenu(true);

    View rootView = inflater.inflate(R.layout.pnr_fragment_train_pnr_detail, null);
    findAllViewsById(rootView);
    // Views are bound and the stored trip is rendered before any loader starts, so cached data
    // shows at once.
    renderTripDetails(rootView, mTrip);

    // Auto-refresh rule: the trip must be active and not canceled, and lastUpdated must be null or
    // more than 900,000 ms old. For example a sync 20 minutes ago (1,200,000 ms) triggers a load,
    // while one 10 minutes ago does not.
    boolean isReady = !mTrip.isCanceled() && mTrip.isActive();
    if (isReady &&
        (mTrip.getLastUpdated() == null || (mTrip.getLastUpdated() != null &&
            (System.currentTimeMillis() - mTrip.getLastUpdated().getTime()) > FIFTEEN_MINUTES_MILLIS))) {
      mLastChecked.setText(R.string.checking_status);
      Bundle bundle = new Bundle();
      bundle.putSerializable(KEY_TRIP, mTrip);
      // AsyncTaskLoader does not begin work unless forceLoad is called, because the loaders shown
      // here do not override onStartLoading.
      getLoaderManager().restartLoader(ID_LOADER_UPDATE_TRIP, bundle, loaderCallbacks).forceLoad();
    }

    // The cover image lookup uses the deboarding station code and runs for every trip, active or
    // not.
    Bundle coverImageBundle = new Bundle();
    coverImageBundle.putString(KEY_RAILWAY_CODE, mTrip.getDeboardingStationCode());
    getLoaderManager().restartLoader(ID_LOADER_TRAIN_COVER_IMAGE, coverImageBundle, trainCoverImageCallback).forceLoad();

    // Rebuilds the menu so Refresh, SMS and alarm items reflect the trip just loaded.
    getActivity().supportInvalidateOptionsMenu();

    // The cross-sell ad is added only when both station codes are non-blank. It counts as
    // waitlisted when the trip is neither confirmed nor canceled, takes its ad unit id from remote
    // config with an empty default, and is committed with state loss allowed so a late commit does
    // not throw.
    if (StringUtils.isNotBlank(mTrip.getBoardingStationCode()) && StringUtils.isNotBlank(mTrip.getDeboardingStationCode())) {
      CrossSellLoader.Params params = new CrossSellLoader.Params("R", mTrip.getBoardingStationCode(), mTrip.getDeboardingStationCode(), mTrip.getFareClass(), mTrip.getJourneyDate());
      params.setWaitlisted(!mTrip.isConfirmed() && !mTrip.isCanceled());
      CrossSellNativeAdFragment crossSellNativeAdFragment = CrossSellNativeAdFragment.newInstance(RemoteConfig.getString("ads_TrainPnrDetailActivity_NATIVE", ""), params);
      getChildFragmentManager()
          .beginTransaction()
          .replace(R.id.fl_native_ad_container, crossSellNativeAdFragment, CrossSellNativeAdFragment.CANONICAL_NAME)
          .commitAllowingStateLoss();
    }

    return rootView;
  }

  /**
   * Writes the notify flag to the database at once; a SQLException is only printed, leaving the
   * in-memory flag and the stored row out of step.
   */
  private void updateTripNotification(boolean notify) {
    mTrip.setNotify(notify);
    try {
      OrmDatabaseHelper.getInstance(getActivity()).getTrainItineraryDao().update(mTrip);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Assigns every view field used by rendering and ends by applying fonts, so it must run before
   * renderTripDetails and addCustomFonts.
   */
  private void findAllViewsById(View rootView) {

    passengerListContainer = (LinearLayout) rootView.findViewById(R.id.passenger_list_container);
    mTripTrainName = (TextView) rootView.findViewById(R.id.train_name);
    mTripTrainNo = (TextView) rootView.findViewById(R.id.train_no);
    tvFare = (TextView) rootView.findViewById(R.id.tv_fare);
    mTripSrc = (TextView) rootView.findViewById(R.id.source_stn);
    mTripDest = (TextView) rootView.findViewById(R.id.destination_stn);
    mTripDepart = (TextView) rootView.findViewById(R.id.departText);
    tvDepartPlatform = (TextView) rootView.findViewById(R.id.tv_depart_platform);
    mTripDelay = (TextView) rootView.findViewById(R.id.delayTime);
    mTripArrive = (TextView) rootView.findViewById(R.id.arriveText);
    tvArrivePlatform = (TextView) rootView.findViewById(R.id.tv_arrive_platform);
    tvWifiDetails = (TextView) rootView.findViewById(R.id.tv_wifi_details);
    mTripChartStatus = (TextView) rootView.findViewById(R.id.chartStatus);
    mLastChecked = (TextView) rootView.findViewById(R.id.last_checked);
    serailNoLbl = (TextView) rootView.findViewById(R.id.serial_no_lbl);
    bookingStatusLbl = (TextView) rootView.findViewById(R.id.booking_status_lbl);
    currentStatusLbl = (TextView) rootView.findViewById(R.id.current_status_lbl);
    coachPositionLbl = (TextView) rootView.findViewById(R.id.coach_position_lbl);
    mTripTrainOriginStnCode = (TextView) rootView.findViewById(R.id.tv_trip_train_org_code);
    mTripTrainDstStnCode = (TextView) rootView.findViewById(R.id.tv_trip_train_dst_code);
    srcStnDate = (TextView) rootView.findViewById(R.id.departDate);
    destnStnDate = (TextView) rootView.findViewById(R.id.arriveDate);
    mTripClass = (TextView) rootView.findViewById(R.id.tv_pnr_train_class);
    mBoardingCity = (TextView) rootView.findViewById(R.id.tv_pnr_train_origin);
    mDeboardingCity = (TextView) rootView.findViewById(R.id.tv_pnr_train_dst);
    mTrainIcon = (ImageView) rootView.findViewById(R.id.iv_train_icon);
    addCustomFonts(rootView);
  }

  /**
   * Values, dates and station names get the regular font; labels, the sync text and station codes
   * get the secondary font.
   */
  private void addCustomFonts(View rootView) {
    // assign custom fonts here to text-views
    mTripTrainNo.setTypeface(FontLoader.getFontRegular());
    mTripSrc.setTypeface(FontLoader.getFontRegular());
    mTripDest.setTypeface(FontLoader.getFontRegular());
    mTripDepart.setTypeface(FontLoader.getFontRegular());
    mTripArrive.setTypeface(FontLoader.getFontRegular());
    mTripClass.setTypeface(FontLoader.getFontRegular());
    mTripChartStatus.setTypeface(FontLoader.getFontRegular());
    mTripDelay.setTypeface(FontLoader.getFontRegular());
    mLastChecked.setTypeface(FontLoader.getFontSecondary());
    serailNoLbl.setTypeface(FontLoader.getFontSecondary());
    bookingStatusLbl.setTypeface(FontLoader.getFontSecondary());
    currentStatusLbl.setTypeface(FontLoader.getFontSecondary());
    coachPositionLbl.setTypeface(FontLoader.getFontSecondary());
    mTripTrainOriginStnCode.setTypeface(FontLoader.getFontSecondary());
    mTripTrainDstStnCode.setTypeface(FontLoader.getFontSecondary());
    srcStnDate.setTypeface(FontLoader.getFontRegular());
    destnStnDate.setTypeface(FontLoader.getFontRegular());
    mBoardingCity.setTypeface(FontLoader.getFontRegular());
    mDeboardingCity.setTypeface(FontLoader.getFontRegular());
    ((TextView) rootView.findViewById(R.id.tv_trip_train_depart_lbl)).setTypeface(FontLoader.getFontSecondary());
    ((TextView) rootView.findViewById(R.id.tv_trip_train_arrive_lbl)).setTypeface(FontLoader.getFontSecondary());
  }

  /**
   * Runs with the stored trip when the view is created and again with the updated trip after a
   * successful refresh. Most fields are set only when non-null, so a re-render leaves the earlier
   * text in place for a missing value; the train name alone is cleared.
   */
  private void renderTripDetails(View rootView, final TrainItinerary trip) {
    if (trip.getBoardingStationCode() != null) {
      mTripTrainOriginStnCode.setText(trip.getBoardingStationCode());
    }
    if (trip.getDeboardingStationCode() != null) {
      mTripTrainDstStnCode.setText(trip.getDeboardingStationCode());
    }
    if (trip.getTrainBoardCity() != null) {
      mBoardingCity.setText(trip.getTrainBoardCity());
    }
    if (trip.getTrainEmbarkCity() != null) {
      mDeboardingCity.setText(trip.getTrainEmbarkCity());
    }

    if (trip.getTrainNumber() != null) {
      mTripTrainNo.setText(trip.getTrainNumber());
    }

    if (trip.getTrainName() != null) {
      mTripTrainName.setText(trip.getTrainName());
    } else {
      mTripTrainName.setText("");
    }

    // Fare appears only when positive, prefixed with the rupee sign.
    if (trip.getFare() > 0) {
      tvFare.setText("\u20B9" + trip.getFare());
    }

    if (trip.getBoardingStationName() != null) {
      mTripSrc.setText(trip.getBoardingStationName());
    }

    if (trip.getDeboardingStationName() != null) {
      mTripDest.setText(trip.getDeboardingStationName());
    }

    mTripClass.setText(trip.getFareClassName());

    // Departure shows N/A when the journey date is missing or its Kolkata clock time is exactly
    // 00:00; in that case the date and platform are left as they were.
    if (trip.getJourneyDate() == null || "00:00".equals(DateUtils.formatDate(trip.getJourneyDate(), "HH:mm", "Asia/Kolkata"))) {
      mTripDepart.setText("N/A");
    } else {
      mTripDepart.setText(DateUtils.formatDate(trip.getJourneyDate(), "HH:mm", "Asia/Kolkata"));
      srcStnDate.setText(DateUtils.formatDate(trip.getJourneyDate(), "dd MMM", "Asia/Kolkata"));

      if (trip.getDepartPlatform() != null) {
        tvDepartPlatform.setText("Expected Platform: " + trip.getDepartPlatform());
        tvDepartPlatform.setVisibility(View.VISIBLE);
      }
    }

    // Arrival details appear only when a deboard time exists and the schedule-updated flag is set;
    // otherwise the time reads N/A.
    if (trip.getScheduledDeboardTime() == null || !trip.isScheduleUpdated()) {
      mTripArrive.setText("N/A");
    } else {
      mTripArrive.setText(DateUtils.formatDate(trip.getScheduledDeboardTime(), "HH:mm", "Asia/Kolkata"));
      destnStnDate.setText(DateUtils.formatDate(trip.getScheduledDeboardTime(), "dd MMM", "Asia/Kolkata"));
      if (trip.getArrivePlatform() != null) {
        tvArrivePlatform.setText("Expected Platform: " + trip.getArrivePlatform());
        tvArrivePlatform.setVisibility(View.VISIBLE);
      }
    }

    // With WiFi at both ends the boarding station is named before the departure time and the
    // deboarding station after it; with WiFi at one end that end is named.
    if (mTrip.isBoardingStationHasWifi() && mTrip.isDeboardingStationHasWifi()) {
      if (new Date().before(ItineraryHelper.getDepartDate(mTrip))) {
        renderWifiDetails(rootView, mTrip.getBoardingStationCode());
      } else {
        renderWifiDetails(rootView, mTrip.getDeboardingStationCode());
      }
    } else if (mTrip.isBoardingStationHasWifi()) {
      renderWifiDetails(rootView, mTrip.getBoardingStationCode());
    } else if (mTrip.isDeboardingStationHasWifi()) {
      renderWifiDetails(rootView, mTrip.getDeboardingStationCode());
    }

    // The chart state is also used below to decide between "No Refund" and a cancellation charge.
    mTripChartStatus.setText(trip.isChartPrepared() ? "Chart Prepared"
        : "Chart Not Prepared");

    // The delay line needs both showDelayStatus and isDelayed; when shown it uses the wait colour
    // and switches the train icon to the red drawable.
    if (!trip.showDelayStatus() || !trip.isDelayed()) {
      mTripDelay.setVisibility(View.GONE);
    } else {
      mTripDelay.setVisibility(View.VISIBLE);
      mTripDelay.setTextColor(getActivity().getResources().getColor(R.color.wait_color));
      mTripDelay.setText(trip.getDepartureDelay());
      mTrainIcon.setImageResource(R.drawable.ic_train_red);
    }

    // PrettyTime gives a relative phrase, e.g. "Synced 5 minutes ago".
    if (trip.getLastUpdated() != null) {
      PrettyTime pt = new PrettyTime();
      mLastChecked.setText("Synced " + pt.format(trip.getLastUpdated()));
    } else {
      mLastChecked.setText("Unable to Sync");
    }

    // Passenger rows must exist before the prediction results arrive, because its callback matches
    // results to rows by child index.
    renderPassengerDetails(trip);
    fetchAndRenderPnrPrediction(trip);

    // Only active, uncanceled trips show cancellation info. A prepared chart sets the text "No
    // Refund" without changing the container's visibility; otherwise a known charge is shown with
    // the rupee sign and the container is made visible.
    if (!trip.isCanceled() && trip.isActive()) {
      if (trip.isChartPrepared()) {
        ((TextView) rootView.findViewById(R.id.tv_cancellation_charge)).setText("No Refund");
      } else if (trip.getCurrentCancellationCharge() != null) {
        ((TextView) rootView.findViewById(R.id.tv_cancellation_charge)).setText("\u20B9" + trip.getCurrentCancellationCharge());
        rootView.findViewById(R.id.ll_cancellation_details).setVisibility(View.VISIBLE);
        // The details button calls back to the host only in TRAIN mode; in any other mode it is
        // hidden as INVISIBLE, which keeps its layout space.
        if (MyPNR.getInstance().getMode() == MyPNR.Mode.TRAIN) {
          rootView.findViewById(R.id.btn_cancellation_details).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              if (callbacks != null) {
                callbacks.onCancellationDetailsRequested(trip);
              }
            }
          });
        } else {
          rootView.findViewById(R.id.btn_cancellation_details).setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  /**
   * Shows the WiFi banner for the given station; "Know more" opens the generic web view with a
   * title and a URL built from the network base URL and a fixed resource path.
   */
  private void renderWifiDetails(View rootView, String stationCode) {
    tvWifiDetails.setText("Free WiFi available at " + stationCode);
    rootView.findViewById(R.id.ll_wifi_details_container).setVisibility(View.VISIBLE);
    rootView.findViewById(R.id.btn_know_more).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent i = new Intent(getActivity(), GenericWebViewActivity.class);
        i.putExtra("KEY_TITLE", "How to enable free WiFi");
        i.putExtra("KEY_URL", NetworkUtils.getBaseUrl() + "/standalone-project-resource/trainAppStatic/trainWifi.html?mobileApp=true");
        startActivity(i);
      }
    });
  }

  /**
   * Removes existing rows first so a re-render does not duplicate them. A first pass checks
   * whether any passenger has a coach position and, if so, shows the column header. The second
   * pass inflates one row per non-null passenger, so a null entry gets no row.
   */
  private void renderPassengerDetails(final TrainItinerary trip) {
    passengerListContainer.removeAllViews();
    boolean atLeastOneHasCoachPosition = false;
    for (TrainPax trainPax : trip.getPassengers()) {
      if (StringUtils.isNotEmpty(trainPax.getCoachPosition())) {
        coachPositionLbl.setVisibility(View.VISIBLE);
        atLeastOneHasCoachPosition = true;
        break;
      }
    }

    for (TrainPax trainPax : trip.getPassengers()) {

      View passengerInfo = LayoutInflater.from(getActivity()).inflate(R.layout.passenger_info, null);

      if (trainPax != null) {
        TextView passengerNameTxtView = (TextView) passengerInfo.findViewById(R.id.passenger_name);
        passengerNameTxtView.setTypeface(FontLoader.getFontRegular());
        // The word "Passenger" is stripped and the rest trimmed, so "Passenger 1" displays as "1".
        passengerNameTxtView.setText(trainPax.getName().replace("Passenger", "").trim());

        TextView passengerPnrStatusTxtView = (TextView) passengerInfo.findViewById(R.id.passenger_current_status);
        passengerPnrStatusTxtView.setTypeface(FontLoader.getFontRegular());
        passengerPnrStatusTxtView.setText(trainPax.getStatus());
        // Text colour comes from the status string via PNRStatusEnum.
        passengerPnrStatusTxtView.setTextColor(getResources().getColor(PNRStatusEnum.getStatusColor(trainPax.getStatus())));

        TextView passengerBookingStatusTxtView = (TextView) passengerInfo.findViewById(R.id.passenger_booking_status);
        passengerBookingStatusTxtView.setTypeface(FontLoader.getFontRegular());
        passengerBookingStatusTxtView.setText(trainPax.getSeat());

        TextView coachPositionTxtView = (TextView) passengerInfo.findViewById(R.id.coach_position);
        if (StringUtils.isNotEmpty(trainPax.getCoachPosition())) {
          coachPositionTxtView.setTypeface(FontLoader.getFontRegular());
          coachPositionTxtView.setText(trainPax.getCoachPosition());
          coachPositionTxtView.setVisibility(View.VISIBLE);
        } else if (atLeastOneHasCoachPosition) {
          coachPositionTxtView.setVisibility(View.VISIBLE);
        } else {
          coachPositionTxtView.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(trainPax.getSeatType())) {
          passengerInfo.findViewById(R.id.tv_seat_type).setVisibility(View.VISIBLE);
          ((TextView) passengerInfo.findViewById(R.id.tv_seat_type)).setText(trainPax.getSeatType());
        }

        // Each row is tagged with its passenger's status string.
        passengerInfo.setTag(trainPax.getStatus());
        passengerListContainer.addView(passengerInfo);
      }
    }
  }

  /**
   * Clears the menu first, so only the items added here remain. Both alarm items are always added
   * and onPrepareOptionsMenu picks which one shows. The "Alarm Off" item is shown while no alarm
   * is set, and tapping it opens the set dialog. The "Alarm On" item is shown while one is set,
   * and tapping it turns the alarm off.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    super.onCreateOptionsMenu(menu, inflater);
    menu.clear();

    MenuItem mi;

    mi = menu.add(0, ID_MENU_STATION_ALARM_OFF, ID_MENU_STATION_ALARM_OFF, "Alarm Off");
    mi.setIcon(R.drawable.ic_action_alarm_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    mi = menu.add(0, ID_MENU_STATION_ALARM_ON, ID_MENU_STATION_ALARM_ON, "Alarm On");
    mi.setIcon(R.drawable.ic_alarm_on).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Refresh appears for active trips, or for any trip in a debuggable build.
    if (mTrip != null && (AppInfo.isDebuggable(getActivity()) || mTrip.isActive())) {
      menu.add(0, ID_MENU_REFRESH, ID_MENU_REFRESH, "Refresh").setActionView(refreshActionItem)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    mi = menu.add(0, ID_MENU_SHOW_SMS, ID_MENU_SHOW_SMS, "Show SMS");
    mi.setIcon(R.drawable.ic_action_show_sms).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // In one specific package Share goes to the overflow; elsewhere it shows as an action when
    // there is room.
    if ("com.jalrono.train.ixitrain".equals(getActivity().getPackageName())) {
      mi = menu.add(0, ID_MENU_SHARE, ID_MENU_SHARE, "Share");
      mi.setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    } else {
      mi = menu.add(0, ID_MENU_SHARE, ID_MENU_SHARE, "Share");
      mi.setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    mi = menu.add(0, ID_MENU_NOTIFICATION_ENABLED, ID_MENU_NOTIFICATION_ENABLED, "Notify Me");
    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    mi = menu.findItem(ID_MENU_NOTIFICATION_ENABLED);
    mi.setCheckable(true);

    mi = menu.add(0, ID_MENU_DELETE, ID_MENU_DELETE, "Delete");
    mi.setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    MenuItem menuItem = menu.findItem(ID_MENU_SHOW_SMS);
    // Show SMS is hidden when there is no trip or its SMS text is empty.
    if (mTrip != null && StringUtils.isNotEmpty(mTrip.getSmsText())) {
      menuItem.setVisible(true);
    } else {
      menuItem.setVisible(false);
    }

  }

  /**
   * Notify Me is unchecked only when a trip exists with notify off; otherwise it is checked. Alarm
   * items are both hidden for inactive trips; for active ones exactly one shows, depending on
   * isAlarmSet().
   */
  @Override public void onPrepareOptionsMenu(Menu menu) {
    if (mTrip != null && !mTrip.isNotify()) {
      menu.findItem(ID_MENU_NOTIFICATION_ENABLED).setChecked(false);
    } else {
      menu.findItem(ID_MENU_NOTIFICATION_ENABLED).setChecked(true);
    }

    if (mTrip.isActive()) {
      if (stationAlarmHelper.isAlarmSet()) {
        menu.findItem(ID_MENU_STATION_ALARM_OFF).setVisible(false);
        menu.findItem(ID_MENU_STATION_ALARM_ON).setVisible(true);

      } else {
        menu.findItem(ID_MENU_STATION_ALARM_ON).setVisible(false);
        menu.findItem(ID_MENU_STATION_ALARM_OFF).setVisible(true);
      }

    } else {
      menu.findItem(ID_MENU_STATION_ALARM_ON).setVisible(false);
      menu.findItem(ID_MENU_STATION_ALARM_OFF).setVisible(false);
    }
  }

  /**
   * Analytics calls are wrapped so a tracking failure never blocks the action itself. Unknown ids
   * go to the superclass; all handled ids return true.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == ID_MENU_SHOW_SMS) {
      showSMSDialog(item.getActionView());
      try {
        JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(), "menu_show_sms");
      } catch (Exception ignored) {
      }
    } else if (itemId == ID_MENU_DELETE) {
      delete(item.getActionView());
      try {
        JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(), "menu_delete_train");
      } catch (Exception ignored) {
      }
    } else if (itemId == ID_MENU_SHARE) {
      shareStatus(getActivity(), mTrip);
      try {
        JalronoTracker.getInstance().trackSimpleEvent(getActivity(), getActivity().getClass().getSimpleName(), "menu_share_train");
      } catch (Exception ignored) {
      }
    } else if (itemId == ID_MENU_NOTIFICATION_ENABLED) {
      // Toggles from the current check state: a checked item stores notify=false and then becomes
      // unchecked, and the reverse for an unchecked one.
      updateTripNotification(!item.isChecked());
      item.setChecked((!item.isChecked()));
      Log.i(TAG, String.valueOf(item.isChecked()));
    } else if (itemId == ID_MENU_STATION_ALARM_OFF) {
      showSetAlarmDialog();
    } else if (itemId == ID_MENU_STATION_ALARM_ON) {
      // Turns the alarm off and rebuilds the menu at once; the helper's disabled callback also
      // rebuilds it.
      stationAlarmHelper.disableStationAlarm();
      getActivity().invalidateOptionsMenu();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * The dialog cannot be dismissed by back or outside taps, so the user must choose. Confirm
   * enables the alarm and shows a progress dialog that a helper callback later closes; Cancel
   * calls disableStationAlarm and rebuilds the menu.
   */
  private void showSetAlarmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Disclaimer").setCancelable(false).setMessage(Html.fromHtml(
        "<html>" +
            "<span style=\"padding-left:20px;\">This feature is in Beta.<br>" +
            "Your phone power, location and internet need to remain ON till the station." +
            "</span>" +
            "</html>")).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        stationAlarmHelper.enableStationAlarm();
        getActivity().invalidateOptionsMenu();
        dialog.dismiss();
        showProgressDialog();
      }
    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        stationAlarmHelper.disableStationAlarm();
        getActivity().invalidateOptionsMenu();
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Each call creates a new dialog and replaces the field.
   */
  private void showProgressDialog() {
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage("Please wait...");
    progressDialog.setIndeterminate(true);
    progressDialog.show();
  }

  /**
   * Dismisses only a dialog that is showing, then drops the reference so a second call does
   * nothing.
   */
  private void hideProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Shows the stored SMS with its sender as title; Share reuses shareStatus for the same trip.
   */
  protected void showSMSDialog(View v) {
    JalronoTracker.getInstance().trackEvent(getActivity(), getActivity().getClass().getSimpleName(), "show_train_sms",
        "trip", mTrip.getPnr());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.sms_dialog, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(dialogView);
    TextView smsView = (TextView) dialogView.findViewById(R.id.sms_text);
    smsView.setText(mTrip.getSmsText());
    builder.setTitle(mTrip.getSmsSender()).setCancelable(true).setPositiveButton("Share", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        shareStatus(getActivity(), mTrip);
        dialog.dismiss();
      }
    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();

  }

  /**
   * The delete event is tracked when the dialog opens, before the user decides. Confirm is a soft
   * delete: notify is cleared, the deleted flag set, and the row updated, then the trip is synced
   * in the background, a trips-updated broadcast is sent and the host activity finishes.
   */
  public void delete(View v) {
    JalronoTracker.getInstance().trackEvent(getActivity(), getActivity().getClass().getSimpleName(), "delete_train_pnr",
        "trip", mTrip.getPnr());
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage("Are you sure you want to delete this trip ?").setTitle("Delete?").setCancelable(true)
        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            mTrip.setNotify(false);
            mTrip.setDeleted(true);
            try {
              OrmDatabaseHelper.getInstance(getActivity()).getTrainItineraryDao().update(mTrip);
            } catch (SQLException e) {
              e.printStackTrace();
            }
            // The application context is taken before finish so the sync task does not depend on
            // the finishing activity.
            final Context context = getActivity().getApplicationContext();
            new AsyncTask<TrainItinerary, Void, Void>() {
              @Override
              protected Void doInBackground(TrainItinerary... params) {
                new TripSyncHelper(context).sendTrip(params[0]);
                return null;
              }
            }.execute(mTrip);
            dialog.dismiss();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
            getActivity().finish();
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /*
     * Refreshes the IRCTC status on the UI. If there is no trip, it returns false. If there is no internet connectivity,
     * it'll toast a message and return false, otherwise it restarts the trip update loader as onCreateView() does.
     *
     * @return whether app was able to refresh. In case it could refresh it'll return true
     */
  public boolean refreshStatus() {
    // If there is no internet, show said message and return false
    if (mTrip != null) {
      // Only manual refresh checks connectivity; the automatic refresh in onCreateView starts the
      // loader without this check.
      if (!NetworkUtils.isConnected(getActivity())) {
        CommonUtils.showNoInternetToast(getActivity());
        return false;
      }

      mLastChecked.setText(R.string.checking_status);
      Bundle bundle = new Bundle();
      bundle.putSerializable(KEY_TRIP, mTrip);
      getLoaderManager().restartLoader(ID_LOADER_UPDATE_TRIP, bundle, loaderCallbacks).forceLoad();
    } else {
      return false;
    }
    // App thinks internet exists. Start checking!
    return true;
  }

  /**
   * Predictions are requested only for trips that are unconfirmed, uncanceled, active and without
   * a prepared chart; a null request from the helper means no prediction is shown.
   */
  private void fetchAndRenderPnrPrediction(TrainItinerary itinerary) {
    boolean eligibleForPrediction = !itinerary.isConfirmed() &&
        !itinerary.isCanceled() &&
        itinerary.isActive() && !itinerary.isChartPrepared();
    if (eligibleForPrediction) {
      PnrPredictionRequest pnrPredictionRequest = PnrPredictionHelper.getPnrPredictionRequestForTrainItinerary(itinerary);
      if (pnrPredictionRequest != null) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_PNR_PREDICTION_REQUEST, pnrPredictionRequest);
        getLoaderManager().restartLoader(ID_LOADER_PNR_PREDICTION, bundle, pnrPredictionResponseLoaderCallbacks).forceLoad();
      }
    }
  }

  /**
   * Results are matched to passenger rows by position. Rows whose result is marked as error keep
   * the prediction view hidden. For the rest, a chance above 0.8 reads Yes, above 0.6 Maybe,
   * otherwise No, with the percentage truncated: 0.856 gives "Yes (85%)", exactly 0.8 gives "Maybe
   * (80%)", and 0.6 gives "No (60%)".
   */
  private LoaderManager.LoaderCallbacks<ArrayList<PnrPredictionResponse>> pnrPredictionResponseLoaderCallbacks =
      new LoaderManager.LoaderCallbacks<ArrayList<PnrPredictionResponse>>() {
        @Override public Loader<ArrayList<PnrPredictionResponse>> onCreateLoader(int id, Bundle args) {
          PnrPredictionRequest pnrPredictionRequest = (PnrPredictionRequest) args.getSerializable(KEY_PNR_PREDICTION_REQUEST);
          return new PnrPredictionLoader(getActivity(), pnrPredictionRequest);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<PnrPredictionResponse>> loader, ArrayList<PnrPredictionResponse> data) {
          if (data != null) {
            View v;
            for (int i = 0; i < passengerListContainer.getChildCount(); i++) {
              if (!data.get(i).isError()) {
                v = passengerListContainer.getChildAt(i);
                TextView predictionTextView = (TextView) v.findViewById(R.id.tv_jalrono_predicion);
                predictionTextView.setVisibility(View.VISIBLE);

                if (data.get(i).getConfirmationChance() > 0.8) {
                  predictionTextView.setText("Yes (" +
                      (int) (data.get(i).getConfirmationChance() * 100) + "%)");
                  predictionTextView.setTextColor(getActivity().getResources().getColor(R.color.pnr_pred_green));
                } else if (data.get(i).getConfirmationChance() > 0.6) {
                  predictionTextView.setText("Maybe (" +
                      (int) (data.get(i).getConfirmationChance() * 100) + "%)");
                  predictionTextView.setTextColor(getActivity().getResources().getColor(R.color.pnr_pred_orange));
                } else {
                  predictionTextView.setText("No (" +
                      (int) (data.get(i).getConfirmationChance() * 100) + "%)");
                  predictionTextView.setTextColor(getActivity().getResources().getColor(R.color.pnr_pred_red));
                }
              }
            }
          }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<PnrPredictionResponse>> loader) {

        }
      };

  /**
   * Static, so it keeps no reference to the fragment. It refreshes the given trip in place,
   * recomputes its delay from running status, and persists it, in that order. It returns null for
   * a null trip or on any exception, which the callbacks treat as a failed check.
   */
  private static class UpdateTripLoader extends AsyncTaskLoader<TrainItinerary> {
    private TrainItinerary trip;

    public UpdateTripLoader(Context context, TrainItinerary trip) {
      super(context);
      this.trip = trip;
    }

    @Override public TrainItinerary loadInBackground() {
      try {
        if (trip != null) {
          TrainPNRStatusHelper.updateTripDetail(getContext(), trip);
          trip.updateDelayFromRunningStatus();
          OrmDatabaseHelper.getInstance(getContext()).getTrainItineraryDao().update(trip);
          return trip;
        }
      } catch (Exception e) {
        Log.e(TAG, "Problem making PNR request for " + trip.getPnr(), e);
      }

      return null;
    }
  }

  /**
   * Must be set before the cover loader finishes, otherwise its result is discarded.
   */
  public void setCallbacks(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  /**
   * onCreateLoader starts the refresh icon spinning and onLoadFinished stops it. Results are
   * handled only while the activity is not finishing. Success re-renders from the root view and
   * broadcasts that trips changed. Failure shows the old sync time as a bare relative phrase, or
   * "Unable to check", plus a toast.
   */
  private LoaderManager.LoaderCallbacks<TrainItinerary> loaderCallbacks = new LoaderManager.LoaderCallbacks<TrainItinerary>() {
    @Override public Loader<TrainItinerary> onCreateLoader(int id, Bundle args) {
      Animation rotateAnimator = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_action_refresh);
      refreshActionItem.findViewById(R.id.imageView).startAnimation(rotateAnimator);
      TrainItinerary trip = (TrainItinerary) args.getSerializable(KEY_TRIP);
      return new UpdateTripLoader(getActivity(), trip);
    }

    @Override public void onLoadFinished(Loader<TrainItinerary> loader, TrainItinerary updatedTrip) {
      if (!getActivity().isFinishing()) {
        refreshActionItem.findViewById(R.id.imageView).clearAnimation();
        if (updatedTrip != null) {
          renderTripDetails(getView(), updatedTrip);
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED"));
        } else {

          if (mTrip.getLastUpdated() != null) {
            PrettyTime pt = new PrettyTime();
            mLastChecked.setText(pt.format(mTrip.getLastUpdated()));
          } else {
            mLastChecked.setText("Unable to check");
          }

          // The window runs from 23:30 to 00:30 across midnight; inside it a different error
          // string is shown than at other times.
          if (DateUtils.isTimeBetween("23:30:00", "00:30:00")) {
            SuperToast.create(getActivity(), getResources().getString(R.string.error_irctc_check), SuperToast.Duration.LONG).show();
          } else {
            SuperToast.create(getActivity(), getResources().getString(R.string.error_pnr_status), SuperToast.Duration.LONG).show();
          }
        }
      }
    }

    @Override public void onLoaderReset(Loader<TrainItinerary> loader) {
    }
  };

  /**
   * Implemented by the host to receive the station cover id and cancellation-detail taps.
   */
  public interface Callbacks {
    void onCoverImageOidLoaded(String oid);

    void onCancellationDetailsRequested(TrainItinerary itinerary);
  }

  /**
   * Builds the loader only for the cover image id and returns null for any other id. The result,
   * which may be null on failure, is passed to the host.
   */
  LoaderManager.LoaderCallbacks<String> trainCoverImageCallback = new LoaderManager.LoaderCallbacks<String>() {
    @Override public Loader<String> onCreateLoader(int i, Bundle bundle) {
      if (i == ID_LOADER_TRAIN_COVER_IMAGE) {
        String stationCode = bundle.getString(KEY_RAILWAY_CODE);
        return new TrainCoverImageLoader(getActivity(), stationCode);
      } else {
        return null;
      }
    }

    @Override public void onLoadFinished(Loader<String> loader, String coverImageOid) {
      if (callbacks != null) {
        callbacks.onCoverImageOidLoaded(coverImageOid);
      }
    }

    @Override public void onLoaderReset(Loader<String> loader) {

    }
  };

  /**
   * Fetches the station record for the given code as JSON and returns the "$oid" string inside
   * "_id"; any network or parse failure yields null.
   */
  private static class TrainCoverImageLoader extends AsyncTaskLoader<String> {
    private String railwayStationCode;

    public TrainCoverImageLoader(Context context, String railwayStationCode) {
      super(context);
      this.railwayStationCode = railwayStationCode;
    }

    @Override public String loadInBackground() {
      String url = UrlBuilder.getRailwayStationByCodeUrl(railwayStationCode, "oid");

      String oid;
      try {
        JSONObject jObj = new JSONObject(com.jalrono.lib.utils.HttpClient.getInstance().fetch(String.class, url));
        oid = jObj.getJSONObject("_id").getString("$oid");
      } catch (Exception e) {
        oid = null;
        e.printStackTrace();
      }
      return oid;
    }
  }
}
