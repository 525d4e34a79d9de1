/*
 * Hosts the phone remote's five control tabs and drives discovery of, and connection to, set-top
 * boxes through the ConnectionManager instance. The options menu's action view holds the list of
 * discovered boxes. Choosing a box either logs on with cached, stored or social-login user info,
 * or connects anonymously, and connection-state callbacks then show pairing, loading, failure or
 * lost-connection dialogs. One Handler runs three kinds of delayed work: repeating discovery while
 * results arrive, auto-opening the box menu when not connected, and returning to the previous tab
 * after the keyboard closes. onStart takes a screen wake lock and registers for connection events,
 * and onStop undoes both, drops pending messages and posts a notification if still connected.
 */
package com.selnolix.remotecontrol.phone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selnolix.aremote.phone.R;
import com.selnolix.enhancedactionbar.ActionBarActivity;
import com.selnolix.provider.structs.UserInfo;
import com.selnolix.remotecontrol.DialogHelper;
import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.connection.ConnectionHandler;
import com.selnolix.remotecontrol.connection.ConnectionManager;
import com.selnolix.remotecontrol.connection.FacebookHelper;
import com.selnolix.remotecontrol.connection.OnConnectionStateChangeListener;
import com.selnolix.remotecontrol.connection.SocialConnectionHelper;
import com.selnolix.remotecontrol.phone.fragments.ControlPadFragment;
import com.selnolix.remotecontrol.phone.fragments.ExtraControlPadFragment;
import com.selnolix.remotecontrol.phone.fragments.GesturePadFragment;
import com.selnolix.remotecontrol.phone.fragments.KeyboardFragment;
import com.selnolix.remotecontrol.phone.fragments.TouchPadFragment;
import com.selnolix.remotecontrol.phone.widget.AlertDialogAlternativeNotFocusable;
import com.selnolix.remotecontrol.phone.widget.ComigoEditText;
import com.selnolix.widgets.AlertDialogAlternative;
import com.evravan.util.DebugUtils;

import java.util.List;

/**
 * Main activity
 *
 */
