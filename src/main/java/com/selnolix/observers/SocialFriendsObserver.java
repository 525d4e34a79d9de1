/*
 * Keeps an in-memory table of social friends, keyed by social id, rebuilt from content providers.
 * One reload task is triggered by changes to the social friends or extended user info URIs and by
 * the nested UserObserver reporting a change in connected users. Its background step reads all
 * social friends and adds the first logged-in user's own extended record; its post-execute step
 * swaps the table contents and notifies listeners. When no users are connected the table is
 * emptied at once. Registration starts the nested UserObserver, and unregistration closes it,
 * cancels the task and clears the table.
 */
package com.selnolix.observers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.Friend;
import com.selnolix.provider.structs.SocialFriend;
import com.selnolix.provider.structs.UserInfo;
import com.evravan.provider.wrapper.SocialFriendsWrapper;
import com.evravan.provider.wrapper.UserExtendedInfoWrapper;
import com.evravan.provider.wrapper.UsersWrapper;
import com.evravan.util.DebouncedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.commons.lang3.ArrayUtils;

public class SocialFriendsObserver extends ComigoObserver<SocialFriendsObserver.SocialFriendCallback> {
	private static final String TAG = SocialFriendsObserver.class.getSimpleName();
	
	private static final long DEBOUNCE = 5L;

	
	/**
	 * Hashtable methods synchronize on the table itself, which getSocialFriends relies on when it
	 * locks the same object while enumerating.
	 */
	private final Hashtable<String, SocialFriend> mSocialFriends = new Hashtable<String, SocialFriend>();
	private final Handler mHandler = new Handler();

