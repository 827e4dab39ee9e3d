/*
 * Gives a constant answer, so the context passed in is never read.
 */
package com.jalrono.mypnrlib.util;

import android.content.Context;

/**
 * Decides whether an incoming SMS is worth handing to the parsing service.
 */
public class SyncUtils {

    /**
     * No setting or state in the app says when to skip one, so every trip SMS that arrives is
     * parsed.
     */
    public static boolean isSyncingRequired(Context context) {
        return true;
    }
}
