/*
 * Reads friend rows from the join URI into ComigoFriend objects. ALL_COLUMNS qualifies each column
 * with its source table and aliases it back to the bare name, so getFriend can read every value by
 * plain column name. getFriend(Cursor, int) is the row converter behind the single-friend lookup
 * and the list and map builders. getWatchingFriend returns its cursor open for the caller to read
 * and close.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnolix.provider.structs.ComigoFriend;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the friends_view_states_join URI, which joins evravan_friends with view_states.
 */
public class EvravanFriendsJoinWrapper {
    
    public final static String COLUMN_USER_ID = "user_id";
    public final static String COLUMN_THUMBNAIL = "picture";
    public final static String COLUMN_THUMBNAIL_MEDIUM = "picture_medium";
    public final static String COLUMN_THUMBNAIL_SMALL = "picture_small";
    public final static String COLUMN_NAME = "name";
    public final static String COLUMN_NAME_FIRST = "first_name";
    public final static String COLUMN_NAME_LAST = "last_name";
    public final static String COLUMN_FACEBOOK_ID = "fb_id";
    public final static String COLUMN_USERNAME = "username";
    public final static String COLUMN_INTERACTION_FREQ = "interaction_freq";
    public final static String COLUMN_ID = "_id";
    public final static String COLUMN_VIEW_STATE = "view_state";
    public final static String COLUMN_VIEW_STATE_IDX = "view_state_idx";
    public final static String COLUMN_VIEW_STATE_STR = "view_state_str";
    public final static String COLUMN_GLOBAL_STATE = "global_state";

    /**
     * Each projection names the table that supplies the value, and the AS alias keeps the result
     * column readable under the unqualified constant.
     */
    public final static String PROJECTION_COLUMN_THUMBNAIL = "evravan_friends." + COLUMN_THUMBNAIL + " AS " + COLUMN_THUMBNAIL;
    public final static String PROJECTION_COLUMN_THUMBNAIL_SMALL = "evravan_friends." + COLUMN_THUMBNAIL_SMALL + " AS " + COLUMN_THUMBNAIL_SMALL;
    public final static String PROJECTION_COLUMN_THUMBNAIL_MEDIUM = "evravan_friends." + COLUMN_THUMBNAIL_MEDIUM + " AS " + COLUMN_THUMBNAIL_MEDIUM;
    public final static String PROJECTION_COLUMN_NAME = "evravan_friends." + COLUMN_NAME + " AS " + COLUMN_NAME;
    public final static String PROJECTION_COLUMN_NAME_FIRST = "evravan_friends." + COLUMN_NAME_FIRST + " AS " + COLUMN_NAME_FIRST;
    public final static String PROJECTION_COLUMN_NAME_LAST = "evravan_friends." + COLUMN_NAME_LAST + " AS " + COLUMN_NAME_LAST;
    public final static String PROJECTION_COLUMN_FACEBOOK_ID = "evravan_friends." + COLUMN_FACEBOOK_ID + " AS " + COLUMN_FACEBOOK_ID;
    public final static String PROJECTION_COLUMN_INTERACTION_FREQ = "evravan_friends." + COLUMN_INTERACTION_FREQ + " AS " + COLUMN_INTERACTION_FREQ;
    public final static String PROJECTION_COLUMN_USERNAME = "evravan_friends." + COLUMN_USERNAME + " AS " + COLUMN_USERNAME;
    /**
     * _id and user_id are taken from view_states, not from evravan_friends.
     */
    public final static String PROJECTION_COLUMN_ID = "view_states." + COLUMN_ID + " AS " + COLUMN_ID;
    public final static String PROJECTION_COLUMN_USER_ID = "view_states." + COLUMN_USER_ID + " AS " + COLUMN_USER_ID;
    public final static String PROJECTION_COLUMN_GLOBAL_STATE = "view_states." + COLUMN_GLOBAL_STATE + " AS " + COLUMN_GLOBAL_STATE;
    public final static String PROJECTION_COLUMN_VIEW_STATE = "view_states." + COLUMN_VIEW_STATE + " AS " + COLUMN_VIEW_STATE;
    public final static String PROJECTION_COLUMN_VIEW_STATE_IDX = "view_states." + COLUMN_VIEW_STATE_IDX + " AS " + COLUMN_VIEW_STATE_IDX;
    public final static String PROJECTION_COLUMN_VIEW_STATE_STR = "view_states." + COLUMN_VIEW_STATE_STR + " AS " + COLUMN_VIEW_STATE_STR;

    /**
     * _id, interaction_freq and username are selected here, but getFriend does not read them.
     */
    public final static String[] ALL_COLUMNS = new String[]{
        PROJECTION_COLUMN_THUMBNAIL,
        PROJECTION_COLUMN_THUMBNAIL_SMALL,
        PROJECTION_COLUMN_THUMBNAIL_MEDIUM,
        PROJECTION_COLUMN_NAME,
        PROJECTION_COLUMN_NAME_FIRST,
        PROJECTION_COLUMN_NAME_LAST,
        PROJECTION_COLUMN_FACEBOOK_ID,
        PROJECTION_COLUMN_ID,
        PROJECTION_COLUMN_USER_ID,
        PROJECTION_COLUMN_GLOBAL_STATE,
        PROJECTION_COLUMN_VIEW_STATE,
        PROJECTION_COLUMN_VIEW_STATE_IDX,
        PROJECTION_COLUMN_VIEW_STATE_STR,
        PROJECTION_COLUMN_INTERACTION_FREQ,
        PROJECTION_COLUMN_USERNAME,
    };

    
    public final static Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/friends_view_states_join");

