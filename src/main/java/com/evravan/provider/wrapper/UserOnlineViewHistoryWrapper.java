/*
 * Records how far online media were watched and reads back the stored view indication for one
 * media id or for a batch. Rows are keyed by the online media id, and each method makes its own
 * provider call.
 */
package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseIntArray;

import com.evravan.util.ContentProviderUtils;

public class UserOnlineViewHistoryWrapper {
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_online_view_history");
	/**
	 * The trailing dot makes this a column prefix, e.g. "user_online_view_history.id".
	 */
	public static final String USER_ONLINE_VIEW_HISTORY_TABLE_NAME = "user_online_view_history.";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_ONLINE_MEDIA_ID = "online_media_id";
	public static final String COLUMN_POSITION_SECONDS = "position_sec";
	public static final String COLUMN_POSITION_PERCENT = "position_percent";
	public static final String COLUMN_PLAYCOUNT = "play_count";
	public static final String COLUMN_VIEW_INDICATION = "view_indication";
	
	public static final int VIEW_INDICATION_NONE = 0;
	public static final int VIEW_INDICATION_FINISHED = 1;
	public static final int VIEW_INDICATION_PARTIAL = 2;

	public static boolean insertViewHistory(Context context, int mediaId, int sourceType, int positionSeconds, int durationSeconds)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_ONLINE_MEDIA_ID, mediaId);
		values.put(COLUMN_POSITION_SECONDS, positionSeconds);
		// The percent is position over duration times 100, e.g. 30 of 120 seconds gives 25.0. A
		// zero duration stores 0 instead of dividing by zero.
		double percent = (durationSeconds == 0) ? 0 : ((double)positionSeconds / durationSeconds) * 100;
		values.put(COLUMN_POSITION_PERCENT, percent);
		
		Uri result = context.getContentResolver().insert(CONTENT_URI, values);

		return result != null;
	}

	/** Returns true if the media was fully or partially viewed, false otherwise. */
	public static boolean isMarkedAsDisplayed(Context context, int mediaId) {
		boolean result = false;

		String[] projection = {COLUMN_ID, COLUMN_VIEW_INDICATION};
		String selection = COLUMN_ONLINE_MEDIA_ID + "=?";
		String[] selectionArgs = {String.valueOf(mediaId)}; 

		Cursor cursor = context.getContentResolver().query(CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Index 1 is view_indication by the projection order; only the first matching row
				// is checked.
				int indication = cursor.getInt(1);
				result = indication == VIEW_INDICATION_PARTIAL || indication == VIEW_INDICATION_FINISHED;
			}
			cursor.close();
		}
		return result;
	}

	public static SparseIntArray getMediaViewIndications(Context context, String[] inQueryArgs)
	{
		SparseIntArray retIndications = new SparseIntArray();
		
		String[] projection = {COLUMN_ONLINE_MEDIA_ID, COLUMN_VIEW_INDICATION};
		Cursor indicationCursor = ContentProviderUtils.inQuery(context, CONTENT_URI, projection, COLUMN_ONLINE_MEDIA_ID, 
				inQueryArgs, null, null,
				null, true);
		if(indicationCursor != null)
		{
			while(indicationCursor.moveToNext())
			{
				// Keys are media ids (column 0) and values are indications (column 1); a media id
				// in several rows keeps the last row's value.
				retIndications.put(indicationCursor.getInt(0), indicationCursor.getInt(1));
			}
			indicationCursor.close();
		}
		
		return retIndications;
	}

}
