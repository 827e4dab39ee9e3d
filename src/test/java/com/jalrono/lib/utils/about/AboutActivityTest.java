/*
 * Opens AboutActivity and checks which download links show. It then taps the legal text five times
 * to open the environment picker and picks the environment not in use, confirming through
 * NetworkUtils.init that the choice was persisted.
 */
package com.jalrono.lib.utils.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J25: the about screen and its hidden environment picker. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheEnabledAppsAndFiveTapsOnTheLegalTextPickTheEnvironment() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_train).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_cab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.download_mypnr).getVisibility());

        View legal = activity.findViewById(R.id.about_legal);
        // Four taps are not enough: no dialog may exist before the fifth.
        for (int i = 0; i < 4; i++) {
            legal.performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        legal.performClick();

        // the choice is the environment that is not in use, so persisting it is seen after a restart
        NetworkUtils.Environment chosen = NetworkUtils.getEnvironment() == NetworkUtils.Environment.LOCAL
                ? NetworkUtils.Environment.PRODUCTION : NetworkUtils.Environment.LOCAL;
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) picker).getListView();
        // One row per Environment value, and the row position is used as the ordinal when
        // clicking.
        assertEquals(NetworkUtils.Environment.values().length, items.getCount());
        items.performItemClick(items.getAdapter().getView(chosen.ordinal(), null, items), chosen.ordinal(), chosen.ordinal());

        // Re-reading the persisted setting, as a restart would, must yield the chosen environment.
        NetworkUtils.init(activity.getApplicationContext());
        assertEquals(chosen, NetworkUtils.getEnvironment());
        // Flips between ordinals 0 and 1 to set back the environment that was in use, so later
        // tests start from it.
        NetworkUtils.setEnvironment(activity, NetworkUtils.Environment.values()[1 - chosen.ordinal()]);
    }
}
