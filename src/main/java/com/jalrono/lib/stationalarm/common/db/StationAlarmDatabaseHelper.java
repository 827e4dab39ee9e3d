package com.jalrono.lib.stationalarm.common.db;

import android.content.Context;

import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.j256.ormlite.dao.Dao;

import java.util.Date;

/**
 * The station alarm screens' view of the alarm database: the same file, table and DAO that
 * AlarmDatabaseHelper gives, so alarms saved through either are one set.
 */
public class StationAlarmDatabaseHelper {

    private static StationAlarmDatabaseHelper instance = null;

    private final AlarmDatabaseHelper alarmDatabaseHelper;

    public static StationAlarmDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StationAlarmDatabaseHelper(context);
        }
        return instance;
    }

    private StationAlarmDatabaseHelper(Context context) {
        alarmDatabaseHelper = AlarmDatabaseHelper.getInstance(context);
    }

    /**
     * Null if the DAO cannot be built, as AlarmDatabaseHelper.getAlarmDao.
     */
    public Dao<SavedTrainAlarm, Date> getSavedTrainAlarmDao() {
        return alarmDatabaseHelper.getAlarmDao();
    }
}
