/*
 * Downloads currency rates in the background and stores the raw response text in the default
 * shared preferences, together with the time it was stored. doInBackground delegates to
 * downloadRates. downloadRates builds the URL from the context, fetches the body as a string
 * through the shared HTTP client, and calls saveRates only when the body is non-empty. Any
 * exception ends the task quietly, and every path returns null.
 */
package com.jalrono.lib.utils.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrono.lib.utils.CurrencyUrls;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.HttpClient;

public class CurrencyDownloadTask extends AsyncTask<Void, Void, Void>{

    private final String LOG_TAG = CurrencyDownloadTask.class.getSimpleName();

    private Context context;

    public CurrencyDownloadTask (Context pContext) {
        context = pContext;
    }

    @Override
    protected Void doInBackground (Void... params) {
        return downloadRates (params);
    }

    protected Void downloadRates (Void... params) {
        //
        // create the URL
        //
        String uri = CurrencyUrls.getCurrencyUrl (context);

        try {
            //
            // Fire the request
            //
            HttpClient httpClient = HttpClient.getInstance();
            String currencyRates = httpClient.fetch (String.class, uri);

            // An empty or null body leaves the previously saved rates and timestamp as they were.
            if (StringUtils.isEmpty (currencyRates)) {
                Log.i (LOG_TAG, "currency download failed");
                return null;
            }

            saveRates (currencyRates);

            Log.i (LOG_TAG, "Currency Download Complete");
        }
        catch (Exception e) {
            // download failures are ignored
        }
        return null;
    }

    /**
     * Runs in two commits, rates first and then the timestamp, so the time is stored only after
     * the rates have been written. commit blocks, which the background thread allows.
     */
    private void saveRates (String currencyRates) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences (context).edit ();
        editor.putString ("GET_CURRENCY_RATES", currencyRates).commit ();

        editor = PreferenceManager.getDefaultSharedPreferences (context).edit ();
        editor.putLong ("PREF_LAST_CURRENCY_RATES_TASK_COMPLETE_TIME", System.currentTimeMillis ()).commit ();
    }
}
