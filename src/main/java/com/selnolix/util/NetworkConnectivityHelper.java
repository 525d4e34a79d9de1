/*
 * Tracks network connectivity as a status (disconnected, connecting, limited, internet) and a type
 * (none, ethernet, wifi, other), and pushes changes to registered listeners. getHelper returns one
 * instance per application context. Its constructor registers a receiver for six broadcast actions
 * and feeds each sticky value straight into handleIntent. handleIntent picks a path by action:
 * updateConnectionStatus, or the ethernet and supplicant handlers. Each path ends in
 * notifyStatusChange, the only place the status and type fields are assigned. A delayed Runnable
 * on a handler enforces boot and connecting grace periods, and release undoes the registrations
 * and the timer.
 */
package com.selnolix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.evravan.util.ComigoUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class NetworkConnectivityHelper {

	private static final String TAG = "comigo.NetConnectivity";

	/**
	 * Broadcast intent action indicating that the internet access condition for
	 * a network has changed. Extras will have an extra
	 * {@link #CONNMGR_EXTRA_INET_CONDITION} with an int value.
	 */
	public static final String CONNMGR_INET_CONDITION_ACTION = "android.net.conn.INET_CONDITION_ACTION";

	/**
	 * Ethernet state events delivered with the ethernet state changed broadcast.
	 */
	public static final int ETH_STATE_EVENT_INTERFACE_CONFIGURATION_FAILED = 2;
	public static final int ETH_STATE_EVENT_INTERFACE_CONFIGURATION_SUCCEEDED = 1;
	public static final int ETH_STATE_EVENT_DHCP_START = 0;
	public static final int ETH_STATE_EVENT_DHCP_RESTART = 7;
	public static final int ETH_STATE_EVENT_HW_CONNECTED = 3;
	public static final int ETH_STATE_EVENT_HW_DISCONNECTED = 4;
	public static final int ETH_STATE_EVENT_HW_PHYCONNECTED = 5;

	/**
	 * The lookup key for an int that indicates the internet access condition
	 * of the current network.
	 */
	public static final String CONNMGR_EXTRA_INET_CONDITION = "inetCondition";

	/**
	 * Device is using ethernet, a physical connection.
	 * 
	 */
	public static final int CONNMGR_TYPE_ETHERNET = 9;

	/**
	 * Name passed to getSystemService for the EthernetManager; it is looked up only when
	 * ConnectivityManager reports an ethernet network.
	 */
	private static final String CTX_ETHERNET_SVC = "ethernet";

	/**
	 * Inet condition values strictly above this count as internet access: 100 gives
	 * INTERNET_CONNECTION, while exactly 50 does not.
	 */
	private static final int INET_CONDITION_THRESHOLD = 50;

	/**
	 * Network last seen as active, taken from a broadcast extra or from ConnectivityManager. Null
	 * means no active network, which outside the boot grace time yields DISCONNECTED.
	 */
	private NetworkInfo mCurrentActiveNetwork;

	/**
	 * Last reported inet condition. It is forced to 0 when the active network is not connected and
	 * whenever status becomes DISCONNECTED.
	 */
	private int mCurrentInetCondition;

	// how long after boot completed we stay in connecting state before
	// reporting a missing connection.
	private static final long BOOT_GRACE_TIME = TimeUnit.SECONDS.toMillis(18);
	// this is how long we'll be in connecting state after system ready and 
	// everything is ok but network is not working.
	private static final long CONNECTING_GRACE_TIME = TimeUnit.SECONDS.toMillis(15);

	private Context mContext;
	/**
	 * True until the boot grace time runs out or a connected network is seen. While true, events
	 * that would report DISCONNECTED are held back, so status stays CONNECTING.
	 */
	private boolean mDuringBootGraceTime = true;
	private ConnectivityManager mConnManager;
	/**
	 * Maps each subscribed action to a flag that is true while its sticky value has been processed
	 * at registration and the matching live delivery has not yet been skipped.
	 */
	private LinkedHashMap<String, Boolean> mBroadcastIntents;
	/**
	 * Listeners keyed by their hashCode, so adding the same listener twice keeps one entry.
	 */
	private ConcurrentHashMap<Integer, OnConnectionStatusChangeListener> mConnectionStatusChangeListenerMap;
	private ConnectionStatus mConnectionStatus = ConnectionStatus.CONNECTING;
	private ConnectionType mConnectionType = ConnectionType.NONE;
	private EthernetManager mEnetManager;
	private WifiManager mWifiManager;
	/**
	 * Runs mConnectingTimeoutProcess on the constructing thread's looper, or on a private thread's
	 * looper when that thread has none.
	 */
	private Handler mTimeoutHandler;
	private Looper mTimeoutLooper;
	/**
	 * One helper per application context; getHelper and release both touch it under the class
	 * lock.
	 */
	private static HashMap<Context, NetworkConnectivityHelper> sNetworkConnectivityHelper = new HashMap<Context, NetworkConnectivityHelper>();

	/**
	 * Fires when a grace period ends. It clears the boot grace flag and, unless status is already
	 * limited or internet, reports LIMITED_CONNECTIVITY if the active network is connected, else
	 * DISCONNECTED; the type is left as is. It locks the helper so it does not interleave with the
	 * synchronized broadcast handling.
	 */
	private final Runnable mConnectingTimeoutProcess = new Runnable() {

		@Override
		public void run() {
			synchronized (NetworkConnectivityHelper.this) {
				mDuringBootGraceTime = false;
				if (!mConnectionStatus.isLimitedOrInternetConnection()) {
					notifyStatusChange(mCurrentActiveNetwork != null && mCurrentActiveNetwork.isConnected() ? ConnectionStatus.LIMITED_CONNECTIVITY
							: ConnectionStatus.DISCONNECTED, null);
				}
			}
		}
	};

	/**
	 * Handles the boot-completed-time broadcast when it had no sticky value yet at construction.
	 */
	private final BroadcastReceiver mBootCompletedTimeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Received boot completed time broadcast");
			}

			updateBootCompletedTime(intent);
		}
	};

	/**
	 * Live deliveries pass forceProcess false, so the copy already handled from the sticky value
	 * at registration is skipped once.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Received network status change");
			}
			handleIntent(intent, false);
		}
	};

	/**
	 * Guards release so receivers are unregistered and the looper quit at most once.
	 */
	private boolean mActive = true;

	/**
	 * On API levels above 10, ethernet is turned off first so that only wifi stays enabled; on
	 * older levels ethernet is left untouched. Does nothing when no WifiManager was obtained.
	 */
	public void enableWifi() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "switching to wifi");
		}
		if (mWifiManager != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				if (mEnetManager != null) {
					mEnetManager.setEthEnabled(false);
				}
			}
			mWifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * Mirror of enableWifi: on API levels above 10 wifi is disabled before ethernet is enabled.
	 */
	public void enableEnet() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "switching to ethernet");
		}
		if (mEnetManager != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				if (mWifiManager != null) {
					mWifiManager.setWifiEnabled(false);
				}
			}
			mEnetManager.setEthEnabled(true);
		}
	}

	public boolean isEnetEnabled() {
		return mEnetManager != null
				&& mEnetManager.getEthState() == 2;
	}

	public boolean isWifiEnabled() {
		return mWifiManager != null
				&& mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	public boolean isEnetSupported() {
		return mEnetManager != null;
	}

	public boolean isWifiSupported() {
		return mWifiManager != null;
	}

	/**
	 * True only for INTERNET_CONNECTION; LIMITED_CONNECTIVITY and CONNECTING return false.
	 */
	public boolean isConnectedToInternet() {
		return mConnectionStatus.isInternetConnection();
	}

	/**
	 * Listeners are called synchronously from notifyStatusChange, on whichever thread delivered
	 * the broadcast or ran the timeout, while the helper's lock is held.
	 */
	public void setOnConnectivityStatusChangeListener(
			OnConnectionStatusChangeListener onConnectionStatusChangeListener) {
		mConnectionStatusChangeListenerMap.put(onConnectionStatusChangeListener
				.hashCode(), onConnectionStatusChangeListener);
	}

	public void removeOnConnectivityStatusChangeListener(
			OnConnectionStatusChangeListener onConnectionStatusChangeListener) {
		mConnectionStatusChangeListenerMap
				.remove(onConnectionStatusChangeListener.hashCode());
	}

	public ConnectionStatus getConnectionStatus() {
		return mConnectionStatus;
	}

	public ConnectionType getConnectionType() {
		return mConnectionType;
	}

	/**
	 * Keys by the application context so all components of one app share a helper. The first call
	 * also registers receivers and processes the sticky broadcasts before returning.
	 */
	public static synchronized NetworkConnectivityHelper getHelper(Context context) {
		context = context.getApplicationContext();
		if (!sNetworkConnectivityHelper.containsKey(context)) {
			sNetworkConnectivityHelper.put(context, new NetworkConnectivityHelper(context));
		}
		return sNetworkConnectivityHelper.get(context);
	}

	private NetworkConnectivityHelper(Context context) {
		// A Handler needs a looper. When the calling thread has none, a HandlerThread is started
		// and its looper is kept so that release can quit it.
		if (Looper.myLooper() == null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "preparing a looper");
			}
			HandlerThread thread = new HandlerThread("TimeoutHandlerThread", 1);
			thread.start();
			mTimeoutLooper = thread.getLooper();
			mTimeoutHandler = new Handler(mTimeoutLooper);
		} else {
			mTimeoutHandler = new Handler();
		}
		mContext = context;
		mConnManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mConnectionStatusChangeListenerMap = new ConcurrentHashMap<Integer, OnConnectionStatusChangeListener>();
		// Managers are fetched only on this device kind, and only when ConnectivityManager reports
		// that network type. Otherwise they stay null, and the enable and support methods treat
		// that transport as absent.
		if (ComigoUtils.isComigoBox()) {
			if (mConnManager.getNetworkInfo(CONNMGR_TYPE_ETHERNET) != null) {
				mEnetManager = (EthernetManager) mContext
						.getSystemService(CTX_ETHERNET_SVC);
			}
			if (mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
				mWifiManager = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
			}
		}

		// registerReceiver returns the current sticky broadcast or null. A non-null result is
		// handled at once, and updateBootCompletedTime then unregisters the receiver.
		Intent intent = mContext.registerReceiver(mBootCompletedTimeReceiver,
				new IntentFilter("android.intent.action.BOOT_COMPLETED_TIME"));

		updateBootCompletedTime(intent);

		// The map's insertion order sets the order of registration, so the connectivity and
		// inet-condition actions are processed after the wifi and ethernet ones.
		initIntentsMap();
		for (String intentStr : mBroadcastIntents.keySet()) {
			// register for the intent and handle its sticky value right away
			Intent stickyIntent = mContext.registerReceiver(mConnectivityReceiver,
					new IntentFilter(intentStr));
			
			// Forced processing applies the sticky value now and arms the skip for its repeated
			// live delivery.
			handleIntent(stickyIntent, true);
		}
	}

	/**
	 * Update boot completed time
	 * 
	 * @param intent The intent which is responsible for updating the boot
	 *            completed time
	 */
	private synchronized void updateBootCompletedTime(Intent intent) {
		if (intent != null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Handling boot completed time broadcast");
			}
			try {
				// The broadcast is needed once; the catch absorbs the error raised when the
				// receiver is already unregistered.
				mContext.unregisterReceiver(mBootCompletedTimeReceiver);
			} catch (Exception ex) {
			}

			// Example: boot completed 5 s ago gives 5000 ms, under the 18000 ms grace, so the
			// timeout is posted for 13000 ms. At 20 s the flag becomes false and nothing is
			// posted. A missing extra gives 0, so the difference is the whole wall-clock time and
			// grace ends.
			long bootCompletedTime = intent.getLongExtra("android.intent.extra.BOOT_COMPLETED_TIME", 0);
			long timeFromBootCompleted = System.currentTimeMillis() - bootCompletedTime;
			mDuringBootGraceTime = timeFromBootCompleted < BOOT_GRACE_TIME;

			if (mDuringBootGraceTime) {
				// Removing first leaves a single pending timeout.
				mTimeoutHandler.removeCallbacks(mConnectingTimeoutProcess);
				mTimeoutHandler.postDelayed(mConnectingTimeoutProcess, BOOT_GRACE_TIME - timeFromBootCompleted);
			}
		}
	}

	private synchronized void handleIntent(Intent intent, boolean forceProcess) {
		// Only the six mapped actions are handled; null intents and other actions are ignored.
		if (intent != null && mBroadcastIntents.containsKey(intent.getAction())) {
			String intentStr = intent.getAction();
			// A forced call sets the mark. The next live delivery of that action returns early and
			// clears the mark, and later deliveries are processed normally.
			if (forceProcess) {
				mBroadcastIntents.put(intentStr, true);
			} else if (mBroadcastIntents.get(intentStr)) {
				// The sticky intent was already handled on registration, skip its delivery
				mBroadcastIntents.put(intentStr, false);
				return;
			}
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Handling intent " + intentStr);
			}

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentStr)) {

				// With no connectivity, the extra's NetworkInfo is applied and status is
				// recomputed. Both are then redone below from getActiveNetworkInfo.
				if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
						false)) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Got no connectivity state");
					}
					mCurrentActiveNetwork = intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					updateConnectionStatus();
				}
				// The condition from this broadcast is zeroed when the active network is missing
				// or not connected, so an old value cannot lift a dead link to internet.
				mCurrentInetCondition = intent.getIntExtra(CONNMGR_EXTRA_INET_CONDITION, 0);
				mCurrentActiveNetwork = mConnManager.getActiveNetworkInfo();
				if (mCurrentActiveNetwork == null || !mCurrentActiveNetwork.isConnected()) {
					mCurrentInetCondition = 0;
				}
				updateConnectionStatus();
			} else if (CONNMGR_INET_CONDITION_ACTION.equals(intentStr)) {
				mCurrentInetCondition = intent.getIntExtra(
						NetworkConnectivityHelper.CONNMGR_EXTRA_INET_CONDITION, 0);
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "new Inet condition is " + mCurrentInetCondition);
				}
				updateConnectionStatus();
			} else if ("android.net.ethernet.ETH_STATE_CHANGED".equals(intentStr)) {
				// Yields -1 when the extra is absent; -1 matches no event and is ignored.
				int eventCode = intent.getIntExtra("eth_state", -1);
				handleEthernetStateChange(eventCode);
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intentStr)) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null) {
					// Wifi network info is applied only while the type is wifi or none, so wifi
					// updates do not override an active ethernet link.
					if (mConnectionType == ConnectionType.WIFI
							|| mConnectionType == ConnectionType.NONE) {
						mCurrentActiveNetwork = networkInfo;
						updateConnectionStatus();
					}
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intentStr)) {
				SupplicantState supplicantState = (SupplicantState) intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				handleWifiSupplicantStateChange(supplicantState);
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intentStr)) {
				// Only logged; the wifi enable state does not change status.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				int prevWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "WIFI_STATE_CHANGED_ACTION: " + "wifiState = "
							+ wifiState + ", prevWifiState = " + prevWifiState);
				}
			}

		}
	}

	private void handleWifiSupplicantStateChange(SupplicantState supplicantState) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "handleWifiSupplicantStateChange: " + "current connection type = "
					+ mConnectionType + ", state received = " + supplicantState);
		}

		// ASSOCIATING through COMPLETED mean wifi is in progress. They are reported as CONNECTING
		// over wifi unless status is already limited or internet. Any other state reports
		// DISCONNECTED once boot grace is over, keeping the type because null is passed.
		if (mConnectionType == ConnectionType.WIFI || mConnectionType == ConnectionType.NONE) {
			switch (supplicantState) {
			case ASSOCIATING:
			case ASSOCIATED:
			case GROUP_HANDSHAKE:
			case FOUR_WAY_HANDSHAKE:
			case COMPLETED:
				if (!mConnectionStatus.isLimitedOrInternetConnection()) {
					notifyStatusChange(ConnectionStatus.CONNECTING, ConnectionType.WIFI);	
				}
				break;
			default:
				if (!mDuringBootGraceTime) {
					notifyStatusChange(ConnectionStatus.DISCONNECTED, null);
				}
				break;
			}
		}
	}

	private void handleEthernetStateChange(int eventCode) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "handleEthernetStateChange: " + "current connection type = "
					+ mConnectionType + ", event received = " + eventCode);
		}

		// Also handled when no network is active, so ethernet events count even after a wifi type
		// was recorded.
		if (mConnectionType == ConnectionType.ENET || mConnectionType == ConnectionType.NONE
				|| mConnManager.getActiveNetworkInfo() == null) {
			switch (eventCode) {
				case ETH_STATE_EVENT_INTERFACE_CONFIGURATION_FAILED:
				case ETH_STATE_EVENT_HW_DISCONNECTED:
					if (!mDuringBootGraceTime) {
						notifyStatusChange(ConnectionStatus.DISCONNECTED, null);
					}
	
					break;
				// A physical link ends boot grace and restarts a 15 s timer. If no connected state
				// with inet condition above 50 arrives in time, the timeout reports limited or
				// disconnected.
				case NetworkConnectivityHelper.ETH_STATE_EVENT_HW_PHYCONNECTED: {
					mDuringBootGraceTime = false;
					mTimeoutHandler.removeCallbacks(mConnectingTimeoutProcess);
					mTimeoutHandler.postDelayed(mConnectingTimeoutProcess, CONNECTING_GRACE_TIME);
					notifyStatusChange(ConnectionStatus.CONNECTING, ConnectionType.ENET);
					break;
				}
	
				default:
					break;
			}
		}
	}

	private void updateConnectionStatus() {
		// A null status or type means the current value is kept, since notifyStatusChange skips
		// nulls.
		ConnectionStatus newConnectionStatus = null;
		ConnectionType newConnectionType = null;

		// Outside boot grace, every recompute cancels the pending timeout, and only the
		// connected-without-internet branch re-arms it. During boot grace the boot timer keeps
		// running.
		if (!mDuringBootGraceTime) {
			mTimeoutHandler.removeCallbacks(mConnectingTimeoutProcess);			
		}

		if (mCurrentActiveNetwork != null) {
			switch (mCurrentActiveNetwork.getState()) {
			case CONNECTED:
				if (mDuringBootGraceTime) {
					mDuringBootGraceTime = false;
					mTimeoutHandler.removeCallbacks(mConnectingTimeoutProcess);
				}
				// Example: CONNECTED with condition 100 gives INTERNET_CONNECTION. With condition
				// 0, LIMITED_CONNECTIVITY is kept if already set; otherwise a 15 s timer starts
				// and CONNECTING is reported.
				if (mCurrentInetCondition > INET_CONDITION_THRESHOLD) {
					newConnectionStatus = ConnectionStatus.INTERNET_CONNECTION;
				} else if (mConnectionStatus == ConnectionStatus.LIMITED_CONNECTIVITY) {
					newConnectionStatus = ConnectionStatus.LIMITED_CONNECTIVITY;
				} else {
					mTimeoutHandler.postDelayed(mConnectingTimeoutProcess, CONNECTING_GRACE_TIME);
					newConnectionStatus = ConnectionStatus.CONNECTING;
				}
				break;

			case CONNECTING:
				newConnectionStatus = ConnectionStatus.CONNECTING;
				break;

			// Any other network state reports DISCONNECTED only after boot grace.
			default:
				if (!mDuringBootGraceTime) {
					newConnectionStatus = ConnectionStatus.DISCONNECTED;
				}
				break;
			}
			switch (mCurrentActiveNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				newConnectionType = ConnectionType.WIFI;
				break;
			case CONNMGR_TYPE_ETHERNET:
				newConnectionType = ConnectionType.ENET;
				break;

			default:
				newConnectionType = ConnectionType.OTHER;
				break;
			}
		} else {
			// With no active network during boot grace, nothing changes, so status stays
			// CONNECTING.
			if (!mDuringBootGraceTime) {
				newConnectionType = ConnectionType.NONE;
				newConnectionStatus = ConnectionStatus.DISCONNECTED;
			}
		}

		notifyStatusChange(newConnectionStatus, newConnectionType);
	}

	/**
	 * Returns the dotted IPv4 address of the connected wifi or ethernet link, or null for other
	 * types or no connection. Ethernet in dhcp mode reads the lease address and otherwise the
	 * saved address string; anything thrown while reading ethernet leaves null.
	 */
	@SuppressWarnings("deprecation")
	public String getIpAddress() {
		String ipAddress = null;

		if (mCurrentActiveNetwork != null && mCurrentActiveNetwork.isConnected()
				&& ComigoUtils.isComigoBox()) {
			switch (mCurrentActiveNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
				}
				break;

			case CONNMGR_TYPE_ETHERNET:
				try {
					EthernetDevInfo enetInfo = mEnetManager.getSavedEthConfig();
					if (enetInfo != null
							&& "dhcp".equals(enetInfo
									.getConnectMode())) {
						DhcpInfo dhcpInfo = mEnetManager.getDhcpInfo();
						ipAddress = Formatter.formatIpAddress(dhcpInfo.ipAddress);
					} else if (enetInfo != null) {
						ipAddress = enetInfo.getIpAddress();
					}
				} catch (Throwable t) {
				}
				break;
			default:
				break;
			}
		}

		return ipAddress;
	}

	/**
	 * Applies each non-null value that differs from the current one, then calls every listener
	 * once with both current values if either changed. Example: (CONNECTING, null) while already
	 * CONNECTING notifies nobody. Every caller reaches it under the helper's lock.
	 */
	private void notifyStatusChange(ConnectionStatus status, ConnectionType type) {
		boolean notify = false;

		if (status != null && status != mConnectionStatus) {
			notify = true;
			mConnectionStatus = status;
			if (status == ConnectionStatus.DISCONNECTED) {
				// if we are disconnected, reset inet condition
				mCurrentInetCondition = 0;
			}
		}
		if (type != null && type != mConnectionType) {
			notify = true;
			mConnectionType = type;
		}

		if (notify) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "updated connection status to " + mConnectionStatus
						+ ", and connection type to " + mConnectionType);
			}

			// inform all observers
			for (OnConnectionStatusChangeListener listener : mConnectionStatusChangeListenerMap
					.values()) {
				listener
						.onConnectionStatusChange(mConnectionStatus, mConnectionType);
			}
		}
	}

	/**
	 * Receives both the status and the type after a change to either.
	 */
	public interface OnConnectionStatusChangeListener {
		public void onConnectionStatusChange(ConnectionStatus connectionStatus,
				ConnectionType connectionType);
	}

	/**
	 * LIMITED_CONNECTIVITY means a connected network whose inet condition stayed at or below 50
	 * until the connecting timeout, or when the timeout fired.
	 */
	public enum ConnectionStatus {
		DISCONNECTED, CONNECTING, LIMITED_CONNECTIVITY, INTERNET_CONNECTION;

		public boolean isInternetConnection() {
			return this == INTERNET_CONNECTION;
		}

		public boolean isLimitedOrInternetConnection() {
			return this == INTERNET_CONNECTION || this == LIMITED_CONNECTIVITY;
		}
		
		public boolean isConnecting() {
			return this == CONNECTING;
		}
	}

	/**
	 * NONE is set only for a missing active network outside boot grace; OTHER covers any network
	 * type besides wifi and ethernet.
	 */
	public enum ConnectionType {
		NONE, ENET, WIFI, OTHER
	}

	private void initIntentsMap() {
		mBroadcastIntents = new LinkedHashMap<String, Boolean>();
		mBroadcastIntents.put(WifiManager.WIFI_STATE_CHANGED_ACTION, false);
		mBroadcastIntents.put("android.net.ethernet.ETH_STATE_CHANGED", false);
		mBroadcastIntents.put(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION, false);
		mBroadcastIntents.put(WifiManager.NETWORK_STATE_CHANGED_ACTION, false);
		mBroadcastIntents.put(ConnectivityManager.CONNECTIVITY_ACTION, false);
		mBroadcastIntents.put(CONNMGR_INET_CONDITION_ACTION, false);
	}

	/**
	 * Lets a caller drop the helper once the last listener is gone; a later getHelper builds a new
	 * one.
	 */
	public void releaseIfNoListeners() {
		if (mConnectionStatusChangeListenerMap.isEmpty()) {
			release();
		}
	}

	public void release() {
		if (mActive) {
			mActive = false;
			mConnectionStatusChangeListenerMap.clear();
			// One call removes all six filters registered for this receiver.
			mContext.unregisterReceiver(mConnectivityReceiver);
			mTimeoutHandler.removeCallbacks(mConnectingTimeoutProcess);
			if (mTimeoutLooper != null) {
				mTimeoutLooper.quit();
			}

			try {
				mContext.unregisterReceiver(mBootCompletedTimeReceiver);
			} catch (Exception ex) {
			}
			synchronized (NetworkConnectivityHelper.class) {
				// Removal under the class lock matches getHelper, so the next call there creates a
				// fresh instance.
				sNetworkConnectivityHelper.remove(mContext);
			}
		}

	}

	/**
	 * Runs release on collection; mActive makes any repeat call do nothing.
	 */
	public void finalize() {
		release();
	}

}
