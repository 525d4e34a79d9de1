/*
 * Keeps one process-wide manager that finds set-top boxes on the local Wi-Fi and drives a single
 * connection to the chosen box. Discovery broadcasts a UDP packet from a background task and hands
 * the parsed replies to the OnDiscoverStbListener. onStbChosen then starts a ConnectionHandler on
 * its own HandlerThread, and each send method turns a command into a Message for that handler. The
 * handler is static and shared: tags from getInstance and onStop track which callers still use it,
 * so the last onStop schedules its destruction and the next getInstance or initialize cancels
 * that. initialize must run before discovery or connecting, since it supplies the Wi-Fi manager
 * and preferences.
 */
package com.selnolix.remotecontrol.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.selnolix.provider.structs.UserInfo;
import com.selnolix.remotecontrol.RcConsts;
import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.connection.ConnectionHandler.ConnectionState;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionManager implements IRcConnection,
        OnConnectionStateChangeListener {
    private static final String TAG = ConnectionManager.class.getSimpleName();

    public static final String EXTRA_USER_INFO = "com.selnolix.remotecontrol.extra.USER_INFO";
    public static final String EXTRA_DISABLE_BIND_TO_UPNP = "com.selnolix.remotecontrol.extra.DISABLE_BIND_TO_UPNP";
    /**
     * Socket timeout for each single receive during discovery, so a scan ends 1.5 s after the last
     * reply rather than 1.5 s after the broadcast.
     */
    private static final int DISCOVER_TIMEOUT = 1500;           // 1.5 seconds
    // Upper limit on the number of STBs collected in one discovery run.
    private static final int MAX_DISCOVERED_STBS = 40;

    // Storage keys
    public static final String USER_INFO_FILE = "USER_INFO_FILE";
    public static final String REMOTE_CONTROL_KEY = "com.selnolix.remotecontrol.REMOTE_CONTROLE_KEY";
    /**
     * Preferences file opened in initialize and passed to the handler in onStbChosen; saveUserInfo
     * writes the Facebook ID into it under SP_FB_USER_ID_KEY.
     */
    public static final String SP_FB_USER = "com.selnolix.remotecontrol.FB_USER";
    public static final String SP_FB_USER_ID_KEY = "USER_ID";

    private WifiManager mWifiManager;
    /**
     * Receives every state, user and logon change that this manager relays;
     * addConnectionStateChangeListener keeps duplicates out.
     */
    private List<OnConnectionStateChangeListener> mOnConnectionListners = new ArrayList<OnConnectionStateChangeListener>();
    /**
     * The single instance created by getInstance; destroy does not reset it, so later calls return
     * the same object.
     */
    private static ConnectionManager sConnectionManager;

    private SharedPreferences mSharedPreferences;

    /**
     * Static and shared by all callers; null means no connection exists, and then every send
     * method does nothing and getConnectionState reports NOT_CONNECTED.
     */
    private static ConnectionHandler sConnectionHandler = null;

    /**
     * Tags of callers currently using the manager; as a set, adding the same tag twice counts
     * once, and when onStop empties it the delayed destroy is scheduled.
     */
    private static Set<String> sInstances;

    /**
     * 5 × 60 × 1000 = 300 000 ms between the last onStop and the CTL_DESTROY_CONNECTION message.
     */
    private static final long MAX_TIME_TO_HOLD_WAKELOCK_WHILE_STOPPED = 5 * 60 * 1000; // 5
                                                                                       // Minutes

    private InetAddress mConnectedStbAddr;

    /**
     * Set together with mConnectedStbAddr in onStbChosen and only returned by getStbName while a
     * handler exists.
     */
    private String mConnectedStbName;

    /**
     * Receives scan start and results; when it is null, StbLoadingTask cancels itself before
     * scanning.
     */
    private OnDiscoverStbListener mOnDiscoverStbListener;

    /**
     * Runs only on the first getInstance, so the tag set starts empty exactly once.
     */
    private ConnectionManager() {
        sInstances = new HashSet<String>();
    }

    /**
     * Returns the shared manager and records the caller's tag; it also cancels any pending
     * destroy, so a caller that returns within five minutes of the last onStop keeps the existing
     * connection.
     */
    public static ConnectionManager getInstance(String Tag) {
        if (sConnectionManager == null) {
            sConnectionManager = new ConnectionManager();
        }
        sInstances.add(Tag);
        cancelDestroyDelay();
        return sConnectionManager;
    }

    public void initialize(Context context) {
        initialize(context, null);
    }

    /**
     * Replaces the discovery listener, so the one-argument form (null) turns discovery results
     * off. It then re-announces the current state to listeners already added: CONNECTED only when
     * the handler is CONNECTED, otherwise NOT_CONNECTED, so a handler still PAIRING is reported as
     * NOT_CONNECTED.
     */
    public void initialize(Context context,
            OnDiscoverStbListener onDiscoverStbListener) {
        mSharedPreferences = context.getSharedPreferences(SP_FB_USER,
                Context.MODE_PRIVATE);
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        mOnDiscoverStbListener = onDiscoverStbListener;
        if (sConnectionHandler == null) {
            onConnectionsStateChange(ConnectionState.NOT_CONNECTED);
        } else {
            cancelDestroyDelay();
            if (sConnectionHandler.mConnState == ConnectionState.CONNECTED) {
                onConnectionsStateChange(ConnectionState.CONNECTED);
            } else {
                onConnectionsStateChange(ConnectionState.NOT_CONNECTED);
            }
        }
    }

    /**
     * Removes the pending CTL_DESTROY_CONNECTION posted by onStop and calls stop(false), where
     * onStop passed true; without a handler it does nothing.
     */
    public static void cancelDestroyDelay() {
        if (sConnectionHandler != null) {
            // the delayed destroy message posted in onStop()
            sConnectionHandler.removeMessages(RcConsts.CTL_DESTROY_CONNECTION);
            sConnectionHandler.stop(false);
        }
    }

    /**
     * A listener already present (by equals) is not added again, so each one is called once per
     * event.
     */
    public void addConnectionStateChangeListener(
            OnConnectionStateChangeListener onConnectionStateChange) {
        if (!mOnConnectionListners.contains(onConnectionStateChange)) {
            mOnConnectionListners.add(onConnectionStateChange);
        }
    }

    public void removeConnectionStateChangeListener(
            OnConnectionStateChangeListener onConnectionStateChange) {
        mOnConnectionListners.remove(onConnectionStateChange);
    }

    /**
     * Returns false and starts nothing while the handler is PAIRING; otherwise starts a scan and
     * returns true, even if the task then cancels itself for lack of a listener. Results arrive
     * later through OnDiscoverStbListener.
     */
    public boolean discoverStbs() {
        boolean res = true;
        if (sConnectionHandler == null || sConnectionHandler.mConnState != ConnectionState.PAIRING) {
            StbLoadingTask loadingTask = new StbLoadingTask();
            loadingTask.execute((Void[]) null);
        } else {
            res = false;
        }
        return res;
    }

    /**
     * One discovery round: onPreExecute on the UI thread, broadcast and reply collection in
     * doInBackground, and delivery of the list or null in onPostExecute.
     */
    private class StbLoadingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Found boxes, or null when nothing replied or the scan failed; filled in the background
         * and read in onPostExecute.
         */
        List<DiscoveredStbsItem> mAllStbAddrs;

        @Override
        protected void onPreExecute() {
            // A cancelled task skips the scan in doInBackground and, as AsyncTask does for
            // cancelled tasks, never reaches onPostExecute.
            if (mOnDiscoverStbListener == null) {
                cancel(true);
            } else {
                mOnDiscoverStbListener.onStbLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... param) {
            if (!isCancelled()) {
                mAllStbAddrs = new ArrayList<DiscoveredStbsItem>();
                byte[] discoverData = new byte[RcConsts.STB_MAX_DATA_PACKET_SIZE]; // Assuming we won't
                                                     // receive more
                // than 128 bytes
                DatagramPacket packet = new DatagramPacket(discoverData,
                        discoverData.length);
                DatagramSocket discoverSock = null;
                try {
                    discoverSock = new DatagramSocket();

                    // Calculate the broadcast address of our subnet
                    WifiInfo wifiInf = mWifiManager.getConnectionInfo();
                    int ipAddr = wifiInf.getIpAddress();
                    String bcastAddr = String.valueOf((ipAddr & 0xff)) + "."
                            + String.valueOf((ipAddr & 0xff00) >> 8) + "."
                            + String.valueOf((ipAddr & 0xff0000) >> 16)
                            + ".255";
                    InetAddress dst = InetAddress.getByName(bcastAddr);

                    packet.setAddress(dst);
                    // The request carries the freshly allocated buffer as payload; the same packet
                    // and buffer are then reused for every reply.
                    packet.setPort(RcConsts.DISCOVER_PORT);
                    if (RemoteControlUtils.sDebug) {
                        Log.d(TAG, "Send discover packet: "
                                + packet.getAddress().toString());
                    }

                    discoverSock.send(packet);
                    // Set after sending, so it bounds only the receive calls below.
                    discoverSock.setSoTimeout(DISCOVER_TIMEOUT);

                    int numDiscoveredStbs = 0;
                    // Collect replies until a timeout or the limit is reached
                    while (numDiscoveredStbs < MAX_DISCOVERED_STBS) {
                        try {
                            // Reset the length so the packet can receive a
                            // full buffer again.
                            packet.setLength(discoverData.length);
                            // Blocks until a reply arrives, whose sender address becomes the box
                            // address; a timeout throws a SocketTimeoutException, which is an
                            // InterruptedIOException and is handled below.
                            discoverSock.receive(packet);
                            // The first byte of the buffer will be the length
                            // of the ID field, followed by the ID string.
                            // Right after the ID, there's a byte describing the
                            // length of the name, followed by the name itself.
                            int idLen = discoverData[0];
                            if (idLen > 0) {
                                // The ID is read but not used.
                                new String(discoverData, 1, idLen);
                            }
                            // With idLen 3, the ID occupies bytes 1 to 3, the name length is byte
                            // 4 and the name starts at byte 5, matching the offsets 1 + idLen and
                            // 2 + idLen.
                            int nameLen = discoverData[1 + idLen];
                            String stbName = null;
                            // A zero name length leaves stbName null, and
                            // DiscoveredStbsItem.toString then shows the address instead.
                            if (nameLen > 0) {
                                stbName = new String(discoverData, 2 + idLen,
                                        nameLen);
                            }
                            // ArrayList.add returns true, so every reply is counted, a repeated
                            // reply from the same box included; 40 replies end the loop without
                            // waiting for a timeout.
                            if (mAllStbAddrs
                                    .add(new DiscoveredStbsItem(packet
                                            .getAddress(), stbName))) {
                                numDiscoveredStbs++;
                            }
                        } catch (java.io.InterruptedIOException e) {
                            // There was a timeout. No more STBs are responding,
                            // so
                            // we assume we're done collecting responses
                            if (numDiscoveredStbs == 0) {
                                if (RemoteControlUtils.sDebug) {
                                    Log.d(TAG,
                                            "discoverSTBs(): No STBs were found");
                                }
                                // The listener gets null rather than an empty list when nobody
                                // answered.
                                mAllStbAddrs = null;
                            } else {
                                if (RemoteControlUtils.sDebug) {
                                    Log.d(TAG,
                                            "discoverSTBs(): Discovered "
                                                    + numDiscoveredStbs
                                                    + " STBs");
                                }
                            }
                            // A timeout ends collection; boxes found so far are kept.
                            break;

                        }
                    }
                } catch (Exception e) {
                    if (RemoteControlUtils.sDebug) {
                        Log.d(TAG, "discoverSTBs(): Exception! " + e.toString());
                    }
                    // Any other failure, such as a socket or address error, also reports null and
                    // discards replies already collected.
                    mAllStbAddrs = null;
                } finally {
                    if (discoverSock != null) {
                        // Reached on every path, timeouts and errors included.
                        discoverSock.close();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void Voi) {
            // Runs on the UI thread, so onStbsFound can update views; the listener is checked
            // again because destroy may have cleared it during the scan.
            if (!isCancelled()) {
                if (RemoteControlUtils.sDebug)
                    Log.d(TAG, " onPostExecute ");
                if (mOnDiscoverStbListener != null)
                    mOnDiscoverStbListener.onStbsFound(mAllStbAddrs);
            }
        }
    }

    /**
     * Deserializes the UserInfo written by saveUserInfo from the app-private USER_INFO_FILE; any
     * failure, such as a missing file or a class mismatch, is printed and yields null, and fis is
     * closed in finally either way.
     */
    public UserInfo readUserInfo(Context context) {
        FileInputStream fis = null;
        ObjectInputStream in;
        UserInfo userInfo = null;
        try {
            fis = context.openFileInput(USER_INFO_FILE);
            in = new ObjectInputStream(fis);
            userInfo = (UserInfo) in.readObject();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return userInfo;
    }

    /**
     * Does nothing for null. Overwrites USER_INFO_FILE with the serialized UserInfo, then stores
     * its Facebook ID in the preferences; if writing the file throws, the preference is left
     * unchanged.
     */
    public void saveUserInfo(Context context, UserInfo userInfo) {
        FileOutputStream fos = null;
        ObjectOutputStream out;
        if (userInfo != null) {
            try {
                fos = context.openFileOutput(USER_INFO_FILE,
                        Context.MODE_PRIVATE);
                out = new ObjectOutputStream(fos);
                out.writeObject(userInfo);
                out.close();
                // commit writes synchronously, so the ID is stored before this method returns.
                context.getSharedPreferences(SP_FB_USER, Context.MODE_PRIVATE).edit()
                        .putString(SP_FB_USER_ID_KEY, userInfo.getFacebookId()).commit();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void onStbChosen(InetAddress stbAddr, String name) {
        onStbChosen(stbAddr, name, null);
    }

    /**
     * A null address just reports NOT_CONNECTED; choosing the box already connected re-announces
     * CONNECTED and keeps the session; any other choice replaces the handler and starts a new
     * connection.
     */
    public void onStbChosen(InetAddress stbAddr, String name, UserInfo userInfo) {
        if (RemoteControlUtils.sDebug) {
            Log.d(TAG, "onStbChosen()");
        }

        if (stbAddr == null) {
            onConnectionsStateChange(ConnectionState.NOT_CONNECTED);
            return;
        }
        if (mConnectedStbAddr != null && isConnected()
                && mConnectedStbAddr.equals(stbAddr)) {
            onConnectionsStateChange(ConnectionState.CONNECTED);
            return;
        }
        if (isConnected()) {
            freeConnectionHandler();
        }
        // Stored before the handler exists, so getConnectedStbAddr already returns the new box
        // while it connects.
        mConnectedStbAddr = stbAddr;
        mConnectedStbName = name;
        WifiInfo wifiInf = mWifiManager.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        // The phone ID given to the handler is the Wi-Fi MAC address followed by
        // PROTOCOL_VERSION_2.
        String phoneId = macAddr + RcConsts.PROTOCOL_VERSION_2;

        // Frees the handler in any state, not only CONNECTED, so one still connecting or pairing
        // is also destroyed before the new one starts.
        freeConnectionHandler();

        // Each connection gets its own looper thread, so handler messages are processed off the UI
        // thread in the order they were sent.
        HandlerThread connectionThread = new HandlerThread(
                ConnectionHandler.class.getSimpleName() + "Thread");
        connectionThread.start();
        // This manager is the handler's listener, so the handler's state changes come back through
        // onConnectionsStateChange.
        sConnectionHandler = new ConnectionHandler(
                connectionThread.getLooper(), userInfo, mSharedPreferences,
                mConnectedStbAddr, phoneId, this);

        // Start the connection
        sConnectionHandler.sendEmptyMessage(ConnectionHandler.CONNECT);
    }

    public InetAddress getConnectedStbAddr() {
        return mConnectedStbAddr;
    }

    /**
     * True only when Wi-Fi is on and associated with a network; WifiInfo.getNetworkId returns -1
     * when there is no current network.
     */
    public boolean isNetWorkAvailable() {
        return mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo().getNetworkId() != -1;
    }

    /**
     * Afterwards getConnectionState reports NOT_CONNECTED and the send methods do nothing until
     * onStbChosen builds a new handler.
     */
    public void freeConnectionHandler() {
        if (sConnectionHandler != null) {
            sConnectionHandler.destroy();
            sConnectionHandler = null;
        }
    }

    /**
     * Listeners hear onUserChange(false) before the handler is freed.
     */
    public void disconnect() {
        onUserChange(false);
        freeConnectionHandler();
    }

    /**
     * Hands out the shared handler, possibly null, for an activity to keep across a configuration
     * change.
     */
    public Object onRetainNonConfigurationInstance() {
        return sConnectionHandler;
    }

    private boolean isConnectionExists() {
        return sConnectionHandler != null;
    }

    /**
     * Null when no handler exists; otherwise whatever the handler currently holds in
     * connectionString.
     */
    public String getConnectionString() {
        if (sConnectionHandler != null) {
            if (RemoteControlUtils.sDebug) {
                Log.d(TAG, "getConnectionString mConnectionHandler:"
                        + sConnectionHandler);
            }
            return sConnectionHandler.connectionString;
        }
        return null;
    }

    /**
     * NOT_CONNECTED covers both having no handler and a handler in that state.
     */
    public ConnectionState getConnectionState() {
        return (sConnectionHandler != null) ? sConnectionHandler.mConnState
                : ConnectionState.NOT_CONNECTED;
    }

    public boolean isConnected() {
        return getConnectionState() == ConnectionState.CONNECTED;
    }

    /**
     * Returns the name from the last onStbChosen only while a handler exists; after disconnect it
     * is hidden but still stored.
     */
    public String getStbName() {
        if (sConnectionHandler != null) {
            if (RemoteControlUtils.sDebug) {
                Log.d(TAG, "getStbName mConnectedStbName:" + mConnectedStbName);
            }
            return mConnectedStbName;
        }
        return null;
    }

    /**
     * Removing an unknown tag has no effect. When the last tag leaves, the handler is stopped and
     * the CTL_DESTROY_CONNECTION message destroys it after MAX_TIME_TO_HOLD_WAKELOCK_WHILE_STOPPED
     * unless getInstance() or initialize() cancels it first.
     */
    public void onStop(String tag) {
        sInstances.remove(tag);
        // Without a handler only the tag is dropped and nothing is scheduled.
        if (sConnectionHandler != null) {
            if (sInstances.isEmpty()) {
                sConnectionHandler.stop(true);
                // Destroy the connection later unless cancelDestroyDelay() is called
                sConnectionHandler.sendEmptyMessageDelayed(
                        RcConsts.CTL_DESTROY_CONNECTION,
                        MAX_TIME_TO_HOLD_WAKELOCK_WHILE_STOPPED);
            }
        }
    }

    /**
     * Also runs when the handler reports DESTROYED. Afterwards the manager has no listeners or
     * discovery listener, so initialize and addConnectionStateChangeListener must run again before
     * reuse.
     */
    public void destroy() {
        freeConnectionHandler();
        mOnConnectionListners.clear();
        mOnDiscoverStbListener = null;
    }

    /**
     * The scan reports through the current discovery listener; the caller then chooses a box again
     * with onStbChosen.
     */
    public void reconnect() {
        disconnect();
        discoverStbs();
    }

    /**
     * One discovery reply: the sender's address and the name it sent, which may be null.
     */
    public static class DiscoveredStbsItem {
        private InetAddress mStbAddr;
        private String mStbName;

        public DiscoveredStbsItem(InetAddress stbAddr, String stbName) {
            this.mStbAddr = stbAddr;
            this.mStbName = stbName;
            if (RemoteControlUtils.sDebug) {
                Log.d(TAG, "DisoveredStbsItem mStbAddr=" + this.mStbAddr
                        + " stbName=" + stbName + ".");
            }
        }

        @Override
        public String toString() {
            String res = "";
            if (this.mStbName == null || this.mStbName.trim().equals("")) {
                if (RemoteControlUtils.sDebug) {
                    Log.d(TAG, "DisoveredStbsItem toString mStbName="
                            + this.mStbName + " mStbAddr="
                            + this.mStbAddr.getHostAddress());
                }
                res = mStbAddr.getHostAddress();
            } else {
                res = mStbName;
            }
            return res;
        }

        public InetAddress getAddress() {
            return this.mStbAddr;
        }

        public String getName() {
            return mStbName;
        }

        /**
         * True only for the box the shared manager is connected to; the && skips the address
         * comparison while not connected.
         */
        public boolean isConnected() {
            return sConnectionManager.isConnected()
                    && sConnectionManager.getConnectedStbAddr().equals(mStbAddr);
        }

        /**
         * Puts the connected box first; all other pairs compare equal, so a stable sort such as
         * Collections.sort keeps their discovery order.
         */
        public static class StbComparator implements Comparator<DiscoveredStbsItem> {

            @Override
            public int compare(DiscoveredStbsItem lhs, DiscoveredStbsItem rhs) {
                return lhs.isConnected() ? -1 : rhs.isConnected() ? 1 : 0;
            }
        }
    }

    /**
     * Relays the state to each listener first, then on DESTROYED clears everything through
     * destroy, so listeners still receive DESTROYED before they are removed.
     */
    @Override
    public void onConnectionsStateChange(ConnectionState connectionState) {
        for (OnConnectionStateChangeListener onConnectionStateChange : mOnConnectionListners) {
            onConnectionStateChange.onConnectionsStateChange(connectionState);
        }
        if (connectionState == ConnectionState.DESTROYED) {
            destroy();
        }
    }

    /**
     * Relays to each registered listener in the order they were added.
     */
    @Override
    public void onUserChange(boolean newUser) {
        for (OnConnectionStateChangeListener onConnectionStateChange : mOnConnectionListners) {
            onConnectionStateChange.onUserChange(newUser);
        }
    }

    /**
     * Relays to each registered listener in the order they were added.
     */
    @Override
    public void onLogonStateChange(boolean newUser) {
        for (OnConnectionStateChangeListener onConnectionStateChange : mOnConnectionListners) {
            onConnectionStateChange.onLogonStateChange(newUser);
        }
    }

    /**
     * A full key press: ACTION_DOWN is queued before ACTION_UP, so the handler processes them in
     * that order.
     */
    @Override
    public void sendKeyCode(int code) {
        sendKeyCode(code, KeyEvent.ACTION_DOWN);
        sendKeyCode(code, KeyEvent.ACTION_UP);
    }

    /**
     * Queued whenever a handler exists, in any state, with meta state 0; without a handler the key
     * is dropped.
     */
    @Override
    public void sendKeyCode(int code, int action) {
        if (isConnectionExists()) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = RcConsts.KEY_EVT; // key code message
            bundle.putInt("key_code", code);
            bundle.putInt("metastate", 0);
            bundle.putInt("action", action);
            message.setData(bundle);
            sConnectionHandler.sendMessage(message);
        }
    }

    /**
     * Queued whenever a handler exists, in any state; without a handler the character is dropped.
     */
    @Override
    public void sendChar(char ch) {
        if (isConnectionExists()) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = RcConsts.CHAR_EVT; // char message
            bundle.putChar("char", ch);
            message.setData(bundle);
            sConnectionHandler.sendMessage(message);
        }
    }

    /**
     * Unlike the other send methods, points go out only while CONNECTED and are dropped otherwise;
     * the integer coordinates are stored as floats and the action travels in arg1.
     */
    @Override
    public void sendPoint(Point p, int action) {
        if (isConnected()) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = RcConsts.FLY_MOUSE_EVT; // point message
            bundle.putFloat("x", p.x);
            bundle.putFloat("y", p.y);
            message.arg1 = action;
            message.setData(bundle);
            sConnectionHandler.sendMessage(message);
        }
    }

    /**
     * The action value itself becomes the message code, with no bundle attached.
     */
    @Override
    public void sendAction(int action) {
        if (isConnectionExists()) {
            sConnectionHandler.sendEmptyMessage(action);
        }
    }

    /**
     * Sends the user's entry under the key "challenge" as CTL_PAIR_REPLY, for the handler's
     * pairing step.
     */
    @Override
    public void pair(String password) {
        if (isConnectionExists()) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = RcConsts.CTL_PAIR_REPLY; // pairing message
            bundle.putString("challenge", password);
            message.setData(bundle);
            sConnectionHandler.sendMessage(message);
        }
    }

    /**
     * Queues the digit under the key "number" as NUMPAD_EVT.
     */
    @Override
    public void sendDigit(int digit) {
        if (isConnectionExists()) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = RcConsts.NUMPAD_EVT; // digit message
            bundle.putInt("number", digit);
            message.setData(bundle);
            sConnectionHandler.sendMessage(message);
        }
    }

    /**
     * onStbLoading is called on the UI thread before each scan; onStbsFound gets the found boxes,
     * or null when none answered or the scan failed.
     */
    public interface OnDiscoverStbListener {
        public void onStbLoading();

        public void onStbsFound(List<DiscoveredStbsItem> allStbAddrs);
    }

}
