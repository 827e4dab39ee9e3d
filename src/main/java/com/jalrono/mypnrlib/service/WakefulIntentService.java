/*
 * Each queued intent's work runs on the IntentService worker thread under one static,
 * reference-counted partial wake lock. A receiver adds a count with acquireStaticLock before it
 * starts the service, and the finally block in onHandleIntent removes one count when that intent's
 * work ends. The CPU may sleep only once every locked start has finished.
 */
package com.jalrono.mypnrlib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a process-wide partial wake lock. Receivers take the
 * lock with acquireStaticLock before they start the service; it is released when the work ends.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String LOCK_NAME = "mypnr:" + WakefulIntentService.class.getSimpleName();

    /**
     * Created lazily on first use and shared by every subclass and receiver in the process.
     */
    private static PowerManager.WakeLock lockStatic;

    public WakefulIntentService(String name) {
        super(name);
    }

    abstract void doWakefulWork(Intent intent);

    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized so that two receivers starting at once build a single lock. The lock is made
     * from the application context, so no activity or receiver context is kept in the static
     * field.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            lockStatic = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            // Some starts (inbox import, reparse) take no lock.
            PowerManager.WakeLock lock = getLock(this);
            // A reference-counted wake lock throws when it is released more often than acquired,
            // so the release is skipped when no count is held.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
