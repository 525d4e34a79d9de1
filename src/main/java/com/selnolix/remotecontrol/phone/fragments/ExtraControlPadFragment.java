/*
 * Wires the extras pad once its view is created. The ten digit buttons share one click listener
 * that sends the digit parsed from the button's label through sendDigit. The volume and channel
 * buttons send key codes through ButtonTouchListener with this fragment. The apps button sends
 * action 109 through sendAction and also gets haptic touch feedback.
 */
package com.selnolix.remotecontrol.phone.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selnolix.aremote.phone.R;
import com.selnolix.remotecontrol.fragments.BaseControlFragment;
import com.selnolix.remotecontrol.listeners.ButtonTouchListener;
import com.selnolix.remotecontrol.listeners.HapticListener;

public class ExtraControlPadFragment extends BaseControlFragment {

	private static final String TAG = "ExtraControlPadFrag";

	/**
	 * Must list only ids that exist in extras_pad_layout. Otherwise findViewById returns null and
	 * the loop below throws.
	 */
	private int[] ids = new int[] { R.id.extras_btn_0, R.id.extras_btn_1, R.id.extras_btn_2, R.id.extras_btn_3, R.id.extras_btn_4,
			R.id.extras_btn_5, R.id.extras_btn_6, R.id.extras_btn_7, R.id.extras_btn_8, R.id.extras_btn_9 };

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Button b = (Button) v;

			// The digit comes from the label, not the id's position in ids: a button labelled "7"
			// sends 7. A non-numeric label makes parseInt throw NumberFormatException.
			int digit = Integer.parseInt(b.getText().toString());

			sendDigit(digit);

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.extras_pad_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setMessageButtons(view);
	}

	private void setMessageButtons(View view) {

		// initButton sets the haptic touch listener and returns the view, so the click listener
		// can be chained on.
		initButton(R.id.btn_watch_apps, view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// show applications action
				sendAction(109);

			}
		});

		// These use touch listeners given a key code and this fragment, unlike the digit buttons,
		// which react to clicks.
		view.findViewById(R.id.btn_volume_up).setOnTouchListener(new ButtonTouchListener(KeyEvent.KEYCODE_VOLUME_UP, this));
		view.findViewById(R.id.btn_volume_down).setOnTouchListener(new ButtonTouchListener(KeyEvent.KEYCODE_VOLUME_DOWN, this));

		// Channel codes come from the same integer resources that the notification buttons use.
		view.findViewById(R.id.btn_channel_up).setOnTouchListener(
				new ButtonTouchListener(getResources().getInteger(R.integer.key_code_channel_up), this));
		view.findViewById(R.id.btn_channel_down).setOnTouchListener(
				new ButtonTouchListener(getResources().getInteger(R.integer.key_code_channel_doun), this));

		for (int i = 0; i < ids.length; i++) {
			View v = view.findViewById(ids[i]);
			v.setOnClickListener(listener);
		}

	}

	private View initButton(int id, View view) {
		View btn = view.findViewById(id);
		btn.setOnTouchListener(new HapticListener());
		return btn;
	}
}
