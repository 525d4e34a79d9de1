package com.selnolix.remotecontrol.fragments;

import android.os.Bundle;
import android.view.View;

import com.selnolix.aremote.R;
import com.selnolix.remotecontrol.widgets.TouchPadView;

/**
 * The <code>BaseTouchPadFragment</code> class hands the connection to the
 * layout's touch pad view, which sends its moves and presses through it.
 */
public abstract class BaseTouchPadFragment extends BaseControlFragment {

	/** The touch pad view. */
	protected TouchPadView mTouchPadView;

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);

		mTouchPadView = (TouchPadView) view.findViewById(R.id.touch_pad);
		mTouchPadView.setConnectionManager(this);
	}
}
