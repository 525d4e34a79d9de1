/*
 * Keeps one TCP connection to a remote-control server and runs a message-driven state machine over
 * it on the handler's looper. start() opens the socket and sends the MAC address, then launches a
 * receive thread that posts every byte from the server as a message whose what is that byte.
 * handleMessage routes each message by mConnState to the not-connected, pairing or connected
 * handler, which write replies or input events to mOutputStream and report changes to the
 * listener. A separate wait thread polls mConnState until it is CONNECTED, ERROR or the wait runs
 * out. Any exception while handling a message ends in handleConnectionDrop.
 */
package com.selnolix.remotecontrol.connection;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selnolix.provider.structs.UserInfo;
import com.selnolix.remotecontrol.FrameBufferReceiver;
import com.selnolix.remotecontrol.RcConsts;
import com.selnolix.remotecontrol.RemoteControlApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ConnectionHandler extends Handler {
	private static final String TAG = "ConnectionHandler";

	/**
	 * Handled before the state dispatch, so posting it runs start() on the looper thread in any
	 * state.
	 */
	public static final int CONNECT = 4096;
	/**
	 * A pairing reply equal to this value is still sent to the server, and then the connection is
	 * dropped.
	 */
	public static final String INVALID_CHALLANGE = "0000";
	/**
	 * Number of 250 ms polls in the wait thread, so it gives up after about 125 seconds.
	 */
	private static final int MAX_CONNECTION_WAIT = 500;

	/**
	 * With a limit of 1, a move event is sent only when no earlier move is still waiting for
	 * CTL_UI_MOVE_EVT_HANDLED.
	 */
	private static final int MAX_UI_EVENT_MOVE_BACKQUEUE = 1;
	/**
	 * Posted locally and never received from the socket, because read() only yields 0 to 255. The
	 * pairing handler treats it the same as CTL_CONN_FAILED.
	 */
	private static final int CTL_PAIRING_TIMED_OUT = 400;
	/**
	 * Delay in milliseconds (20 s) before CTL_PAIRING_TIMED_OUT fires after user data is sent.
	 */
	private static final int MAX_PAIRING_TIME = 20000;

	private String mMacAddress;
	private InetAddress mAddress;

	private DataOutputStream mOutputStream;
	private DataInputStream mInputStream;

	/**
	 * Move events sent but not yet acknowledged. It is incremented in connectedStateHandler and
	 * decremented on CTL_UI_MOVE_EVT_HANDLED.
	 */
	private int mUiMoveEventBackQueue = 0;

	private Socket mSock = null;
	private FrameBufferReceiver mFrameBufRcv = null;

	private OnConnectionStateChangeListener mOnConnectionStateChange;

	private Thread mRxThread;
	/**
	 * Set through stop(). When the receive loop ends, it decides whether CTL_CONN_ENDED is posted.
	 */
	private boolean mStopped;

	private SharedPreferences mSharedPreferences;
	private UserInfo mUserInfo = null;
	/**
	 * Reset to true on a pair request and cleared by CTL_NO_INTERNET. While false,
	 * logonInfoResponse sends nothing and only reports NO_INTERNET.
	 */
	private boolean mServerHasInternet = true;
	/**
	 * Volatile because the wait thread polls it while the looper thread changes it.
	 */
	public volatile ConnectionState mConnState = ConnectionState.NOT_CONNECTED;
	public String connectionString;

	public ConnectionHandler(Looper looper, UserInfo userInfo, SharedPreferences preferences, InetAddress address,
			String macAddress, OnConnectionStateChangeListener onConnectionStateListener) {
		super(looper);
		mMacAddress = macAddress;
		mAddress = address;
		mOnConnectionStateChange = onConnectionStateListener;
		mUserInfo = userInfo;
		mSharedPreferences = preferences;
	}

	/**
	 * Handles server messages while no session is up, including after a drop or an end. A logon
	 * request here moves the state to PAIRING, so later messages go to pairingStateHandler.
	 */
	private void notConnectedStateHandler(Message msg) throws IOException, InterruptedException {
		switch (msg.what) {
		case RcConsts.CTL_PAIR_REQ:
			mServerHasInternet = true;
			mConnState = ConnectionState.PAIRING_NEED_CODE;
			mOnConnectionStateChange.onConnectionsStateChange(mConnState);
			break;
		case RcConsts.CTL_LOGON_INFO_REQ:
			logonInfoResponse();
			break;
		case RcConsts.CTL_CONN_ESTABLISHED:
			if (getUserInfo() != null)
				mOnConnectionStateChange.onLogonStateChange(true);
			else
				mOnConnectionStateChange.onLogonStateChange(false);
			mConnState = ConnectionState.CONNECTED;
			mOnConnectionStateChange.onConnectionsStateChange(mConnState);
			break;
		case RcConsts.CTL_REGISTERED_LOGON_REQ:
			mConnState = ConnectionState.PAIRING;
			if(getUserInfo() != null) {
				// A stored user id lets the server take a short registered login. Without one, the
				// full user data is sent through logonInfoResponse.
				String userId = mSharedPreferences.getString("USER_ID", null);
				if(userId != null) {
					mOutputStream.writeUTF(RcConsts.REGISTERED_LOGIN);
		    		mOnConnectionStateChange.onUserChange(false);
				}
				else
					logonInfoResponse();
			} else {
				mOutputStream.writeUTF(RcConsts.ANONYMOUSE_LOGIN);
				mOnConnectionStateChange.onUserChange(true);
			}
			break;
		default:
			if (RemoteControlApplication.sDebug)
				Log.d(TAG, "notConnectedStateHandler(): Invalid message for this state msg.what="+msg.what);
			break;
		}
	}
	
	/**
	 * Writes five UTF strings in a fixed order the server reads in turn, reports LOGIN and arms
	 * the pairing timeout. It expects getUserInfo() to be non-null. A write failure drops the
	 * connection.
	 */
	private void sendUserData() {
		try {
            mOutputStream.writeUTF(RcConsts.NEW_FB_USER);
            mOutputStream.writeUTF(getUserInfo().getFacebookId());
            mOutputStream.writeUTF(getUserInfo().getFirstName());
            mOutputStream.writeUTF(getUserInfo().getLastName());
            mOutputStream.writeUTF(getUserInfo().getFacbookToken());
            
            // signs that the user is going to login
            mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.LOGIN);
            sendEmptyMessageDelayed(CTL_PAIRING_TIMED_OUT, MAX_PAIRING_TIME);
        } catch (IOException e) {
            e.printStackTrace();
            handleConnectionDrop();
        }
	}
	
	/**
	 * Sets PAIRING first, so the reply from the server is handled by pairingStateHandler whichever
	 * branch is taken.
	 */
	private void logonInfoResponse() {
		mConnState = ConnectionState.PAIRING;	
		if(!mServerHasInternet) 
			mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.NO_INTERNET);
		else {
			if(getUserInfo() != null) {
				sendUserData();
			} else {
		        try {
					mOutputStream.writeUTF(RcConsts.ANONYMOUSE_LOGIN);
				} catch (IOException e) {
					e.printStackTrace();
					handleConnectionDrop();
					return;
				}
		        mOnConnectionStateChange.onUserChange(true);
			}
		}
	}

	/**
	 * Runs in PAIRING, PAIRING_NEED_CODE and PAIRING_FAILED. Reaching CONNECTED cancels the
	 * pending timeout so it cannot fire later.
	 */
	private void pairingStateHandler(Message msg) throws IOException {
		switch (msg.what) {
		case RcConsts.CTL_CONN_ESTABLISHED:
			removeMessages(CTL_PAIRING_TIMED_OUT);
			if (getUserInfo() != null)
				mOnConnectionStateChange.onLogonStateChange(true);
			else
				mOnConnectionStateChange.onLogonStateChange(false);
			mConnState = ConnectionState.CONNECTED;
			mOnConnectionStateChange.onConnectionsStateChange(mConnState);
			break;
		case RcConsts.CTL_PAIR_REPLY:
			// The challenge comes from a locally posted message's Bundle, not from the socket.
			String challange = msg.getData().getString("challenge");
			mOutputStream.writeUTF(challange);
			if (challange.equals(INVALID_CHALLANGE)) {
				handleConnectionDrop();
			}
			break;
		case RcConsts.CTL_NO_INTERNET:
			mServerHasInternet = false;
			break;
		case RcConsts.CTL_LOGON_INFO_REQ:
			logonInfoResponse();
			break;
		case RcConsts.CTL_LOGON_INFO_REPLY:
            sendUserData();
			break;
        case RcConsts.CTL_CONN_FAILED:
		case CTL_PAIRING_TIMED_OUT:
			if (RemoteControlApplication.sDebug)
				Log.d(TAG, "pairStateHandler(): Pairing failed");
			mConnState = ConnectionState.PAIRING_FAILED;
			mOnConnectionStateChange.onConnectionsStateChange(mConnState);
			break;
		default:
			if (RemoteControlApplication.sDebug)
				Log.d(TAG, "pairStateHandler(): Invalid message for this state");
			break;
		}
	}

	/**
	 * Each outgoing event is a one-byte type code followed by its payload. The single flush at the
	 * end pushes out whatever a case wrote.
	 */
	private void connectedStateHandler(Message msg) throws IOException {
		switch (msg.what) {
		case RcConsts.KEY_EVT:
			// write(int) sends only the low 8 bits, so each of these four fields takes one byte on
			// the wire.
			mOutputStream.write(msg.what);
			mOutputStream.write(msg.getData().getInt("key_code"));
			mOutputStream.write(msg.getData().getInt("action"));
			mOutputStream.write(msg.getData().getInt("metastate"));
			break;
		case RcConsts.POINTER_EVT:
			int ptrAction = msg.arg1;
			// throttle move events until the server acknowledges them
			if (ptrAction == 2) {
				if (mUiMoveEventBackQueue >= MAX_UI_EVENT_MOVE_BACKQUEUE) {
					break;
				}
				mUiMoveEventBackQueue++;
			}
			mOutputStream.write(msg.what);
			mOutputStream.write(ptrAction);
			float xFrac = msg.getData().getFloat("x");
			float yFrac = msg.getData().getFloat("y");
			mOutputStream.writeFloat(xFrac);
			mOutputStream.writeFloat(yFrac);
			break;
		case RcConsts.FLY_MOUSE_EVT:
			ptrAction = msg.arg1;
			xFrac = msg.getData().getFloat("x");
			yFrac = msg.getData().getFloat("y");
			mOutputStream.write(msg.what);
			mOutputStream.write(ptrAction);
			mOutputStream.writeFloat(xFrac);
			mOutputStream.writeFloat(yFrac);
			break;
		case RcConsts.CTL_UI_MOVE_EVT_HANDLED:
			mUiMoveEventBackQueue--;
			break;
		case RcConsts.CTL_START_FRAME_BUF_TX:
			// The receiver must be started before getPort() so that the port sent to the server is
			// the one it is listening on.
			mFrameBufRcv = new FrameBufferReceiver();
			mFrameBufRcv.start();
			mOutputStream.write(msg.what);
			mOutputStream.writeInt(mFrameBufRcv.getPort());
			break;
		case RcConsts.CTL_STOP_FRAME_BUF_TX:
			if (mFrameBufRcv != null) {
				mFrameBufRcv.stopFrameBufferPolling();
				mOutputStream.write(msg.what);
				mFrameBufRcv = null;
			}
			break;
		case RcConsts.CHAR_EVT:
			mOutputStream.write(msg.what);
			// The char is widened and sent as a 4-byte int.
			mOutputStream.writeInt(msg.getData().getChar("char"));
			break;
		case RcConsts.CTL_START_SOCIAL:
		case RcConsts.CTL_START_MENU:
		case RcConsts.CTL_START_NOTIF:
		case RcConsts.CTL_START_USERS:
		case RcConsts.CTL_START_VOD:
		case RcConsts.CTL_START_EPG:
		case RcConsts.CTL_START_SEARCH:
		case RcConsts.CTL_START_WATCH_APPS:
		case RcConsts.CTL_START_COLLAGE:
		case RcConsts.CTL_FAV_CHANNEL_UP:
		case RcConsts.CTL_FAV_CHANNEL_DOWN:
			mOutputStream.write(msg.what);
			break;
		case RcConsts.NUMPAD_EVT:
			mOutputStream.write(msg.what);
			mOutputStream.write(msg.getData().getInt("number"));
			break;
		case RcConsts.CTL_LOGGED_ON_NOTIF:
			mOnConnectionStateChange.onLogonStateChange(true);
			break;
		case RcConsts.CTL_LOGGED_OFF_NOTIF:
			mOnConnectionStateChange.onLogonStateChange(false);
			break;
		case RcConsts.CTL_CLOSE_CONNECTION:
			if (RemoteControlApplication.sDebug)
				Log.d(TAG, "CTL_CLOSE_CONNECTION");
			mOutputStream.close();
			break;
		case RcConsts.CTL_CONN_KEEP_ALIVE:
			// Live connection send
			mOutputStream.write(RcConsts.CTL_CONN_KEEP_ALIVE);
			break;
		case RcConsts.CTL_CONN_ENDED:
			if (RemoteControlApplication.sDebug)
				Log.d(TAG, "pairStateHandler(): connection ended");
			mConnState = ConnectionState.CONNECTION_END;
			mOnConnectionStateChange.onConnectionsStateChange(mConnState);
			break;
		default:
			if (RemoteControlApplication.sDebug)
				Log.d(TAG, "connectedStateHandler(): Invalid message for this state");
			break;
		}
		mOutputStream.flush();
	}

	/**
	 * Sets CONNECTION_DOWN before notifying, so the listener and the next message see the
	 * not-connected state.
	 */
	private void handleConnectionDrop() {
		mConnState = ConnectionState.CONNECTION_DOWN;
		closeSocket();
		mOnConnectionStateChange.onConnectionsStateChange(mConnState);
	}

	public enum ConnectionState {
		NOT_CONNECTED, PAIRING, PAIRING_NEED_CODE, LOGIN, NO_INTERNET, CONN_ESTABLISHED, CONNECTED, PAIRING_FAILED, CANCELLED, CONNECTION_DOWN, ERROR, DESTROYED, CONNECTION_END
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// After notifying DESTROYED, the message still goes on to the state dispatch below.
			if (msg.what == RcConsts.CTL_DESTROY_CONNECTION) {
				mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.DESTROYED);
			} else if (msg.what == CONNECT) {
				this.start();
				return;
			}
			switch (mConnState) {
			case NOT_CONNECTED:
			case CONNECTION_DOWN:
			case CONNECTION_END:
				notConnectedStateHandler(msg);
				break;
			case PAIRING:
			case PAIRING_NEED_CODE:
			case PAIRING_FAILED:
				pairingStateHandler(msg);
				break;
			case CONNECTED:
				connectedStateHandler(msg);
				break;
			case DESTROYED:
				this.sendEmptyMessage(RcConsts.CTL_DESTROY_CONNECTION);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			if (RemoteControlApplication.sDebug)
				Log.d(TAG, "ConnectionHandler: Exception! " + e.toString());
			handleConnectionDrop();
		}
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	/**
	 * Sets mStopped before interrupting, so the receive thread ends without posting
	 * CTL_CONN_ENDED. The close byte goes straight to the socket stream before the socket is
	 * closed.
	 */
	public void destroy() {
		stop(true);
		if (mRxThread != null && mRxThread.isAlive())
			mRxThread.interrupt();
		if (mSock != null) {
			try {
				mSock.getOutputStream().write(RcConsts.CTL_CLOSE_CONNECTION);
				mSock.getOutputStream().flush();
				mSock.close();
				mSock = null;
			} catch (IOException e) {
				e.printStackTrace();
				closeSocket();
			}
		}
	}

	/**
	 * Opens the socket and sends the MAC address. On failure it reports ERROR and starts no
	 * threads.
	 */
	public void start() {
		try {
			mSock = new Socket(mAddress, RcConsts.SRV_PORT);
			mOutputStream = new DataOutputStream(mSock.getOutputStream());
			mInputStream = new DataInputStream(mSock.getInputStream());
			mOutputStream.writeUTF(mMacAddress);
		} catch (UnknownHostException e) {
			mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.ERROR);
			e.printStackTrace();
			return;
		} catch (IOException e) {
			closeSocket();
			mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.ERROR);
			e.printStackTrace();
			return;
		}
		// forwards every byte received from the server to this handler
		mRxThread = new Thread() {
			public void run() {
				this.setPriority(Thread.MAX_PRIORITY);
				try {
					int msg;
					while ((msg = mInputStream.read()) != -1) {
						if (RemoteControlApplication.sDebug)
							Log.d(TAG, "MSG---" + msg);
						ConnectionHandler.this.sendEmptyMessage(msg);
					}
					if (RemoteControlApplication.sDebug)
						Log.d(TAG, "rxThread end");
					if (!mStopped)
						ConnectionHandler.this.sendEmptyMessage(RcConsts.CTL_CONN_ENDED);
				} catch (Exception e) {
					if (RemoteControlApplication.sDebug)
						Log.d(TAG, "rxThread: Exception! " + e);
					e.printStackTrace();
					// On an intentional stop, it discards any pending destroy message instead of
					// reporting an ended connection.
					if (mStopped) {
						ConnectionHandler.this.removeMessages(RcConsts.CTL_DESTROY_CONNECTION);
					} else
						ConnectionHandler.this.sendEmptyMessage(RcConsts.CTL_CONN_ENDED);
				}
			}
		};
		mRxThread.start();
		// waits for the connection to be established or to fail
		Thread waitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int counter = 0;
				while (mConnState != ConnectionState.CONNECTED && mConnState != ConnectionState.ERROR && counter < MAX_CONNECTION_WAIT) {
					counter++;
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.ERROR);
						e.printStackTrace();
					}
				}
				if (mConnState == ConnectionState.CONNECTED) {
					mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.CONNECTED);
					try {
						// From here, a read that waits 8 s with no byte throws in the receive
						// thread, which then posts CTL_CONN_ENDED unless stopped.
						mSock.setSoTimeout(8000);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				} else if (mSock != null && !mSock.isClosed()) {
					mOnConnectionStateChange.onConnectionsStateChange(ConnectionState.ERROR);
				}
			}
		});
		waitThread.start();
	}

	public void stop(boolean b) {
		mStopped = b;
	}

	/**
	 * Closes the socket but leaves mSock set, so later null checks still see the old socket.
	 */
	public void closeSocket(){
		if (mSock != null)
			try {
				mSock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
