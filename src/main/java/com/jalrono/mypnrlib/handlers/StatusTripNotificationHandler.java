/*
 * Refreshes a stored train booking from its provider and, when the booking status changed or the
 * chart has just been prepared, saves the new state and announces it. handle first filters with
 * needsHandling. It then reads the saved non-deleted row with the same PNR before the provider
 * updates the passed trip, and compares the old row against the new trip. Only on a change does it
 * request a prediction, update the row, send one notification per kind of change and sync the
 * trip. Any exception along the way is printed and swallowed.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.helper.TripSyncHelper;
import com.jalrono.mypnrlib.model.Provider;
import com.jalrono.mypnrlib.model.ProviderFactory;
import com.jalrono.mypnrlib.model.notification.StatusTripNotification;
import com.jalrono.mypnrlib.model.notification.TripNotificationEnum;
import com.jalrono.mypnrlib.model.notification.TripNotificationFactory;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.jalrono.mypnrlib.pnrprediction.util.PnrPredictionHelper;
import com.j256.ormlite.dao.Dao;

public class StatusTripNotificationHandler extends NotificationHandler<TrainItinerary> {

	public StatusTripNotificationHandler(Context context) {
		super(context);
	}

	@Override
	public void handle(Context context, TrainItinerary trip) {
		if (!needsHandling(trip)) {
			return;
		}

		try {
			Provider provider = ProviderFactory.getProviderFromTrip(context, trip);
			Dao<TrainItinerary, Integer> itineraryDao = OrmDatabaseHelper
					.getInstance(context)
					.getTrainItineraryDao();
			// Read before updateTripDetails so the stored copy still holds the previous status and
			// chart flag for the comparison below.
			TrainItinerary oldTrip = itineraryDao.queryBuilder().where()
					.eq("pnr", trip.getPnr()).and()
					.eq("deleted", false).queryForFirst();

			provider.updateTripDetails(context, trip);

			Log.i(TAG, "Trip Details Updated");

			if (oldTrip.hasStatusChanged(trip)
					|| (!oldTrip.isChartPrepared() && trip.isChartPrepared())) {
				sendDataForPrediction(trip);
				// The flags are recomputed separately so each kind of change gets its own
				// notification; a trip whose status changed and whose chart was just prepared gets
				// both.
				boolean statusChanged = oldTrip.hasStatusChanged(trip);
				boolean chartChanged = !oldTrip.isChartPrepared() && trip.isChartPrepared();

				itineraryDao.update(trip);

				if (statusChanged) {
					TripNotificationFactory
							.createNotification(
									StatusTripNotification.class,
									context,
									trip,
									TripNotificationEnum.STATUS_CHANGE_TRAIN)
							.send();
				}

				if (chartChanged) {
					TripNotificationFactory
							.createNotification(
									StatusTripNotification.class,
									context,
									trip,
									TripNotificationEnum.CHART_STATUS_TRAIN)
							.send();
				}
				new TripSyncHelper(context).sendTrip(trip);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendDataForPrediction(TrainItinerary trip) {
		try {
			// Prediction failures are only logged, so they never stop the save, notifications or
			// sync that follow.
			PnrPredictionHelper.requestPrediction(trip);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	@Override
	public boolean needsHandling(TrainItinerary trip) {
		// Reduces to notify and (invalid, or neither canceled nor confirmed): a valid confirmed
		// trip is skipped, an invalid confirmed one is handled.
		return trip.isNotify()
				&& ((!trip.isCanceled() && !trip.isConfirmed() && trip.isValid()) || !trip
						.isValid());
	}
}
