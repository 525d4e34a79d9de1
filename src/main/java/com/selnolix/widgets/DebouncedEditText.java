/*
 * Wraps an EditText so that outside TextWatchers and search callbacks see text changes only after
 * a debounce delay. addTextChangedListener is overridden to collect watchers in a private list,
 * and one inner watcher, registered on attach, forwards before and on-change events at once but
 * schedules afterTextChanged and onSearch through a handler runnable. Three fields carry state
 * between these steps: the pending text, a copy of the last text reported, and whether an empty
 * result was already sent for short text. A click or Enter forces a search for short text.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.selnolix.sdk.R;

import java.util.ArrayList;

/**
 * EditText that notifies its listeners of content changes after a debounce
 * delay, and only once the text is longer than the configured threshold.
 */
public class DebouncedEditText extends EditText {
	/**
	 * Text waiting to be sent by mOnTextChangedRun; null once it has run.
	 */
	private Editable mLastAfterTextChanged;
	/**
	 * Snapshot of the text at the last report, set on attach and after each run; afterTextChanged
	 * compares against it.
	 */
	private Editable mLastListenersCallbackText;
	private int mThreshold;
	private long mDebounce;
	/**
	 * True once an empty result has been scheduled for text at or below the threshold, so further
	 * short edits schedule nothing more.
	 */
	private boolean mNotifiedBelowThreshold;
	private final ArrayList<TextWatcher> mTextWatcherListeners = new ArrayList<TextWatcher>();
	private final ArrayList<Callbacks> mCallbackListeners = new ArrayList<Callbacks>();
	private String mLastForceTextSearch;
	private static final long DEFAULT_TEXT_CHANGED_DEBOUNCE = 750;
	private int mLatestVisibiliy;

	private final Handler mHandler = new Handler();

	/**
	 * Interface definition for a callback to be invoked when this EditView's
	 * content changes, with a debounce delay if configured.
	 */
	public interface Callbacks {
		void onSearch(CharSequence query);
		void onSearchDisplayed();
		void onSearchRemoved();
	}

