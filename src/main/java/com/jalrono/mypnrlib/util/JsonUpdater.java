/*
 * Loads the providers JSON into ProviderFactory in two steps. First, when nothing is stored in the
 * "jsonupdater" preferences, it loads synchronously from the bundled raw resource. Second, it
 * always fetches from the network on a background AsyncTask. The first step gives ProviderFactory
 * data before the fetch ends, and failures in either step are only logged, so a failed bundle load
 * does not stop the fetch.
 */
package com.jalrono.mypnrlib.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.MyPNR;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.ProviderFactory;

/**
 * Keeps the providers JSON current. The copy bundled with the app serves until one is stored;
 * ProviderFactory stores a fetched copy only when its version is newer.
 */
public class JsonUpdater {

    public static final String TAG = JsonUpdater.class.getSimpleName();

    public static void update(final Context context, MyPNR.Mode mode, boolean force) {
        String storedJson = context.getSharedPreferences("jsonupdater", Context.MODE_PRIVATE)
                .getString("jsonProviders", "");
        if (StringUtils.isEmpty(storedJson)) {
            try {
                ProviderFactory.init(context, CommonUtils.readRawResourceAsString(context, R.raw.providers));
            } catch (Exception e) {
                Log.e(TAG, "Bundled providers JSON not loaded", e);
            }
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String json = HttpClient.getInstance().fetch(String.class, MyPNR.getProvidersJsonUrl());
                    // An empty or null body is ignored, so the providers already loaded stay in
                    // place.
                    if (StringUtils.isNotEmpty(json)) {
                        ProviderFactory.init(context, json);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Providers JSON not updated", e);
                }
                return null;
            }
        }.execute();
    }
}
