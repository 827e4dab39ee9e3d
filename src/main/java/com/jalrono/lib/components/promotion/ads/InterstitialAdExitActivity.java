/*
 * Screen showing the app's name and icon that closes itself after a short pause. onCreate fills
 * the views, then restarts loader 1, whose ExitDelayLoader sleeps 1500 ms on a background thread.
 * When that load finishes, onLoadFinished finishes the activity.
 */
package com.jalrono.lib.components.promotion.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.lib.components.R;
import com.jalrono.lib.utils.AppInfo;

/**
 * Activity for delaying app exit after interstitial ad is shown.
 * This activity should be started with {@link android.content.Intent#FLAG_ACTIVITY_NEW_TASK}  
 * 
 */
public class InterstitialAdExitActivity extends FragmentActivity {

    public static final String TAG = InterstitialAdExitActivity.class.getSimpleName();

    /**
     * Returns no data; its only job is the delay.
     */
    private static final class ExitDelayLoader extends AsyncTaskLoader<Void> {

        public ExitDelayLoader(Context context) {
            super(context);
        }

        @Override
        public Void loadInBackground() {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private LoaderManager.LoaderCallbacks<Void> loaderCallbacks = new LoaderManager.LoaderCallbacks<Void>() {

        @Override
        public Loader<Void> onCreateLoader(int id, Bundle args) {
            // Built on the application context rather than this activity.
            return new ExitDelayLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<Void> loader, Void data) {
            finishActivity(loader, data);
        }

        public void finishActivity(Loader<Void> loader, Void data) {
            InterstitialAdExitActivity.this.finish();
        }

        @Override
        public void onLoaderReset(Loader<Void> loader) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmp_activity_interstitial_exit);
        Log.i(TAG, "onCreate");

        ((TextView) findViewById(R.id.tv_app_name)).setText(AppInfo.getAppName(this));
        // A missing icon only leaves the image view unset; the name is still shown and the delay
        // still runs.
        try {
            Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
            ((ImageView) findViewById(R.id.iv_app_icon)).setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // restartLoader drops any earlier loader with id 1. forceLoad is needed because
        // ExitDelayLoader does not start itself in onStartLoading.
        getSupportLoaderManager().restartLoader(1, null, loaderCallbacks).forceLoad();
    }

}
