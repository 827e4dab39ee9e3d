/*
 * A lazy singleton over AlarmDatabaseHelper. Marking a rung alarm means stamping the current time
 * on it and writing the row back through the alarm DAO.
 */
package com.jalrono.lib.stationalarm.common.db;

import android.content.Context;

import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;

import java.sql.SQLException;

/**
 * Keeps the state of station alarms that have rung.
 */
public class TrainAlarmManager {

    private static TrainAlarmManager instance = null;

    private final AlarmDatabaseHelper alarmDatabaseHelper;

    public static TrainAlarmManager getInstance(Context context) {
        // The first caller's Context is the one passed to AlarmDatabaseHelper; later contexts are
        // ignored.
        if (instance == null) {
            instance = new TrainAlarmManager(context);
        }
        return instance;
    }

    private TrainAlarmManager(Context context) {
        alarmDatabaseHelper = AlarmDatabaseHelper.getInstance(context);
    }

    /**
     * Stores when the alarm rang. It stays enabled, so the trip check does not arm it again, and it
     * is no longer active, so a reboot does not restore its geofence.
     */
    public void onAlarmTriggered(SavedTrainAlarm alarm) {
        alarm.setTriggerTime(System.currentTimeMillis());
        try {
            alarmDatabaseHelper.getAlarmDao().update(alarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
