/*
 * Full-screen alarm screen that can appear over the lock screen when a saved train alarm's
 * geofence is entered. onCreate looks up the alarm by the "id" extra. If it is found, the screen
 * shows the station name and an ad targeted at it, plays the default alarm ringtone, reports the
 * trigger to TrainAlarmManager, starts the station animation and schedules a 50-second timeout; if
 * not, the screen just finishes. Either way, the geofence for that id is removed and an event is
 * tracked. The ringtone is created lazily and is stopped by the dismiss button, the timeout and
 * onDestroy, and onPause finishes the screen, so leaving it also ends the alarm.
 */
package com.jalrono.lib.stationalarm;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.components.promotion.ads.BannerAdFragment;
import com.jalrono.lib.stationalarm.common.db.AlarmDatabaseHelper;
import com.jalrono.lib.stationalarm.common.db.TrainAlarmManager;
import com.jalrono.lib.stationalarm.common.entity.SavedTrainAlarm;
import com.jalrono.lib.utils.FontLoader;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends BaseAppCompatActivity {

    private TextView stationNameView;
    private TextView alarmTextView;
    private Button dismissButton;
    private ImageView stationImageView;

    private Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Turns the screen on, dismisses the keyguard and shows over the lock screen, so the alarm
        // is seen on a sleeping, locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        final String alarmId = getIntent().getStringExtra("id");

        try {
            // Looks the alarm up by its "id" column and uses only the first match.
            List<SavedTrainAlarm> alarms = AlarmDatabaseHelper.getInstance(this).getAlarmDao().queryBuilder()
                    .where().eq("id", alarmId).query();

            if (alarms != null && alarms.size() > 0) {
                setContentView(R.layout.activity_alarm);

                SavedTrainAlarm alarm = alarms.get(0);

                final String stationName = alarm.getStationName();

                Map<String, String> customTargeting = new HashMap<>();
                // The destination station goes to the ad as custom targeting under the key
                // "destination".
                customTargeting.put("destination", stationName);

                BannerAdFragment.attachTo(getSupportFragmentManager(),
                        R.id.fl_ad_container,
                        BannerAdFragment.Size.MEDIUM_RECTANGLE, customTargeting);

                stationNameView = (TextView) findViewById(R.id.tv_station_name);
                stationNameView.setTypeface(FontLoader.getFontBold());
                alarmTextView = (TextView) findViewById(R.id.tv_alarm);
                alarmTextView.setTypeface(FontLoader.getFontBold());
                dismissButton = (Button) findViewById(R.id.btn_disiss_alarm);
                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopRingtone();
                        finish();
                    }
                });

                stationNameView.setText("You are about to reach " + stationName + " soon!");
                playRingtone();

                TrainAlarmManager.getInstance(this).onAlarmTriggered(alarm);

                startStationAnimation();
                // After 50000 ms (50 s), AlarmTimeoutTask stops the sound and closes the screen if
                // nobody has dismissed it, and it runs on the Timer's own background thread.
                new Timer().schedule(new AlarmTimeoutTask(), 50000);

            } else {
                finish();
            }
            // This runs whether or not the alarm was found, so the geofence for this id is removed
            // and cannot fire again.
            GeofenceManager.getInstance(this).removeGeofence(alarmId);

            JalronoTracker.getInstance().trackSimpleEvent(this, getClass().getSimpleName(), "train_alarm_triggered");
        } catch (SQLException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sound however the activity ends, including the finish() called from onPause.
        stopRingtone();
    }

    private void playRingtone() {
        Ringtone ringtone = getRingtone();
        // The isPlaying check keeps a second call from restarting the sound.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    private void stopRingtone() {
        Ringtone ringtone = getRingtone();
        // Stopping only while playing lets the button, the timeout and onDestroy each call this
        // without conflict.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    private Ringtone getRingtone() {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            // The null check covers RingtoneManager returning no ringtone, in which case play and
            // stop do nothing.
            if (ringtone != null) {
                // The alarm stream ties the volume to the device's alarm volume rather than the
                // ringer volume.
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
            }
        }
        return ringtone;
    }

    private void startStationAnimation() {
        stationImageView = (ImageView) findViewById(R.id.iv_station);
        stationImageView.setBackgroundResource(R.drawable.level_train_alarm);
        // post delays start until the view is attached, and the cast assumes level_train_alarm
        // inflates to an AnimationDrawable, otherwise it throws ClassCastException.
        stationImageView.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) stationImageView.getBackground()).start();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any interruption, such as the screen turning off or another app coming to the front,
        // closes the alarm, and onDestroy then stops the sound.
        finish();
    }

    private final class AlarmTimeoutTask extends TimerTask {
        @Override
        public void run() {
            stopRingtone();
            finish();
        }
    }
}
