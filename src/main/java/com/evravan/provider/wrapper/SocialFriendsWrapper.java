/*
 * Reads social friend rows from a content provider table and maps them to SocialFriend objects.
 * getFriend converts one cursor row by looking its columns up by name. getSocialFriends queries
 * the whole table, calls getFriend for each position, and indexes the results by socialId. It
 * closes the cursor in a finally block.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnolix.provider.structs.SocialFriend;

import java.util.Hashtable;

public class SocialFriendsWrapper {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/social_friends");
    public static final String COLUMN_SOCIAL_ID = "friend_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_COMIGO_FRIEND_ID = "comigo_friend_id";
    public static final String COLUMN_STATUS_UPDATE = "status_update";
    public static final String COLUMN_NAME_FIRST = "first_name";
    public static final String COLUMN_NAME_LAST = "last_name";
    public static final String COLUMN_NET_ID = "net_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_THUMBNAIL = "picture";
    public static final String COLUMN_THUMBNAIL_SMALL = "picture_small";
    public static final String COLUMN_THUMBNAIL_MEDIUM = "picture_medium";
    public static final String COLUMN_COVER_IMAGE = "cover_image";
    public static final String COLUMN_STATUS = "status";

    /**
     * Returns null when the cursor is null or the position is out of range, since moveToPosition
     * then fails. Every column except cover_image is looked up with no -1 check, so the cursor
     * must contain them all.
     */
    public static SocialFriend getFriend(Cursor cursor, int position) {

        SocialFriend friend = null;
        if (cursor != null && cursor.moveToPosition(position)) {
            friend = new SocialFriend();
            friend.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            friend.firstName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FIRST));
            friend.lastName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LAST));
            friend.socialId = cursor.getString(cursor.getColumnIndex(COLUMN_SOCIAL_ID));

            friend.thumbnail = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
            friend.thumbnailSmall = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_SMALL));
            friend.thumbnailMedium = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_MEDIUM));
            friend.status = cursor.getString(cursor.getColumnIndex(COLUMN_STATUS));
            // cover_image is optional: when the column is absent, getColumnIndex returns -1 and
            // coverImage is left unset.
            int coverColPos = cursor.getColumnIndex(COLUMN_COVER_IMAGE);
            if (coverColPos != -1)
                friend.coverImage = cursor.getString(coverColPos);

            friend.statusUpdateAt = cursor.getLong(cursor.getColumnIndex(COLUMN_STATUS_UPDATE));

            friend.friendOfUid = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));
            friend.comigoUid = cursor.getInt(cursor.getColumnIndex(COLUMN_COMIGO_FRIEND_ID));
            friend.netId = cursor.getInt(cursor.getColumnIndex(COLUMN_NET_ID));
        }
        return friend;
    }

    /**
     * Rows sharing a socialId overwrite one another, so the last row read wins. Hashtable.put
     * throws NullPointerException for a null key, so a row with a null friend_id stops the loop.
     */
    public static Hashtable<String, SocialFriend> getSocialFriends(Context context) {
        Hashtable<String, SocialFriend> table = new Hashtable<String, SocialFriend>();
        // A null projection and selection return every column of every row.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                // getFriend positions the cursor itself, so the loop walks by index rather than by
                // moveToNext.
                for (int i = 0; i < cursor.getCount(); i++) {
                    SocialFriend f = getFriend(cursor, i);
                    if (f != null) {
                        table.put(f.socialId, f);
                    }
                }
            } finally {
                // The finally block closes the cursor even if mapping a row throws.
                cursor.close();
            }
        }
        // The table is empty when the query returned null or no rows.
        return table;
    }

}
