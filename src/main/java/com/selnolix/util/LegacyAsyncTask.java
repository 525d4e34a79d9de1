/*
 * Starts the task so that tasks run in parallel on every API level.
 */
package com.selnolix.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class LegacyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * legacy (API < 11) task execute
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public AsyncTask<Params, Progress, Result> legacyExecute(Params... params) {
        // From Honeycomb onward, plain execute() runs tasks one at a time, so the shared thread
        // pool is named here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            return execute(params);
        }
    }
}
