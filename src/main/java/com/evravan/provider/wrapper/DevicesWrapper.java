/*
 * Constants for the devices content URI: its column names and the integer codes stored in its
 * dev_type column.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class DevicesWrapper {
	/**
	 * Values written to and compared against COLUMN_DEV_TYPE.
	 */
	public static final int DEV_TYPE_STB = 0;
	public static final int DEV_TYPE_ANDROID_PHONE = 1;
	public static final int DEV_TYPE_ANDROID_TABLET = 2;

	public final static String COLUMN_ID = "id";
	public final static String COLUMN_DEV_ID = "dev_id";
	public final static String COLUMN_PUSH_TOK = "push_token";
	public final static String COLUMN_DEV_TYPE = "dev_type";

	
	public final static Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/devices");
}