	private final TextWatcher mInnerTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			synchronized (mTextWatcherListeners) {
				for (TextWatcher watcher : mTextWatcherListeners) {
					watcher.onTextChanged(s, start, before, count);
				}
			}
			// Clearing the field after a forced search reports an empty query at once, without
			// waiting for the debounce.
			if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(mLastForceTextSearch)) {
				mLastForceTextSearch = null;
				synchronized (mCallbackListeners) {
					for (Callbacks callbacks : mCallbackListeners) {
						callbacks.onSearch("");
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			for (TextWatcher watcher : mTextWatcherListeners) {
				watcher.beforeTextChanged(s, start, count, after);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Returning to the last reported text cancels any pending run, since the listeners
			// already have that text.
			if (mLastListenersCallbackText.toString().equals(s.toString())) {
				mHandler.removeCallbacks(mOnTextChangedRun);
				mNotifiedBelowThreshold = s.length() <= mThreshold;
			} else {
				Editable txtToCallback = null;
				// Example with threshold 2: typing abc schedules abc; deleting back to ab
				// schedules an empty text once, and deleting to a schedules nothing because the
				// flag is already set.
				if (s.length() > mThreshold) {
					txtToCallback = s;
					mNotifiedBelowThreshold = false;
				} else if (!mNotifiedBelowThreshold) {
					txtToCallback = new SpannableStringBuilder();
					mNotifiedBelowThreshold = true;
				}

				if (txtToCallback != null) {
					mLastAfterTextChanged = txtToCallback;
					mHandler.removeCallbacks(mOnTextChangedRun);
					// Each change cancels the previous pending run, so only the last change within
					// the delay is reported; a debounce of zero or less falls back to 750 ms.
					mHandler.postDelayed(mOnTextChangedRun, mDebounce > 0 ? mDebounce : DEFAULT_TEXT_CHANGED_DEBOUNCE);
				}
			}
		}
	};

	private final Runnable mOnTextChangedRun = new Runnable() {
		@Override
		public void run() {
			synchronized (mTextWatcherListeners) {
				for (TextWatcher watcher : mTextWatcherListeners) {
					// Watchers receive the pending text, which for short text is an empty builder
					// rather than the field's actual content.
					watcher.afterTextChanged(mLastAfterTextChanged);
				}
			}

			// Clearing this lets a later click on the same text search again.
			mLastForceTextSearch = null;
			synchronized (mCallbackListeners) {
				for (Callbacks listener : mCallbackListeners) {
					listener.onSearch(mLastAfterTextChanged);
				}
			}
			mLastAfterTextChanged = null;
			// Keep a copy of the text last reported to the listeners
			mLastListenersCallbackText = new SpannableStringBuilder(getText());
		}
	};

	public DebouncedEditText(Context context) {
		this(context, null);
	}

	public DebouncedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Debounce);
		mThreshold = a.getInt(R.styleable.Debounce_threshold, 0);
		mDebounce = a.getInt(R.styleable.Debounce_debounce, 0);
		a.recycle();
		// Installed here, so a later setOnClickListener or setOnKeyListener from outside replaces
		// the forced search.
		setOnClickListener(mOnClickListener);
		setOnKeyListener(mOnKeyListener);
		mLatestVisibiliy = getVisibility();
	}

	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final CharSequence txt = getText();
			// The forced search covers text the debounce path never reports: non-empty and at most
			// the threshold long, such as ab with threshold 3.
			if (!TextUtils.isEmpty(txt)
				&& txt.length() <= getThreshold()
				&& !mCallbackListeners.isEmpty()
				// Make sure the same query doesn't trigger another request
				&& !txt.toString().equals(mLastForceTextSearch)) {
				mLastForceTextSearch = new String(txt.toString());
				synchronized (mCallbackListeners) {
					for (Callbacks listener : mCallbackListeners) {
						listener.onSearch(txt);
					}
				}
			}
		}
	};

	private final OnKeyListener mOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// performClick runs mOnClickListener and its result consumes the key; other
					// keys and all key-up events are passed on.
					return v.performClick();
				}
			}

			return false;
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// super reaches the real EditText, because the overridden addTextChangedListener would
		// only put the watcher in the private list.
		super.addTextChangedListener(mInnerTextWatcher);
		mNotifiedBelowThreshold = false;
		mLastAfterTextChanged = null;
		// Keep a copy of the current text as the last reported one
		mLastListenersCallbackText = new SpannableStringBuilder(getText());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		super.removeTextChangedListener(mInnerTextWatcher);
		mHandler.removeCallbacks(mOnTextChangedRun);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (mHandler != null && visibility != View.VISIBLE) {
			mHandler.removeCallbacks(mOnTextChangedRun);
		}

		switch (visibility) {
		case View.GONE:
		case View.INVISIBLE:
			// onSearchRemoved is sent only when leaving VISIBLE, while onSearchDisplayed is sent
			// on every change to VISIBLE, even repeated ones.
			if (mLatestVisibiliy == View.VISIBLE && mCallbackListeners != null) {
				synchronized (mCallbackListeners) {
					for (Callbacks c : mCallbackListeners) {
						c.onSearchRemoved();
					}
				}
			}
			break;
		case View.VISIBLE:
			synchronized (mCallbackListeners) {
				for (Callbacks c : mCallbackListeners) {
					c.onSearchDisplayed();
				}
			}
			break;
		}
		mLatestVisibiliy = visibility;
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		// Outside watchers are kept only here and are called through mInnerTextWatcher, so they
		// receive nothing while the view is detached.
		mTextWatcherListeners.add(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		mTextWatcherListeners.remove(watcher);
	}

	public void addCallbacksListener(Callbacks callback) {
		if (callback != null) {
			mCallbackListeners.add(callback);
		}
	}

	public void removeCallbacksListener(Callbacks callback) {
		if (callback != null) {
			mCallbackListeners.remove(callback);
		}
	}

	public int getThreshold() {
		return mThreshold;
	}

	public void setThreshold(int threshold) {
		mThreshold = threshold;
	}

	public long getDebounce() {
		return mDebounce;
	}

	public void setDebounce(long debounce) {
		mDebounce = debounce;
	}
}
