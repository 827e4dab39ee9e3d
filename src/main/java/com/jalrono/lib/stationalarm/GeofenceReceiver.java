/*
 * Turns a geofence-entry broadcast into the alarm screen. It reads the geofencing event from the
 * intent, logs errors, ignores transitions other than entry, takes the first triggering geofence's
 * request id as the alarm id, and starts AlarmActivity with that id only if the alarm still exists
 * in the database.
 */
package com.jalrono.lib.stationalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;

import java.util.List;

/**
 * Opens the alarm screen when the geofence of a saved alarm is entered.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    public static final String TAG = GeofenceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Error Code " + geofencingEvent.getErrorCode());
        } else {
            int transitionType = geofencingEvent.getGeofenceTransition();
            if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER) {
                return;
            }

            try {
                // The alarm id is the request id of the geofence that fired.
                String id = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                // The lookup keeps a geofence whose alarm was deleted from opening the screen;
                // AlarmActivity would also finish on its own in that case.
                List<SavedTrainAlarm> alarms = AlarmDatabaseHelper.getInstance(context).getAlarmDao()
                        .queryBuilder().where().eq("id", id).query();
                if (alarms != null && alarms.size() > 0) {
                    Intent targetIntent = new Intent(context, AlarmActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                    // non-activity context, and TaskStackBuilder places the activity's declared
                    // parents beneath it.
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.putExtra("id", id);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntentWithParentStack(targetIntent);
                    stackBuilder.startActivities();
                }

            } catch (Exception e) {
                // Any failure, including an empty triggering list, is printed and the broadcast
                // ends without opening the screen.
                e.printStackTrace();
            }
        }
    }
}
