/*
 * Mirrors edits of a text field onto the remote. Each change is diffed against the previous text:
 * the old text past the common prefix is erased with delete keys, and the new text past it is
 * typed one character at a time. clearString() empties the remembered text, so the next change is
 * sent in full.
 */
package com.selnolix.remotecontrol.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;

import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.connection.IRcConnection;

public class RemoteTextWatcher implements TextWatcher {
	private static final String TAG = "RemoteTextWatcher";
	private String oldString;
	private IRcConnection mRcConnection;

	public RemoteTextWatcher(IRcConnection rcConnection) {
		mRcConnection = rcConnection;
		oldString = "";
	}

	public void clearString() {
		oldString = "";
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (RemoteControlUtils.sDebug)
			Log.d(TAG, "onTextChanged(); s=" + s + ", start=" + start
					+ ", before=" + before + ", count=" + count);

		if (oldString != s.toString()) {
			int lessor = Math.max(oldString.length(), s.length());
			// length of the common prefix of the old and new text
			int lessorI = 0;
			while (oldString.length() > lessorI && s.length() > lessorI
					&& oldString.charAt(lessorI) == s.charAt(lessorI)) {
				lessorI++;
			}

			// Example: old "cart" and new "card" share the prefix "car" (3), so one delete is
			// sent, then 'd'.
			for (int i = lessorI; i < oldString.length(); i++) {
				mRcConnection.sendKeyCode(KeyEvent.KEYCODE_DEL);
			}

			for (int i = lessorI; i < s.length(); i++) {
				// lessorI advances with i, so s.charAt(lessorI) reads the same index as i.
				char myChar = s.charAt(lessorI);
				if (RemoteControlUtils.sDebug)
					Log.d(TAG, "you pressed:  " + myChar);
				lessorI++;
				mRcConnection.sendChar(myChar);
			}
		}
		// Saved after every change so the next diff starts from this text.
		oldString = s.toString();
		int length = s.length();
	}

}
