/*
 * Starts a StandInServer that serves a remote config written to a temporary directory. It then
 * checks that RemoteConfig first answers from the bundled defaults, and that it swaps in the newer
 * backend config once its background fetch is applied on the main looper. Finally MainActivity
 * must show a forced update dialog.
 */
package com.jalrono.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jalrono.mypnr.MainActivity;
import com.jalrono.mypnr.TestMyPNRApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import backend.StandInServer;

/** J28: the bundled remote config, replaced by a newer one from the backend, and the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void aNewerConfigFromTheBackendReplacesTheBundledOneAndAForcedUpdateShowsTheDialog() throws Exception {
        File raw = Files.createTempDirectory("raw").toFile();
        try (FileWriter writer = new FileWriter(new File(raw, "remote_config_defaults.json"))) {
            // Version 2 with forcedUpdate true; it carries no hourOfDayForHotelNotification key,
            // which the last config assertion relies on.
            writer.write("{\"_remoteConstantVersion\": 2, \"forcedUpdate\": true, \"versionNumber\": 2, \"versionCode\": \"2.0\"}");
        }
        // The system property is set only around StandInServer.start, so just this server reads
        // its raw files from the temporary directory.
        System.setProperty("backend.raw", raw.getPath());
        StandInServer server = StandInServer.start(0);
        System.clearProperty("backend.raw");
        Application app = RuntimeEnvironment.getApplication();

        // a new process, its remote config started against the backend with the newer one
        TestMyPNRApplication.reset();
        RemoteConfig.init(app, R.raw.remote_config_defaults, server.url() + "/config/remote.json");
        assertEquals(Integer.valueOf(11), RemoteConfig.getInteger("hourOfDayForHotelNotification", 0));
        // Right after init the bundled values answer: 11 for the hour, and forcedUpdate false even
        // though the fallback passed is true.
        assertFalse(RemoteConfig.getBoolean("forcedUpdate", true));

        // Polls for up to 200 × 50 ms = 10 s, idling the main looper each time so the fetched
        // config can be applied there.
        for (int i = 0; i < 200 && !RemoteConfig.getBoolean("forcedUpdate", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        assertTrue(RemoteConfig.getBoolean("forcedUpdate", false));
        // The hour key is missing from the newer config, so the fallback 0 comes back: the fetched
        // config replaces the bundled one rather than merging with it.
        assertEquals(Integer.valueOf(0), RemoteConfig.getInteger("hourOfDayForHotelNotification", 0));

        // the home screen checks for an update when it shows
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // The title is built from the config's versionCode, 2.0.
        assertEquals("Version 2.0 is available", title.getText().toString());
        // forced: no cancel button
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
