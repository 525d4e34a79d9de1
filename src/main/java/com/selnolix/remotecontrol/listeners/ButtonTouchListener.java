/*
 * Forwards touches on a button view to the remote connection as one fixed key code, with haptic
 * feedback on each press. In send-once mode only the press sends a key. Otherwise the press sends
 * a key down and every later non-move event sends a key up.
 */
package com.selnolix.remotecontrol.listeners;

import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.selnolix.remotecontrol.connection.IRcConnection;

public class ButtonTouchListener implements View.OnTouchListener {

	private IRcConnection mRcConnection;
	private int mKeyCode;
	private boolean mSendOnce;

	public ButtonTouchListener(int keyCode, IRcConnection rcConnection) {
		this(keyCode, rcConnection, false);
	}

	public ButtonTouchListener(int keyCode, IRcConnection rcConnection,
			boolean oneTimeInTouch) {
		mKeyCode = keyCode;
		mRcConnection = rcConnection;
		mSendOnce = oneTimeInTouch;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE)
			return false;

		if (action == MotionEvent.ACTION_DOWN) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}

		if (mSendOnce) {
			if (action == MotionEvent.ACTION_DOWN) {
				mRcConnection.sendKeyCode(mKeyCode);
			}
		} else {
			// Every event other than down and move, such as up or cancel, reaches the else branch
			// and is sent as key up.
			if (action == MotionEvent.ACTION_DOWN)
				mRcConnection.sendKeyCode(mKeyCode, KeyEvent.ACTION_DOWN);
			else
				mRcConnection.sendKeyCode(mKeyCode, KeyEvent.ACTION_UP);

		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}
