/*
 * Turns two broadcast actions into calls on its listeners. A user-change broadcast becomes
 * onConnectedUsersChanged with the users it carries, or onNoConnectedUsers when it carries none; a
 * global state broadcast becomes onGlobalStateChanged with its new state. Adding a listener also
 * delivers the current user state straight away, so a new listener does not wait for the next
 * broadcast.
 */
package com.selnolix.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.selnolix.provider.structs.UserInfo;
import com.evravan.provider.wrapper.UsersWrapper;

import org.apache.commons.lang3.ArrayUtils;

public class UserObserver extends ComigoObserver<UserObserver.UserCallbacks> {
	/**
	 * Declared here, so this class's debug logging is unconditional.
	 */
	private static final boolean SPEW = true;
	private static final String TAG = UserObserver.class.getSimpleName();
	
	private final BroadcastReceiver mBroadcastsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean isConnected = false;
			
			final String action = intent.getAction();
			
			// Logged on every broadcast regardless of SPEW.
			Log.d(TAG, "mBroadcastsReceiver.onReceive(); intent=" + intent);
			
			if ("com.evravan.intent.action.USER_CHANGE".equals(action)) {
				final UserInfo [] users = UsersWrapper.getUserInfoListAsArray(intent);

				// A null and an empty array both count as no connected users.
				if (!ArrayUtils.isEmpty(users)) {

					isConnected = true;
				}
				
				if (isConnected) {
					if (SPEW) { Log.d(TAG, "onConnectedUsersChanged(); num of connected users=" + users.length); }
					for (UserCallbacks callback : getListeners())
						callback.onConnectedUsersChanged(users);

				} else {
					if (SPEW) { Log.d(TAG, "onNoConnectedUsers()"); }
					for (UserCallbacks callback : getListeners())
						callback.onNoConnectedUsers();
				}

			} else if ("com.evravan.intent.action.ACTION_GLOBAL_STATE_CHANGED".equals(action)) {

				// Defaults to 0 when the broadcast carries no such extra.
				final int globalState = intent.getIntExtra("com.evravan.intent.action.EXTRA_NEW_GLOBAL_STATE", 0);
				if (SPEW) { Log.d(TAG, "onGlobalStateChanged(); globalState=" + globalState); }

				for (UserCallbacks callback : getListeners())
					callback.onGlobalStateChanged(globalState);

			}
		};
	};
	
	public UserObserver (final Context context) {
		super(context);
	}

	@Override
	public boolean addListener(UserCallbacks listener) {
		assertIsOpen();
		
		// When super.addListener returns false, no initial callback is sent.
		final boolean addedSuccessfully = super.addListener(listener);
		
		if (addedSuccessfully) {
			// Reads the current users from the context instead of a broadcast, so the new listener
			// gets the present state at once.
			final UserInfo [] connectedUsers = UsersWrapper.getUserInfoListAsArray(getContext());
			
			if (!ArrayUtils.isEmpty(connectedUsers)) {
				listener.onConnectedUsersChanged(connectedUsers);
			} else {
				listener.onNoConnectedUsers();
			}
		}
		
		return addedSuccessfully;
	}
	
	public boolean hasConnectedUser() {
		assertIsOpen();
		
		final UserInfo [] connectedUsers = UsersWrapper.getUserInfoListAsArray(getContext());
		return !ArrayUtils.isEmpty(connectedUsers);
	}
	
	@Override
	protected void registerObservers(final Context context) {
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.evravan.intent.action.USER_CHANGE");
		filter.addAction("com.evravan.intent.action.ACTION_GLOBAL_STATE_CHANGED");
		// Priority 99 places this receiver among the receivers of ordered broadcasts for these
		// actions.
		filter.setPriority(99);
		
		context.registerReceiver(mBroadcastsReceiver, filter);
	}
	
	@Override
	protected void unregisterObservers(final Context context) {
		context.unregisterReceiver(mBroadcastsReceiver);
	}
	
	
	
	public interface UserCallbacks extends ComigoObserverCallback {
		public void onGlobalStateChanged(int newGlobalState);
		public void onConnectedUsersChanged(final UserInfo[] connectedUsers);
		public void onNoConnectedUsers();
	}

}
