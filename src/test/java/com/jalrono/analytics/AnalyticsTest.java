/*
 * Runs under Robolectric and checks JalronoTracker only through what leaves it: the install report
 * posted to the StandInServer.local() server, the stored preferences, and the log lines each
 * analytics library writes under its own tag. The first test delivers an install-referrer
 * broadcast. The second gives keys for two services and counts log lines. The third starts the
 * tracker with no CleverTap token and under a package name that carries a suffix.
 */
package com.jalrono.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.clevertap.android.sdk.CleverTapAPI;
import com.jalrono.analytics.common.DeviceIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.StandInServer;

/** J31: the install referrer and its report; events reach the services that are on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void theInstallReferrerSavesTheChannelAndReportsTheInstall() throws Exception {
        StandInServer server = StandInServer.local();
        Application app = RuntimeEnvironment.getApplication();
        // a device has one; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=partner&utm_campaign=monsoon_sale"));
        // The broadcast is delivered only when the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        List<StandInServer.Logged> reports = server.requests("/ixi-api/appInstalls/install");
        // The report arrives off the main thread, so the test polls for up to 100 × 50 ms, about
        // five seconds, before asserting.
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            Thread.sleep(50);
            reports = server.requests("/ixi-api/appInstalls/install");
        }

        // The test expects the campaign cut to six characters ("monsoon_sale" → "monsoo") and the
        // redirection source to put "PNR-" in front of it.
        assertEquals("monsoo", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("KEY_INSTALL_ATTRIBUTION_CHANNEL", null));
        assertEquals("PNR-monsoo", JalronoTracker.getInstance().getRedirectionSource());
        assertEquals(1, reports.size());
        String report = reports.get(0).body;
        // The raw referrer is sent form-encoded, with '=' as %3D and '&' as %26.
        assertTrue(report, report.contains("referrer=utm_source%3Dpartner%26utm_campaign%3Dmonsoon_sale"));
        // %7C is an encoded '|', so the id must be followed by that separator and more text.
        assertTrue(report, report.contains("uuid=" + new DeviceIdentifier(app).getUniqueId() + "%7C"));
        assertTrue(report, report.contains("appid=com.jalrono.mypnr"));
    }

    @Test
    public void anEventReachesOnlyTheServicesThatHaveAKey() {
        Application app = RuntimeEnvironment.getApplication();
        Map<JalronoTracker.Service, String> keys = new HashMap<>();
        keys.put(JalronoTracker.Service.GA, "UA-1");
        keys.put(JalronoTracker.Service.CLEVERTAP, "CT-1");
        JalronoTracker tracker = JalronoTracker.init(app, keys);
        // Clears the log lines written while init ran, so only the two calls below are counted.
        ShadowLog.clear();

        tracker.trackEvent(app, "TrainPnrDetailActivity", "share_train_pnr", "trip", "2401234567");
        tracker.pushCleverTapEvent("Train PNR Added", null);

        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").size());
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
        assertTrue(hit, hit.contains("&ea=share_train_pnr") && hit.contains("&el=2401234567") && hit.contains("&tid=UA-1"));
        // No Flurry key was given, so nothing reaches that library.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
        String event = ShadowLog.getLogsForTag("CleverTap").get(0).msg;
        // The event must also carry the package name and its version name.
        assertTrue(event, event.contains("Train PNR Added") && event.contains("App ID=com.jalrono.mypnr (1.0)"));
    }

    @Test
    public void theTrackerStartsWithoutCleverTapsAccountAndUnderAnUnlistedPackage() {
        Application app = RuntimeEnvironment.getApplication();
        Map<JalronoTracker.Service, String> keys = new HashMap<>();
        keys.put(JalronoTracker.Service.CLEVERTAP, "CT-1");
        // a release build whose manifest lacks the CleverTap token, on its first start
        ReflectionHelpers.setStaticField(CleverTapAPI.class, "instance", null);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("CLEVERTAP_TOKEN");
        // Removes any saved channel, so the redirection source falls back to "PNR-orgnc".
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();

        JalronoTracker tracker = JalronoTracker.init(app, keys);
        // A key alone is not enough: without the manifest token the service stays off.
        assertFalse(tracker.isServiceEnabled(JalronoTracker.Service.CLEVERTAP));
        assertEquals("PNR-orgnc", tracker.getRedirectionSource());

        // a build with an id suffix
        Context suffixed = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.jalrono.mypnr.debug";
            }
        };
        // Only getPackageName is overridden, and the ".debug" suffix must still map to the JALRONO
        // target.
        assertEquals(JalronoTracker.AttributionTarget.JALRONO, JalronoTracker.init(suffixed, keys).getAttributionTarget());
    }
}
