/*
 * Lets a screen turn a destination-station alarm on or off for one train PNR, keeping the alarm
 * rows in the alarm database and the geofences in GeofenceManager in step. Enabling runs a loader
 * that fetches the deboarding station's coordinates over the network. Its completion callback
 * replaces any existing rows for the PNR, saves a new 20 km alarm and, when deboarding is near,
 * enables it and adds a geofence. Disabling removes the geofences and the rows, while alarmSet and
 * the optional Callbacks listener report each outcome.
 */
package com.jalrono.mypnrlib.helper;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.jalrono.lib.stationalarm.GeofenceManager;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.UrlUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationAlarmHelper {

    public static final String TAG = StationAlarmHelper.class.getSimpleName();

    /**
     * Radius stored on each new alarm row.
     */
    public static final int ALARM_KILOMETERS = 20;

    private FragmentActivity activity;

    private TrainItinerary trainItinerary;

    private Callbacks callbacks;

    /**
     * True when at least one alarm row exists for this PNR. It is read from the database only for
     * active itineraries, so otherwise it starts false, and enabling or disabling then updates it.
     */
    private boolean alarmSet;

    public StationAlarmHelper(FragmentActivity activity, TrainItinerary trainItinerary) {
        this.activity = activity;
        this.trainItinerary = trainItinerary;

        if (trainItinerary.isActive()) {
            try {
                alarmSet = !AlarmDatabaseHelper.getInstance(activity)
                        .getAlarmDao().queryBuilder().where().eq("pnr", trainItinerary.getPnr()).query().isEmpty();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAlarmSet() {
        return alarmSet;
    }

    /**
     * Works asynchronously: restartLoader with id 4 discards any earlier load under that id so a
     * fresh fetch runs, and forceLoad is needed because the loader does not start itself. The
     * result arrives in onLoadFinished.
     */
    public void enableStationAlarm() {
        Bundle b = new Bundle();
        b.putString("KEY_STATION_CODE", trainItinerary.getDeboardingStationCode());
        activity.getSupportLoaderManager().restartLoader(4, b, stationLatLngLoaderCallbacks).forceLoad();
    }

    /**
     * On a SQLException the remaining steps are skipped, so alarmSet and the listener are left
     * unchanged.
     */
    public void disableStationAlarm() {
        try {
            Dao<SavedTrainAlarm, Date> dao = AlarmDatabaseHelper.getInstance(activity).getAlarmDao();
            // Geofences are registered under the alarm ids of this PNR's rows.
            for (SavedTrainAlarm alarm : dao.queryForEq("pnr", trainItinerary.getPnr())) {
                GeofenceManager.getInstance(activity).removeGeofence(String.valueOf(alarm.getId()));
            }
            DeleteBuilder<SavedTrainAlarm, Date> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("pnr", trainItinerary.getPnr());
            deleteBuilder.delete();

            alarmSet = false;
            if (callbacks != null) {
                callbacks.onStationAlarmDisabled();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private LoaderManager.LoaderCallbacks<Location> stationLatLngLoaderCallbacks = new LoaderManager.LoaderCallbacks<Location>() {
        @Override
        public Loader<Location> onCreateLoader(int id, Bundle args) {
            String stationCode = args.getString("KEY_STATION_CODE");
            return new StationLatLngLoader(activity, stationCode);
        }

        @Override
        public void onLoadFinished(Loader<Location> loader, Location location) {

            // A null location, from any failed fetch or parse, is reported as an error and nothing
            // is saved.
            if (location == null) {
                if (callbacks != null) {
                    callbacks.onError();
                }
            } else {
                Dao<SavedTrainAlarm, Date> dao = AlarmDatabaseHelper.getInstance(activity).getAlarmDao();
                try {

                    // delete any previous alarm for this PNR
                    DeleteBuilder<SavedTrainAlarm, Date> deleteBuilder = dao.deleteBuilder();
                    deleteBuilder.where().eq("pnr", trainItinerary.getPnr());
                    deleteBuilder.delete();

                    SavedTrainAlarm newAlarm = new SavedTrainAlarm();
                    newAlarm.setLat(location.getLatitude());
                    newAlarm.setLng(location.getLongitude());
                    newAlarm.setStationCode(trainItinerary.getDeboardingStationCode());
                    newAlarm.setStationName(trainItinerary.getDeboardingStationName());
                    newAlarm.setKm(ALARM_KILOMETERS);
                    newAlarm.setCreationTime(System.currentTimeMillis());
                    newAlarm.setPnr(trainItinerary.getPnr());
                    dao.createIfNotExists(newAlarm);

                    // The new row is enabled and gets a geofence only if deboarding is at most 4
                    // days (345,600,000 ms) away, which includes times already past. For example,
                    // deboarding in 2 days enables it now, while deboarding in 6 days leaves a
                    // stored row that is not enabled here.
                    long diff = trainItinerary.getUpdatedDeboardTime().getTime()
                            - System.currentTimeMillis();

                    if (diff <= (4 * 24 * 60 * 60 * 1000)) {
                        newAlarm.setEnabled(true);
                        dao.createOrUpdate(newAlarm);
                        GeofenceManager.getInstance(activity).addGeofence(newAlarm);
                        Log.i(TAG, "Station Alarm set for: " + newAlarm.getStationCode());
                    }

                    // alarmSet becomes true whether or not the row was enabled, because it tracks
                    // the stored row rather than the geofence.
                    alarmSet = true;
                    if (callbacks != null) {
                        callbacks.onStationAlarmEnabled();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    if (callbacks != null) {
                        callbacks.onError();
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Location> loader) {
        }
    };

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public interface Callbacks {
        void onStationAlarmEnabled();

        void onStationAlarmDisabled();

        void onError();
    }

    /**
     * Runs the station lookup off the main thread as an AsyncTaskLoader.
     */
    private static class StationLatLngLoader extends AsyncTaskLoader<Location> {

        private String stationCode;

        public StationLatLngLoader(Context context, String stationCode) {
            super(context);
            this.stationCode = stationCode;
        }

        @Override
        public Location loadInBackground() {
            String stationLatLngUrl = NetworkUtils.getBaseUrl()
                    + "/action/content/trainstation?searchFor=trainstationsLatLon&anchor=false&value="
                    + UrlUtils.encode(stationCode);
            try {
                JSONArray stationArray = HttpClient.getInstance().fetch(JSONArray.class, stationLatLngUrl, 1);

                if (stationArray != null) {
                    JSONObject stationInfo = stationArray.getJSONObject(0);
                    if (JsonValues.hasValue(stationInfo, "lon")
                            && JsonValues.hasValue(stationInfo, "lat")) {
                        Location trainStationLoc = new Location("Location");
                        trainStationLoc.setLongitude(Double.parseDouble(JsonValues.getString(stationInfo, "lon")));
                        trainStationLoc.setLatitude(Double.parseDouble(JsonValues.getString(stationInfo, "lat")));
                        return trainStationLoc;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
