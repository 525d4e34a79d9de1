/*
 * Converts notifications into ComigoNotification objects and sends notification changes to the
 * cloud service over RPC. Objects come either from a provider cursor row, marked as not pushed, or
 * from a pipe-delimited push payload, marked as pushed. The clear, update and delete methods each
 * put their arguments in a Bundle and make a POST call through a new cloud resolver. They report
 * success only when a response comes back and its "__ret_code" equals 0.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selnolix.cloud.ComigoCloudResolver;
import com.selnolix.provider.structs.ComigoNotification;

import java.util.ArrayList;

public class ComigoNotificationsWrapper 
{ 
	/**
	 * Holds 0, which all three RPC methods treat as the success return code.
	 */
	private static final int CLEAR_ALL_WATCHAPP_IDS_PARAM = 0;
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_APPLICATION_ID = "application_id";
	
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_PAYLOAD = "payload";
	public static final String COLUMN_CREATED_AT = "created_at";
	
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_WAS_READ = "was_read";
	
	public static final String COLUMN_UPDATE_AT = "update_at";
	
	/**
	 * Bundle keys for the RPC requests, kept separate from the cursor column names above.
	 */
	private static final String PARAM_ID = "id";
	private static final String PARAM_STATUS = "status";	
	private static final String PARAM_WAS_READ = "was_read";
	private static final String PARAM_WATCHAPP_ID = "watchapp_id";

	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_apps_notifications");

	/**
	 * RPC paths are this base plus an action; for example, the clear path is
	 * user_apps_notifications/clear_all_for_watchapp.
	 */
	private static final String APPS_NOTIFICATIONS_INTERFACE = "user_apps_notifications";
	private static final String CLEAR_ALL_NOTIFICATION_INTERFACE = APPS_NOTIFICATIONS_INTERFACE +
			                                                       "/clear_all_for_watchapp";
	private static final String UPDATE_NOTIFICATION_INTERFACE = APPS_NOTIFICATIONS_INTERFACE +
			                                                    "/update_notifications";
	private static final String DELETE_NOTIFICATION_INTERFACE = APPS_NOTIFICATIONS_INTERFACE + 
			                                                    "/delete_notifications";

	/**
	 * Placeholder for an escaped "||" while the payload is split on single pipes; it is turned
	 * back into one pipe inside each value.
	 */
	private static final String PIPES_REPLACEMENT = "~$!$!~";

	/**
	 * Reads the cursor's current row, so the caller must already have positioned it. A was_read
	 * value of 1 gives true and any other value gives false.
	 */
	public static ComigoNotification getComigoNotification(Cursor cursor)
	{
	    ComigoNotification notification = new ComigoNotification();
        notification.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        notification.watchappId = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLICATION_ID));
        notification.message = cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE));
        notification.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
        notification.imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
        notification.payload = cursor.getString(cursor.getColumnIndex(COLUMN_PAYLOAD));
        notification.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        notification.time = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_AT));
        notification.wasRead = (cursor.getInt(cursor.getColumnIndex(COLUMN_WAS_READ)) == 1) ? 
        		                                                                              true : 
        		                                                                              false;
        
        notification.isPushedNotification = false;
        
        return notification;
	}

	/**
	 * Translate received payload into ComigoNotification
	 */
	public static ComigoNotification getComigoNotification(String payload)
	{
		// replace double pipes so they survive the split on single pipes
		payload = payload.replace("||", PIPES_REPLACEMENT);
		// Each pipe-separated field is key:value, split at the first colon, so values may hold
		// colons, and every field must contain a colon. For "a:5|m:x||y|n:T" this gives watchappId
		// 5, message "x|y" and title "T". Unknown keys are ignored, and a repeated key keeps its
		// last value. The numeric fields a, s, i and b throw NumberFormatException on non-numbers.
		ComigoNotification notification = new ComigoNotification();

		String[] dataArray = payload.split("\\|");
		for(int i = 0; i < dataArray.length; ++i)
		{
			String field = dataArray[i];
			String[] keyValue = new String[2]; 
			int iColon = field.indexOf(":");
			keyValue[0] = field.substring(0, iColon);
			keyValue[1] = field.substring(iColon + 1);	

			if(keyValue[1] != null)
			{
				keyValue[1] = keyValue[1].replace(PIPES_REPLACEMENT, "|");
			}

			if(keyValue[0].equals("a"))
			{
				notification.watchappId = Integer.valueOf(keyValue[1]);
			}
			else if(keyValue[0].equals("s"))
			{
				notification.status = Integer.valueOf(keyValue[1]);
			}
			else if(keyValue[0].equals("p"))
			{
				notification.payload = keyValue[1];
			}
			else if(keyValue[0].equals("i"))
			{
				notification.id = Integer.valueOf(keyValue[1]);
			}
			else if(keyValue[0].equals("b"))
			{
				notification.badge = Integer.valueOf(keyValue[1]);
			}
			else if(keyValue[0].equals("m"))
			{
				notification.message = keyValue[1];
			}
			else if(keyValue[0].equals("n"))
			{
				notification.title = keyValue[1];
			}
			else if(keyValue[0].equals("c"))
			{
				notification.imageUrl = keyValue[1];
			}
		}		
		        
        notification.isPushedNotification = true;		
        
		return notification;
	}
	
	public static boolean clearAllNotifications(Context context)
	{
		// Delegates with watchappId 0.
		return clearAllNotifications(context, 0);
	}	

	public static boolean clearAllNotifications(Context context, int watchappId)
	{
		Bundle request = new Bundle();
		request.putInt(PARAM_WATCHAPP_ID, watchappId);	

		ComigoCloudResolver cloudResolver = new ComigoCloudResolver(context);

		Bundle respond = cloudResolver.call(ComigoCloudResolver.RPC_METHOD_POST, 
				                            CLEAR_ALL_NOTIFICATION_INTERFACE, 
				                            request);
		// A null response or any code other than 0 yields false.
		boolean ret = respond != null && 
				      respond.getInt("__ret_code") == CLEAR_ALL_WATCHAPP_IDS_PARAM;

		return ret;
	}	
		
	
	/**
	 * Sends the three lists unchanged under the id, was_read and status keys in one POST. The
	 * result follows the same return code rule as the clear call.
	 */
	public static boolean updateNotifications(Context context, 
			                                  ArrayList<Integer> ids, 
			                                  ArrayList<Integer> wasRead, 
			                                  ArrayList<Integer> status)
	{
		Bundle request = new Bundle();
		request.putIntegerArrayList(PARAM_ID, ids);
		request.putIntegerArrayList(PARAM_WAS_READ, wasRead);
		request.putIntegerArrayList(PARAM_STATUS, status);

		ComigoCloudResolver cloudResolver = new ComigoCloudResolver(context);

		Bundle respond = cloudResolver.call(ComigoCloudResolver.RPC_METHOD_POST, 
				                            UPDATE_NOTIFICATION_INTERFACE, 
				                            request);
		boolean ret = respond != null && 
				      respond.getInt("__ret_code") == CLEAR_ALL_WATCHAPP_IDS_PARAM;

		return ret;		
	}

	
	/**
	 * Sends the ids to delete in one POST; returns true only when the service answers with code 0.
	 */
	public static boolean deleteNotifications(Context context, ArrayList<Integer> ids)
	{
		Bundle request = new Bundle();
		request.putIntegerArrayList(PARAM_ID, ids); //ids with [1,2,3,...]

		ComigoCloudResolver cloudResolver = new ComigoCloudResolver(context);

		Bundle rsp = cloudResolver.call(ComigoCloudResolver.RPC_METHOD_POST, 
				                        DELETE_NOTIFICATION_INTERFACE, 
				                        request);
		boolean ret = rsp != null && 
				      rsp.getInt("__ret_code") == CLEAR_ALL_WATCHAPP_IDS_PARAM;
		return ret;		
	}
}
