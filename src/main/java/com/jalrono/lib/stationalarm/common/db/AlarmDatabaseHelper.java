package com.jalrono.lib.stationalarm.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;

/**
 * Single helper for the alarm database, file jalrono-trainalarm-lib-db.db; all access goes through
 * getInstance so there is one open helper.
 */
public class AlarmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = AlarmDatabaseHelper.class.getSimpleName();

    private static AlarmDatabaseHelper instance = null;

    /**
     * Keeps only the application context, so the cached instance does not hold on to an Activity
     * passed by the caller.
     */
    public static AlarmDatabaseHelper getInstance (Context context) {
        if (instance == null) {
            instance = new AlarmDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private static final String DATABASE_NAME = "jalrono-trainalarm-lib-db.db";
    /**
     * Raising this runs onUpgrade with the old number; every new version needs its own case there.
     */
    private static final int DATABASE_VERSION = 3;

    private Dao<SavedTrainAlarm, Date> alarmDao;

    public AlarmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // On failure the error is only printed and the table is not there, so later DAO calls
            // fail.
            TableUtils.createTable(connectionSource, SavedTrainAlarm.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int version, int newVersion) {

        Log.i(TAG, "version..." + version + "NEW..." + newVersion);
        // Switch is on the old version; cases fall through, so each old version gets every later
        // step up to DATABASE_VERSION.
        switch (version) {
            case 1:
                // Version 1 tables lack the pnr and enabled columns
                database.execSQL("ALTER TABLE saved_train_alarm ADD COLUMN pnr VARCHAR");
                // Rows that already exist get enabled = false and a null pnr.
                database.execSQL("ALTER TABLE saved_train_alarm ADD COLUMN enabled BOOLEAN DEFAULT false");
            case 2:
                // Version 2 tables lack the trigger time; existing rows read it back as null.
                database.execSQL("ALTER TABLE saved_train_alarm ADD COLUMN trigger_time BIGINT");
                break;
        }

    }

    /**
     * Built lazily and cached; returns null if getDao throws, and the next call tries again.
     */
    public Dao<SavedTrainAlarm, Date> getAlarmDao() {
        if (alarmDao == null) {
            try {
                alarmDao = getDao(SavedTrainAlarm.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return alarmDao;
    }

}
