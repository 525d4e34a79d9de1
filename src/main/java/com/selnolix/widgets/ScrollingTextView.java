/*
 * Scrolls the text up and down on its own when it is taller than the view. The text watcher posts
 * a check for each new non-empty text. The check resets to the top and, if the content overflows,
 * starts the step runnable after two seconds. That runnable moves one pixel every 50 ms until the
 * last line shows, then the reset runnable jumps back to the top and the cycle repeats. All three
 * runnables share one Handler, and all are removed on detach.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	private static final long LONG_DELAY = 2 * 1000;
	private static final long ANIMATION_DELAY = 50;// millisec
	private final Handler mHandler = new Handler();
	private final int STEP_PX = 1;

	// last non-empty text seen by the watcher
	private String mLastText;

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private final Runnable mScrollToBottomRun = new Runnable() {

		public void run() {
			// Set only by the reset runnable, so the first step after a jump to the top stays at
			// zero. Because scrollY is then 0, it waits the long delay before moving.
			if (mFirstOnTop) {
				mFirstOnTop = false;
			} else {
				scrollTo(getScrollX(), getScrollY() + STEP_PX);
			}
			int scrollY = getScrollY();
			// Example: content 300 px and viewable 100 px stops at scrollY 200, after about 200
			// steps, or roughly ten seconds.
			int viewableSize = getHeight() - (getPaddingBottom() + getPaddingTop());
			int actualSize = getLineCount() * getLineHeight();
			if (scrollY + viewableSize >= actualSize) {
				mHandler.postDelayed(mBottomToTopRun, LONG_DELAY);
			} else {
				// At scrollY 0 the long pause holds the top in view; any other position keeps
				// stepping.
				mHandler.postDelayed(this, scrollY != 0 ? ANIMATION_DELAY : LONG_DELAY);
			}
		}
	};

	private final Runnable mBottomToTopRun = new Runnable() {

		public void run() {
			scrollTo(0, 0);
			mFirstOnTop = true;
			mHandler.postDelayed(mScrollToBottomRun, ANIMATION_DELAY);
		}
	};

	private boolean mFirstOnTop;
	protected Runnable mCheckIfNeededAnimationRun = new Runnable() {

		public void run() {
			int tvHeight = getHeight();
			int lineCount = getLineCount();
			int lineHeight = getLineHeight();
			int paddings = getPaddingBottom() + getPaddingTop();
			// Paddings are added here because tvHeight includes them, unlike viewableSize above.
			final int realHeight = (lineCount * lineHeight) + paddings;
			// Any running cycle is cancelled and the view goes back to the top, so each new text
			// starts fresh.
			removeRunnables();
			scrollTo(0, 0);
			if (tvHeight < realHeight) {// need animation
				mHandler.postDelayed(mScrollToBottomRun, LONG_DELAY);
			}
		}
	};
	
	private final TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String newStr = TextUtils.isEmpty(s) ? null : s.toString();
			String lastStr = TextUtils.isEmpty(mLastText) ? null : mLastText.toString();
			// Empty text and a repeat of the last text are ignored, so the current scroll goes on.
			if (newStr != null && !newStr.equals(lastStr)) {
				// Drops a check that is still queued, so a burst of changes leads to one check.
				mHandler.removeCallbacks(mCheckIfNeededAnimationRun);
				mLastText = newStr;
				mHandler.post(mCheckIfNeededAnimationRun);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		addTextChangedListener(mTextWatcher);

		// Setting the current text again makes the new watcher see it and schedule the first
		// check.
		CharSequence currText = getText();
		setText(TextUtils.isEmpty(currText) ? "" : currText.toString());
	}
	
	protected void removeRunnables() {
		mHandler.removeCallbacks(mBottomToTopRun);
		mHandler.removeCallbacks(mScrollToBottomRun);
		mHandler.removeCallbacks(mCheckIfNeededAnimationRun);
	}
	

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeTextChangedListener(mTextWatcher);
		removeRunnables();
		// Cleared so the same text set again after reattaching is treated as new.
		mLastText = null;
	}
	
}
