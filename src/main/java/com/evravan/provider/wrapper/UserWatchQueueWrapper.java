/*
 * Holds the content URI, column names and code values of the user watch queue table; the two join
 * wrappers build their qualified projection columns from these names.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class UserWatchQueueWrapper {
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_watch_queue");
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_PRIORITY = "priority";
	public static final String COLUMN_SOURCE_TYPE = "source_type";
	public static final String COLUMN_SOURCE = "source";
	public static final String COLUMN_MEDIA_ID = "media_id";
	/**
	 * Ends with a dot so it can prefix a column, e.g. plus COLUMN_ID gives user_watch_queue.id.
	 */
	public static final String USER_WATCH_QUEUE_TABLE_NAME = "user_watch_queue.";
	public static final int STATUS_TO_DO = 0;
	public static final int STATUS_DONE = 1;
	
	public static final int SOURCE_TYPE_LINEAR = 1;
	public static final int SOURCE_TYPE_LOCAL = 2;
	public static final int SOURCE_TYPE_VOD = 3; 
	public static final int SOURCE_TYPE_ONLINE_MEDIA = 4;
}
