/*
 * Checks the settings screen's entries and the feedback mail, which carries a zip of the stored
 * trips and the device details. One test opens the settings on a fresh application. The other
 * first stores trips through TripTestSupport, then follows the feedback entry through the rating
 * dialog to the queued mail intent, and reads the attached zip with read().
 */
package com.jalrono.mypnr;

import static com.jalrono.mypnrlib.TripTestSupport.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.jalrono.lib.utils.about.AboutActivity;
import com.jalrono.mypnrlib.TripTestSupport;
import com.jalrono.mypnrlib.database.OrmDatabaseHelper;
import com.jalrono.mypnrlib.model.train.TrainItinerary;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** J24 settings and J26 feedback. */
@RunWith(RobolectricTestRunner.class)
public class UserPreferencesActivityTest {

    /** The marketing switch is tested with push (PushWrapperTest), the logout entry with login (IxiAuthTest). */
    @Test
    public void listsTheEntriesWithNoLogoutWhenLoggedOut() {
        UserPreferencesActivity settings = Robolectric.setupActivity(UserPreferencesActivity.class);
        // The login or logout entry is left out entirely while no user is logged in.
        assertNull(settings.findPreference(settings.getString(R.string.prefLoginLogout)));
        // The version summary shows the test build's version name, "1.0".
        assertEquals("1.0", settings.findPreference(settings.getString(R.string.appVersion)).getSummary());
        clickPreference(settings, settings.getString(R.string.knowMore));
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackMailsTheZipOfTheStoredTripsAndTheDevice() throws Exception {
        // TripTestSupport.startApp() is called before the trains are stored, since the database
        // belongs to that application.
        Application app = TripTestSupport.startApp();
        TripTestSupport.train("4512345678", "NDLS", 60 * 24, "BCT", 60 * 40, "CNF");
        TripTestSupport.train("4598765432", "BCT", 60 * 48, "NDLS", 60 * 64, "CNF");
        // The third trip is saved and then marked as deleted. The export has to leave it out, so
        // only the first two PNRs appear in trips.json.
        TrainItinerary deleted = TripTestSupport.train("4500000000", "NDLS", 60 * 72, "BCT", 60 * 88, "CNF");
        deleted.setDeleted(true);
        OrmDatabaseHelper.getInstance(app).getTrainItineraryDao().update(deleted);

        // the test device has no automatic time zone setting, as a device may not
        UserPreferencesActivity settings = Robolectric.setupActivity(UserPreferencesActivity.class);
        clickPreference(settings, settings.getString(R.string.feedback));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rating dialog's negative button passes up the rating and goes on to the mail.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The attachment Uri's path gives the zip file's location on disk, which ZipFile then
        // opens.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("appdata.zip", zip.getName());
        try (ZipFile entries = new ZipFile(zip)) {
            JSONArray stored = new JSONArray(read(entries, "trips.json"));
            assertEquals(2, stored.length());
            // The trips appear in the order they were stored.
            assertEquals("4512345678", stored.getJSONObject(0).getString("pnr"));
            assertEquals("4598765432", stored.getJSONObject(1).getString("pnr"));
            String device = read(entries, "deviceinfo.txt");
            // The device info must end with the time zone line, which reads false on this test
            // device.
            assertTrue(device, device.startsWith("Device Info") && device.endsWith("Automatic Timezone: false"));
        }
    }

    /**
     * Reads one zip entry in full as UTF-8. If the entry is missing, the assertion fails with its
     * name as the message.
     */
    private static String read(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(name, entry);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the entry. With a 1024-byte buffer it never returns 0
            // before that, so the loop stops only at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }
}
