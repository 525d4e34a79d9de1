/*
 * An EditText that notifies a registered listener when the back key is released, seeing the event
 * before the input method consumes it. The event then continues to the default handling either
 * way.
 */
package com.selnolix.remotecontrol.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ComigoEditText extends EditText {

	private OnComigoEditTextEvent mOnComigoEditTextEvent;

	public interface OnComigoEditTextEvent {
		public void onKeyboardClose(ComigoEditText editText);
	}

	public ComigoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComigoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComigoEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP triggers the callback, so one back press notifies once rather than on
		// both down and up; with no listener set, nothing is notified.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (mOnComigoEditTextEvent != null)) {
			mOnComigoEditTextEvent.onKeyboardClose(this);
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnComigoEditTextEvent(final OnComigoEditTextEvent listener) {
		this.mOnComigoEditTextEvent = listener;
	}

}
