/*
 * Gives one shared point for deleting saved train alarms by station code, built on the single
 * AlarmDatabaseHelper and its alarm DAO. The store is created lazily on the first getInstance call
 * and then reused.
 */
package com.jalrono.lib.stationalarm.common.db;

import android.content.Context;

import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public final class SavedTrainAlarmStore {

    private static SavedTrainAlarmStore instance = null;

    public static SavedTrainAlarmStore getInstance (Context context) {
        if (instance == null) {
            instance = new SavedTrainAlarmStore(context);
        }
        return instance;
    }

    private AlarmDatabaseHelper databaseHelper;

    private SavedTrainAlarmStore(Context context) {
        // The helper is itself a single instance built from the application context, so this store
        // and every other caller of the helper share one open database.
        databaseHelper = AlarmDatabaseHelper.getInstance(context);
    }

    // Deletes every saved alarm with the same station code as the given alarm
    public void delete(SavedTrainAlarm alarm) {
        Dao<SavedTrainAlarm, Date> dao = databaseHelper.getAlarmDao();
        try {
            List<SavedTrainAlarm> list = dao.queryBuilder().where().eq("station_code", alarm.getStationCode()).query();
            // When nothing matches, the delete call is skipped.
            if (list != null && !list.isEmpty()) {
                dao.delete(list);
            }
        } catch (SQLException e) {
            // SQL failures are only printed, and the caller gets no signal that nothing was
            // deleted.
            e.printStackTrace();
        }
    }

}