    /**
     * Returns null when the cursor is null or the row is out of range. Columns are looked up
     * without a -1 check, so the cursor needs every column read here, as ALL_COLUMNS provides.
     */
    public static ComigoFriend getFriend(Cursor c, int row) {
        ComigoFriend friend = null;
        if (c != null && c.moveToPosition(row)) {
            friend = new ComigoFriend();
            friend.name = c.getString(c.getColumnIndex(COLUMN_NAME));
            friend.firstName = c.getString(c.getColumnIndex(COLUMN_NAME_FIRST));
            friend.lastName = c.getString(c.getColumnIndex(COLUMN_NAME_LAST));
            friend.fbId = c.getString(c.getColumnIndex(COLUMN_FACEBOOK_ID));
            // user_id fills comigoUid, the key that getAll uses.
            friend.comigoUid = c.getInt(c.getColumnIndex(COLUMN_USER_ID));
            friend.thumbnail = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL));
            friend.thumbnailSmall = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_SMALL));
            friend.thumbnailMedium = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_MEDIUM));
            friend.globalState = c.getInt(c.getColumnIndex(COLUMN_GLOBAL_STATE));
            friend.viewState = c.getInt(c.getColumnIndex(COLUMN_VIEW_STATE));
            friend.viewStateIdx = c.getInt(c.getColumnIndex(COLUMN_VIEW_STATE_IDX));
            friend.viewStateStr = c.getString(c.getColumnIndex(COLUMN_VIEW_STATE_STR));
        }
        
        return friend;
    }

    /**
     * Looks up one friend by user id. When several rows match, the first is used. Returns null
     * when no row matches or the query returns null.
     */
    public static ComigoFriend getFriend(Context context, int comigoUid) {
        ComigoFriend result = null;
        Cursor c = context.getContentResolver().query(
                EvravanFriendsJoinWrapper.CONTENT_URI, 
                ALL_COLUMNS,
                EvravanFriendsJoinWrapper.COLUMN_USER_ID + "=?", 
                new String[]{String.valueOf(comigoUid)},
                null);
        if (c != null) {
            result = EvravanFriendsJoinWrapper.getFriend(c, 0);
            c.close();
        }
        
        return result;
    }
    
    /**
     * Returns an open cursor of rows where view_state_idx equals the page index and view_state
     * equals 2. Example: page 3 with curUserIncluded false gives "view_state_idx=? AND
     * view_state=? AND user_id!=?" with the arguments "3", "2", "__me__".
     */
    public static Cursor getWatchingFriend(Context context, int selectedPageIdx, boolean curUserIncluded)
    {
        String where = EvravanFriendsJoinWrapper.COLUMN_VIEW_STATE_IDX + "=? AND " + 
                EvravanFriendsJoinWrapper.COLUMN_VIEW_STATE + "=?";
        // Skip counting current user's state
        if(!curUserIncluded) {
            where = where + " AND " + EvravanFriendsJoinWrapper.COLUMN_USER_ID + "!=?";
        }
        
        ArrayList<String> whereArgsList = new ArrayList<String>();
        whereArgsList.add(String.valueOf(selectedPageIdx));
        whereArgsList.add(String.valueOf(2));
        
        if(!curUserIncluded) {
            whereArgsList.add("__me__");
        }
        
        // Argument order matches the order in which placeholders were appended to where.
        String[] whereArgs = new String[whereArgsList.size()];
        whereArgsList.toArray(whereArgs);
        final String sortOrder = null;
        final Cursor c = context.getContentResolver().query(EvravanFriendsJoinWrapper.CONTENT_URI, 
                ALL_COLUMNS, where, whereArgs, sortOrder);
        
        return c;
    }
    
    /**
     * Keyed by comigoUid, so a repeated uid keeps the friend that comes last in list order.
     */
    public static Hashtable<Integer, ComigoFriend> getAll(Context context, int selfViewState) {
        final List<ComigoFriend> friendsList = getAllList(context, selfViewState);
        final Hashtable<Integer, ComigoFriend> friendsMap = new Hashtable<Integer, ComigoFriend>();
        for(ComigoFriend comigoFriend : friendsList) {
            friendsMap.put(comigoFriend.comigoUid, comigoFriend);
        }
        
        return friendsMap;
    }

    /**
     * Collects friends whose global_state differs from selfViewState. Returns an empty list, not
     * null, when the query returns null.
     */
    public static List<ComigoFriend> getAllList(Context context, int selfViewState) {
        final List<ComigoFriend> friendsList = new ArrayList<ComigoFriend>();
        final String where = EvravanFriendsJoinWrapper.COLUMN_GLOBAL_STATE + "!=?";
        final String[] whereArgs = new String[]{String.valueOf(selfViewState)};
        final Cursor c = context.getContentResolver().query(EvravanFriendsJoinWrapper.CONTENT_URI, 
                ALL_COLUMNS, where, whereArgs, null);
        if(c != null) {
            final int count = c.getCount();
            for(int i = 0; i < count; i++) {
                final ComigoFriend comigoFriend = EvravanFriendsJoinWrapper.getFriend(c, i);
                if(comigoFriend != null) {
                    friendsList.add(comigoFriend);
                }
            }
            c.close();
        }
        
        return friendsList;
    }
    
}
