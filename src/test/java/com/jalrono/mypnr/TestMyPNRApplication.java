package com.jalrono.mypnr;

import com.github.johnpersano.supertoasts.ManagerSuperToast;
import com.jalrono.lib.stationalarm.GeofenceManager;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.db.SavedTrainAlarmStore;
import com.jalrono.lib.stationalarm.common.db.TrainAlarmManager;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.service.WakefulIntentService;
import com.karumi.dexter.Dexter;
import com.squareup.picasso.Picasso;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import backend.StandInServer;

/**
 * Robolectric starts this in place of the manifest's MyPNRApplication (it looks for the "Test"
 * name): the same start, in a fresh process, against the backend stand-in. Robolectric gives each
 * test a new Application and data folder but keeps static fields, so {@link #reset()} runs first.
 */
public class TestMyPNRApplication extends MyPNRApplication {

    @Override
    public void onCreate() {
        try {
            // points NetworkUtils at the stand-in; its log holds what this start and the test ask of it
            StandInServer.local().clearRequests();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // reset() has to run before super.onCreate, so that the singletons the real start creates
        // are built fresh against this test's context.
        reset();
        super.onCreate();
    }

    /**
     * Forgets the process state a test leaves in the statics, which the sandbox keeps between tests:
     * the singletons it created lazily, each holding that test's context, database, alarms, geofence
     * client, login token, wake lock, permission requests, queued toasts or image cache, and the
     * remote config version. Tests on a plain Application call it themselves.
     */
    public static void reset() {
        // Only the classes in this array are cleared. A new lazily created singleton elsewhere
        // would carry over between tests until its class is added here.
        for (Class<?> type : new Class<?>[] {OrmDatabaseHelper.class, AlarmDatabaseHelper.class,
                SavedTrainAlarmStore.class, TrainAlarmManager.class,
                GeofenceManager.class, HttpClient.class, WakefulIntentService.class, Dexter.class,
                ManagerSuperToast.class, Picasso.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Final statics are skipped because they cannot be set through reflection. Only
                // mutable static fields are set to null.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        // remoteVersion is set to 0 on its own, since RemoteConfig is not in the array above.
        ReflectionHelpers.setStaticField(RemoteConfig.class, "remoteVersion", 0);
    }
}
