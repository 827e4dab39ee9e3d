package com.jalrono.lib.social.util;

/**
 * android.os.AsyncTask under the name the social library's callers import.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
