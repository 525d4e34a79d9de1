/*
 * Names the provider URI, columns and status values of the online watch queue table, with no
 * access methods of its own.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class UserOnlineWatchQueueWrapper {
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_online_watch_queue");
	/**
	 * The trailing dot lets the name prefix column names in joined queries.
	 */
	public static final String USER_WATCH_QUEUE_TABLE_NAME = "user_online_watch_queue.";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_ONLINE_MEDIA_ID = "online_media_id";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_PRIORITY = "priority";
	
	public static final int STATUS_TO_DO = 0;
	public static final int STATUS_DONE = 1;
}
