package com.jalrono.mypnr;

import com.github.johnpersano.supertoasts.ManagerSuperToast;
import com.jalrono.lib.stationalarm.GeofenceManager;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.db.SavedTrainAlarmStore;
import com.jalrono.lib.stationalarm.common.db.StationAlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.db.TrainAlarmManager;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.karumi.dexter.Dexter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric starts this in place of the manifest's MyPNRApplication (it looks for the "Test"
 * name): the same start, in a fresh process. Robolectric gives each test a new Application and data
 * folder but keeps static fields, so the singletons a previous test created lazily, each holding
 * that test's context, database or queued toasts, are dropped first.
 */
public class TestMyPNRApplication extends MyPNRApplication {

    @Override
    public void onCreate() {
        for (Class<?> type : new Class<?>[] {OrmDatabaseHelper.class, AlarmDatabaseHelper.class,
                StationAlarmDatabaseHelper.class, SavedTrainAlarmStore.class, TrainAlarmManager.class,
                GeofenceManager.class, HttpClient.class, Dexter.class, ManagerSuperToast.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        super.onCreate();
    }
}
