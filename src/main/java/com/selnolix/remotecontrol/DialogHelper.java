package com.selnolix.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.selnolix.aremote.R;
import com.selnolix.widgets.AlertDialogAlternative;

/**
 * Helper for showing shared dialogs.
 */
public class DialogHelper {

	/**
	 * Creates the dialog, that contains appropriate message (if the Wi-Fi is not enabled or no available network).
	 * Displays toast with the same message.
	 * Calls outer activity {@link Activity#finish()} method if the user clicks the "Exit" button.
	 * Starts Wi-Fi settings activity if the user clicks the "Settings" button.
	 * @param activity - the activity in which the dialog has been created.
	 */
	public static void showWifiSettingsDialog(final Activity activity)
	{
		AlertDialogAlternative wifiSettingsDialog = new AlertDialogAlternative(activity);

		WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (!manager.isWifiEnabled()) {
			wifiSettingsDialog.setTitle(R.string.wifi_is_disabled);
			Toast.makeText(activity, R.string.wifi_is_disabled, Toast.LENGTH_SHORT)
					.show();
		}
		else {
			wifiSettingsDialog.setTitle(R.string.no_available_network);
			Toast.makeText(activity, R.string.no_available_network, Toast.LENGTH_SHORT).show();
		}

		wifiSettingsDialog.setCancelable(false);

		wifiSettingsDialog.setMessage(R.string.do_you_like_to_go_to_the_wifi_settings);

		wifiSettingsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.exit), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});

		wifiSettingsDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.settings), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				activity.startActivity(intent);
			}
		});

		wifiSettingsDialog.show();
	}
}
