/*
 * Maps locally stored online videos between a content provider and OnlineVideoSource objects, with
 * a cloud lookup when a video is not stored locally. Local rows are keyed by their URL:
 * findOrCreate and findOrCreateGetId look a URL up first and insert only when it is absent.
 * getUserOnlineMediaById tries the local table and falls back to an RPC "get" on the online_media
 * interface. Both the cursor path (getOnlineMediaItem) and the JSON path (getOnlineVideoSource)
 * build the streaming Resource through createVideoResource. Both pick the thumbnail the same way,
 * through getUrlParam.
 */
package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.cloud.ComigoCloudResolver;
import com.selnolix.cloud.ReadOnlyCompactJSONObject;
import com.selnolix.provider.structs.OnlineVideoSource;
import com.evravan.file.media.Resource;
import com.evravan.util.MediaObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserOnlineMediaWrapper {

	private static final String TAG = UserOnlineMediaWrapper.class.getSimpleName();
	private static final boolean SPEW = false;

	/**
	 * Provider URI used by every query and insert in this class.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_online_medias");

	public static final String INTERFACE_NAME = "online_media";
	public static final String COLUMN_ID = "_id";
	/**
	 * Media id read back by getUserOnlineMediaId and matched by getUserOnlineMediaById; distinct
	 * from the _id column.
	 */
	public static final String COLUMN_ONLINE_MEDIA_ID  = "id";
	public static final String COLUMN_REMOTE_ID    	   = "remote_id";
	public static final String COLUMN_NAME         	   = "name";
	public static final String COLUMN_THUMBNAIL_URL    = "thumbnail_url";
	/**
	 * Lookups by URL hard-code the column name "URL" in their selection, so a change here must be
	 * made there too.
	 */
	public static final String COLUMN_URL       	   = "URL";
	public static final String COLUMN_DESCRIPTION  	   = "description";
	public static final String COLUMN_LENGTH       	   = "length";
	public static final String COLUMN_MEDIA_TYPE       = "media_type";

	// Call Comigo Open API param
	public static final String ONLINE_MEDIA_IDS_PARAM = "ids";
	
	/**
	 * Format string that takes the URL's "v" parameter as its only argument to build a thumbnail
	 * address.
	 */
	private static final String HD_THUMBNAIL_URL = "http://i3.ytimg.com/vi/%s/0.jpg";

	public static final int THUMB_LAYOUT_ORIENTATION_PORTRAIT = 0;
	/**
	 * Both mapping methods set landscape; the portrait value is never assigned in this class.
	 */
	public static final int THUMB_LAYOUT_ORIENTATION_LANDSCAPE = 1;
	
	/**
	 * Returns the media id of the first row whose URL equals url, or null if there is no cursor or
	 * no match.
	 */
	public static Integer getUserOnlineMediaId(Context context, String url)
	{
		String[] projection = new String[]
							{
								COLUMN_ONLINE_MEDIA_ID, 
							};

		String selection =  "URL =?";
		String selectionArgs[] = new String[] {url};
		Cursor cursor = context.getContentResolver().query(CONTENT_URI, projection, selection, selectionArgs, null);
		
		Integer userOnlineMediaId = null;
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// The column index is valid because "id" is the only projected column.
				userOnlineMediaId = cursor.getInt(cursor.getColumnIndex(COLUMN_ONLINE_MEDIA_ID));
			}
			cursor.close();
		}

		return userOnlineMediaId;
	}

	/**
	 * Returns the existing id, or inserts and then queries again, because insert yields only a
	 * Uri, not the id. The result is null when the insert fails or the new row cannot be found by
	 * its URL.
	 */
	public static Integer findOrCreateGetId(Context context, String remote_id, String url, String name, String thumbnail_url,
			int length, String description)
	{
		Integer userOnlineMediaId = getUserOnlineMediaId(context, url);
		
		if(userOnlineMediaId == null)
		{
			if(insertUserOnlineMedia(context, remote_id, url, name, thumbnail_url, length, description))
			{
				userOnlineMediaId = getUserOnlineMediaId(context, url);
			}
		}
		
		return userOnlineMediaId;
	}
	
	public static boolean findOrCreate(Context context, String remote_id, String url, String name, String thumbnail_url,
			int length, String description)
	{
		Integer result = getUserOnlineMediaId(context, url);
		// Short-circuit: the insert runs only when no row has this URL, so a second call with the
		// same URL adds nothing.
		return (result != null) || insertUserOnlineMedia(context, remote_id, url, name, thumbnail_url, length, description);
	}
	
	public static boolean insertUserOnlineMedia(Context context, String remote_id, String url, String name, String thumbnail_url,
			int length, String description)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_REMOTE_ID, remote_id);
		values.put(COLUMN_URL, url);
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_THUMBNAIL_URL, thumbnail_url);
		// Duration in seconds, by the JSON mapper's use of the same column.
		values.put(COLUMN_LENGTH, length);
		values.put(COLUMN_DESCRIPTION, description);

		Uri result = context.getContentResolver().insert(CONTENT_URI, values);

		// Success means the provider returned a Uri; a null Uri counts as failure.
		return result != null;
	}

	public static OnlineVideoSource getUserOnlineMediaById(Context context, int id)
	{
		OnlineVideoSource source;

		String selection = COLUMN_ONLINE_MEDIA_ID + "=?";
		String[] selectionArgs = {String.valueOf(id)};

		// A null projection fetches every column, so getOnlineMediaItem can fill all fields.
		Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);

		if((cursor != null) && (cursor.moveToFirst()))
		{
			source = getOnlineMediaItem(cursor);
			cursor.close();
		}
		else
		{
			// The cursor may be non-null but empty; it is closed before the cloud lookup in either
			// case.
			if (cursor != null)
			{
				cursor.close();
			}
			// If this is not found in the local DB, it needs to be searched in the cloud
			source = getOnlineMediaById(context, id);
		}

		return source;
	}

	/**
	 * Sends a single-id list under the "ids" key and maps only the first returned object. It
	 * returns null when the RPC yields null or an empty list.
	 */
	private static OnlineVideoSource getOnlineMediaById(Context context, int id)
	{
		OnlineVideoSource source = null;
		
		Bundle onlineMediaBundle = new Bundle();
		ArrayList<Integer> onlineMediaIds = new ArrayList<Integer>();
		onlineMediaIds.add(id);
		onlineMediaBundle.putIntegerArrayList(ONLINE_MEDIA_IDS_PARAM, onlineMediaIds);
		
		List<ReadOnlyCompactJSONObject> jsonOnlineMedias = Wrapper.getRpcResultFromCompactJson(context, ComigoCloudResolver.RPC_METHOD_GET, INTERFACE_NAME, onlineMediaBundle);
		if ((jsonOnlineMedias != null) &&  (jsonOnlineMedias.isEmpty() == false)) {
			source = getOnlineVideoSource(jsonOnlineMedias.get(0));
		}
		return source;
	}
	
	/** Create an OnlineVideoSource from a JSON description */
	public static OnlineVideoSource getOnlineVideoSource(ReadOnlyCompactJSONObject jsonVideoItem) {
		Log.d(TAG, "getOnlineVideoSource(); jsonVideoItem=" + jsonVideoItem);
		OnlineVideoSource video = new OnlineVideoSource();

		// define the video's internal database id
		video.setMediaId(jsonVideoItem.optInt(UserOnlineMediaWrapper.COLUMN_ONLINE_MEDIA_ID));
		// define the video's external service id
		video.setId(jsonVideoItem.optString(UserOnlineMediaWrapper.COLUMN_REMOTE_ID));
		// define the video's title
		video.setTitle(jsonVideoItem.optString(UserOnlineMediaWrapper.COLUMN_NAME));

		video.setDescription(jsonVideoItem.optString(UserOnlineMediaWrapper.COLUMN_DESCRIPTION));
	
		// define the video's duration in seconds
		video.setDuration(jsonVideoItem.optInt(UserOnlineMediaWrapper.COLUMN_LENGTH));

		// Get a path to the resource
		String url = jsonVideoItem.optString(UserOnlineMediaWrapper.COLUMN_URL);
		Resource res = createVideoResource(url);
		video.setResource(res);
		
		// For a URL ending "?v=abc&feature=x" this gives "abc", which is formatted into the HD
		// address. A missing or all-digit value keeps the thumbnail stored with the row.
		String videoUrl = getUrlParam(url,"v"); 
		if((videoUrl == null) || (TextUtils.isDigitsOnly(videoUrl)))
		{
			video.setThumbnail(jsonVideoItem.optString(UserOnlineMediaWrapper.COLUMN_THUMBNAIL_URL));
		}
		else
		{
			video.setThumbnail(String.format(HD_THUMBNAIL_URL, videoUrl));
		}
		
		// set thumbnail layout orientation
		video.setThumbnailOrientation(THUMB_LAYOUT_ORIENTATION_LANDSCAPE);

		return video;
	}
	
	/**
	 * Reads only the columns present in the cursor, since getColumnIndex gives -1 for absent ones,
	 * so partial projections are accepted. The cursor must already sit on a row.
	 */
	public static OnlineVideoSource getOnlineMediaItem(Cursor cursor)
	{
		OnlineVideoSource onlineVideo = new OnlineVideoSource();

		int c_mediaId = cursor.getColumnIndex(COLUMN_ONLINE_MEDIA_ID);
	    if(c_mediaId >= 0)
	    {
			int mediaId	= cursor.getInt(c_mediaId);
	    	onlineVideo.setMediaId(mediaId);
	    }
	    
	    int c_remoteId 	= cursor.getColumnIndex(COLUMN_REMOTE_ID);
	    if(c_remoteId >= 0)
	    {
			String remoteId	= cursor.getString(c_remoteId);
	    	onlineVideo.setId(remoteId);
	    }
	    
		int c_name 		= cursor.getColumnIndex(COLUMN_NAME);
	    if(c_name >= 0)
	    {
			String name	= cursor.getString(c_name);
	    	onlineVideo.setTitle(name);
	    }
	    
	    int c_description 	= cursor.getColumnIndex(COLUMN_DESCRIPTION);
	    if(c_description >= 0)
	    {
			String description	= cursor.getString(c_description);
	    	onlineVideo.setDescription(description);
	    }
		
	    int c_type 	= cursor.getColumnIndex(COLUMN_MEDIA_TYPE);
	    if(c_type >= 0)
	    {
			int type	= cursor.getInt(c_type);
	    	onlineVideo.setType(type);
	    }
	    
	    int c_length 	= cursor.getColumnIndex(COLUMN_LENGTH);
	    if(c_length >= 0)
	    {
	    	int length	= cursor.getInt(c_length);
	    	onlineVideo.setDuration(length);
	    }
	    
	    int c_url 		= cursor.getColumnIndex(COLUMN_URL);
	    if(c_url >= 0)
	    {
			String url	= cursor.getString(c_url);
			Resource res = createVideoResource(url);
			onlineVideo.setResource(res);
			
			// The thumbnail, and the orientation below, are set only when the URL column is
			// present, because the choice depends on the URL.
			int c_thumbnailUrl	= cursor.getColumnIndex(COLUMN_THUMBNAIL_URL);
			if(c_thumbnailUrl >= 0)
			{
				String thumnailUrl	= cursor.getString(c_thumbnailUrl);

				String videoUrl = getUrlParam(url,"v"); 
				if((videoUrl == null) || (TextUtils.isDigitsOnly(videoUrl)))
				{
					onlineVideo.setThumbnail(thumnailUrl);
				}
				else
				{
					onlineVideo.setThumbnail(String.format(HD_THUMBNAIL_URL, videoUrl));
				}
			}

	    	onlineVideo.setThumbnailOrientation(THUMB_LAYOUT_ORIENTATION_LANDSCAPE);
	    }
		
	    return onlineVideo;
	}

	/**
     * Take a URL that has the format of example: http://www.youtube.com/watch?v=t7UO_cjD4_E&feature=plcp
     * and return the value of the given query parameter
     * 
     * @param url
     * @param parameter
     * @return (string) value of the parameter or null if not exists or not well formed
     */
	protected static String getUrlParam(String url, String parameter) {
		// Without a '?', indexOf gives -1, so the whole URL is split as if it were the query
		// string. The url must not be null.
		String params = url.substring(url.indexOf("?") + 1);
		Map<String, String> paramsMap = new HashMap<String, String>();
		for (String param : params.split("&")) {
			int indexOfEquals = param.indexOf("=");
			// Pieces with no '=' are skipped; a repeated name keeps its last value because
			// HashMap.put overwrites.
			if (indexOfEquals != -1) {
				paramsMap.put(param.substring(0, indexOfEquals), param.substring(indexOfEquals + 1));
			}
		}
		return paramsMap.get(parameter);
	}
	
	/**
	 * Creates an object that can be used to stream video content.
	 */
	public static Resource createVideoResource(String url)
	{
		Uri uri = Uri.parse(url.replace("https://", "http://"));
		Resource res = new Resource();
		MediaObjectUtils.setResourceUri(res, uri);
		res.setProtocolInfo("http");
		res.setUsageInfo("com.selnolix.intent.cateogry.video.online");
		
		return res;
	}
}
