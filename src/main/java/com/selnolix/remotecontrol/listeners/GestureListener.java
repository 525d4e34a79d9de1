/*
 * Turns one touch stroke into one remote key. Down records the start point, and up compares it
 * with the end point. A stroke under 15 pixels on both axes, or with equal x and y travel, sends
 * enter. Otherwise the larger axis picks left/right or up/down by the sign of the travel. Other
 * actions are ignored, and firstX and firsty keep the last down position until the next down.
 */
package com.selnolix.remotecontrol.listeners;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.connection.IRcConnection;

public class GestureListener {

	private final static String TAG = null;
	private IRcConnection mRcConnection;
	private int firstX = 0;
	private int firsty = 0;

	public GestureListener(IRcConnection rcConnection) {
		mRcConnection = rcConnection;
	}
	
	public void onTouch(MotionEvent event) {
		Log.d(TAG, "event is: "+event.getActionMasked());
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int currentX = (int) event.getX();
			int currentY = (int) event.getY();
			int deltaX = Math.abs(firstX - currentX);
			int deltaY = Math.abs(firsty - currentY);
			if (RemoteControlUtils.sDebug)
				Log.d(TAG, "deltaX: " + deltaX + ", deltaY: " + deltaY);
			// Example: from (100,100) to (60,110) gives deltaX 40 and deltaY 10; firstX - currentX
			// is 40 > 0, so left is sent.
			if (deltaX < 15 && deltaY < 15) {
				if (RemoteControlUtils.sDebug)
					Log.d(TAG, "justure click");
				mRcConnection.sendKeyCode(KeyEvent.KEYCODE_ENTER);
			} else if (deltaX > deltaY) {
				if (firstX - currentX > 0) {
					if (RemoteControlUtils.sDebug)
						Log.d(TAG, "justure left");
					mRcConnection.sendKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);

				} else {
					if (RemoteControlUtils.sDebug)
						Log.d(TAG, "justure right");
					mRcConnection.sendKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);

				}
			} else if (deltaY > deltaX) {
				// Screen y grows downward, so an end point above the start gives a positive
				// difference and sends up.
				if (firsty - currentY > 0) {
					if (RemoteControlUtils.sDebug)
						Log.d(TAG, "justure up");
					mRcConnection.sendKeyCode(KeyEvent.KEYCODE_DPAD_UP);

				} else {
					if (RemoteControlUtils.sDebug)
						Log.d(TAG, "justure down");
					mRcConnection.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
				}
			} else {
				if (RemoteControlUtils.sDebug)
					Log.d(TAG, "gesture click");
				mRcConnection.sendKeyCode(KeyEvent.KEYCODE_ENTER);
			}
		}else if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
			firstX  = (int) event.getX();
			firsty = (int) event.getY();
		}
		
	}

}
