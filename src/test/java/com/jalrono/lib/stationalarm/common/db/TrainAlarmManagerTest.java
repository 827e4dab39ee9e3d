/*
 * Checks that an alarm row written under an older schema is read and rung correctly. The test
 * creates the alarm database by hand as a version 2 table with no trigger time column, then reads
 * the row through AlarmDatabaseHelper. It passes the row to TrainAlarmManager.onAlarmTriggered and
 * reads the row back by PNR.
 */
package com.jalrono.lib.stationalarm.common.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.jalrono.mypnr.TestMyPNRApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// a plain Application: the app's own opens the alarm database at start, before the old one is made here;
// and no alarm database a test before this one opened
@Config(application = Application.class)
public class TrainAlarmManagerTest {

    /** An alarm saved in a version 2 database rings once: afterwards it is neither active nor re-armed. */
    @Test
    public void triggeredAlarmStaysEnabledButInactive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMyPNRApplication.reset();
        // The file name the helper opens; mode 0 is MODE_PRIVATE.
        SQLiteDatabase db = context.openOrCreateDatabase("jalrono-trainalarm-lib-db.db", 0, null);
        db.execSQL("CREATE TABLE saved_train_alarm (id INTEGER PRIMARY KEY AUTOINCREMENT, station_code VARCHAR,"
                + " station_name VARCHAR, lat DOUBLE, lng DOUBLE, km INTEGER, creation_time BIGINT, pnr VARCHAR, enabled BOOLEAN)");
        // creation_time is not given, so it is null in the row.
        db.execSQL("INSERT INTO saved_train_alarm (station_code, station_name, lat, lng, km, pnr, enabled)"
                + " VALUES ('NDLS', 'New Delhi', 28.64, 77.22, 20, '4512345678', 1)");
        // The user version is what SQLiteOpenHelper compares on open to decide which schema it
        // finds.
        db.setVersion(2);
        db.close();

        // The old row must read as never triggered and active.
        SavedTrainAlarm alarm = AlarmDatabaseHelper.getInstance(context).getAlarmDao().queryForAll().get(0);
        assertNull(alarm.getTriggerTime());
        assertTrue(alarm.isActive());

        TrainAlarmManager.getInstance(context).onAlarmTriggered(alarm);

        // Read back by PNR rather than reusing the object, to see what was written.
        SavedTrainAlarm stored = AlarmDatabaseHelper.getInstance(context).getAlarmDao().queryBuilder()
                .where().eq("pnr", "4512345678").queryForFirst();
        assertNotNull(stored.getTriggerTime());
        // enabled stays set while active turns false, so the alarm is not armed again.
        assertTrue(stored.isEnabled());
        assertFalse(stored.isActive());
    }
}
