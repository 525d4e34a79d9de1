/*
 * Records and reads a per-media like through a content provider. setUserFeedback inserts a row
 * with feedback type 0 for a like and deletes every row for that media id otherwise.
 * getUserLikeData reads the first matching row back and reports true only when its type is 0.
 */
package com.evravan.provider.wrapper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class MediaUserFeedbacksWrapper {
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/media_user_feedbacks");
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_MEDIA_ID = "media_id";
	public static final String COLUMN_FEEDBACK_TYPE = "fb_type";
	public static final String COLUMN_EXT_POST = "ext_post";

	public static void setUserFeedback(Context context, boolean isLike, int mediaId) {
		ContentResolver cr = context.getContentResolver();
		if (isLike) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_MEDIA_ID, mediaId);
			values.put(COLUMN_FEEDBACK_TYPE, 0);
			// ext_post is written as false on each new like, and nothing in this class sets it to
			// true.
			values.put(COLUMN_EXT_POST, false);
			cr.insert(CONTENT_URI, values);
		} else {
			String where = COLUMN_MEDIA_ID + "=?";
			String[] whereArgs = new String[] { String.valueOf(mediaId) };
			// Un-liking deletes all rows for the media id, not only type 0 rows, so any other
			// feedback stored for that media is removed too.
			cr.delete(CONTENT_URI, where, whereArgs);
		}
	}

	public static boolean getUserLikeData(Context context, int mediaId) {
		String[] projection = new String[] { COLUMN_FEEDBACK_TYPE };
		String where = COLUMN_MEDIA_ID + "=?";
		String[] whereArgs = new String[] { String.valueOf(mediaId) };
		Cursor c = context.getContentResolver().query(CONTENT_URI, projection, where, whereArgs, null);
		boolean result = false;
		if (c != null) {
			// Only the first matching row is checked; with no row, or a null cursor, the result
			// stays false.
			if (c.moveToFirst()) {
				int postFeedback = c.getInt(0);
				if (0 == postFeedback) {
					// feedback type 0 is a like
					result = true;
				} else {
					result = false;
				}
			}
			c.close();
		}
		return result;
	}

}
