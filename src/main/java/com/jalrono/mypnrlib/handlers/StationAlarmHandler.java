/*
 * Re-arms a disabled station alarm saved for a train PNR as the trip's deboarding nears, and
 * registers its geofence again.
 */
package com.jalrono.mypnrlib.handlers;

import android.content.Context;
import android.util.Log;

import com.jalrono.lib.stationalarm.GeofenceManager;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.jalrono.mypnrlib.model.train.TrainItinerary;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

/**
 * Handles Station alarm on PNR, if there is a saved alarm against PNR.
 */
public class StationAlarmHandler extends NotificationHandler<TrainItinerary> {

    public static final String TAG = StationAlarmHandler.class.getSimpleName();

    public StationAlarmHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(Context context, TrainItinerary itinerary) {
        if (!needsHandling(itinerary)) {
            return;
        }
        try {
            Dao<SavedTrainAlarm, Date> alarmDao = AlarmDatabaseHelper.getInstance(getContext()).getAlarmDao();
            // Only the first alarm matching the PNR is used; an already enabled alarm is left
            // alone, so repeated runs act once per disable.
            SavedTrainAlarm savedTrainAlarm = alarmDao.queryBuilder().where().eq("pnr", itinerary.getPnr()).queryForFirst();
            if (savedTrainAlarm != null && !savedTrainAlarm.isEnabled()) {
                // The old geofence, keyed by the alarm id, is removed first; then the alarm is
                // saved as enabled and its geofence is added.
                GeofenceManager.getInstance(context).removeGeofence(String.valueOf(savedTrainAlarm.getId()));
                savedTrainAlarm.setEnabled(true);
                alarmDao.createOrUpdate(savedTrainAlarm);
                GeofenceManager.getInstance(context).addGeofence(savedTrainAlarm);
                Log.i(TAG, "Station Alarm set for: " + savedTrainAlarm.getStationCode());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean needsHandling(TrainItinerary itinerary) {
        try {
            // 345600000 ms is four days. A deboard time already past also passes, since the
            // difference is negative, while a null time or any other exception gives false.
            return itinerary.isActive()
                    && itinerary.getUpdatedDeboardTime().getTime() - System.currentTimeMillis() < 345600000L;
        } catch (Exception e) {
            return false;
        }
    }
}
