/*
 * Gives the same random UUID on every call for the life of the install: the first call makes one
 * and stores it in the default shared preferences, and later calls read it back.
 */
package com.jalrono.analytics.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The install's unique id, kept under the same "prefUUID" key that the install report
 * (CampaignTrackingReceiver) sends, so the trip sync and the report name the same install.
 */
public class DeviceIdentifier {

    private final Context context;

    public DeviceIdentifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public UUID getUniqueId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString("prefUUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString("prefUUID", uuid).commit();
        }
        return UUID.fromString(uuid);
    }
}
