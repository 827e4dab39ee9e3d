/*
 * A settings screen built on the framework PreferenceActivity from R.xml.user_preferences.
 * setupPreferences fills in the app version and wires click handlers for the marketing
 * notification, login/logout, about and feedback entries. onPostCreate inserts a toolbar above the
 * list, and its navigation button closes the screen. Each lifecycle stage is reported to
 * JalronoTracker.
 */
package com.jalrono.mypnr;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.helper.NotificationHelper;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.about.AboutActivity;
import com.jalrono.mypnrlib.MyPNR;

import java.io.File;

public class UserPreferencesActivity extends PreferenceActivity {

    public static final String TAG = UserPreferencesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_preferences);
        setupPreferences();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The preference list's outer container hosts the toolbar
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.toolbar_preferences, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        JalronoTracker.getInstance().onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JalronoTracker.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JalronoTracker.getInstance().onActivityPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        JalronoTracker.getInstance().onActivityStop(this);
    }

    private void setupPreferences() {
        // findPreference returns null for a key missing from the XML, so each key looked up here
        // must exist for the calls below to work.
        Preference loginLogoutPreference =
                findPreference(getString(R.string.prefLoginLogout));
        Preference knowMorePreference =
                findPreference(getString(R.string.knowMore));
        Preference feedbackPreference = findPreference(getString(R.string.feedback));
        Preference appVersionPreference = findPreference(getString(R.string.appVersion));

        String appVersionStr = AppInfo.getVersionName(this);
        appVersionPreference.setSummary(appVersionStr);

        Preference notificationPreference = findPreference(getString(R.string.marketing_notifications_preference));
        notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the value stored under this preference's own key, with false when none is
                // stored. updateMarketingNotifications receives the negation of that value.
                boolean checked = preference.getSharedPreferences().getBoolean(preference.getKey(), false);
                Log.i(TAG, "Marketing Notifications: " + checked);
                NotificationHelper.getInstance().updateMarketingNotifications(!checked);
                return true;
            }
        });


        // A logged-in user sees the entry titled "Logout". Otherwise the entry is removed from its
        // category, so no login entry appears.
        if (IxiAuth.getInstance().isLoggedIn()) {
            loginLogoutPreference.setTitle("Logout");
            loginLogoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    IxiAuth.getInstance().logout();
                    // Closes the screen right after logout so that the entry does not remain
                    // titled "Logout".
                    finish();
                    return true;
                }
            });
        }
        else {
            PreferenceCategory category =
                    (PreferenceCategory) findPreference(getString(R.string.preferenceCategory));
            category.removePreference(loginLogoutPreference);
        }


        knowMorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(UserPreferencesActivity.this, AboutActivity.class));
                return true;
            }
        });

        feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                JalronoTracker.getInstance()
                        .trackSimpleEvent(getApplicationContext(), UserPreferencesActivity.this.getClass().getSimpleName(),
                                "click_on_feedback");
                // The trip and device info dump file is handed to the rate dialog. Returning false
                // leaves the click marked as not consumed, so default preference handling still
                // runs.
                File file = MyPNR.getInstance().createTripsAndDeviceInfoDump();
                CommonUtils.showRateDialog(UserPreferencesActivity.this, file);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            // Handles an Up action from the options menu the same way the toolbar's navigation
            // button does.
            case android.R.id.home:
                finish();
                isConsumed = true;
                break;

            default:
                isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }
}
