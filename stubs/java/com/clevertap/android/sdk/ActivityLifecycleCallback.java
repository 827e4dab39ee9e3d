// Stand-in for CleverTap's activity lifecycle hook. The stand-in counts no sessions, so there is
// nothing to register.
package com.clevertap.android.sdk;

import android.app.Application;

public class ActivityLifecycleCallback {

    /**
     * Empty, unlike CleverTap's, which registers the application's activity callbacks.
     */
    public static void register(Application application) {
    }
}
