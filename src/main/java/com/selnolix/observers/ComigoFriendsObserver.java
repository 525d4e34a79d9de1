/*
 * Keeps an in-memory map of friends loaded from the friends join provider and tells listeners
 * after every reload. A debounced background task does each reload. It runs when the provider
 * content changes, when user state changes through a UserObserver, and when keepalive is turned
 * on. Each friend with a non-empty fb id is stored twice, once under its integer uid and once
 * under its String fb id, so either key can look it up. Listing methods skip the String keys.
 * registerObservers and unregisterObservers are the hooks that ComigoObserver's start and close
 * call. While keepalive is on, a background load may also open an extra provider cursor and hold
 * it.
 */
package com.selnolix.observers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.Friend;
import com.selnolix.provider.structs.UserInfo;
import com.evravan.provider.wrapper.EvravanFriendsJoinWrapper;
import com.evravan.provider.wrapper.UsersWrapper;
import com.evravan.provider.wrapper.ViewStatesWrapper;
import com.evravan.util.DebouncedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Observes Comigo friends and notifies listeners when they change.
 *
 */
public class ComigoFriendsObserver extends ComigoObserver<ComigoFriendsObserver.ComigoFriendsCallbacks> {
    private static final String TAG = ComigoFriendsObserver.class.getSimpleName();

    /** Debounce delay in ms before reloading the friends list. */
    private static final long FRIENDS_INIT_DEBOUNCE = 3000;

    /** Friends keyed both by comigo uid (Integer) and by fb id (String). */
    private final Hashtable<Object, ComigoFriend> mComigoFriendsMap = new Hashtable<Object,ComigoFriend>();

    // services
    private UserObserver mUserObserver;
    /**
     * This flag is written and read under mKeepaliveLock because the background load checks it off
     * the main thread.
     */
    private boolean mIsKeepingAlive;
    /**
     * The background task opens this cursor while keepalive is on. It is closed when keepalive
     * turns off or when the observers are unregistered.
     */
    private Cursor mViewStatesJoinKeepaliveCursor;
    private final Object mKeepaliveLock = new Object();

