/*
 * A non-cancelable alert that, on each connectivity change, shows itself when the helper reports
 * no internet and dismisses itself otherwise. Its negative button dismisses it and finishes the
 * activity, and its positive button opens network settings. The constructor registers a listener
 * on the helper that only destroy removes, so destroy is expected once the dialog is no longer
 * used.
 */
package com.selnolix.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.selnolix.sdk.R;
import com.selnolix.util.NetworkConnectivityHelper;

public class DisconnectedBlockerDialog extends AlertDialogAlternative {
	private final NetworkConnectivityHelper.OnConnectionStatusChangeListener mConnectionStatusChangeListener = new NetworkConnectivityHelper.OnConnectionStatusChangeListener() {
		@Override
		public void onConnectionStatusChange(NetworkConnectivityHelper.ConnectionStatus status,
			NetworkConnectivityHelper.ConnectionType connectionType) {
			// The status and type arguments are ignored; the helper is asked again for the current
			// state.
			if (mNetworkConnectivityHelper.isConnectedToInternet()) {
				dismiss();
			} else {
				show();
			}
		}
	};

	private NetworkConnectivityHelper mNetworkConnectivityHelper;

	public DisconnectedBlockerDialog(final Activity activity) {
		super(activity);
		setButton(DialogInterface.BUTTON_NEGATIVE,
			activity.getString(R.string.disconnected_blocked_dialog_exit),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
					activity.finish();
				}
			});
		setButton(DialogInterface.BUTTON_POSITIVE,
			activity.getString(R.string.disconnected_blocked_dialog_networkSettings),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent goToSettings = new Intent("android.settings.NETWORK_SETTINGS");
					PackageManager pm = getContext().getPackageManager();
					// Falls back to wireless settings when no activity handles the network
					// settings action; a failed start is only printed.
					if (pm.resolveActivity(goToSettings, 0) == null) {
						goToSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					}
					goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						activity.startActivity(goToSettings);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		// super is called because the override below ignores every call.
		super.setCancelable(false);

		mNetworkConnectivityHelper = NetworkConnectivityHelper.getHelper(activity);
		mNetworkConnectivityHelper
			.setOnConnectivityStatusChangeListener(mConnectionStatusChangeListener);
	}

	/**
	 * Ignores the flag so callers cannot make the dialog cancelable.
	 */
	@Override
	public void setCancelable(boolean flag) {
		// Force this to be false
	}

	public boolean isConnectedToInternet() {
		return mNetworkConnectivityHelper.isConnectedToInternet();
	}

	public void destroy() {
		mNetworkConnectivityHelper
			.removeOnConnectivityStatusChangeListener(mConnectionStatusChangeListener);
	}
}
