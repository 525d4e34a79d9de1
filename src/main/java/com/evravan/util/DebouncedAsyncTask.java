package com.evravan.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selnolix.util.LegacyAsyncTask;

import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

/**
 * The goal of this class is to handle an async task and its callbacks
 * while not continuously callin the onPostExecute. It ensures a constant
 * timeline between onPostExecute() calls. Care must be taken to not 
 * leak the activity that is calling this.
 */
public final class DebouncedAsyncTask {
    /**
     * Shared by all instances, so access to it is serialized before each instance draws its
     * message code.
     */
    private static final Random sRandom = new Random(System.nanoTime() / 37);
    
    private TaskRunner mTaskRunner;
    /**
     * Set while a run is pending or running. onPostExecute then queues one more run mDebounce ms
     * after it finishes.
     */
    private boolean mShouldRegisterTask;
    /**
     * Wall-clock ms at which the last run finished normally. It is 0 before any run, so the first
     * diff is always large.
     */
    private long mLastTaskRunTime;
    private final Handler mHandler;
    private final int mWhat;
    private static String TAG;
    private static boolean SPEW = false;
    private final long mDebounce;
    private final Callbacks mCallbacks;
    /**
     * Latest arguments. A delayed run uses these, so only the newest arguments of a burst of
     * execute() calls survive.
     */
    private Object[] mTaskExecutedObject;

    public DebouncedAsyncTask(Callbacks callbacks, long debaunce) {
        this(callbacks, debaunce, null);

    }

    public DebouncedAsyncTask(Callbacks callbacks, long debaunce, String tag) {
        // Delayed re-runs are posted to the main looper, so they always start on the main thread.
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (SPEW) Log.d(TAG, "handleMessage()");
                forceExecute(mTaskExecutedObject);
            }
        };
        // TAG and SPEW are static, so the most recently constructed instance decides logging for
        // every instance.
        TAG = tag;
        SPEW = TAG != null;
        mDebounce = debaunce;
        mCallbacks = callbacks;
        synchronized (sRandom) {
            mWhat = sRandom.nextInt();
        }
    }

    /**
     * Runs are never started sooner than mDebounce ms after the previous one finished. Calls made
     * while a run is active collapse into a single follow-up run.
     */
    public final void execute(Object... params) {
        if (SPEW) Log.d(TAG, "execute()");
        mTaskExecutedObject = params;

        if (mTaskRunner == null) {
            if (SPEW) Log.d(TAG, "mTaskRunner is null; force execute!");
            forceExecute(params);
            return;
        }
        AsyncTask.Status status = mTaskRunner.getStatus();
        // A runner that is cancelled but not yet finished counts as finished, so it can be
        // replaced.
        final boolean isCancelled = mTaskRunner.isCancelled();
        if (status != AsyncTask.Status.FINISHED && isCancelled)
            status = AsyncTask.Status.FINISHED;
        if (SPEW) Log.d(TAG, "mTaskRunner isn't null; status=" + status);
        switch (status) {
            case FINISHED:
                // check the timeline
                if (!mHandler.hasMessages(mWhat)) {
                    final long diffSinceLastRun = System.currentTimeMillis()
                            - mLastTaskRunTime;
                    if (SPEW)
                        Log.d(TAG, "don't have what=" + mWhat
                                + " in handler, diffSinceLastRun="
                                + diffSinceLastRun);
                    // Example: with mDebounce 500 and the last finish 200 ms ago, the run is queued
                    // for 300 ms from now.
                    if (diffSinceLastRun > mDebounce) {
                        forceExecute(params);
                    } else {
                        mHandler.sendEmptyMessageDelayed(mWhat, mDebounce
                                - diffSinceLastRun);
                    }
                } else {
                    // The queued run will still use these params, because mTaskExecutedObject was
                    // updated above.
                    if (SPEW) Log.d(TAG, "ignore execute(); already has message (what=" + mWhat + ")");
                }
                break;
            case PENDING:
            case RUNNING:
                // The follow-up run is scheduled from onPostExecute, not here.
                mTaskRunner.registerTaskOnFinish();
                break;
        }
    }

    /**
     * Cancels any current runner and starts immediately. It clears the follow-up flag but leaves
     * an already queued delayed message in place.
     */
    public final void forceExecute(Object... params) {
        if (SPEW)
            Log.d(TAG, "forceExecute()");
        if (mTaskRunner != null)
            mTaskRunner.cancel(true);
        mTaskExecutedObject = params;
        mShouldRegisterTask = false;
        mTaskRunner = new TaskRunner(this);
        try {
            // A rejected start is only printed. mTaskRunner is then cleared, so the next
            // execute() starts a new runner.
            mTaskRunner.legacyExecute(params);
        } catch (RejectedExecutionException ex) {
            ex.printStackTrace();
            mTaskRunner = null;
        }
    }

    /**
     * With no runner yet, this reports cancelled only when no delayed run is queued.
     */
    public final boolean isCancelled() {
        return mTaskRunner != null ? mTaskRunner.isCancelled()
                : !mHandler.hasMessages(mWhat);
    }

    public final AsyncTask.Status getStatus() {
        return mTaskRunner != null ? mTaskRunner.getStatus()
                : AsyncTask.Status.FINISHED;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (SPEW)
            Log.d(TAG, "cancel(mayInterruptIfRunning=" + mayInterruptIfRunning
                    + ")");
        // Returns the runner's cancel result if it has not finished, otherwise whether a delayed
        // run was queued. Either way, both the follow-up and the queued run are dropped.
        final boolean cancelled = mTaskRunner != null
                && mTaskRunner.getStatus() != AsyncTask.Status.FINISHED ? mTaskRunner
                .cancel(mayInterruptIfRunning) : mHandler.hasMessages(mWhat);
        mShouldRegisterTask = false;
        mHandler.removeMessages(mWhat);
        return cancelled;

    }

    public static interface Callbacks {
        public void onPreExecute();

        public void onPostExecute(Object ret);

        public void onCancel(Object ret);

        public Object doInBackground(DebouncedAsyncTask asyncTask, Object... params);
    }

    private class TaskRunner extends LegacyAsyncTask<Object, Void, Object> {
        private DebouncedAsyncTask runner;
        /**
         * Passed to onCancel, so it stays null if the task is cancelled before doInBackground
         * returns.
         */
        private Object doInBackgroundObj;

        public TaskRunner(DebouncedAsyncTask runner) {
            if (SPEW)
                Log.d(TAG, "TaskRunner()");
            this.runner = runner;
        }

        @Override
        protected void onPreExecute() {
            mCallbacks.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            doInBackgroundObj = mCallbacks.doInBackground(runner, params);
            return doInBackgroundObj;
        }

        @Override
        protected void onCancelled() {
            mCallbacks.onCancel(doInBackgroundObj);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The finish time is taken after the callback, so the debounce interval counts from
            // the end of delivery.
            mCallbacks.onPostExecute(result);
            if (mShouldRegisterTask) {
                mShouldRegisterTask = false;
                mHandler.sendEmptyMessageDelayed(mWhat, mDebounce);
            }
            mLastTaskRunTime = System.currentTimeMillis();
        }

        public void registerTaskOnFinish() {
            if (SPEW)
                Log.d(TAG, "registerTaskOnFinish()");
            mShouldRegisterTask = true;
        }
    }
}
