// Stand-in for Crashlytics Answers, which no registry serves: each custom event is written to the log
// (tag "Answers") with its attributes instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        // Needs no Fabric setup here, unlike the real kit lookup.
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
