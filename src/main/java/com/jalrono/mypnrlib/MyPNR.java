/*
 * Acts as the process-wide entry point of the trip library: `init` builds the single instance and
 * `getInstance` hands it out, so `init` must run first. The constructor reads preferences,
 * refreshes JSON data, opens the database, queues SMS parsing and retries, schedules an hourly
 * alarm and sets up the cab trigger. Train PNRs are checked against patterns, looked up in the
 * background through a loader, and stored in the database. A history of PNRs is kept as a
 * comma-joined string in default shared preferences. A zip of active trips plus device details can
 * be written for support.
 */
package com.jalrono.mypnrlib;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.LineSeparators;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.common.PnrEventsTracker;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.dialog.SmsUsageConsentDialogFragment;
import com.jalrono.mypnrlib.exception.TripApiException;
import com.jalrono.mypnrlib.exception.TripParseException;
import com.jalrono.mypnrlib.helper.OneTapCabBookingHelper;
import com.jalrono.mypnrlib.http.TrainPNRStatusHelper;
import com.jalrono.mypnrlib.model.RetryTripSMS;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.TripSMS;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.service.OnAlarmReceiver;
import com.jalrono.mypnrlib.service.SMSParsingService;
import com.jalrono.mypnrlib.util.Constant;
import com.jalrono.mypnrlib.util.JsonUpdater;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class MyPNR {

    /**
     * Log tag shared with the nested loader so its errors appear under the same tag.
     */
    public static final String TAG = MyPNR.class.getSimpleName();

    /**
     * Default shared-preference key for the SMS parsing opt-in; the constructor and
     * `isSmsParsingAvailable` both read it with a default of false.
     */
    public static final String KEY_PREF_USE_SMS_PARSING_SERVICE = "com.jalrono.mypnrlib.KEY_PREF_USE_SMS_PARSING_SERVICE";

    public static final String KEY_PREF_FIRST_LAUNCH_PARSING_COMPLETE = "com.jalrono.mypnrlib.KEY_PREF_FIRST_LAUNCH_PARSING_COMPLETE";

    public static final String KEY_HOTEL_NOTIFICATIONS_ENABLED = "hotelNotificationEnabled";

    /**
     * Holds -1 (unset), then counts consent dialog showings up to
     * `MAX_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT`.
     */
    public static final String KEY_PREF_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT = "KEY_PREF_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT";

    public static final int MAX_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT = 3;

    /**
     * Preference key for the PNR history, stored newest first as one comma-joined string.
     */
    private static final String KEY_PREF_PNR_HISTORY = "com.jalrono.mypnrlib.KEY_PREF_PNR_HISTORY";

    /**
     * Loader ID for the train lookup; reusing the same ID makes each new lookup in an activity
     * replace the previous one.
     */
    private static final int ID_LOADER_TRAIN_PNR_LOOKUP = 1;

    /**
     * History keeps at most this many PNRs; `savePnrInHistory` trims to one less before adding the
     * new entry.
     */
    private static final int MAX_PNR_HISTORY_SIZE = 10;

    public static final String KEY_UPDATE_START = "com.jalrono.mypnrlib.KEY_UPDATE_START";

    public static final String KEY_UPDATE_COMPLETE = "com.jalrono.mypnrlib.KEY_UPDATE_COMPLETE";

    public static final String KEY_TRIP = "com.jalrono.mypnrlib.KEY_TRIP";

    public static final String BROADCAST_TRIPS_UPDATED = "com.jalrono.mypnrlib.BROADCAST_TRIPS_UPDATED";

    public static final String ACTION_PNR_NOTIFATION = "com.jalrono.mypnrlib.ACTION_NOTIFICATION_PRESS";

    public static final String ACTION_BROADCAST_HOTELS_AVAILABALE = "com.jalrono.mypnrlib.BROADCAST_HOTELS_AVAILABALE";
    
    public static final String ACTION_CAB_NOTIFICATION_PRESS = "com.jalrono.mypnrlib.ACTION_CAB_NOTIFICATION_PRESS";

    /**
     * Single instance set by `init`; null until then, so `getInstance` throws before
     * initialization.
     */
    private static MyPNR myPNR;

    private Mode mode;

    private Context context;

    private SharedPreferences preferences;

    private boolean cabsEnabled;

    /**
     * Static so `getProvidersJsonUrl` can be called without the instance; it is only set once the
     * constructor runs.
     */
    private static String providersJsonUrl;

    public static MyPNR getInstance() {
        // Fails loudly rather than returning null, so callers that run before `init` crash at
        // once.
        if (myPNR == null) {
            throw new RuntimeException("MyPNR has not been initialized");
        }

        return myPNR;
    }

    /**
     * Each call builds a new instance and reruns every constructor side effect: database open,
     * service starts and alarm scheduling.
     */
    public static void init(Mode mode, Application application, String providersJsonUrl, boolean cabsEnabled) {
        myPNR = new MyPNR(mode, application, providersJsonUrl, cabsEnabled);
    }
    
    /**
     * Convenience overload that leaves cabs disabled.
     */
    public static void init(Mode mode, Application application, String providersJsonUrl) {
    	init(mode, application, providersJsonUrl, false);
    }

    private MyPNR(Mode mode, Application application, String providersJsonUrl, boolean cabsEnabled) {
        Log.i("MyPNR", "MyPNR initialized");
        this.mode = mode;
        // Keeps the application context rather than any activity, so the singleton can outlive
        // screens without holding them.
        this.context = application.getApplicationContext();
        MyPNR.providersJsonUrl = providersJsonUrl;
        this.cabsEnabled = cabsEnabled;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Read before anything else so the first-launch SMS import below depends only on the
        // stored opt-in.
        boolean useSmsParsingService = preferences.getBoolean(KEY_PREF_USE_SMS_PARSING_SERVICE, false);
        JsonUpdater.update(application.getApplicationContext(), mode, false);

        // Opens or creates the database helper before `reparseTrips` and later calls query its
        // DAOs.
        OrmDatabaseHelper.getInstance(application.getApplicationContext());
        boolean firstParseCompleted = preferences.getBoolean(KEY_PREF_FIRST_LAUNCH_PARSING_COMPLETE, false);

        // The full SMS import runs only when the user has opted in and it has not been recorded as
        // done; the flag is read here but never written in this class.
        if (useSmsParsingService && !firstParseCompleted) {
            loadTripsFromSms();
        }

        // Failed messages are retried on every start, whatever the opt-in state.
        reparseTrips(context);
        startAlarmService();
        OneTapCabBookingHelper.setupTrigger(context);
        
    }

    /**
     * Schedules a repeating alarm that triggers OnAlarmReceiver
     */
    public void startAlarmService() {

        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, OnAlarmReceiver.class);
            // A fixed request code with `FLAG_UPDATE_CURRENT` yields the same `PendingIntent` on
            // every call, so `AlarmManager` replaces the existing alarm instead of stacking a new
            // one.
            PendingIntent worker = PendingIntent.getBroadcast(context, 696966900, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // First fire about fifteen minutes after scheduling, then roughly hourly; the system
            // may batch these inexact alarms, and `ELAPSED_REALTIME_WAKEUP` wakes the device for
            // them.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_HOUR, worker);
        } catch (Exception e) {
            // Any failure, for example a missing alarm service, is reported to Crashlytics and
            // otherwise ignored, so initialization continues.
            Crashlytics.logException(e);
        }

    }

    /**
     * Asks `SMSParsingService` to scan messages already on the device; it does not check the
     * opt-in itself, so callers must.
     */
    public void loadTripsFromSms() {
        Intent serviceIntent = new Intent(context, SMSParsingService.class);
        serviceIntent.setAction("com.jalrono.mypnrlib.ACTION_PARSE_EXISTING_MESSAGES");
        context.startService(serviceIntent);
    }

    /**
     * Collects stored messages whose `retryCount` is still below `TripSMS.MAX_RETRY_COUNT` and
     * sends them to the parsing service in one batch.
     */
    private void reparseTrips(Context context) {
        try {
            List<RetryTripSMS> retryTripSMSList = OrmDatabaseHelper.getInstance(context).getRetryTripSMSDao()
                    .queryBuilder().where().lt("retryCount", TripSMS.MAX_RETRY_COUNT).query();
            if (retryTripSMSList != null && !retryTripSMSList.isEmpty()) {
                // Copied into an `ArrayList` so the batch can travel through `putExtra` as a
                // `Serializable`.
                ArrayList<RetryTripSMS> messList = new ArrayList<RetryTripSMS>();
                messList.addAll(retryTripSMSList);
                Intent intent = new Intent(context, SMSParsingService.class);
                intent.setAction("com.jalrono.mypnrlib.ACTION_REPARSE_FAILED_MESSAGES");
                intent.putExtra("com.jalrono.mypnrlib.KEY_TRIP_SMS_LIST", messList);
                context.startService(intent);
            }
        } catch (SQLException e) {
            // A database error only skips this round of retries; it is not rethrown.
            e.printStackTrace();
        }
    }

    public Context getAppContext() {
        return context;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Only the pattern that matches the current mode counts. For example, in `TRAIN` mode a string
     * that matches only the flight pattern is rejected, while `BOTH` accepts either.
     */
    public boolean isValidPNR(String pnr) {
        return getMode() == Mode.BOTH && (isFlightPNR(pnr) || isTrainPNR(pnr))
                || getMode() == Mode.FLIGHT && isFlightPNR(pnr) || getMode() == Mode.TRAIN && isTrainPNR(pnr);
    }

    public static boolean isTrainPNR(String pnr) {
        // `find()` succeeds on a match anywhere in the string unless the pattern itself is
        // anchored.
        return Constant.PATTERN_TRAIN_PNR.matcher(pnr).find();
    }

    public static boolean isFlightPNR(String pnr) {
        return Constant.PATTERN_FLIGHT_PNR.matcher(pnr).find();
    }

    /**
     * Serializable so the callbacks object can be stored in a bundle alongside activity state.
     */
    public interface TrainPnrCallbacks extends Serializable {
        void onTrainPnrLookupStarted(String pnr);

        void onTrainPnrLookupComplete(String pnr, TrainItinerary trainItinerary);

        void onTrainPnrAlreadyExists(TravelItinerary trainItinerary);
    }

    /**
     * Validates the PNR and returns early if it is already stored and usable. Otherwise it starts
     * a background lookup whose result is written to the database, after which the callbacks get a
     * lookup-complete call.
     */
    public void addTrainPnr(final FragmentActivity activity, final String pnr, final TrainPnrCallbacks trainPnrCallbacks) {
        // Both checks must pass: in `TRAIN` or `BOTH` mode the train pattern decides, and in
        // `FLIGHT` mode the string must match both patterns.
        if (!isValidPNR(pnr) || !isTrainPNR(pnr)) {
            SuperToast.create(activity, activity.getString(R.string.invalid_train_pnr), SuperToast.Duration.LONG).show();
            return;
        } else {
            try {
                TrainItinerary trainItinerary = OrmDatabaseHelper.getInstance(context).getTrainItineraryDao()
                        .queryBuilder().where().eq("pnr", pnr).queryForFirst();

                // A row that is soft-deleted or not valid does not count as existing, so the
                // lookup runs again and later replaces that row.
                if (trainItinerary != null && !trainItinerary.isDeleted() && trainItinerary.isValid()) {
                    trainPnrCallbacks.onTrainPnrAlreadyExists(trainItinerary);
                    return;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // On a database error none of the callbacks are called.
                return;
            }
            trainPnrCallbacks.onTrainPnrLookupStarted(pnr);
            // `restartLoader` drops any earlier lookup under the same ID. `forceLoad` is needed
            // because `AsyncTaskLoader` does not begin loading when started unless told to.
            activity.getSupportLoaderManager().restartLoader(ID_LOADER_TRAIN_PNR_LOOKUP, null,
                    new LoaderManager.LoaderCallbacks<TrainItinerary>() {
                        @Override
                        public Loader<TrainItinerary> onCreateLoader(int id, Bundle args) {
                            // The loader gets the application context, so it does not hold the
                            // activity while the request runs.
                            return new TrainPnrLookupLoader(context, pnr);
                        }

                        @Override
                        public void onLoadFinished(Loader<TrainItinerary> loader, TrainItinerary trainItinerary) {
                            if (trainItinerary != null) {
                                // A PNR that resolved is removed from the history list once it
                                // becomes a stored trip.
                                MyPNR.this.deletePnrFromHistory(trainItinerary.getPnr());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(
                                        new Intent(BROADCAST_TRIPS_UPDATED));
                            }

                            if (trainItinerary == null) {
                                String errorMsg = context.getString(R.string.error_pnr_check);
                                // When `DateUtils` reports the current time within these bounds, a
                                // different message is shown and the image request below is
                                // skipped.
                                if (DateUtils.isTimeBetween("23:30:00", "00:30:00")) {
                                    errorMsg = context.getString(R.string.error_irctc_check);
                                } else {
                                    // Requests the image into a new `ImageView` that is never
                                    // attached, so the URL is fetched with the PNR in its query
                                    // but nothing is displayed.
                                    Picasso.with(context)
                                            .load(NetworkUtils.getBaseUrl() + "/img/no_results.jpg?from=train&type=pnr_not_found&pnr=" + pnr)
                                            .into(new ImageView(context));
                                }
                                // The dialog is built on the activity passed to `addTrainPnr`, so
                                // that activity must still be showing when the load finishes.
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(errorMsg);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            } else {
                                try {
                                    Dao<TrainItinerary, Integer> trainDao = OrmDatabaseHelper
                                            .getInstance(loader.getContext()).getTrainItineraryDao();
                                    TrainItinerary obj = trainDao.queryBuilder().where()
                                            .eq("pnr", trainItinerary.getPnr()).queryForFirst();

                                    // Replaces any row with the same PNR by deleting it and
                                    // creating the new one, leaving at most one row per PNR,
                                    // including rows that were soft-deleted.
                                    if (obj == null) {
                                        trainDao.create(trainItinerary);
                                    } else {
                                        trainDao.delete(obj);
                                        trainDao.create(trainItinerary);
                                    }
                                    PnrEventsTracker.trackTrainPnrAddition(trainItinerary);
                                    Map<String, String> eventParams = new HashMap<String, String>();
                                    eventParams.put("type", "Train");
                                    FlurryAgent.logEvent("pnr_added", eventParams);

                                } catch (SQLException e) {
                                    // If saving fails the event is not tracked, but the completion
                                    // callback below still receives the fetched itinerary.
                                    e.printStackTrace();
                                }
                            }
                            // Called on both paths; a null itinerary means the lookup failed and
                            // the error dialog has already been shown.
                            trainPnrCallbacks.onTrainPnrLookupComplete(pnr, trainItinerary);

                        }

                        @Override
                        public void onLoaderReset(Loader<TrainItinerary> loader) {

                        }
                    }).forceLoad();
        }
    }

    /**
     * Moves the PNR to the front, dropping an earlier copy or the oldest entries. Example: with 10
     * stored and a new PNR, entries from index 9 on are cleared, leaving 9, and the new one makes
     * 10 again.
     */
    public void savePnrInHistory(String pnr) {
        List<String> pnrHistory = getPnrsFromHistory();

        if (pnrHistory.contains(pnr)) {
            pnrHistory.remove(pnr);
        } else if (pnrHistory.size() >= MAX_PNR_HISTORY_SIZE) {
            // Clearing the sublist removes those items from the backing list in place.
            pnrHistory.subList(MAX_PNR_HISTORY_SIZE - 1, pnrHistory.size()).clear();
        }

        pnrHistory.add(0, pnr);

        String commaSeparatedPnrList = TextUtils.join(",", pnrHistory);
        Log.i(TAG, "Saving PNRs: " + pnrHistory);
        // `commit` writes synchronously, so a following `getPnrsFromHistory` sees the new order.
        preferences.edit().putString(KEY_PREF_PNR_HISTORY, commaSeparatedPnrList).commit();
    }

    /**
     * Rewrites the stored string only when the PNR is present; `remove` drops its first
     * occurrence.
     */
    public void deletePnrFromHistory(String pnr) {
        List<String> pnrHistory = getPnrsFromHistory();
        if (pnrHistory.contains(pnr)) {
            pnrHistory.remove(pnr);
            String commaSeparatedPnrList = TextUtils.join(",", pnrHistory);
            preferences.edit().putString(KEY_PREF_PNR_HISTORY, commaSeparatedPnrList).commit();
        }
    }

    /**
     * Returns a new mutable list each time, newest first, or an empty list when nothing was ever
     * saved, so callers may edit it freely.
     */
    public List<String> getPnrsFromHistory() {
        List<String> pnrHistory = new ArrayList<String>();
        String commaSeparatedPnrList = preferences.getString(KEY_PREF_PNR_HISTORY, null);
        Log.i(TAG, "Fetched PNRs: " + commaSeparatedPnrList);
        if (commaSeparatedPnrList != null) {
            String[] split = commaSeparatedPnrList.split(",");
            Log.i(TAG, "Split PNRs: " + Arrays.toString(split));
            // Wrapped in an `ArrayList` because the list from `Arrays.asList` cannot grow or
            // shrink, which `savePnrInHistory` needs.
            pnrHistory.addAll(Arrays.asList(split));
        }
        return pnrHistory;
    }

    /**
     * The constructor reads this flag on the next start to decide whether to import existing
     * messages.
     */
    public void setUseSmsParsingServiceAlways(boolean use) {
        preferences.edit().putBoolean(KEY_PREF_USE_SMS_PARSING_SERVICE, use).commit();
    }

    /**
     * Requires the stored opt-in and either telephony hardware or a debuggable build, so debug
     * builds can test parsing on devices without phone support.
     */
    public boolean isSmsParsingAvailable() {
        return preferences.getBoolean(KEY_PREF_USE_SMS_PARSING_SERVICE, false)
                && (AppInfo.isDebuggable(context) || context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_TELEPHONY));
    }

    public void showSmsUsageConsentDialog(FragmentActivity activity, SmsUsageConsentDialogFragment.Callbacks callbacks) {
        SmsUsageConsentDialogFragment smsUsageConsentDialogFragment = new SmsUsageConsentDialogFragment();
        smsUsageConsentDialogFragment.setCallbacks(callbacks);
        smsUsageConsentDialogFragment.show(activity.getSupportFragmentManager(), SmsUsageConsentDialogFragment.TAG);
    }

    /**
     * The first call only moves the count from -1 to 0 without showing anything. Calls at 0, 1 and
     * 2 show the dialog and add one, and from 3 on nothing happens, so the dialog appears at most
     * three times, starting with the second call.
     */
    public void showSmsUsageConsentDialogIfRequired(FragmentActivity activity,
            SmsUsageConsentDialogFragment.Callbacks callbacks) {
        if (!isSmsParsingAvailable()) {
            int displayCount = preferences.getInt(KEY_PREF_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT, -1);
            if (displayCount >= 0 && displayCount < MAX_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT) {
                showSmsUsageConsentDialog(activity, callbacks);
                preferences.edit().putInt(KEY_PREF_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT, displayCount + 1).commit();
            } else if (displayCount == -1) {
                preferences.edit().putInt(KEY_PREF_SMS_USAGE_CONSENT_DIALOG_DISPLAY_COUNT, displayCount + 1).commit();
            }
        }
    }

    /**
     * Static so the loader holds no reference to `MyPNR`; it keeps only the context passed to it
     * and the PNR.
     */
    private static class TrainPnrLookupLoader extends AsyncTaskLoader<TrainItinerary> {

        private String pnr;

        public TrainPnrLookupLoader(Context context, String pnr) {
            super(context);
            this.pnr = pnr;
        }

        @Override
        public TrainItinerary loadInBackground() {
            TrainItinerary trainItinerary = null;

            try {
                if (pnr != null) {
                    trainItinerary = TrainPNRStatusHelper.getTripDetail(getContext(), pnr);
                }
            } catch (TripApiException e) {
                Log.e(MyPNR.TAG, "Problem making PNR request for " + pnr, e);
            } catch (TripParseException e) {
                Log.e(MyPNR.TAG, "Problem making PNR request for " + pnr, e);
            }

            return trainItinerary;
        }
    }

    /**
     * Chooses which PNR patterns `isValidPNR` accepts.
     */
    public enum Mode {
        FLIGHT, TRAIN, BOTH
    }

    public boolean isCabsEnabled() {
    	return cabsEnabled;
	}

    /**
     * Needs both the cab flag passed to `init` and the user's marketing notification preference,
     * which defaults to off.
     */
    public boolean isCabNotificationsEnabled() {
        return isCabsEnabled() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.marketing_notifications_preference), false);
    }

    /**
     * Gated by the remote config flag, default false, instead of the cab flag, and also by the
     * same marketing preference.
     */
    public boolean isHotelNotificationsEnabled() {
        return RemoteConfig.getBoolean(KEY_HOTEL_NOTIFICATIONS_ENABLED, false) && 
        		PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.marketing_notifications_preference), false);
    }

    /**
     * Gathers valid, active, non-deleted flight and train trips, sorts them, and writes them as a
     * JSON array next to a device info text into `appdata.zip` on external storage. Returns null
     * on a JSON or I/O error.
     */
    public File createTripsAndDeviceInfoDump() {
        List<TravelItinerary> trips = new ArrayList<TravelItinerary>();
        try {
            List<TravelItinerary> itineraries = new ArrayList<TravelItinerary>();
            itineraries.addAll(OrmDatabaseHelper.getInstance(context).getFlightItineraryDao()
                    .queryForEq("deleted", false));
            itineraries.addAll(OrmDatabaseHelper.getInstance(context).getTrainItineraryDao()
                    .queryForEq("deleted", false));

            for (TravelItinerary travelItinerary : itineraries) {
                if (travelItinerary.isValid() && travelItinerary.isActive()) {
                    trips.add(travelItinerary);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Uses the itineraries' own `Comparable` order, so mixed flight and train trips come out
        // in one sequence.
        Collections.sort(trips);
        File tripZipFile = null;
        try {
            // The suffix has no dot, so temp names end in `json` directly; only the zip entry
            // names below matter to readers.
            File tripJsonFile = File.createTempFile("trips", "json");
            FileWriter fileWriter = new FileWriter(tripJsonFile);
            // With no trips, `trips.json` is written empty rather than as `[]`.
            if (trips.size() > 0) {
                JSONArray jsonarray = new JSONArray();
                for (TravelItinerary travelItinerary : trips) {
                    jsonarray.put(travelItinerary.toJsonObject());
                }
                String jsonDataStr = jsonarray.toString();
                fileWriter.write(jsonDataStr);
            }
            fileWriter.close();

            StringBuilder deviceInfoBuilder = new StringBuilder("Device Info");
            deviceInfoBuilder.append(LineSeparators.LINE_SEPARATOR).append(LineSeparators.LINE_SEPARATOR);
            deviceInfoBuilder.append("API Level: " + Build.VERSION.SDK_INT).append(LineSeparators.LINE_SEPARATOR);
            deviceInfoBuilder.append("Brand: " + Build.BRAND).append(LineSeparators.LINE_SEPARATOR);
            deviceInfoBuilder.append("Manufacturer: " + Build.MANUFACTURER).append(LineSeparators.LINE_SEPARATOR);
            deviceInfoBuilder.append("Device: " + Build.DEVICE).append(LineSeparators.LINE_SEPARATOR);
            deviceInfoBuilder.append("Model: " + Build.MODEL).append(LineSeparators.LINE_SEPARATOR);
            deviceInfoBuilder.append("Product: " + Build.PRODUCT).append(LineSeparators.LINE_SEPARATOR);
            deviceInfoBuilder.append("SMS Consent Accepted: " + isSmsParsingAvailable()).append(
                    LineSeparators.LINE_SEPARATOR);
            // Formats the raw offset as if it were a date in the default zone, so `Z` prints that
            // zone's offset, for example `+0530` for a zone five and a half hours ahead; daylight
            // saving is not included.
            SimpleDateFormat format = new SimpleDateFormat("Z");
            String offset = format.format(TimeZone.getDefault().getRawOffset());
            deviceInfoBuilder.append(
                    "Device Timezone: " + TimeZone.getDefault().getDisplayName() + " GMT" + offset).append(
                    LineSeparators.LINE_SEPARATOR);
            // The system setting is stored as a string, so only the text "1" reports true.
            deviceInfoBuilder.append("Automatic Timezone: "
                    + "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE)));
            File deviceInfoTxtFile = File.createTempFile("deviceinfo", "txt");
            FileWriter deviceInfoWriter = new FileWriter(deviceInfoTxtFile);
            deviceInfoWriter.write(deviceInfoBuilder.toString());
            deviceInfoWriter.close();

            // A fixed name, so each dump overwrites the previous one.
            tripZipFile = new File(Environment.getExternalStorageDirectory(), "appdata.zip");
            if (!tripZipFile.exists()) {
                tripZipFile.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(tripZipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            byte data[] = new byte[2048];
            int BUFFER = 2048;
            int count;

            FileInputStream fi = new FileInputStream(tripJsonFile);
            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
            ZipEntry entry = new ZipEntry("trips.json");
            out.putNextEntry(entry);
            // Copies in 2048-byte chunks; `read` returns -1 at end of file, which ends the loop.
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();

            FileInputStream fi2 = new FileInputStream(deviceInfoTxtFile);
            origin = new BufferedInputStream(fi2, BUFFER);
            entry = new ZipEntry("deviceinfo.txt");
            out.putNextEntry(entry);
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();

            // Closing the zip stream finishes the archive and closes the underlying file stream.
            out.close();
            return tripZipFile;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns null if `init` has not run.
     */
    public static String getProvidersJsonUrl() {
		return providersJsonUrl;
	}
}