    /** Handler for the content observer callbacks. */
    private final Handler mHandler = new Handler();
    /** Notified when a new friend is added, or when a friend changes his name etc. */
    private final ContentObserver mComigoFriendsJoinObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (SPEW) Log.d(TAG, "mComigoFriendsJoinObserver.onChange(selfChange="+selfChange+")");
            // execute is the debounced path, using a FRIENDS_INIT_DEBOUNCE delay of 3000 ms.
            // Elsewhere forceExecute is used when an immediate reload is wanted.
            mTaskInitJoinedComigoFriends.execute();
        }
    };

    private final DebouncedAsyncTask mTaskInitJoinedComigoFriends = new DebouncedAsyncTask(new DebouncedAsyncTask.Callbacks() {

        @Override
        public void onPreExecute() {
            if (SPEW) Log.d(TAG, "mTaskInitJoinedComigoFriends.onPreExecute()");
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(Object result) {
            // Cleared even when the load failed. A null result then leaves the map empty and
            // listeners are told so.
            mComigoFriendsMap.clear();
            // The result is the list from doInBackground, or null when that task was cancelled.
            List<ComigoFriend> list = (List<ComigoFriend>) result;
            boolean succeeded = (list != null);

            if (SPEW) Log.println(succeeded ? Log.DEBUG : Log.WARN, TAG, "mTaskInitJoinedComigoFriends.onPostExecute(); result="+(succeeded ? Arrays.toString(list.toArray()) : list));

            if (succeeded) {
                for (ComigoFriend friend : list) {
                    // A friend with an empty fb id is not stored under either key. For example,
                    // uid 7 with fbId "" makes getComigoFriend(7) return null.
                    if (!TextUtils.isEmpty(friend.fbId)) {
                        // The int uid is boxed to an Integer key, which matches the lookup in
                        // getComigoFriend(int).
                        mComigoFriendsMap.put(friend.comigoUid, friend);
                        mComigoFriendsMap.put(friend.fbId, friend);
                    }
                }
            }

            // Listeners are called even after a failed load, when the map is empty.
            notifyListeners();
        }

        @Override
        public void onCancel(Object result) {
            if (SPEW) Log.d(TAG, "mTaskInitJoinedComigoFriends.onCancel()");
        }

        @Override
        public Object doInBackground(DebouncedAsyncTask task, Object... params) {
            boolean isCancelled = task.isCancelled();
            if (SPEW) Log.d(TAG, "mTaskInitJoinedComigoFriends.onCancel(); isCancelled="+isCancelled);

            // A cancelled task returns null, which onPostExecute treats as a failed load.
            if (isCancelled) {
                return null;

            } else {
                Context context = getContext();

                List<ComigoFriend> list = EvravanFriendsJoinWrapper.getAllList(context, -1);

                // if not online, make sure all global states are set to 0
                boolean isOnline = ViewStatesWrapper.isOnline(context);
                // When offline, every friend from the provider gets globalState 0. Connected users
                // are added after this, so they keep their own state.
                if (!isOnline) {
                    for (ComigoFriend friend : list) {
                        friend.globalState = 0;
                    }
                }

                // add connected users as well
                ComigoFriend[] connectedUsers = UsersWrapper.getLoggedInUsers(context);
                // The connected users appended here are later dropped from getComigoFriends by the
                // logged-in uid filter.
                if (connectedUsers!=null)
                    for (int i=0; i<connectedUsers.length; i++) {
                        ComigoFriend friend = connectedUsers[i];
                        list.add(friend);
                    }

                synchronized (mKeepaliveLock) {
                    // A new cursor is opened only when keepalive is on and no open cursor exists,
                    // so repeated reloads do not stack cursors.
                    if (mIsKeepingAlive && (mViewStatesJoinKeepaliveCursor == null || mViewStatesJoinKeepaliveCursor.isClosed())) {
                        mViewStatesJoinKeepaliveCursor = context.getContentResolver().query(
                                EvravanFriendsJoinWrapper.CONTENT_URI,
                                new String[] {"view_states.user_id AS user_id"},
                                "user_id=?",
                                new String[] {String.valueOf(-1)},
                                null
                                );
                    }
                }

                return list;
            }
        }
    }, FRIENDS_INIT_DEBOUNCE);

    private final UserObserver.UserCallbacks mUserCallbacks = new UserObserver.UserCallbacks() {

        @Override
        public void onNoConnectedUsers() {
            // A change in connected users reloads at once instead of waiting for the debounce.
            mTaskInitJoinedComigoFriends.forceExecute();// update immediately
        }

        @Override
        public void onGlobalStateChanged(int globalState) {
            mTaskInitJoinedComigoFriends.execute();// debounce
        }

        @Override
        public void onConnectedUsersChanged(UserInfo[] arrayUserInfo) {
            mTaskInitJoinedComigoFriends.forceExecute();// update immediately
        }
    };

    /* Constructor */
    public ComigoFriendsObserver(Context context) {
        super(context);
    }

    /** Return matching comigo friends in no particular order. */
    public ComigoFriend[] getComigoFriends(String nameStart, boolean onlyOnline) {
        // This throws IllegalAccessError once the observer has been closed.
        assertIsOpen();
        ArrayList<ComigoFriend> comigoFriends = new ArrayList<ComigoFriend>();

        // filter out comigo uids that are connected -- so as not to needlessly duplicate
        HashSet<Integer> comigoUids = new HashSet<Integer>(Arrays.asList(UsersWrapper.getLoggedInUsersUids(getContext())));

        // filter out fb ids; we'll only keep comigo ids!
        synchronized (mComigoFriendsMap) {
            Enumeration<Object> iter = mComigoFriendsMap.keys();
            while (iter.hasMoreElements()) {
                Object id = iter.nextElement();
                // String keys are fb ids, and every stored friend also has an Integer key, so each
                // friend is checked once. For example, uid 12 with fb "abc" has two entries, but
                // only key 12 passes this test.
                if (!(id instanceof String)) {
                    ComigoFriend friend = mComigoFriendsMap.get(id);
                    // Friends whose uid is logged in are excluded, and Friend.isApplyingConditions
                    // applies the name prefix and online filter.
                    if (!comigoUids.contains(id) && Friend.isApplyingConditions(friend, nameStart, onlyOnline)) {
                        comigoFriends.add(friend);
                    }
                }
            }
        }

        ComigoFriend[] results = new ComigoFriend[comigoFriends.size()];
        comigoFriends.toArray(results);
        return results;
    }

    public String[] getWatchingFriends(int channelNumber) {
        String[] results;
        // When offline, this skips the lookup and returns an empty array.
        if (ViewStatesWrapper.isOnline(getContext())) {
            ComigoFriend[] friends = getComigoFriends("", true);
            if (!ArrayUtils.isEmpty(friends)) {
                // The first logged-in uid, if any, is taken as the local user and excluded from the
                // results.
                Integer[] loggedInUids = UsersWrapper.getLoggedInUsersUids(getContext());
                // The first logged-in uid counts as the local user. If no one is logged in,
                // INVALID_USER_ID is used.
                int myComigoId = loggedInUids.length > 0 ? loggedInUids[0] : UsersWrapper.INVALID_USER_ID;
                List<String> watchingFriendssThumbnailUrls = new ArrayList<String>();
                for (ComigoFriend friend : friends) {
                    // For example, with channelNumber 5, a friend counts only if their view state
                    // is WATCHING_STATE_LINEAR and viewStateIdx is 5. Their medium thumbnail URL
                    // is then collected.
                    if (friend.comigoUid != myComigoId && friend.viewState == ViewStatesWrapper.WATCHING_STATE_LINEAR && friend.viewStateIdx == channelNumber) {
                        watchingFriendssThumbnailUrls.add(friend.thumbnailMedium);
                    }
                }
                int count = watchingFriendssThumbnailUrls.size();
                // Each path returns a non-null array, which is empty when nothing matches.
                if (count > 0) {
                    results = new String[count];
                    watchingFriendssThumbnailUrls.toArray(results);

                } else {
                    results = new String[0];
                }
            } else {
                results = new String[0];
            }
        } else {
            results = new String[0];
        }
        return results;
    }

    private void notifyListeners() {
        if (SPEW) Log.d(TAG, "onComigoFriendsChanged()");
        for (ComigoFriendsCallbacks callback : getListeners()) {
            callback.onComigoFriendsChanged();
        }
    }

    public void setKeepalive(boolean keepalive) {
        assertIsOpen();
        // Setting the same value again does nothing.
        if (keepalive != mIsKeepingAlive) {
            if (SPEW) Log.d(TAG, "setKeepalive(); keepalive="+keepalive);
            synchronized (mKeepaliveLock) {
                mIsKeepingAlive = keepalive;
            }

            if (keepalive) {
                // Turning keepalive on starts a reload, and that background load opens the cursor.
                mTaskInitJoinedComigoFriends.execute();
            } else {
                synchronized (mKeepaliveLock) {
                    // Turning keepalive off closes the cursor right away, on the caller's thread.
                    if (mViewStatesJoinKeepaliveCursor != null && !mViewStatesJoinKeepaliveCursor.isClosed())
                        mViewStatesJoinKeepaliveCursor.close();
                }
            }
        }
    }

    public ComigoFriend getComigoFriend(int comigoUid) {
        assertIsOpen();
        // The result is null when the uid was not loaded or the friend had an empty fb id.
        ComigoFriend comigoFriend = mComigoFriendsMap.get(comigoUid);
        return comigoFriend;
    }
    public ComigoFriend getComigoFriend(String fbId) {
        assertIsOpen();
        ComigoFriend comigoFriend = mComigoFriendsMap.get(fbId);
        return comigoFriend;
    }

    @Override
    protected void registerObservers(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // With notifyForDescendants set to true, changes under descendant URIs also trigger a
        // reload.
        contentResolver.registerContentObserver(EvravanFriendsJoinWrapper.CONTENT_URI, true, mComigoFriendsJoinObserver);

        // Each registration creates a new UserObserver, which unregisterObservers closes.
        mUserObserver = new UserObserver(context);
        mUserObserver.addListener(mUserCallbacks);
        mUserObserver.start();
    }

    @Override
    protected void unregisterObservers(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.unregisterContentObserver(mComigoFriendsJoinObserver);

        mUserObserver.close();

        // Cancels any pending reload and empties this instance's map.
        mTaskInitJoinedComigoFriends.cancel(true);
        mComigoFriendsMap.clear();

        synchronized (mKeepaliveLock) {
            // Keepalive is reset here, so after a later start setKeepalive(true) must be called
            // again to reopen the cursor.
            mIsKeepingAlive = false;
            if (mViewStatesJoinKeepaliveCursor != null && !mViewStatesJoinKeepaliveCursor.isClosed()) {
                mViewStatesJoinKeepaliveCursor.close();
            }
        }
    }

    /** Callbacks for changes in {@link ComigoFriendsObserver}. */
    public interface ComigoFriendsCallbacks extends ComigoObserverCallback {
        /** @see ComigoFriendsObserver#getComigoFriends(String, boolean) */
        public void onComigoFriendsChanged();
    }
}
