/*
 * Shows the touch pad instruction as a bulleted line and a back button that sends KEYCODE_BACK
 * through the base class's sendKeyCode. The span is fetched from RemoteControlUtils each time a
 * view is created.
 */
package com.selnolix.remotecontrol.phone.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolix.aremote.phone.R;
import com.selnolix.remotecontrol.CustomBulletSpan;
import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.fragments.BaseTouchPadFragment;

public class TouchPadFragment extends BaseTouchPadFragment {


	private TextView mInstruction;

	/**
	 * Static, so it is shared by all instances and replaced whenever any instance's view is
	 * created.
	 */
	private static CustomBulletSpan BULLET_SPAN;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.touch_pad_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		BULLET_SPAN = RemoteControlUtils.getBulletSpan(view.getContext());
		
		mInstruction = (TextView) view.findViewById(R.id.touchPadInstructionTextView);

		SpannableString ss = new SpannableString(getString(R.string.touch_pad_instruction));
		// The span covers the whole instruction string.
		ss.setSpan(BULLET_SPAN, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mInstruction.setText(ss);

		TextView btnBack = (TextView) view.findViewById(R.id.touchPad_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendKeyCode(KeyEvent.KEYCODE_BACK);
			}
		});
	}
}
