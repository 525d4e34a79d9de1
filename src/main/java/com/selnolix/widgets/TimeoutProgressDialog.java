/*
 * A progress dialog that closes itself after a timeout, which is one second by default, and then
 * calls onTimeout on the registered callbacks. UNLIMITED_TIME turns the timer off. Each show
 * restarts the timer, and dismiss cancels it.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.os.Handler;

public class TimeoutProgressDialog extends CleanProgressDialog {
	
	public static final long UNLIMITED_TIME = -1L;
	private static final long DEFAULT_TIMEOUT = 1000L;

	private Handler mTimeoutHandler = new Handler();
	private Runnable mTimeoutProcess;
	private long mTimeout = DEFAULT_TIMEOUT;
	private TimeoutCallbacks mTimeoutCallbacks;
	
	public TimeoutProgressDialog(Context context, String message) {
		super(context, message, true);
		// Back cannot close it; only the timeout or a call to dismiss can.
		setCancelable(false);
		mTimeoutProcess = new Runnable() {
			
			public void run() {
				// This dismiss also removes this runnable, which is already running, so nothing is
				// left queued.
				dismiss();
				if (mTimeoutCallbacks != null) {
					mTimeoutCallbacks.onTimeout();
				}
			}
		};
	}
	
	public void setTimeoutCallbacks(TimeoutCallbacks callbacks) {
		mTimeoutCallbacks = callbacks;
	}

	public void setTimeout(long timeout) {
		// Zero and negative values other than UNLIMITED_TIME are ignored, and the previous timeout
		// stays.
		if (timeout > 0 || timeout == UNLIMITED_TIME) {
			mTimeout = timeout;
		}
	}

	public void show(long timeout) {
		setTimeout(timeout);
		show();
	}
	
	public void show(long timeout, String text) {
		setText(text);
		show(timeout);
	}
	
	public void show() {
		super.show();
		// Removing first means a second show restarts the countdown instead of adding a second
		// one.
		mTimeoutHandler.removeCallbacks(mTimeoutProcess);
		if (mTimeout != UNLIMITED_TIME) {
			mTimeoutHandler.postDelayed(mTimeoutProcess, mTimeout);
		}
	}
	
	public void dismiss() {
		// Removed before closing, so a manual dismiss never triggers a late onTimeout.
		mTimeoutHandler.removeCallbacks(mTimeoutProcess);
		super.dismiss();
	}
	
	public interface TimeoutCallbacks {
		public void onTimeout();
	}

}
