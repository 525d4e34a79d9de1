package com.selnolix.remotecontrol.fragments;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.selnolix.aremote.R;
import com.selnolix.remotecontrol.listeners.GestureListener;
import com.selnolix.remotecontrol.widgets.GestureView;

/**
 * The <code>BaseGesturePadFragment</code> class is responsible for
 * setting up the gesture listener which interacts with the connection 
 * manager. The fragment's background is also handled from here.
 * 
 */

public abstract class BaseGesturePadFragment extends BaseControlFragment {
	
	//// 
	// View
	////

	/** The gesture pad view. */
	protected GestureView mGestureView;

	/** The background <code>Drawable</code> is read from the layout
	 *  attributes and will be set accordingly during <code>onViewCreated()</code>.
	 */
	protected Drawable mBackground;

	//// 
	// Base Fragment Overriding Methods
	////	

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle bundle) {
		// Runs only when the fragment is inflated from a layout tag. Otherwise mBackground stays
		// null and the view keeps its own background.
		super.onInflate(activity, attrs, bundle);

		/** Set the custom <code>BaseGesturePadFragment</code> background */
		int[] attrsArray = new int[]{
			android.R.attr.background
		};

		// Reads android:background from the fragment's XML attributes. Index 0 matches the single
		// entry in attrsArray.
		TypedArray ta = activity.obtainStyledAttributes(attrs, attrsArray);
		mBackground = ta.getDrawable(0);
		// The TypedArray is recycled after use; the drawable obtained from it is kept.
		ta.recycle();
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		// The layout must contain R.id.gesture_pad, otherwise setting the listener throws a
		// NullPointerException.
		super.onViewCreated(view, bundle);

		/** Set background resource if available */
		if (mBackground != null) view.setBackgroundDrawable(mBackground);

		/** Set the Gesture Pad View */
		mGestureView =
			(GestureView)view.findViewById(R.id.gesture_pad);

		/** Set the Gesture Listener */
		mGestureView.setGestureListener(new GestureListener(this));
	}
}
