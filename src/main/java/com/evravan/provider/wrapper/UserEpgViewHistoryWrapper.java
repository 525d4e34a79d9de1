/*
 * Records a playback position for an EPG item in a view-history content provider table.
 * insertViewHistory stores the epg id, the position in seconds and the position as a percentage of
 * the duration. The other columns and thresholds are constants for callers.
 */
package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class UserEpgViewHistoryWrapper {
    public final static Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_epg_view_history");

    // columns
    public final static String COLUMN_ID = "id";
    public final static String COLUMN_EPG_ID = "epg_id";
    public static final String COLUMN_EXPIRED_AT = "expiration";
    public final static String COLUMN_POSITION_SECONDS = "position_sec";
    public final static String COLUMN_POSITION_PERCENT = "position_percent";
    public final static String COLUMN_TIMESTAMP = "timestamp";
    public final static String COLUMN_VIEW_INDICATION = "view_indication";
    public final static String COLUMN_PLAYCOUNT = "play_count";
    public static final int VIEW_INDICATION_NONE = 0;
    public static final int VIEW_INDICATION_FINISHED = 1;
    public static final int VIEW_INDICATION_PARTIAL = 2;
    public static final int PERCENTAGE_CONSIDER_AS_SEEN = 90;
    public static final int SECONDS_CONSIDER_AS_NOT_SEEN = 180;
    public static final String USER_VIEW_HISTORY_TABLE_NAME = "user_epg_view_history.";

    public static boolean insertViewHistory(Context context, String epgId, int currentPositionSecs, int durationSeconds) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EPG_ID, epgId);
        values.put(COLUMN_POSITION_SECONDS, currentPositionSecs);
        // Both operands are doubles so the division does not truncate: 45 of 60 seconds stores
        // 75.0. A zero duration stores 0 instead of dividing. A position past the duration stores
        // more than 100.
        values.put(COLUMN_POSITION_PERCENT, durationSeconds == 0 ? 0 : ((double)currentPositionSecs / (double)durationSeconds) * 100.0);
        
        Uri insertUri = context.getContentResolver().insert(CONTENT_URI, values);
        // True only when the provider returned a Uri for the new row.
        return insertUri != null;
    }
}
