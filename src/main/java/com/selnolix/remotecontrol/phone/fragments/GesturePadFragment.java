/*
 * Fills the gesture pad with two instruction texts, each styled with a bullet span, and a back
 * button that sends KEYCODE_BACK through the base class. One CustomBulletSpan instance from
 * RemoteControlUtils styles both strings.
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
import com.selnolix.remotecontrol.fragments.BaseGesturePadFragment;

public class GesturePadFragment extends BaseGesturePadFragment {
	private TextView mText1;
	private TextView mText2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gesture_pad_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A single span object is attached to both SpannableStrings below.
		CustomBulletSpan bulletSpan = RemoteControlUtils.getBulletSpan(view.getContext());
		
		mText1 = (TextView) view.findViewById(R.id.gesture_pad_text_1);
		mText2 = (TextView) view.findViewById(R.id.gesture_pad_text_2);

		SpannableString ss = new SpannableString(getString(R.string.gesture_instruction_1));
		// Spanning 0 to length styles the whole instruction as one bulleted item.
		ss.setSpan(bulletSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mText1.setText(ss);

		ss = new SpannableString(getString(R.string.gesture_instruction_2));
		ss.setSpan(bulletSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mText2.setText(ss);

		TextView btnBack = (TextView) view.findViewById(R.id.gesture_btn_back);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Sends the key through the base class's sendKeyCode.
				sendKeyCode(KeyEvent.KEYCODE_BACK);
			}
		});
	}

}
