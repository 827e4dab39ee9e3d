// Stand-in for Play services' advertising id (Play services is not on these machines): a random id
// made once per install and kept in the app's preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Works on any thread here; the real call blocks and throws IllegalStateException on the main
     * thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gms.ads.identifier", Context.MODE_PRIVATE);
        if (!preferences.contains("adid")) {
            preferences.edit().putString("adid", UUID.randomUUID().toString()).apply();
        }
        return new Info(preferences.getString("adid", null));
    }
}
