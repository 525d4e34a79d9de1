/*
 * Background service driven by intents that carry either a key code or a cancel code. A key code
 * is sent through the shared ConnectionManager; a special code sends the start-menu action
 * instead, and the cancel code stops the service. A delayed STOP_SERVICE message stops it after
 * five minutes, and each sent key restarts that countdown. It also stops when the connection is
 * destroyed, goes down or ends. On destroy it cancels the default notification and detaches from
 * the connection manager.
 */
package com.selnolix.remotecontrol.notification;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.selnolix.remotecontrol.RcConsts;
import com.selnolix.remotecontrol.connection.ConnectionHandler;
import com.selnolix.remotecontrol.connection.ConnectionManager;
import com.selnolix.remotecontrol.connection.OnConnectionStateChangeListener;

public class RemoteControlNotificationService extends Service implements
		OnConnectionStateChangeListener {

	private final String TAG = RemoteControlNotificationService.class.getName();
	public static final String CANCELE_NOTIFICATION_KEY = "CANCELE_NOTIFICATION_KEY";

	public static final int NOTIFICATION_DEFAULT = 0;
	/** NOTIFICATION KEYS */
	public static final int CANCELE_NOTIFICATION = Integer.MIN_VALUE;

	private static final int STOP_SERVICE = 0;

	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes.
	 */
	private static final long MAX_TIME_TO_HOLD_NOTIFICATION_SERVICE = 1000 * 60 * 5;
	// stops the service once the hold time passes without a click
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == STOP_SERVICE) {
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectionManager.getInstance(TAG).addConnectionStateChangeListener(
				this);
		handler.sendEmptyMessageDelayed(STOP_SERVICE,
				MAX_TIME_TO_HOLD_NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int keyCode = intent.getIntExtra(
					"com.selnolix.remotecontrol.REMOTE_CONTROLE_KEY", -1);
			// Without a key code extra, the intent is checked only for the cancel code.
			if (keyCode == -1) {
				int cancelCode = intent.getIntExtra(
						RemoteControlNotificationService.CANCELE_NOTIFICATION_KEY,
						-1);
				if (cancelCode == RemoteControlNotificationService.CANCELE_NOTIFICATION) {
					stopSelf();
				}
			} else {
				// Key code 110 is sent as the start-menu action, not as a key, and unlike
				// performClick it does not restart the stop countdown.
				if (keyCode == 110) {
					if (ConnectionManager.getInstance(TAG).isConnected())
						ConnectionManager.getInstance(TAG).sendAction(RcConsts.CTL_START_MENU);
				} else
					performClick(keyCode);
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return 0;
	}

	private void performClick(int keyCode) {
		if (ConnectionManager.getInstance(TAG).isConnected())
			ConnectionManager.getInstance(TAG).sendKeyCode(keyCode);
		// Removing the pending stop before posting a new one keeps a single countdown, measured
		// from the latest click.
		handler.removeMessages(STOP_SERVICE);
		handler.sendEmptyMessageDelayed(STOP_SERVICE,
				MAX_TIME_TO_HOLD_NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Removes a pending stop message so it cannot call stopSelf() after destruction.
		handler.removeMessages(STOP_SERVICE);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(NOTIFICATION_DEFAULT);
		ConnectionManager.getInstance(TAG).removeConnectionStateChangeListener(
				this);
		ConnectionManager.getInstance(TAG).onStop(TAG);
		super.onDestroy();
	}

	@Override
	public void onUserChange(boolean flag) {
	}

	@Override
	public void onConnectionsStateChange(ConnectionHandler.ConnectionState connectionState) {
		if (connectionState == ConnectionHandler.ConnectionState.DESTROYED
				|| connectionState == ConnectionHandler.ConnectionState.CONNECTION_DOWN
				|| connectionState == ConnectionHandler.ConnectionState.CONNECTION_END) {
			stopSelf();
		}
	}

	@Override
	public void onLogonStateChange(boolean flag) {
	}

}
