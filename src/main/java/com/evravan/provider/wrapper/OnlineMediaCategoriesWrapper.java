/*
 * Reads a locale string for online provider 2 from the online media categories provider. The first
 * row whose remote_id contains "client_set" is searched for "locale=", and the text after it is
 * returned; if there is no such text, the default locale's country code is used.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;

public class OnlineMediaCategoriesWrapper {
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/online_media_categories");

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CATEGORY_ID = "id";
	public static final String COLUMN_LIST_ORDER = "list_order";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_ONLINE_PROVIDER_ID = "online_provider_id";
	public static final String COLUMN_THUMBNAIL_ORIENTATION = "src_thumb_layout";
	public static final String COLUMN_REMOTE_ID = "remote_id";

	public static String getYoutubePopularLocale(Context context) {
		String result = null;
		String where = COLUMN_ONLINE_PROVIDER_ID + "=? AND " + COLUMN_REMOTE_ID + " like '%client_set%'";
		Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] { COLUMN_REMOTE_ID }, where,
				new String[] { String.valueOf(2) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = c.getString(0);
				String localeStr = "locale=";
				int index = result.indexOf(localeStr);
				// The check is index > 0, so a remote_id that starts with "locale=" is also
				// treated as not found. For example, "client_set&locale=US" yields "US", and
				// everything after the marker is kept.
				if (index > 0) {
					result = result.substring(index + localeStr.length());
				} else {
					result = null;
				}
			}
			c.close();
		}
		if (result == null) {
			// The country code of the default locale is the fallback, and it may be an empty
			// string.
			result = Locale.getDefault().getCountry();
		}
		return result;
	}

}
