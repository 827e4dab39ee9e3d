/*
 * Resolves the trip behind a notification tap and starts its screen in a new task. The trip
 * normally comes in the intent. For the hotels broadcast it is looked up in the database by the
 * PNR extra instead. Train trips open the train screen, and other trips open the e-ticket or
 * flight screen depending on the notification type extra.
 */
package com.jalrono.mypnr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.jalrono.mypnrlib.model.notification.HotelNotificationHelper;
import com.jalrono.mypnrlib.model.notification.TripNotificationEnum;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Handles a tap on a trip notification, or on the hotel notification of a train trip, by opening
 * the trip: the train or flight detail screen, or the e-ticket for the e-ticket notification.
 */
public class NotificationPressReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable trip = intent.getSerializableExtra(TravelItinerary.TRIP_INFO);
        if (MyPNR.ACTION_BROADCAST_HOTELS_AVAILABALE.equals(intent.getAction())) {
            try {
                // Takes the first train trip whose pnr column equals the extra, or null when none
                // matches.
                trip = OrmDatabaseHelper.getInstance(context).getTrainItineraryDao().queryBuilder().where()
                        .eq("pnr", intent.getStringExtra(HotelNotificationHelper.KEY_TRIP_PNR)).queryForFirst();
            } catch (SQLException e) {
                // A failed query is only logged. trip keeps whatever the TRIP_INFO extra held,
                // possibly null, and the null check below covers that.
                Crashlytics.logException(e);
            }
        }
        if (trip == null) {
            return;
        }
        Class<?> screen = trip instanceof TrainItinerary ? TrainPnrDetailActivity.class
                : TripNotificationEnum.ETICKET_FLIGHT == intent.getSerializableExtra(TripNotificationEnum.NOTIFICATION_TYPE)
                ? ETicketActivity.class : FlightPnrDetailActivity.class;
        // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start a
        // screen from it.
        context.startActivity(new Intent(context, screen).putExtra(TravelItinerary.TRIP_INFO, trip)
                .putExtra("from_notification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
