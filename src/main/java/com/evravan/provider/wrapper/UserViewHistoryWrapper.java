/*
 * Stores view history rows keyed by media id and source type, and tells whether a media item was
 * fully or partially viewed. Its column constants are also given in aliased, table-qualified forms
 * for queries that join this table with others.
 */
package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UserViewHistoryWrapper {
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_view_history");
	public static final String USER_VIEW_HISTORY_TABLE_NAME = "user_view_history.";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_SOURCE = "source";
	public static final String COLUMN_SOURCE_TYPE = "source_type";
	public static final String COLUMN_MEDIA_ID = "media_id";
	public static final String COLUMN_POSITION_SECONDS = "position_sec";
	public static final String COLUMN_POSITION_PERCENT = "position_percent";
	public static final String COLUMN_PLAYCOUNT = "play_count";
	public static final String COLUMN_VIEW_INDICATION = "view_indication";
	
	/**
	 * For example this gives "user_view_history.source_type AS history_source_type", where the
	 * trailing dot of the table name supplies the separator.
	 */
	public static final String JOIN_PROJECTION_SOURCE_TYPE = USER_VIEW_HISTORY_TABLE_NAME + COLUMN_SOURCE_TYPE
			+ " AS history_" + COLUMN_SOURCE_TYPE;
	public static final String JOIN_PROJECTION_COLUMN_MEDIA_ID = USER_VIEW_HISTORY_TABLE_NAME + COLUMN_MEDIA_ID
			+ " AS history_" + COLUMN_MEDIA_ID;
	public static final String JOIN_PROJECTION_VIEW_INDICATION = USER_VIEW_HISTORY_TABLE_NAME + COLUMN_VIEW_INDICATION
			+ " AS history_" + COLUMN_VIEW_INDICATION;
	
	/**
	 * Names to read from a joined cursor; they match the aliases produced above.
	 */
	public static final String JOIN_COLUMN_SOURCE_TYPE = "history_" + COLUMN_SOURCE_TYPE;
	public static final String JOIN_COLUMN_MEDIA_ID = "history_" + COLUMN_MEDIA_ID;
	public static final String JOIN_COLUMN_VIEW_INDICATION = "history_" + COLUMN_VIEW_INDICATION;
	
	public static final int VIEW_INDICATION_NONE = 0;
	public static final int VIEW_INDICATION_FINISHED = 1;
	public static final int VIEW_INDICATION_PARTIAL = 2;

	public static boolean insertViewHistory(Context context, int mediaId, int sourceType, int positionSeconds, int durationSeconds)
	{
		ContentValues values = new ContentValues();
		// The source column is always written as an empty string; only the source type and media
		// id identify the item.
		values.put(COLUMN_SOURCE, "");
		values.put(COLUMN_SOURCE_TYPE, sourceType);
		values.put(COLUMN_MEDIA_ID, mediaId);
		values.put(COLUMN_POSITION_SECONDS, positionSeconds);
		// The percent is position over duration times 100, e.g. 45 of 90 seconds gives 50.0; a
		// zero duration stores 0.
		double percent = (durationSeconds == 0) ? 0 : ((double)positionSeconds / durationSeconds) * 100;
		values.put(COLUMN_POSITION_PERCENT, percent);
		
		Uri result = context.getContentResolver().insert(CONTENT_URI, values);

		return result != null;
	}

	/** Returns true if the media was fully or partially viewed, false otherwise. */
	public static boolean isMarkedAsDisplayed(Context context, int mediaId, int sourceType) {
		boolean result = false;

		String[] projection = {COLUMN_ID, COLUMN_VIEW_INDICATION};
		// Both the media id and the source type must match, so the same id under another source
		// type is a different item.
		String selection = COLUMN_MEDIA_ID + "=? AND " + COLUMN_SOURCE_TYPE + "=?";
		String[] selectionArgs = {String.valueOf(mediaId), String.valueOf(sourceType)};

		Cursor cursor = context.getContentResolver().query(CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Index 1 is view_indication by the projection order; only the first matching row
				// decides the result.
				int indication = cursor.getInt(1);
				result = indication == VIEW_INDICATION_PARTIAL || indication == VIEW_INDICATION_FINISHED;
			}
			cursor.close();
		}
		return result;
	}

}
