// Stand-in for the CleverTap 2.x SDK, which no registry serves at this API. Events are written to the
// log (tag "CleverTap"); profile properties are kept in memory and logged with each push. Nothing is
// sent. getInstance throws CleverTapMetaDataNotFoundException when the manifest's <application> lacks
// the CLEVERTAP_ACCOUNT_ID or CLEVERTAP_TOKEN meta-data, and CleverTapPermissionsNotSatisfied when the
// app does not ask for the INTERNET permission.
package com.clevertap.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.google.android.gms.plus.model.people.Person;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CleverTapAPI {

    static final String TAG = "CleverTap";

    private static CleverTapAPI instance;

    public final EventHandler event = new EventHandler();

    public final ProfileHandler profile = new ProfileHandler();

    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                Bundle metaData = packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                if (metaData == null || metaData.get("CLEVERTAP_ACCOUNT_ID") == null
                        || metaData.get("CLEVERTAP_TOKEN") == null) {
                    throw new CleverTapMetaDataNotFoundException();
                }
                String[] permissions = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions;
                if (permissions == null || !Arrays.asList(permissions).contains(Manifest.permission.INTERNET)) {
                    throw new CleverTapPermissionsNotSatisfied();
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new CleverTapMetaDataNotFoundException();
            }
            instance = new CleverTapAPI();
        }
        return instance;
    }

    /**
     * The stand-in writes the same log lines at every level.
     */
    public static void setDebugLevel(int level) {
    }

    /**
     * The stand-in registers with no push service, so there is no registration id.
     */
    public String getRegistrationId() {
        return null;
    }

    public static class EventHandler {

        public void push(String eventName, Map<String, Object> eventActions) {
            Log.i(TAG, "Event " + eventName + " " + eventActions);
        }
    }

    public static class ProfileHandler {

        private final Map<String, Object> properties = new HashMap<String, Object>();

        public synchronized void push(Map<String, Object> profile) {
            properties.putAll(profile);
            Log.i(TAG, "Profile " + properties);
        }

        /**
         * Only the given name is copied, under "Name"; the SDK's method reads more of the person's
         * profile.
         */
        public void pushGooglePlusPerson(Person person) {
            Map<String, Object> profile = new HashMap<String, Object>();
            profile.put("Name", person.getName().getGivenName());
            push(profile);
        }
    }
}
