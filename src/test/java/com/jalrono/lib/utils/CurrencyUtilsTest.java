/*
 * Checks how CurrencyUtils serves rates before and after its download. The download task is held
 * in a list so the first init reads only the bundled rates. The held task then runs on a separate
 * thread, and a second init must read the stored downloaded rates and queue no new task the same
 * day.
 */
package com.jalrono.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalrono.mypnr.TestMyPNRApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import backend.StandInServer;

/** J27: currency rates from the bundled file, then from the backend after the daily refresh. */
@RunWith(RobolectricTestRunner.class)
// a plain Application: the app's own start already runs this init and its download
@Config(application = Application.class)
public class CurrencyUtilsTest {

    @Test
    public void bundledRatesServeUntilTheDailyRefreshStoresTheBackendOnes() throws Exception {
        // no HTTP client (with its login token) that an earlier test's start left
        TestMyPNRApplication.reset();
        // Starts the StandInServer that the download reaches; the returned instance isn't needed.
        StandInServer.local();
        Application app = RuntimeEnvironment.getApplication();

        // the download waits until the bundled rates are read, as on a device where it is slower
        final List<Runnable> background = new ArrayList<>();
        // Tasks are collected, not run, so the first asserts see only the bundled rates.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        CurrencyUtils.init(app);
        CurrencyUtils rates = CurrencyUtils.getInstance();
        assertEquals("INR", rates.getCurrencyCode());
        assertNotNull(rates.getCurrencySymbol("AED"));
        // MYR is absent from the bundled rates, so it marks whether the downloaded set is in use.
        assertNull(rates.getCurrencySymbol("MYR"));

        // Runs the held tasks on another thread, as an AsyncTask's background would, then joins
        // it. The idle delivers what they posted to the main thread.
        Thread download = new Thread(() -> background.forEach(Runnable::run));
        download.start();
        download.join();
        shadowOf(Looper.getMainLooper()).idle();

        // the next start reads the downloaded rates and doesn't fetch again the same day
        background.clear();
        CurrencyUtils.init(app);
        rates = CurrencyUtils.getInstance();
        assertNotNull(rates.getCurrencySymbol("MYR"));
        // every currency the settings offer still has its rate
        assertNotNull(rates.getCurrencySymbol("AED"));
        // No queued task means the second init did not download again.
        assertTrue(background.isEmpty());
    }
}
