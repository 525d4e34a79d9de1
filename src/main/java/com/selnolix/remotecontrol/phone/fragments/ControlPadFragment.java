/*
 * Shows the app's version in a toast after the showVersion view has been held down for
 * LONG_CLICK_DELAY. ACTION_DOWN sets mIsPressed and posts a delayed CheckForLongPress. ACTION_UP
 * or ACTION_CANCEL clears the flag and removes the pending runnable if the long press has not
 * fired yet. When the runnable runs, it calls performLongClick only if the view is still pressed
 * and the window-attach snapshot still matches. The joystick resource-id overrides both return 0.
 */
package com.selnolix.remotecontrol.phone.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selnolix.aremote.phone.R;
import com.selnolix.remotecontrol.fragments.BaseControlPadFragment;

public class ControlPadFragment extends BaseControlPadFragment {
	/**
	 * Milliseconds for postDelayed: the view must be held for 7 seconds.
	 */
	private static final long LONG_CLICK_DELAY = 7000;

	protected boolean mIsPressed;
	protected boolean mHasPerformedLongPress;
	/**
	 * Compared against the snapshot taken when the check was posted; a mismatch stops the long
	 * press from firing.
	 */
	int mWindowAttachCount;
	/**
	 * Created lazily once and reused for every press.
	 */
	private CheckForLongPress mPendingCheckForLongPress;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.control_pad_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initShowVersionView(view);
	}

	private void initShowVersionView(View view) {
		View showVersion = view.findViewById(R.id.showVersion);
		showVersion.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mIsPressed = true;
					postCheckForLongClick(v);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mIsPressed) {
						if (!mHasPerformedLongPress) {
							if (mPendingCheckForLongPress != null) {
								// Releasing early cancels the check. For example, letting go after
								// 3 seconds removes the runnable and no toast appears.
								v.removeCallbacks(mPendingCheckForLongPress);
							}
						}
						mIsPressed = false;
					}
					break;
				}
				// Consuming every event keeps the UP or CANCEL of the same gesture coming to this
				// listener.
				return true;
			}
		});

	}

	private void postCheckForLongClick(View v) {

		// Reset on every new press so a previous long press doesn't suppress cancellation.
		mHasPerformedLongPress = false;

		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		// Snapshot taken at post time, checked again in run().
		mPendingCheckForLongPress.rememberWindowAttachCount();
		v.postDelayed(mPendingCheckForLongPress, LONG_CLICK_DELAY);
	}

	/**
	 * Formats the string as versionName + "." + versionCode. For example, "1.2" with code 5 shows
	 * "Version: 1.2.5". Returns true even when the package lookup fails, so the press is still
	 * marked as performed.
	 */
	public boolean performLongClick() {
		try {
			PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String versionName = pkgInfo.versionName;
			/* versionCode - an integer, easily comparable */
			int versionCode = pkgInfo.versionCode;
			String formattedVersionStr = versionName + "." + versionCode;

			Toast.makeText(getActivity(), "Version: " + formattedVersionStr, Toast.LENGTH_SHORT).show();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public int getjoystickLeftClickResourceId() {
		return 0;
	}

	@Override
	public int getjoystickOkClickResourceId() {
		return 0;
	}

	class CheckForLongPress implements Runnable {
		private int mOriginalWindowAttachCount;

		public void run() {
			// Both checks must pass: the finger is still down and the attach count is unchanged
			// since posting.
			if (mIsPressed && mOriginalWindowAttachCount == mWindowAttachCount) {
				if (performLongClick()) {
					mHasPerformedLongPress = true;
				}
			}
		}

		public void rememberWindowAttachCount() {
			mOriginalWindowAttachCount = mWindowAttachCount;
		}
	}
}
