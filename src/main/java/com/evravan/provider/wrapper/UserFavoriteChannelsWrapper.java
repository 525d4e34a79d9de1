/*
 * Adds, removes and lists favourite channel indices in a content provider table in which each row
 * holds one channel_id.
 */
package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UserFavoriteChannelsWrapper {

    
    public static final String FAVORITE_CHANNEL_GROUP_ID = "favorite_channels_group";

    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_favorite_channels");
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CHANNEL_ID = "channel_id";

    public static boolean addFavoriteChannel(Context context, int channelIndex) {    
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHANNEL_ID, channelIndex);
        Uri insertUri = context.getContentResolver().insert(CONTENT_URI, values);
        return insertUri != null;
    }


    /**
     * Deletes every row with that index; returns true if any row was removed.
     */
    public static boolean removeFavoriteChannel(Context context, int channelIndex) {
        String where = COLUMN_CHANNEL_ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(channelIndex) };
        int numOfRows = context.getContentResolver().delete(CONTENT_URI, where, selectionArgs);
        return numOfRows > 0;
    }

    /**
     * Never returns null: an empty array comes back when there is no cursor or no rows.
     */
    public static int[] getFavoriteChannels(Context context) {
        int[] favoriteIndices = null;
        Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] { COLUMN_CHANNEL_ID }, null, null, null);
        if (c != null) {
            int rowCount = c.getCount();
            if (rowCount > 0) {
                favoriteIndices = new int[rowCount];
                while (c.moveToNext()) {
                    // After moveToNext, getPosition runs from 0 to rowCount-1, which matches the
                    // array length. Duplicate channel ids are kept.
                    favoriteIndices[c.getPosition()] = c.getInt(0);
                }
            }
            c.close();
        }
        if (favoriteIndices == null)
            favoriteIndices = new int[0];
        return favoriteIndices;
    }
}
