package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnolix.provider.structs.ComigoFriend;
import com.evravan.util.ContentProviderUtils;

import java.util.Hashtable;

/**
 * Source: 'evravan_friends' table.
 */
public class EvravanFriendsWrapper {
	
	// Column names.
	public static final String COLUMN_FRIEND_ID = "friend_id";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_FACEBOOK_ID = "fb_id";
	public static final String COLUMN_THUMBNAIL = "picture";
	public static final String COLUMN_THUMBNAIL_SMALL = "picture_small";
	public static final String COLUMN_THUMBNAIL_MEDIUM = "picture_medium";
	public static final String COLUMN_NAME_FIRST = "first_name";
	public static final String COLUMN_NAME_LAST = "last_name";
	public static final String COLUMN_INTERACTION_FREQ = "interaction_freq";
	public static final String COLUMN_USERNAME = "username";

	// Static members.
	public static final String FRIENDS_TABLE_NAME = "evravan_friends.";
	
	// Content URIs & MIME types.
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/evravan_friends");
	
	/**
	 * Gets the Comigo friend at row from the cursor if possible, otherwise null.
	 * Note: cursor is not closed inside this method.
	 * @param c The cursor.
	 * @param rowIdx The position to move the cursor to.
	 * @return The Comigo friend or null.
	 */
	public static ComigoFriend getFriend(Cursor c, int rowIdx) {
		ComigoFriend res = null;
		// Every column read below must be in the cursor, since getColumnIndex is used unchecked;
		// callers here query with a null projection so all columns come back.
		if(c != null && c.moveToPosition(rowIdx)) {
			res = new ComigoFriend();
			res.name = c.getString(c.getColumnIndex(COLUMN_NAME));
			res.firstName = c.getString(c.getColumnIndex(COLUMN_NAME_FIRST));
			res.lastName = c.getString(c.getColumnIndex(COLUMN_NAME_LAST));
			// The friend ID column is the key that the map and lookup methods below use for a
			// friend.
			res.comigoUid = c.getInt(c.getColumnIndex(COLUMN_FRIEND_ID));
			res.fbId = c.getString(c.getColumnIndex(COLUMN_FACEBOOK_ID));
			res.thumbnail = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL));
			res.thumbnailSmall = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_SMALL));
			res.thumbnailMedium = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_MEDIUM));
			res.interactionFreq = c.getInt(c.getColumnIndex(COLUMN_INTERACTION_FREQ));
			res.username = c.getString(c.getColumnIndex(COLUMN_USERNAME));
		}
		return res;
	}
	
	/**
	 * Gets the Comigo friends from the database.
	 * @param ctx Activity context.
	 * @param isIncludeSelf Should the logged in users be included in the friends list.
	 * @return A Comigo friends Hashtable or null (if the query failed).
	 */
	public static Hashtable<Integer, ComigoFriend> getAllFriendsMap(Context ctx, boolean isIncludeSelf) {
		Hashtable<Integer, ComigoFriend> res = null;
		
		// Get local Comigo friends.
		Cursor c = ctx.getContentResolver().query(CONTENT_URI, null, null, null,
				COLUMN_NAME + " ASC");
		if(c != null) {
			res = new Hashtable<Integer, ComigoFriend>();
			while(c.moveToNext()) {
				ComigoFriend myCif = getFriend(c, c.getPosition());
				if(myCif != null) {
					// Rows sharing a uid collapse to one entry, and the later row wins.
					res.put(myCif.comigoUid, myCif);
				}
			}
			c.close();
		}
		
		// Logged-in users go in after the friends, so a user whose uid is also a friend's replaces
		// that friend's entry.
		if(isIncludeSelf && res != null) {
			// Get the logged in users.
			ComigoFriend[] loggedInUsersArr = UsersWrapper.getLoggedInUsers(ctx);
			if(loggedInUsersArr != null) {
				for(int uIdx = 0; uIdx < loggedInUsersArr.length; ++uIdx) {
					ComigoFriend usr = loggedInUsersArr[uIdx];
					res.put(usr.comigoUid, usr);
				}
			}
		}
		
		return res;
	} 
	
	/**
	 * Gets the Comigo friend according to the given Evravan ID, or null if not found. 
	 * @param ctx A context to work in.
	 * @param evravanUid The evravanUid of the desired friend.
	 * @return A Comigo friend object or null.
	 */
	public static ComigoFriend getFriendByEvravanId(Context ctx, int evravanUid) {
		ComigoFriend res = null;
		
		// Get local Comigo friends by indexes.
		String where = COLUMN_FRIEND_ID + "=?";
		String[] whereArgs = new String[]{String.valueOf(evravanUid)};
		Cursor c = ctx.getContentResolver().query(CONTENT_URI, null, where, whereArgs, null);
		
		if(c != null) {
			// Only the first matching row is read; an empty result gives null.
			res = getFriend(c, 0);
			c.close();
		}

		return res;
	}
	
	/**
	 * Gets the Comigo friends according to the given Evravan IDs[]. 
	 * @param ctx A context to work in.
	 * @param evravanUidList The Evravan user IDs (friends).
	 * @return An array of ComigoFriends, or null if the query failed.
	 */
	public static ComigoFriend[] getFriendsByEvravanIds(Context ctx, int[] evravanUidList) {
		ComigoFriend[] res = null;
		
		// Get local Comigo friends by indexes.
		String[] whereArgs = new String[evravanUidList.length];
		for(int uIdx = 0; uIdx < evravanUidList.length; ++uIdx) {
			whereArgs[uIdx] = String.valueOf(evravanUidList[uIdx]);
		}
		Cursor c = ContentProviderUtils.inQuery(ctx, CONTENT_URI, null, 
				EvravanFriendsWrapper.COLUMN_FRIEND_ID, whereArgs, null, null, null, true);
		
		if(c != null) {
			// The array is sized by the rows found, not by the IDs asked for, so IDs with no local
			// row are simply absent. Entries follow cursor order, not input order. For example,
			// asking for {7, 3, 9} when only 3 and 9 exist gives a two-element array.
			res = new ComigoFriend[c.getCount()];
			int myCurRow;
			while(c.moveToNext()) {
				myCurRow = c.getPosition();
				ComigoFriend myCif = getFriend(c, myCurRow);
				// moveToNext has already positioned the cursor, so getFriend moves to the same row
				// and does not return null here.
				res[myCurRow] = myCif;
			}
			c.close();
		}
		
		return res;
	}
	
	/**
	 * Gets all the friends that are online.
	 * @param ctx Activity context.
	 * @return All the friends that are online.
	 */
	public static Hashtable<Integer, ComigoFriend> getAllOnlineFriends(Context ctx) {
		
		Hashtable<Integer, ComigoFriend> res = null;
		
		// Get the online friends.
		final String[] FRIENDS_ONLINE_PROJECTION = new String[] {
			"user_id"};
		// A view_state of 0 counts as offline. The "__me__" row, the local user's own entry, is
		// excluded.
		final String[] FRIENDS_ONLINE_WHERE_ARGS = new String[] {
        		String.valueOf(0), "__me__"};
		final String FRIENDS_ONLINE_WHERE =
				"view_state" + "!=? AND " +
				"user_id" + "!=?";
		Cursor onlineCursor = ctx.getContentResolver().query(ViewStatesWrapper.CONTENT_URI,
				FRIENDS_ONLINE_PROJECTION,
				FRIENDS_ONLINE_WHERE,
				FRIENDS_ONLINE_WHERE_ARGS, null);
		if(onlineCursor != null) {
			// The friends map is loaded only once the online query succeeds, and then reused for
			// every online row.
			Hashtable<Integer, ComigoFriend> friendsTable = getAllFriendsMap(ctx, false);
			int columnIdx;
			int uid;
			ComigoFriend myCif;
			res = new Hashtable<Integer, ComigoFriend>();
			while(onlineCursor.moveToNext()) {
				columnIdx = onlineCursor.getColumnIndex("user_id");
				uid = onlineCursor.getInt(columnIdx);
				myCif = friendsTable != null ? friendsTable.get(uid) : null;
				// Online users who are not in the local friends table are left out.
				if(myCif != null)
					res.put(uid, myCif);
			}
			onlineCursor.close();
		}
		
		return res;
	}
	
	/**
	 * Gets all the (online) friends that are watching a channel.
	 * @param ctx Activity context.
	 * @param channelId The channel that we want to know if friends are watching.
	 * @return All the friends that are watching the channel.
	 */
	public static Hashtable<Integer, ComigoFriend> getWatchingFriends(Context ctx, int channelId) {
		
		// Unlike the other getters, this one never returns null: a failed query gives an empty
		// table.
		Hashtable<Integer, ComigoFriend> res = new Hashtable<Integer, ComigoFriend>();
		
		// Get the online friends.
		final String[] FRIENDS_ONLINE_PROJECTION = new String[]{
				"user_id",
				"view_state_idx"};
		final String FRIENDS_ONLINE_WHERE =
				"view_state_idx" + "=? AND " +
				"user_id" + "!=?";
		final String[] FRIENDS_ONLINE_WHERE_ARGS = new String[] {
				String.valueOf(channelId), "__me__"};
		Cursor onlineCursor = ctx.getContentResolver().query(ViewStatesWrapper.CONTENT_URI,
				FRIENDS_ONLINE_PROJECTION,
				FRIENDS_ONLINE_WHERE, 
				FRIENDS_ONLINE_WHERE_ARGS, null);
		if(onlineCursor != null) {
			int columnIdx;
			int uid;
			int loginState;
			ComigoFriend myCif;
			while(onlineCursor.moveToNext()) {
				columnIdx = onlineCursor.getColumnIndex("user_id");
				uid = onlineCursor.getInt(columnIdx);
				// Each matching row runs a separate friends query, so the cost grows with the
				// number of watchers.
				myCif = getFriendByEvravanId(ctx, uid);
				if(myCif != null) {
					loginState = onlineCursor.getInt(onlineCursor.getColumnIndex(
							"view_state_idx"));
					// Because of the where clause, this always equals channelId.
					myCif.viewStateIdx = loginState;
					res.put(uid, myCif);
				}
			}
			onlineCursor.close();
		}
		
		return res;
	}
}
