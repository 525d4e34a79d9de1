/*
 * A progress bar that starts hidden and becomes visible only once it has stayed attached for one
 * second.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Only shows progress bar if its shown for a period of time greater than DELAY
 */
public class DelayedProgressBar extends ProgressBar {
	private final Runnable mUnhideRunnable = new Runnable() {
		@Override
		public void run() {
			setVisibility(VISIBLE);
		}
	};
	private final Handler mHandler = new Handler();
	private final long DELAY = 1000L;

	public DelayedProgressBar(Context context) {
		this(context, null);
	}

	public DelayedProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyle);
	}

	public DelayedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVisibility(GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// If it is detached or given any visibility before the 1000 ms pass, for instance after
		// 600 ms, the pending run is cancelled and the bar never appears.
		mHandler.postDelayed(mUnhideRunnable, DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mUnhideRunnable);
		setVisibility(GONE);
	}

	@Override
	public void setVisibility(int visibility) {
		// Every visibility call, including GONE, cancels the pending unhide, so a state set by a
		// caller is not overridden later.
		mHandler.removeCallbacks(mUnhideRunnable);
		super.setVisibility(visibility);
	}
}
