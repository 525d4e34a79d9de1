/*
 * Static helpers over the device_media_files content URI: look up the media id stored for a file
 * path, mark a path as mismatched with an alternative id, and list MediaStore external videos that
 * have no recognized row. Each call goes straight to the ContentResolver, and the class keeps no
 * state of its own. getMediaId and setAlternativeMediaId close their own cursors.
 * getUnrecognizedEntries copies the rows it keeps into a new MatrixCursor, which the caller must
 * close.
 */
package com.evravan.provider.wrapper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DeviceMediaFilesWrapper {
	
	public final static String DEVICE_MEDIA_FILES_TABLE_NAME = "device_media_files.";
	public final static String COLUMN_ID = "id";
	public final static String COLUMN_DEVICE_SERIAL_NUMBER = "drive_serial";
	public final static String COLUMN_MEDIA_ID = "media_id";
	public final static String COLUMN_FULL_PATH = "full_path";
	public final static String COLUMN_SIZE = "file_size_str";
	public final static String COLUMN_SUBTITLE = "subtitles";
	public final static String COLUMN_FALSE_RECOGNITION = "mismatched";
	public final static String COLUMN_ALTERNATIVE_MEDIA_ID = "alt_media_id";
	
	public final static Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/device_media_files");
	
	public final static String JSON_KEY_SUBTITLE = "download";
	public final static String JSON_KEY_MATCH_SCORE = "match_val";	
	public final static String JSON_KEY_RELEASE_NAME = "releasename";
		
	/**
	 * Returns media_id from the first row whose full_path equals the prefixed path. Returns -1
	 * when the path is null, no row matches, or the query returns null. Example: "/sdcard/a.mp4"
	 * is looked up as "/mnt/sdcard/a.mp4", while "/mnt/usb/a.mp4" is used unchanged.
	 */
	public static int getMediaId(Context context, Uri path){
		int result = -1;
		if(path!=null){
			// Stored paths carry the /mnt mount point prefix
			String targetPath=path.getPath();
			if(!targetPath.startsWith("/mnt"))
			{ 
				targetPath="/mnt"+targetPath;
			}
			Cursor c = context.getContentResolver().query(
					DeviceMediaFilesWrapper.CONTENT_URI, 
					new String[]{DeviceMediaFilesWrapper.COLUMN_MEDIA_ID}, 
					DeviceMediaFilesWrapper.COLUMN_FULL_PATH + "=?", 
					new String[]{targetPath}, null);
			if(c!=null){
				if(c.moveToFirst()){
					int column = c.getColumnIndex(DeviceMediaFilesWrapper.COLUMN_MEDIA_ID);
					result = c.getInt(column);
				}
				
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Sets mismatched on every row with this exact full path, with no /mnt prefixing here. Returns
	 * true only when the provider reports at least one updated row.
	 */
	public static boolean setAlternativeMediaId(Context context, String fullPath, int alternativeMediaId){
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_FALSE_RECOGNITION, true);
		// A non-positive id is stored as null, so 0 or -1 clears the alternative id instead of
		// saving it.
		values.put(COLUMN_ALTERNATIVE_MEDIA_ID, alternativeMediaId <=0 ? null:alternativeMediaId);
		
		String where = COLUMN_FULL_PATH + "=?";
		String[] selectionArgs = new String[]{fullPath};
		int numOfRow = context.getContentResolver().update(DeviceMediaFilesWrapper.CONTENT_URI, values, 
				where, selectionArgs);
		if(numOfRow>0){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns rows from the MediaStore external video query, built from the caller's projection,
	 * selection and sort, that have no device_media_files row with media_id above 0. Paths are
	 * compared case-insensitively. Returns null if the MediaStore query returns null.
	 */
	public static Cursor getUnrecognizedEntries(
			Context context,
            String[] projection, 
            String selection, 
            String[] selectionArgs,
            String sortOrder){
		MatrixCursor result = null;
		
        ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(CONTENT_URI, 
	            new String[] { COLUMN_FULL_PATH, COLUMN_MEDIA_ID},
	            COLUMN_MEDIA_ID + ">?",
	            new String[]{String.valueOf(0)},
	            null);
		// Paths are kept lowercased so that "/mnt/A.MP4" in MediaStore matches "/mnt/a.mp4" stored
		// here.
		Set<String> recognisedFiles = new HashSet<String>();
		if (c != null) {
			while(c.moveToNext())
			{
				String fullPath = c.getString(0);
				fullPath = TextUtils.isEmpty(fullPath) ? fullPath : fullPath.toLowerCase();
				recognisedFiles.add(fullPath);
			}

			c.close();
		}
        
        c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, sortOrder);
        if(c!=null){
			String[] columnNames = c.getColumnNames();
			result = new MatrixCursor(columnNames);
        	try {
				// Observers of the returned cursor are told when MediaStore videos change.
				result.setNotificationUri(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				while (c.moveToNext()) {
					String media_path = c.getString(index);
					media_path = TextUtils.isEmpty(media_path)? media_path:media_path.toLowerCase();
					if (!recognisedFiles.contains(media_path)) {
						MatrixCursor.RowBuilder newRow = result.newRow();
						for (int i = 0; i < columnNames.length; i++) {
							// Every column is copied as a string, so numeric columns appear in
							// their string form in the result.
							newRow.add(c.getString(i));
						}
					}
				}
        	} catch (IllegalStateException ise) {
				// On this exception the copy stops, and rows already added stay in the returned
				// cursor.
				Log.e("DeviceMediafilesWrapper", "getUnrecognizedEntries(): Got exception: " + ise, ise);
        	}
			c.close();
        }
        
		return result;
	}
}
