/*
 * Subclasses get the toolbar set-up just by calling setContentView with a layout id, and each
 * tracker call runs after the framework's own lifecycle step has finished.
 */
package com.jalrono.lib.components.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.R;

/**
 * Base of the app's screens: reports the activity lifecycle to JalronoTracker, uses a layout's
 * Toolbar with id toolbar as the action bar (with up, without the default title), and finishes on
 * home.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a view of that id keep whatever action bar the theme gives.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // These Toolbars hold their own title view.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than navigating to a declared parent, so the user returns
        // to whatever is below it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
