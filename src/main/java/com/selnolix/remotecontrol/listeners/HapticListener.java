package com.selnolix.remotecontrol.listeners;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gives haptic feedback when a touch goes down, and leaves the touch to the view.
 */
public class HapticListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		return false;
	}
}