	/**
	 * Both content observers run the same task, so a change to either source causes one full
	 * rebuild rather than a partial update.
	 */
	private final ContentObserver mSocialFriendsObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(final boolean selfChange) {
			if (SPEW) { Log.d(TAG, SocialFriendsWrapper.CONTENT_URI + " onChange(); selfChange=" + selfChange); }

			mTaskSocialFriendsInit.execute();
		}
	};

	private final ContentObserver mUserExtendedInfoObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(final boolean selfChange) {
			if (SPEW) { Log.d(TAG, UserExtendedInfoWrapper.CONTENT_URI + " onChange(); selfChange=" + selfChange); }

			mTaskSocialFriendsInit.execute();
		}
	};

	private final DebouncedAsyncTask mTaskSocialFriendsInit = new DebouncedAsyncTask(new DebouncedAsyncTask.Callbacks() {

		@Override
		public void onPreExecute() {
			if (SPEW) { Log.d(TAG, "mTaskSocialFriendsInit.onPreExecute()"); }
		}

		@Override
		public void onPostExecute(Object result) {
			// A null result still empties the table and notifies listeners, so they then see no
			// friends.
			mSocialFriends.clear();

			if (result != null) {
				Hashtable<String, SocialFriend> resultTable = (Hashtable<String, SocialFriend>)result;
				mSocialFriends.putAll(resultTable);
			}

			notifyChanged();
		}

		@Override
		public void onCancel(Object doInBackgroundObj) { }

		@Override
		public Object doInBackground(DebouncedAsyncTask taskRunner, Object... params) {
			Hashtable<String, SocialFriend> result = null;
			if (!taskRunner.isCancelled()) {

				// May be null; the code below then skips adding the user's own record, and the
				// null is handed to onPostExecute.
				result = SocialFriendsWrapper.getSocialFriends(getContext());

				if (SPEW) { Log.d(TAG, "mTaskSocialFriendsInit.doInBackground(); numOfResults=" + (result == null ? " result is null!" : result.size())); }
				
								
				// Only the first logged-in user, index 0, has an extended record merged in.
				final ComigoFriend[] connectedUsers = UsersWrapper.getLoggedInUsers(getContext());
				if (!ArrayUtils.isEmpty(connectedUsers)) {
					
					// get connected user data:
					final SocialFriend connectedFriend = UserExtendedInfoWrapper.getExtendedUserData(getContext(), connectedUsers[0]);
					
				    // The connected user's record overwrites any friend entry that has the same
				    // socialId.
				    if (connectedFriend != null && connectedFriend.socialId != null && result != null) {
				       // and add them to result map
				    	result.put(connectedFriend.socialId, connectedFriend);
				    }					
				}
				
			}
			return result;
		}

	}, DEBOUNCE);
	
	/**
	 * Added to the nested UserObserver in registerObservers; its addListener immediately calls
	 * onConnectedUsersChanged or onNoConnectedUsers, so a first load or clear happens on
	 * registration.
	 */
	private final UserObserver.UserCallbacks mUserCallbacks = new UserObserver.UserCallbacks() {
		
		@Override
		public void onNoConnectedUsers() {
			// Cleared here directly, without waiting for the task, so the table is empty as soon
			// as this fires.
			mSocialFriends.clear();
			notifyChanged();
		}
		
		@Override
		public void onGlobalStateChanged(int newGlobalState) {
		}
		
		@Override
		public void onConnectedUsersChanged(UserInfo[] connectedUsers) {
			mTaskSocialFriendsInit.execute();
		}
	};
	
	private final UserObserver mUserObserver;
	
	public SocialFriendsObserver(Context context) {
		super(context);
		// Created here but started only in registerObservers and closed in unregisterObservers, so
		// its lifetime follows this observer's registration.
		mUserObserver = new UserObserver(context);
	}
	
	public SocialFriend getSocialFriend(final String socialId) {
		assertIsOpen();
		return mSocialFriends.get(socialId);
	}

	@Override
	protected void registerObservers(final Context context) {
		final ContentResolver cr = context.getContentResolver();

		cr.registerContentObserver(SocialFriendsWrapper.CONTENT_URI, true, mSocialFriendsObserver);
		cr.registerContentObserver(UserExtendedInfoWrapper.CONTENT_URI, true, mUserExtendedInfoObserver);
		
		mUserObserver.addListener(mUserCallbacks);
		mUserObserver.start();
	}

	@Override
	protected void unregisterObservers(final Context context) {
		final ContentResolver cr = context.getContentResolver();
		
		cr.unregisterContentObserver(mSocialFriendsObserver);
		cr.unregisterContentObserver(mUserExtendedInfoObserver);
		
		mUserObserver.close();
		
		// Cancels any pending reload before the table is cleared.
		mTaskSocialFriendsInit.cancel(true);
		
		mSocialFriends.clear();
	}	
	
	/**
	 * Callbacks run on the calling thread, one after another.
	 */
	public void notifyChanged() {
		assertIsOpen();

		for (SocialFriendCallback listener : getListeners()) {
			listener.onSocialFriendsChanged();
		}
	}
	
	public SocialFriend [] getSocialFriends(final String filterString, boolean onlineOnly) {
		assertIsOpen();
		
		final ArrayList<SocialFriend> resultsList = new ArrayList<SocialFriend>();

		// Uids of logged-in users; friends whose comigoUid matches one are left out, so the user's
		// own record added by the reload does not appear in these results.
		final HashSet<Integer> connectedUserIndices = new HashSet<Integer>(Arrays.asList(UsersWrapper.getLoggedInUsersUids(getContext())));
		
		// Locks the Hashtable so that enumeration and the get calls see a consistent table against
		// putAll and clear, which synchronize on the same object.
		synchronized(mSocialFriends) {
			final Enumeration<String> keys = mSocialFriends.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				SocialFriend friend = mSocialFriends.get(key);

				// Example: with logged-in uid 7, a friend whose comigoUid is 7 is skipped even if
				// it matches filterString.
				if (!connectedUserIndices.contains(friend.comigoUid) &&
					Friend.isApplyingConditions(friend, filterString, onlineOnly)) {
					resultsList.add(friend);
				}
			}
		}

		final SocialFriend [] result = new SocialFriend[resultsList.size()];
		resultsList.toArray(result);
		
		return result;
	}
	
	/**
	 * Unlike the filtered overload, this applies no filter and includes the connected user's own
	 * record.
	 */
	public SocialFriend[] getSocialFriends() {
		assertIsOpen();

		final SocialFriend [] result = new SocialFriend[mSocialFriends.size()];
		mSocialFriends.values().toArray(result);
		
		return result;
	}

	/**
	 * Returns a copy of the underlying map structure containing the current social friends.
	 */
	public Hashtable<String, SocialFriend> getSocialFriendsMap() {
		assertIsOpen();

		// The copy constructor gives the caller a separate table that later reloads do not change.
		return new Hashtable<String, SocialFriend>(mSocialFriends);
	}
	
	public static interface SocialFriendCallback extends ComigoObserverCallback {
		public void onSocialFriendsChanged();
	}
}
