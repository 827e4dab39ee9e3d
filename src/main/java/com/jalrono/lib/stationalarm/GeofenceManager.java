/*
 * Singleton that registers and removes Play Services geofences for saved train alarms. One
 * GoogleApiClient is built and starts connecting on creation. addGeofence and removeGeofence act
 * at once when the client is connected; otherwise they queue the alarm or id and start connecting,
 * and onConnected drains both queues. Each geofence is a circle around the alarm's point, keyed by
 * the alarm id, firing on entry and expiring after four days, and all of them share one broadcast
 * PendingIntent. restoreGeofences reloads stored alarms and re-adds those with no trigger time or
 * marked active.
 */
package com.jalrono.lib.stationalarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.jalrono.lib.utils.StringUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

	private Context context;
	public static final String TAG = GeofenceManager.class.getSimpleName();
	private static GeofenceManager instance;
	protected GoogleApiClient googleApiClient;
	private GeofenceCallback callback;
	/**
	 * Alarms added before the client connected, registered and cleared in onConnected.
	 */
	private List<SavedTrainAlarm> pendingAlarms;
	/**
	 * Ids removed before the client connected, unregistered and cleared in onConnected.
	 */
	private List<String> pendingRemovalIds;

	/**
	 * The application context of the first context passed in is kept for the singleton's lifetime.
	 * Contexts passed on later calls are ignored.
	 */
	public static GeofenceManager getInstance(Context context) {
		if (instance == null) {
			init(context);
		}

		return instance;
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new GeofenceManager(context);
		}
	}

	private GeofenceManager(Context context) {
		this.context = context.getApplicationContext();
		buildClient();
	}

	protected synchronized void buildClient() {
		googleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		// Connecting starts right away, and calls made before onConnected runs are queued instead
		// of sent.
		connectIfNeeded();
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (pendingAlarms != null && !pendingAlarms.isEmpty()) {
			// Queued alarms go straight to registerGeofence and skip the context and id checks
			// that addGeofence applies.
			for (SavedTrainAlarm alarm : pendingAlarms) {
				registerGeofence(alarm);
			}
			pendingAlarms.clear();
		}

		if (pendingRemovalIds != null && !pendingRemovalIds.isEmpty()) {
			for (String id : pendingRemovalIds) {
				unregisterGeofence(id);
			}
			pendingRemovalIds.clear();
		}
	}

	/**
	 * Connection to Google Api client has been suspended
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects after a suspension, and later calls queue until onConnected runs again.
		connectIfNeeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logged, so queued alarms and ids stay in their lists until a later connection
		// succeeds.
		Log.e(TAG, "Connection failed with error code " + result.getErrorCode());
	}

	private void connectIfNeeded() {
		if (!googleApiClient.isConnected()) {
			googleApiClient.connect();
		}
	}

	/**
	 * Defines the circular geofence around the given point (radius in km) which needs to be
	 * registered with Location Services
	 *
	 * @return GeofencingRequest
	 */
	private GeofencingRequest buildGeofencingRequest(String id, double latitude,
			double longitude, float radius) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// INITIAL_TRIGGER_ENTER fires at once if the device is already inside the circle when the
		// geofence is added.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		// The radius is in kilometres and Geofence takes metres, so 1.5 km becomes 1500 m. The
		// expiry of 345600000 ms is 4 days, after which Location Services drops the geofence.
		builder.addGeofence(new Geofence.Builder().setRequestId(id)
				.setCircularRegion(
						latitude,
						longitude,
						radius * 1000)
				.setExpirationDuration(345600000L)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
		return builder.build();
	}

    /**
	 * Defines the pending intent that is broadcast when a geofence is triggered. It is the same
	 * for every alarm: the receiver takes the alarm id from the triggering geofence's request id.
	 *
	 * @return PendingIntent
	 */
	private PendingIntent createGeofencePendingIntent() {
		Intent intent = new Intent("ACTION_GEO_FENCING");
		// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call, so
		// each registration points at the same broadcast.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void addGeofence(SavedTrainAlarm alarm) {
		// While the client is disconnected the alarm is only queued, so the checks below apply
		// only to direct registrations.
		if (!googleApiClient.isConnected()) {
			if (pendingAlarms == null) {
				pendingAlarms = new ArrayList<>();
			}
			pendingAlarms.add(alarm);
			connectIfNeeded();
			return;
		}

		if (context == null) {
			Log.e(
					TAG,
                    "This should not happen. Here the conext is null");
			return;
		}

		if (!StringUtils.isNotEmpty(String.valueOf(alarm.getId()))) {
			Log.e(TAG, "Provide a proper id for refrence of geofence");
			return;
		}

		registerGeofence(alarm);
	}

	private void registerGeofence(SavedTrainAlarm alarm) {
		try {
			// Adding a geofence with an existing request id replaces it, so re-adding an alarm
			// does not create a duplicate.
			LocationServices.GeofencingApi
					.addGeofences(
							googleApiClient,
							buildGeofencingRequest(String.valueOf(alarm.getId()),
                                    alarm.getLatitude(), alarm.getLongitude(), alarm.getRadius()),
							createGeofencePendingIntent())
					.setResultCallback(new ResultCallback() {

						@Override
						public void onResult(Result result) {
							handleStatus((Status) result);
						}

						public void handleStatus(Status status) {
							if (callback != null) {
								if (!status.isSuccess()) {
									status.getStatusCode();
								}
							}
						}
					});

		} catch (SecurityException e) {
			// Thrown when location permission is missing at run time; the alarm stays unregistered
			// and the failure is only logged.
			Log.e(
					TAG,
					"Invalid location permission. Add this permission in the manifest file ACCESS_FINE_LOCATION with geofences",
					e);
		}
	}

	public void removeGeofence(String id) {
		// While the client is disconnected the id is queued without the empty check below.
		if (!googleApiClient.isConnected()) {
			if (pendingRemovalIds == null) {
				pendingRemovalIds = new ArrayList<>();
			}
			pendingRemovalIds.add(id);
			connectIfNeeded();
			return;
		}

		if (!StringUtils.isNotEmpty(id)) {
			Log.e(TAG, "Provide a proper id for refrence of geofence");
			return;
		}

		unregisterGeofence(id);
	}

	private void unregisterGeofence(final String id) {
		try {
			// Removed by request id: the PendingIntent is shared, so removing by it would remove
			// every alarm's geofence.
			LocationServices.GeofencingApi
					.removeGeofences(googleApiClient, Collections.singletonList(id))
					.setResultCallback(new ResultCallback() {
						@Override
						public void onResult(Result result) {
							handleStatus((Status) result);
						}

						public void handleStatus(Status status) {
							if (callback != null) {
								if (!status.isSuccess()) {
									status.getStatusCode();
								}
							}
						}
					});

		} catch (SecurityException e) {
			// If permission is missing the geofence is not removed, and the failure is only
			// logged.
			Log.e(
					TAG,
					"Invalid location permission. Add this permission in the manifest file ACCESS_FINE_LOCATION with geofences",
					e);
		}
	}

	public static void restoreGeofences(Context context) {
        Dao<SavedTrainAlarm, Date> dao = AlarmDatabaseHelper.getInstance(context).getAlarmDao();

        try {
            List<SavedTrainAlarm> alarms = dao.queryBuilder().query();

            for (SavedTrainAlarm alarm : alarms) {
                // Only alarms with no trigger time or marked active are re-added. Each goes
                // through addGeofence, so they queue while a newly created client is still
                // connecting.
                if (alarm.getTriggerTime() == null || alarm.isActive()) {
                    GeofenceManager.getInstance(context).addGeofence(alarm);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

	public interface GeofenceCallback {
	}
}
