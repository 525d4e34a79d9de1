package com.selnolix.remotecontrol.widgets;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.connection.IRcConnection;

/**
 * Needs setConnectionManager before the first touch, since moves and presses call mRcConnection
 * without a null check.
 */
public class TouchPadView extends View implements View.OnTouchListener {
	
	public static final int SCREEN_POSITION_THIRD = 3;
	public static final int SCREEN_POSITION_HALF = 2;

	private static final String TAG = "TouchPadView";

	private IRcConnection mRcConnection;
	
	private GestureDetector mGestureDetector;
	private float mPrevX = 0;
	private float mPrevY = 0;
	private boolean mMousePressed = false;

	private GestureDetector.SimpleOnGestureListener mGestureListener;

	public TouchPadView(Context context) {
		super(context);
		init(context, null);
	}

	public TouchPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		mMousePressed = false;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		mGestureListener = new GestureDetector.SimpleOnGestureListener() {

			/**
			 * Double Tap = left button press
			 * 
			 * @param e
			 */
			public boolean onDoubleTap(MotionEvent e) {
				sendPress(0);
				return super.onDoubleTap(e);
			};

			/**
			 * Called when the user has performed a down and no scroll or up
			 * has followed yet.
			 * 
			 * @param e
			 */
			public void onShowPress(MotionEvent e) {
				// left button press
				sendPress(0);
				super.onShowPress(e);
			};

			/**
			 * SingleTap = left click (press and release)
			 */
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// Simple Left Click
				sendPress(0);
				sendPress(1);
				return super.onSingleTapConfirmed(event);
			};

		};

		mGestureDetector = new GestureDetector(getContext(), mGestureListener);
		this.setOnTouchListener(this);
	}

	public void setConnectionManager(IRcConnection rcConnection) {
		mRcConnection = rcConnection;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The delta from the previous event is scaled by 3, so a 5-px drag sends 15. This must run
		// before the previous point is updated below.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float currXValue = event.getX() - mPrevX;
			float currYValue = event.getY() - mPrevY;
			sendRelativeMove(currXValue * 3, currYValue * 3);
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			mPrevX = event.getX();
			mPrevY = event.getY();
		}

		// Every UP or CANCEL sends a release; sendPress drops it when no press is pending.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// left button release
			sendPress(1);
		}

		// The detector runs after the raw handling. Its show-press sends a press, and a confirmed
		// single tap sends press then release.
		mGestureDetector.onTouchEvent(event);
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While disabled, all touches are consumed and dropped.
		if (!this.isEnabled())
			return true;
		else
			return super.dispatchTouchEvent(ev);
	}

	private void sendRelativeMove(float currX, float currY) {
		// A zero delta on both axes sends nothing. Values are truncated toward zero when cast.
		if (currX != 0 || currY != 0) {
			// 2 = relative move
			mRcConnection.sendPoint(new Point((int) currX, (int) currY),
					2);
		}
	}

	/**
	 * Action 0 presses and 1 releases. Any other value is sent and then marks the button released.
	 */
	public void sendPress(int action) {
	    if (RemoteControlUtils.sDebug)
	    	Log.d(TAG, "sendPress action=" + action);
		if ((mMousePressed && action == 0)
				|| (!mMousePressed && action == 1)) {
			// Ignore a press while already pressed or a release while not pressed
			return;
		}
		mRcConnection.sendPoint(new Point(0, 0),
				action);
		if (action == 0) {
			mMousePressed = true;
		} else {
			mMousePressed = false;
		}
	}
}
