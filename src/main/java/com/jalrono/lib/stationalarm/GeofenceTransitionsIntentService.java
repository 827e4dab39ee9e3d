/*
 * Does the same work as GeofenceReceiver from an IntentService, whose onHandleIntent runs on a
 * worker thread. It checks the event for errors and entry, takes the first triggering geofence's
 * request id as the alarm id, and opens AlarmActivity only when that alarm is in the database.
 */
package com.jalrono.lib.stationalarm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;

import java.sql.SQLException;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    public static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    public GeofenceTransitionsIntentService() {
        // The name is given to the service's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Error Code " + geofencingEvent.getErrorCode());
        } else {
            int transitionType = geofencingEvent.getGeofenceTransition();
            if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER) {
                return;
            }

            try {
                // Only the first triggering geofence is used, so others firing in the same event
                // are not handled here.
                String id = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                List<SavedTrainAlarm> alarms = AlarmDatabaseHelper.getInstance(this).getAlarmDao()
                        .queryBuilder().where().eq("id", id).query();
                if (alarms != null && alarms.size() > 0) {
                    // NEW_TASK lets a service start an activity, and the "id" extra is the key
                    // AlarmActivity reads.
                    Intent targetIntent = new Intent(getBaseContext(), AlarmActivity.class);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.putExtra("id", id);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addNextIntentWithParentStack(targetIntent);
                    stackBuilder.startActivities();
                }

            } catch (SQLException e) {
                // Only SQLException is caught, so other exceptions, such as one from an empty
                // triggering list, leave this method.
                e.printStackTrace();
            }
        }
    }
}
