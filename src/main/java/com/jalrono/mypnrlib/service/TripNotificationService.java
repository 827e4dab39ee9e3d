/*
 * Does the work behind the alarm receiver while the wake lock is held. The one-tap cab action goes
 * straight to OneTapCabBookingHelper with the itinerary and trigger type from the extras. Any
 * other intent syncs first, then loads non-deleted flight and train trips from the database and
 * passes each one to NotificationHandler.handleChain. After that it broadcasts locally that trips
 * changed, records the sync time and schedules the next one-tap trigger, in that order.
 */
package com.jalrono.mypnrlib.service;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.handlers.NotificationHandler;
import com.jalrono.mypnrlib.helper.OneTapCabBookingHelper;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.model.TravelItinerary;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the one-tap cab booking an alarm asked for, or the periodic trip check: syncs the trips,
 * runs the notification chain on every flight and train trip that is not deleted and schedules
 * the next one-tap trigger.
 */
public class TripNotificationService extends WakefulIntentService {

	public TripNotificationService() {
		super("TripNotificationService");
	}

	@Override
	void doWakefulWork(Intent intent) {
		if ("com.jalrono.mypnrlib.ACTION_LAUNCH_ONE_TAP_CAB_BOOKING".equals(intent.getAction())) {
			// Both extras are cast from Serializable, so the alarm that carries this action must
			// put a TravelItinerary and a TriggerType under these keys.
			OneTapCabBookingHelper.launchOneTapBooking(this, (TravelItinerary) intent.getSerializableExtra("KEY_ITINERARY"),
					(OneTapCabBookingHelper.TriggerType) intent.getSerializableExtra("KEY_TRIGGER_TYPE"));
		} else {
			// Runs before the query so the notifications below see the freshly synced trips.
			new TripSyncHelper(this).sync();

			List<TravelItinerary> trips = new ArrayList<TravelItinerary>();
			try {
				// Both queries share one try block, so if the flight query throws, the train query
				// is skipped and the loop runs over whatever was already added.
				trips.addAll(OrmDatabaseHelper.getInstance(this).getFlightItineraryDao().queryForEq("deleted", false));
				trips.addAll(OrmDatabaseHelper.getInstance(this).getTrainItineraryDao().queryForEq("deleted", false));
			} catch (SQLException e) {
				Crashlytics.logException(e);
			}
			// A trip whose handler throws must not keep the later trips from their notifications.
			for (TravelItinerary trip : trips) {
				try {
					NotificationHandler.handleChain(getApplicationContext(), trip);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}

			// Sent only after every trip has been handled, so listeners reload after the sync and
			// notification work are done.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MyPNR.BROADCAST_TRIPS_UPDATED));
			// Read by OnConnectivityChangeReceiver, which starts this service at most once an hour.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putLong("LAST_SYNC_TIMESTAMP", System.currentTimeMillis()).commit();
			// Runs last, after the stored trips have been synced and handled.
			OneTapCabBookingHelper.setupTrigger(this);
		}
	}
}
