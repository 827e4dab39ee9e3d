/*
 * Shows the launch screen and then chooses between an SMS-usage consent step and going straight to
 * MainActivity, based on the "KEY_FIRST_LAUNCH" default preference. Every step is a delayed
 * message on one Handler: what 1 opens the main activity and what 2 shows the consent fragment.
 * Handling either message clears both kinds that are still pending. After consent, Dexter requests
 * RECEIVE_SMS and READ_SMS. A grant starts SMS trip loading and then waits for a completion
 * broadcast or a 5 s fallback, while a denial or a decline records that first launch is done and
 * moves on.
 */
package com.jalrono.mypnr;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.fragment.SmsUsageConsentFragment;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SplashScreenActivity extends BaseAppCompatActivity {

    public static final String TAG = SplashScreenActivity.class.getSimpleName();

    private PermissionResultListener permissionListener;

    private SharedPreferences sharedPreferences;

    /**
     * After either action, both message kinds are removed, so only the first delivered message
     * takes effect. For example, a what 1 from the status receiver at 1000 ms wins over the 5000
     * ms fallback, which is then dropped. Returning true marks the message as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A what 1 can come from scheduleNavigation (5000 ms), the status receiver (1000 ms)
            // or a permission grant (5000 ms).
            if (msg.what == 1) {
                openMainActivity();
            }
            else if (msg.what == 2) {
                Log.i(TAG, "Logged In : " + IxiAuth.getInstance().isLoggedIn());
                showConsentFragment();
            }
            cancelPendingMessages();
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // One listener instance is shared by both Dexter calls in onAccept.
        permissionListener = new PermissionResultListener();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The receiver is registered here and unregistered in onDestroy, so it stays active for
        // the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.jalrono.mypnrlib.BROADCAST_SERVICE_STATUS"));

        // onStart runs right after onCreate and schedules again, so a first start queues two
        // messages of the same kind. The Handler callback lets only the first one act.
        scheduleNavigation();
    }

    @Override
    public void onStart() {
        super.onStart();
        scheduleNavigation();
    }

    private void scheduleNavigation() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The default of true means that when no value is stored yet, the consent path is taken.
        // The loader stays hidden on that path until permissions are granted.
        if (pref.getBoolean("KEY_FIRST_LAUNCH", true)) {
            findViewById(R.id.splashLoaderContainer).setVisibility(View.INVISIBLE);
            handler.sendEmptyMessageDelayed(2, 1000L);
        }
        else {
            findViewById(R.id.loadingMsg).setVisibility(View.INVISIBLE);
            handler.sendEmptyMessageDelayed(1, 5000L);
        }
    }

    private void showConsentFragment() {
        // A delayed what 2 can arrive after finish(), and in that case it is ignored.
        if (!isFinishing()) {
            findViewById(R.id.splashContentContainer).setVisibility(View.INVISIBLE);
            // Looking the fragment up by tag reuses a restored instance instead of adding a second
            // one. Callbacks are set on both a new fragment and a reused one.
            SmsUsageConsentFragment fragment = (SmsUsageConsentFragment) getSupportFragmentManager()
                    .findFragmentByTag(SmsUsageConsentFragment.CANONICAL_NAME);
            if (fragment == null) {
                fragment = new SmsUsageConsentFragment();
                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                tx.setCustomAnimations(R.anim.fade_in, 0);
                tx.add(android.R.id.content, fragment, SmsUsageConsentFragment.CANONICAL_NAME);
                tx.commitAllowingStateLoss();
            }

            fragment.setCallbacks(new SmsUsageConsentFragment.Callbacks() {
                @Override
                public void onDecline() {
                    // commit() writes synchronously, so the flag is stored before the activity
                    // finishes.
                    sharedPreferences.edit().putBoolean("KEY_FIRST_LAUNCH", false).commit();
                    openMainActivity();
                }

                @Override
                public void onAccept() {
                    // A Dexter request that is still open is resumed with the same listener rather
                    // than starting a second check.
                    if (Dexter.isRequestOngoing()) {
                        Dexter.continuePendingRequestsIfPossible(permissionListener);
                    }
                    else {
                        Dexter.checkPermissions(permissionListener, Manifest.permission.RECEIVE_SMS,
                                Manifest.permission.READ_SMS);
                    }
                }
            });
        }

    }

    private void openMainActivity() {
        // Drops any queued what 1, so the timeout or the receiver cannot open the main activity a
        // second time.
        handler.removeMessages(1);
        Intent intent = new Intent(getApplicationContext(), com.jalrono.mypnr.MainActivity.class);
        // True only when the launching intent's action equals ACTION_MAIN, ignoring case. A null
        // action gives false.
        intent.putExtra("KEY_STARTED_INDEPENDENTLY", getIntent().getAction() != null
                && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_MAIN));
        startActivity(intent);
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stops delayed navigation once state is being saved. onStart schedules it again when the
        // activity becomes visible.
        cancelPendingMessages();
        super.onSaveInstanceState(outState);
    }

    private void cancelPendingMessages() {
        handler.removeMessages(2);
        handler.removeMessages(1);
    }

    @Override
    protected void onDestroy() {
        cancelPendingMessages();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive");
            // The extra defaults to false, so broadcasts without it do not trigger navigation.
            if (intent.getBooleanExtra("com.jalrono.mypnrlib.KEY_PARSING_COMPLETED", false)) {
                handler.sendEmptyMessageDelayed(1, 1000L);
            }
        }
    };

    private final class PermissionResultListener implements MultiplePermissionsListener {

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            // On a grant, the flag is cleared and SMS parsing starts. The consent fragment is
            // hidden, and the content container that showConsentFragment made invisible is shown
            // again.
            if (report.areAllPermissionsGranted()) {
                sharedPreferences.edit().putBoolean("KEY_FIRST_LAUNCH", false).commit();
                findViewById(R.id.splashLoaderContainer).setVisibility(View.VISIBLE);
                MyPNR.getInstance().setUseSmsParsingServiceAlways(true);
                MyPNR.getInstance().loadTripsFromSms();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(SmsUsageConsentFragment.CANONICAL_NAME);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(0, R.anim.fade_out)
                            .hide(fragment)
                            .commitAllowingStateLoss();
                    findViewById(R.id.splashContentContainer).setVisibility(View.VISIBLE);
                }

                // Fallback in case no parsing-completed broadcast arrives within 5 s.
                handler.sendEmptyMessageDelayed(1, 5000L);
            }
            else {
                // Denial of either permission leads here, because areAllPermissionsGranted needs
                // both.
                MyPNR.getInstance().setUseSmsParsingServiceAlways(false);
                sharedPreferences.edit().putBoolean("KEY_FIRST_LAUNCH", false).commit();
                openMainActivity();
                Log.i("Sms Permission", "denied");
                Snackbar.make(findViewById(android.R.id.content), "Automatic Trip Organization requires SMS permission", Snackbar.LENGTH_LONG)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));

                                // NEW_TASK lets the system settings screen open in its own task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);
                            }
                        }).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();
            }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            // Continues the request without showing any rationale UI first.
            token.continuePermissionRequest();
        }
    }
}
