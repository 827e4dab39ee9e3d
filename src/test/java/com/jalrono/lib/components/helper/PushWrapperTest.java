/*
 * Checks push registration and the marketing preference through PushManager. The first test calls
 * PushWrapper.init twice and reads the log to confirm the second call only registers and sends no
 * tags again. The second test toggles the settings preference twice, then reads the stored tags
 * and the last profile log line. tags() turns the library's asynchronous tag lookup into a map by
 * idling the main looper after the request.
 */
package com.jalrono.lib.components.helper;

import static com.jalrono.mypnrlib.TripTestSupport.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrono.mypnr.R;
import com.jalrono.mypnr.UserPreferencesActivity;
import com.jalrono.mypnrlib.MyPNR;
import com.pushwoosh.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** J32: push registration with the account's tags, and the settings' marketing switch (J24), off as do-not-disturb. */
@RunWith(RobolectricTestRunner.class)
public class PushWrapperTest {

    @Test
    public void initRegistersAndSendsTheAccountEmailsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // The Google account whose address init sends as the userEmails tag.
        shadowOf(AccountManager.get(app)).addAccount(new Account("traveller@example.com", "com.google"));

        PushWrapper.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(PushManager.getPushToken(app));
        assertEquals(Arrays.asList("traveller@example.com"), tags().get("userEmails"));
        // Clearing the log makes the second init's output the only lines under the Pushwoosh tag.
        ShadowLog.clear();
        PushWrapper.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Pushwoosh").get(0).msg.startsWith("Registered"));
        // Only the registration line is logged: the emails are not sent again.
        assertEquals(1, ShadowLog.getLogsForTag("Pushwoosh").size());
    }

    /** The settings' marketing switch, off at first: on, it is stored and lets the cab offers through; off again, do-not-disturb. */
    @Test
    public void theMarketingSwitchLetsTheOffersThroughAndOffSetsDoNotDisturb() {
        Application app = RuntimeEnvironment.getApplication();
        String key = app.getString(R.string.marketing_notifications_preference);
        // setup() takes the activity through resume, so its preferences exist to be clicked.
        UserPreferencesActivity settings = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();

        // Cab offers are off until the switch is turned on.
        assertFalse(MyPNR.getInstance().isCabNotificationsEnabled());
        clickPreference(settings, key);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(key, false));
        assertTrue(MyPNR.getInstance().isCabNotificationsEnabled());

        // The second click turns the switch off. Idling lets the tag update and profile update
        // posted to the main looper finish.
        clickPreference(settings, key);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(true, tags().get("dnd"));
        // The last line under that log tag is the profile sent for this switch. It is passed as
        // the failure message so a mismatch shows what was sent.
        String profile = ShadowLog.getLogsForTag("CleverTap").get(ShadowLog.getLogsForTag("CleverTap").size() - 1).msg;
        assertTrue(profile, profile.contains("MSG-push=false"));
    }

    private static Map<String, Object> tags() {
        // Final so the anonymous listener can fill it.
        final Map<String, Object> tags = new HashMap<>();
        // Idling after the request lets a reply posted to the main looper arrive before the map is
        // returned. onError leaves the map empty, so the asserts fail.
        PushManager.getTagsAsync(RuntimeEnvironment.getApplication(), new PushManager.GetTagsListener() {
            @Override
            public void onTagsReceived(Map<String, Object> received) {
                tags.putAll(received);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return tags;
    }
}