public class RemoteControlActivity extends ActionBarActivity implements
OnConnectionStateChangeListener, ConnectionManager.OnDiscoverStbListener, SocialConnectionHelper.ISocialConnectionCallbacks,
SocialConnectionHelper.ISocialConnection, ComigoEditText.OnComigoEditTextEvent {

	/**
	 * Also passed to every ConnectionManager.getInstance call and to its onStop, so it identifies
	 * this activity to the manager.
	 */
	private static final String TAG = RemoteControlActivity.class.getSimpleName();

	/**
	 * Request code for PairingActivity; onActivityResult hands every other request code to the
	 * FacebookHelper.
	 */
	private static final int CONNECTION_PAIR_CODE = 0;

	/**
	 * Shared comparator used to re-sort the box list after each discovery result and again once
	 * connected.
	 */
	private static final ConnectionManager.DiscoveredStbsItem.StbComparator sStbComparator =
			new ConnectionManager.DiscoveredStbsItem.StbComparator();
	/**
	 * Milliseconds between discovery rounds; each onStbsFound schedules the next REFRESH_STBS_LIST
	 * this long after the result.
	 */
	private static final long STB_LIST_REFRESHER_REPEAT_DELAY = 10000;
	
	/** The view listed
	 * 0 - Control
	 * 1 - Extra Control
	 * 2 - Touch Pad
	 * 3 - Gesture Pad
	 * 4 - Keyboard
	 */
	private static final int REMOTE_TAB_INDEX = 0;
	/**
	 * Matches the fifth addTab call in setTabs; while this tab is current the whole tab bar is
	 * hidden.
	 */
	private static final int KEYBOARD_TAB_INDEX = 4;
	/**
	 * Message codes for mRemoteControlHandler; they share values with the tab indexes and
	 * CONNECTION_PAIR_CODE but are only compared with msg.what.
	 */
	private static final int REFRESH_STBS_LIST = 0;
	private static final int PREV_TAB = 1;
	private static final int OPEN_MENU = 2;

	/**
	 * Milliseconds openMenuDelayed waits before posting OPEN_MENU to the handler.
	 */
	private static final long OPEN_MENU_DELAY = 500;

	/**
	 * The list and its header live in the menu item's action view, so both stay null until
	 * onCreateOptionsMenu runs.
	 */
	private ListView mBoxesListView;
	private TextView mBoxesListViewHeader;

	/**
	 * Passed back to onOptionsItemSelected after a box is chosen from the list.
	 */
	private MenuItem mListViewMenuItem;
	/**
	 * Kept so showLoadingDialog does not open a second dialog while one is visible and
	 * dismissLoadingDialog can close it.
	 */
	private ProgressDialog mConnectionDialog;
	/**
	 * Cleared by its dismiss listener, so the next failure or lost connection builds a new dialog.
	 */
	private AlertDialogAlternativeNotFocusable mConnectionEndDialog;
	/**
	 * While true, choosing a box goes through user logon first and a PAIRING_FAILED may retry the
	 * social logon.
	 */
	private boolean mEnterWithUser = true;
	/**
	 * True from a box choice or loading dialog until connection, failure or cancel; while set,
	 * openMenuDelayed does not auto-open the menu and closing the panel does not finish the
	 * activity.
	 */
	private boolean mIsInPairing;

	/**
	 * Shows a notification that reopens this activity; shown in onStop while connected and removed
	 * in onResume.
	 */
	private RemoteControlNotificationController mRemoteControlNotificationController;
	private DiscoveredStbsItemAdapter mStbListAdapter;
	/**
	 * Created lazily by getUserLogonData and dropped in onDestroy; it also receives activity
	 * results other than pairing.
	 */
	private FacebookHelper mFacebookHelper;
	/**
	 * Cached user for logon; reused when a box is chosen and by the "try again" button, where null
	 * means an anonymous connect.
	 */
	private UserInfo mUserInfo;
	/**
	 * Set false by the first social logon result, success or error, so a later PAIRING_FAILED
	 * shows the failure dialog instead of starting logon again.
	 */
	private boolean mTryGetFacebookUser = true;
	/**
	 * The actual TV box the user chose, if any
	 */
	private ConnectionManager.DiscoveredStbsItem mComigoBoxSelector;
	/**
	 * Tab indexes follow the order in which setTabs adds the tabs.
	 */
	private FragmentTabHost mTabHost;

	/** Current tab index */
	private int mCurrTabIndex;
	/** Previous tab index */
	private int mPrevTabIndex;
	/**
	 * Held only between onStart and onStop; null means no lock is held.
	 */
	private PowerManager.WakeLock mScreenWakeLock;
	private PowerManager mPm;

	/**
	 * Created with the activity on the main thread, so every message below runs its UI work there.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mRemoteControlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes other than the three known ones only reach super.handleMessage.
			switch (msg.what) {
			case REFRESH_STBS_LIST:
				discoverStbs();
				break;
			case PREV_TAB:
				setPrevTab();
				break;
			case OPEN_MENU:
				openMenu();
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "OnCreate()");

		// The notification's intent targets this same activity, so tapping it returns to the
		// remote.
		mRemoteControlNotificationController = new RemoteControlNotificationController(getApplicationContext(),
				new Intent(this, RemoteControlActivity.class));

		setContentView(R.layout.main_remote_control);

		// Both indexes start on the control tab, so a setPrevTab before any tab change stays
		// there.
		mPrevTabIndex = REMOTE_TAB_INDEX;
		mCurrTabIndex = REMOTE_TAB_INDEX;

		// setup tabs
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must precede setTabs because FragmentTabHost needs the fragment manager and the
		// R.id.realtabcontent container before tabs are added.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		setTabs();
		// The listener is installed after setTabs, so the initial setCurrentTab there does not
		// shift mPrevTabIndex.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				// keep the current and previous visible tab
				mPrevTabIndex = mCurrTabIndex;
				// Example: moving from control (0) to keyboard (4) sets prev to 0 and curr to 4
				// and hides the bar; closing the keyboard posts PREV_TAB, which returns to tab 0.
				mCurrTabIndex = mTabHost.getCurrentTab();

				// Hide the tab bar while the keyboard tab is shown
                for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                    View tab = mTabHost.getTabWidget().getChildAt(i);
                    // While the keyboard tab is current, all tabs are hidden, and any other tab
                    // restores them.
                    tab.setVisibility(mCurrTabIndex == KEYBOARD_TAB_INDEX ? View.GONE : View.VISIBLE);
                }
            }  
        });

		mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// In debug mode StrictMode permits all thread operations and the window is registered with
		// DebugUtils' ViewServer; onResume and onDestroy do the matching focus and removal calls.
		if (RemoteControlUtils.sDebug) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			DebugUtils.ViewServer.get(this).addWindow(this);
		}
	}

	/**
	 * The order of these calls fixes the tab indexes that REMOTE_TAB_INDEX and KEYBOARD_TAB_INDEX
	 * rely on; reordering them would shift both.
	 */
	private void setTabs() {
		addTab(R.string.tab_button_control, R.drawable.remote_nev_button_icon_control, ControlPadFragment.class);
		addTab(R.string.tab_button_extra, R.drawable.remote_nev_button_icon_extra, ExtraControlPadFragment.class);
		addTab(R.string.tab_button_touchpad, R.drawable.remote_nev_button_icon_touch_pad, TouchPadFragment.class);
		addTab(R.string.tab_button_gesture, R.drawable.remote_nev_button_icon_gesture, GesturePadFragment.class);
		addTab(R.string.tab_button_keyboard, R.drawable.remote_nev_button_icon_kbd, KeyboardFragment.class);
		mTabHost.setCurrentTab(REMOTE_TAB_INDEX);
		mTabHost.getTabWidget().setDividerPadding(0);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.vertical_separator);
	}

	private  void addTab(int labelId, int drawableId, Class<?> fragmentClass) {
		// The tag is built from the label resource id, e.g. "tab" followed by that id, so it stays
		// unique as long as labels differ.
		TabHost.TabSpec spec = mTabHost.newTabSpec("tab" + labelId);

		// Inflated against the tab widget only for layout params, not attached; FragmentTabHost
		// attaches it through the indicator.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				mTabHost.getTabWidget(), false);

		TextView title = (TextView)tabIndicator.findViewById(R.id.title);
		title.setText(labelId);

		ImageView icon = (ImageView)tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator);
		mTabHost.addTab(spec, fragmentClass, null);
	}

	/**
	 * Logon status changes are ignored here.
	 */
	public void onLogonStatusChanged(boolean isLoggedOn, String firstName, String lastName) {}

	/**
	 *  Set the previous view tab
	 */
	public void setPrevTab() {
		// runOnUiThread runs the body at once when already on the main thread, as when the handler
		// delivers PREV_TAB.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTabHost.setCurrentTab(mPrevTabIndex);
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RemoteControlUtils.sDebug) {
			Log.d(TAG, "onActivityResult -->  " + requestCode + " ," + resultCode);
		}
		// For pairing, a non-OK result while disconnected pairs with a fixed code and allows the
		// menu to reopen; OK pairs with the code in the "PAIR_CODE_EXTRA" extra; a non-OK result
		// while connected does nothing.
		switch (requestCode) {
		case CONNECTION_PAIR_CODE:
			if (resultCode != RESULT_OK && !ConnectionManager.getInstance(TAG).isConnected()) {
				// Cleared before openMenuDelayed, which skips opening the menu while pairing.
				mIsInPairing = false;
				ConnectionManager.getInstance(TAG).pair("0000");
				openMenuDelayed();
			} else if (resultCode == RESULT_OK) {
				showLoadingDialog();
				ConnectionManager.getInstance(TAG).pair(data.getStringExtra("PAIR_CODE_EXTRA"));
			}
			break;
		default:
			// mFacebookHelper exists only after getUserLogonData has run.
			mFacebookHelper.updateFacebookData(requestCode, resultCode, data);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Keep screen on. The lock keeps the screen on while the remote is in use; onStop
		// releases it and the next onStart takes a new one.
		if (mScreenWakeLock == null) {
			// A dim-level lock lets the screen dim but not turn off while the remote is visible.
			mScreenWakeLock = mPm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RC_Screen_Wakelock");
			mScreenWakeLock.acquire();
		}
		// Registered here and removed in onStop, so connection callbacks reach this activity only
		// while it is started.
		ConnectionManager.getInstance(TAG).
			addConnectionStateChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (RemoteControlUtils.sDebug) {
			DebugUtils.ViewServer.get(this).setFocusedWindow(this);
			Log.d(TAG, "onResume");
		}
		// Re-initialized on every resume with the activity for both arguments; the notification
		// goes away because the remote is back in front.
		ConnectionManager.getInstance(TAG).initialize(this, this);
		mRemoteControlNotificationController.destroy();
	}

	/**
	 * Run by the REFRESH_STBS_LIST message; results come back through onStbsFound, which schedules
	 * the next round. Without a network the Wi-Fi settings dialog is shown instead and no further
	 * round is scheduled.
	 */
	public void discoverStbs() {
		// First check for an available network
		if (ConnectionManager.getInstance(TAG).isNetWorkAvailable()) {
			if (!ConnectionManager.getInstance(TAG).discoverStbs()) {
				//failed to start discover TODO: show error message
			}			
		} else {
			onWifiDisable();
		}
	}

	/**
	 * Handles logon to the chosen box.
	 * @param userInfo user info or null if anonymous
	 * @return Success
	 */
	private boolean connect(UserInfo userInfo) {
		// Returns true only when the activity is not finishing and a box is chosen; the outcome
		// arrives later through onConnectionsStateChange.
		boolean success = false;
		if (!isFinishing()) {
			if (mComigoBoxSelector != null) {
				// Shown before onStbChosen, so state callbacks that dismiss the loading dialog
				// find it already in place.
				showLoadingDialog();
				ConnectionManager.getInstance(TAG).
				onStbChosen(mComigoBoxSelector.getAddress(), mComigoBoxSelector.getName(), userInfo);
				success = true;
			}
		}
		return success;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// The only place the list and its empty view are found, since they belong to this item's
		// action view.
		mListViewMenuItem = menu.findItem(R.id.comigo_stbs_list);
		mBoxesListView = (ListView) mListViewMenuItem.getActionView().findViewById(R.id.stb_list);
		mBoxesListView.setEmptyView(mListViewMenuItem.getActionView().findViewById(R.id.stbEmptyView));

		// The adapter is created here, so discovery results that arrive before the menu exists are
		// dropped by onStbsFound.
		initStbListView();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Each resume asks for the box menu, which opens only when not connected and not pairing.
		openMenuDelayed();
	}

	private void openMenuDelayed() {
		// Example: after a cancelled pairing, with no connection, OPEN_MENU is posted and runs 500
		// ms later.
		if (!ConnectionManager.getInstance(TAG).isConnected() && !mIsInPairing) {
			mRemoteControlHandler.sendEmptyMessageDelayed(OPEN_MENU, OPEN_MENU_DELAY);
		}
	}

	private void openMenu() {
		// isMenuShown is false when the menu has not been built yet or the list is hidden; only
		// then is the menu button clicked, and nothing happens if that view is not found.
		boolean isMenuShown = mBoxesListView != null && mBoxesListView.isShown();
		if (RemoteControlUtils.sDebug) {
			Log.d(TAG, "openMenu(); isMenuShown=" + isMenuShown);
		}
		if (!isMenuShown) {
			View v = getWindow().getDecorView().findViewById(R.id.comigo_options_menu);
			if (v != null) {
				v.performClick();
			}
		}
	}

	private void initStbListView() {
		// The header takes list position 0, so click positions are one ahead of the adapter's
		// items.
		mBoxesListViewHeader = new TextView(this);
		mBoxesListViewHeader.setText(R.string.choose_box);
		mBoxesListViewHeader.setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.box_list_header_padding_bottom));
		mBoxesListView.addHeaderView(mBoxesListViewHeader);

		mStbListAdapter = new DiscoveredStbsItemAdapter(this, R.layout.layout_single_dropdown_stb);
		mBoxesListView.setAdapter(mStbListAdapter);

		mBoxesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// position 0 is the header
				if (position != 0) {
					// getItemAtPosition skips the header, so position 1 yields the adapter's first
					// box.
					mComigoBoxSelector =
							(ConnectionManager.DiscoveredStbsItem) parent.getItemAtPosition(position);
					// Choosing the box that is already connected offers to disconnect instead of
					// reconnecting.
					if (ConnectionManager.getInstance(TAG).isConnected() && mComigoBoxSelector.getAddress().equals(
							ConnectionManager.getInstance(TAG).getConnectedStbAddr())) {
						showDisconnectDialog();
					} else {
						if (mEnterWithUser) {
							// Tries the cached user, then stored user info (caching it through the
							// assignment); if both are null, social logon starts and its onSuccess
							// calls connect.
							if (mUserInfo == null && (mUserInfo = ConnectionManager.getInstance(TAG).
									readUserInfo(getApplicationContext())) == null) {
								getUserLogonData();
							} else {
								// We should attempt to logon with this user
								connect(mUserInfo);
							}
						} else {
							connect(null);
						}

						// Set for every new choice, even when connect waits on social logon;
						// discovery stops and the menu item goes back to onOptionsItemSelected.
						// Because the flag is set first, the panel closing does not finish the
						// activity.
						mIsInPairing = true;
						mRemoteControlHandler.removeMessages(REFRESH_STBS_LIST);

						onOptionsItemSelected(mListViewMenuItem);
					}
				}
			}
		});
	}

	/**
	 * Cancel only closes the dialog; disconnect also refreshes the list so the bold name and
	 * connected marker are redrawn.
	 */
	protected void showDisconnectDialog() {
		AlertDialogAlternative alert = new AlertDialogAlternative(this);

		// Html.fromHtml lets the string resource style the inserted box name with markup.
		alert.setMessage(Html.fromHtml(getString(R.string.disconnect_from_stb, ConnectionManager.getInstance(TAG).getStbName())));
		alert.setCancelable(true);

		alert.setButton(DialogInterface.BUTTON_NEGATIVE ,getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.disconnect),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConnectionManager.getInstance(TAG).disconnect();
						mStbListAdapter.notifyDataSetChanged();
					}
				});

		alert.show();
	}

	@Override
	protected void onDestroy() {
		if (RemoteControlUtils.sDebug) {
			DebugUtils.ViewServer.get(this).removeWindow(this);
		}
		// Releases the helper with the activity; a later getUserLogonData on a new instance builds
		// its own.
		mFacebookHelper = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Caught so that a failing release cannot stop the rest of onStop from running; the field
		// is cleared so the next onStart takes a new lock.
		try
		{
			// release the screen lock if needed
			if (mScreenWakeLock != null) {
				mScreenWakeLock.release();
				mScreenWakeLock = null;
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}

		// Show a notification with an intent to return to the control
		if (ConnectionManager.getInstance(TAG).isConnected()) {
			mRemoteControlNotificationController.show();
		}

		// Unregistered and the manager told of the stop, both identified by TAG.
		ConnectionManager.getInstance(TAG).
			removeConnectionStateChangeListener(this);
		ConnectionManager.getInstance(TAG).onStop(TAG);

		// Drops all pending refresh, open-menu and previous-tab messages so none run while
		// stopped; onPostResume schedules the menu again.
		mRemoteControlHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void getUserLogonData() {
		if (mFacebookHelper == null) {
			mFacebookHelper = new FacebookHelper(this, this);
		}
		mFacebookHelper.getFbLogonData();
	}

	@Override
	public void suggestAnonymous(int title) {
		// Suggest connecting anonymously
		AlertDialogAlternative alert = new AlertDialogAlternative(this);

		alert.setTitle(title);
		alert.setMessage(R.string.connect_pair_no_internet_msg);
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(false);
		alert.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Leave the activity if no connection was established
						if (!ConnectionManager.getInstance(TAG).isConnected()) {
							finish();
						}
					}
				});

		// The label is chosen once when the dialog is built: cancel when connected, exit
		// otherwise; the click checks the connection again.
		alert.setButton(DialogInterface.BUTTON_NEGATIVE ,
				ConnectionManager.getInstance(TAG).isConnected() ?
						getString(R.string.connect_pair_cancel) :
							getString(R.string.exit),
							new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!ConnectionManager.getInstance(TAG).isConnected()) {
					finish();
				}
			}
		});
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_connect),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				connect(null);
			}
		});

		alert.show();
	}

	@Override
	public void onError(String error) {
		// Turned off first so a later PAIRING_FAILED does not start logon again.
		mTryGetFacebookUser = false;
		dismissLoadingDialog();
		suggestAnonymous(R.string.connect_pair_no_facebook_title);
	}

	@Override
	public void onSuccess(String id, String firstName, String lastName, String accessToken) {
		dismissLoadingDialog();
		mTryGetFacebookUser = false;
		// Saved before connecting, so later box choices after a restart read it back through
		// readUserInfo without a new logon.
		mUserInfo = new UserInfo(0, firstName, lastName, null, id, accessToken, 0, null);
		ConnectionManager.getInstance(TAG).saveUserInfo(
				getApplicationContext(), mUserInfo);
		connect(mUserInfo);
	}

	@Override
	public void onStbLoading() {}

	@Override
	public void onStbsFound(List<ConnectionManager.DiscoveredStbsItem> discoveredStbs) {
		// The adapter is null until onCreateOptionsMenu has run; results then are only logged in
		// debug mode.
		if (mStbListAdapter != null) {
			mStbListAdapter.clear();
			// A null list leaves the adapter cleared and puts the "not found" text in the empty
			// view; an empty non-null list instead sizes the list to the header alone.
			if (discoveredStbs != null) {
				mStbListAdapter.addAll(discoveredStbs);

				mStbListAdapter.sort(sStbComparator);
				mStbListAdapter.notifyDataSetChanged();
				// measure(0, 0) uses UNSPECIFIED in both directions, giving the header's natural
				// height.
				mBoxesListViewHeader.measure(0, 0);
				int boxesListViewHeaderHeight = mBoxesListViewHeader.getMeasuredHeight();
				// Example: 3 boxes with a 48 px row height and a 20 px header give 3 * 48 + 20 =
				// 164 px, so the list fits its rows without scrolling.
				mBoxesListView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.box_list_row_height) * discoveredStbs.size()
						+ boxesListViewHeaderHeight));
			} else {
				((TextView) mBoxesListView.getEmptyView()).setText(Html.fromHtml(getString(R.string.not_found_boxes)));
			}
		} else if (RemoteControlUtils.sDebug){
			Log.d(TAG, "onStbsFound(); mStbListAdapter is null");
		}
		// Removing first keeps only one refresh pending; the next round runs 10 s later, even
		// after a null result.
		mRemoteControlHandler.removeMessages(REFRESH_STBS_LIST);
		mRemoteControlHandler.sendEmptyMessageDelayed(REFRESH_STBS_LIST, STB_LIST_REFRESHER_REPEAT_DELAY);
	}

	@Override
	public void onConnectionsStateChange(final ConnectionHandler.ConnectionState connectionState) {
		// All handling runs through runOnUiThread because each case touches dialogs, views or
		// activities.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Cases that break end at dismissLoadingDialog, as do unlisted states; PAIRING,
				// LOGIN and the retry branch of PAIRING_FAILED return early and keep the loading
				// dialog.
				switch (connectionState) {
				case PAIRING_NEED_CODE:
					// The result returns to onActivityResult under CONNECTION_PAIR_CODE;
					// overridePendingTransition(0, 0) disables the transition animation.
					startActivityForResult(
							new Intent(RemoteControlActivity.this, PairingActivity.class), CONNECTION_PAIR_CODE);
					overridePendingTransition(0, 0);
					break;
				case CONNECTED:
					mIsInPairing = false;
					if (mStbListAdapter != null) {
						// ArrayAdapter.sort also notifies the list, so rows redraw with the
						// connected style.
						mStbListAdapter.sort(sStbComparator);
					}
					break;
				case CANCELLED:
					finish();
					break;
				case PAIRING_FAILED:
					// Example: the first failure with user logon starts social logon and keeps the
					// loading dialog; its onSuccess or onError clears mTryGetFacebookUser, so a
					// second failure shows the dialog.
					if (mEnterWithUser && mTryGetFacebookUser) {
						getUserLogonData();
						return;
					} else {
						mIsInPairing = false;
						showConnectionEndDialog(R.string.connection_pair_failed);
					}
					break;
				case PAIRING:
				case LOGIN:
					showLoadingDialog();
					return;
				case CONNECTION_END:
				case ERROR:
					mIsInPairing = false;
					showConnectionEndDialog(R.string.connection_lost);
					break;
				case CONNECTION_DOWN:
					// Reopens the box menu only when not pairing.
					openMenuDelayed();
					break;
				case NO_INTERNET:
					suggestAnonymous(R.string.connect_pair_no_internet_title);
					break;
				}
				dismissLoadingDialog();
			}
		}
				);
	}

	@Override
	public void onLogonStateChange(boolean isLogon) {}

	@Override
	public void onUserChange(boolean isNewUser){}

	/**
	 * Builds a dialog only if none is showing, so repeated failures do not stack; an empty box
	 * name falls back to the default name string.
	 */
	private void showConnectionEndDialog(int msg) {
		if (mConnectionEndDialog == null || !mConnectionEndDialog.isShowing()) {
			String stbName = ConnectionManager.getInstance(TAG).getStbName();
			if (TextUtils.isEmpty(stbName)) {
				stbName = getString(R.string.default_comigo_box_name);
			}
			mConnectionEndDialog = new AlertDialogAlternativeNotFocusable(this);
			mConnectionEndDialog.setMessage(Html.fromHtml(getString(
					msg,
					stbName)));
			mConnectionEndDialog.setCancelable(true);
			mConnectionEndDialog.setCanceledOnTouchOutside(false);
			mConnectionEndDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Leave the activity if no connection was established
					if (!ConnectionManager.getInstance(TAG).isConnected()) {
						finish();
					}
				}
			});
			mConnectionEndDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Cleared so the next call builds a fresh dialog instead of reusing this one.
					mConnectionEndDialog = null;
				}
			});
			mConnectionEndDialog.setButton(DialogInterface.BUTTON_NEGATIVE ,
					getString(R.string.select_box),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMenu();
				}
			});
			mConnectionEndDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.try_again),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reconnects to the chosen box; a null mUserInfo makes this an anonymous
					// connect.
					connect(mUserInfo);
				}
			});

			mConnectionEndDialog.show();
		}
	}

	private void showLoadingDialog() {
		// Set even when no dialog is shown, which happens when no box is chosen or one is already
		// visible.
		mIsInPairing = true;

		if (mComigoBoxSelector != null && (mConnectionDialog == null || !mConnectionDialog.isShowing())) {
			Spanned msg = Html.fromHtml(this.getString(R.string.connecting_pairing, mComigoBoxSelector.getName()));
			// Indeterminate progress with an empty title; its cancel handler clears pairing and
			// reopens the menu but makes no ConnectionManager call.
			mConnectionDialog = ProgressDialog.show(this, "", msg, true);
			mConnectionDialog.setCancelable(true);
			mConnectionDialog.setCanceledOnTouchOutside(false);
			mConnectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mIsInPairing = false;
					openMenu();
				}
			});
		}
	}

	private void dismissLoadingDialog() {
		// Does nothing when no dialog exists.
		if (mConnectionDialog != null) {
			mConnectionDialog.dismiss();
			mConnectionDialog = null;
		}
	}

	/**
	 * Reached when discovery finds no network available.
	 */
	public void onWifiDisable() {
		DialogHelper.showWifiSettingsDialog(this);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opening the options panel starts discovery at once and replaces any pending round.
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			mRemoteControlHandler.removeMessages(REFRESH_STBS_LIST);
			mRemoteControlHandler.sendEmptyMessage(REFRESH_STBS_LIST);
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		if (RemoteControlUtils.sDebug) {
			Log.d(TAG, "onPanelClosed(); featureId=" + featureId);
		}
		// Closing the panel stops discovery; without a connection or pairing in progress the
		// activity finishes, so dismissing the box list leaves the remote.
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			mRemoteControlHandler.removeMessages(REFRESH_STBS_LIST);
			if (!ConnectionManager.getInstance(TAG).isConnected() && !mIsInPairing) {
				finish();
			}
		}
		super.onPanelClosed(featureId, menu);
	}

	@Override
	public void onKeyboardClose(ComigoEditText editText) {
		// The delay is the length of the input method's exit animation, falling back to 300 ms;
		// e.g. a 200 ms animation restores the previous tab 200 ms after the event.
		long keyboardClosingAnimationDuration;
		try {
			// the InputMethod animation may be started after the event took place,
			// like the Send/Done buttons, so we have to delay it enough for the animation to be over. In order to do that,
			// i try to extract the length of the animation
			Resources.Theme inputMethodTheme = getResources().newTheme();
			// Applying the platform Animation_InputMethod style to a fresh theme lets
			// windowExitAnimation resolve to that animation's resource.
			inputMethodTheme.applyStyle(android.R.style.Animation_InputMethod, true);
			TypedValue outValue = new TypedValue();
			inputMethodTheme.resolveAttribute(android.R.attr.windowExitAnimation, outValue, true);
			Animation anim = AnimationUtils.loadAnimation(this, outValue.resourceId);
			keyboardClosingAnimationDuration = anim.getDuration();
		} catch (Exception e) {
			// fall back to a default duration
			e.printStackTrace();
			keyboardClosingAnimationDuration = 300;
		}

		mRemoteControlHandler.sendEmptyMessageDelayed(PREV_TAB, keyboardClosingAnimationDuration);
	}

	/**
	 * Adapter for the box list: each row shows the name (bold when connected) and the address in
	 * smaller text in parentheses, with a box icon on the left and a marker icon on the right only
	 * while connected.
	 */
	private class DiscoveredStbsItemAdapter extends ArrayAdapter<ConnectionManager.DiscoveredStbsItem> {

		public DiscoveredStbsItemAdapter(
				Context context, int resource) {
			super(context, resource);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses ArrayAdapter's dropdown view, so the row layout's root must be a TextView for
			// this cast.
			TextView v = (TextView) this.getDropDownView(position, convertView, parent);
			ConnectionManager.DiscoveredStbsItem disoveredStbsItem = getItem(position);

			// Using a span allows some freedom in design
			SpannableStringBuilder builder = new SpannableStringBuilder();
			// Make stb name bold when connected
			builder.append(disoveredStbsItem.toString());
			// The bold span is set before " (" is appended, so it covers only the name.
			if (disoveredStbsItem.isConnected()) {
				builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			builder.append(" (");
			// Allow smaller text height for the IP address
			int before = builder.length();
			builder.append(disoveredStbsItem.getAddress().getHostAddress());
			builder.setSpan(new AbsoluteSizeSpan(
					(int)getResources().getDimension(R.dimen.header_dropdown_item_textSize_small))
			, before, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(")");
			v.setText(builder);

			// The left drawable is always the box icon; the right one appears only when connected,
			// and 0 means no drawable.
			v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.box, 0, 
					disoveredStbsItem.isConnected()
					? R.drawable.vod_action_dropdown_category_icon_v
							: 0, 0);
			return v;
		}
	}

}
