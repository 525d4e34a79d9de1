/*
 * Reads program guide rows from the epg content URI into EpgItem objects. start_sec and stop_sec
 * are stored in seconds. Queries divide millisecond times by 1000, and getEpgItem multiplies by
 * 1000 when reading them back. Most lookups open a cursor, convert row 0 with getEpgItem, then
 * close it. getEpgItemCursor instead returns an open cursor that the caller closes. Previous and
 * next navigation and the per-channel map of current programs are built from these pieces.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evravan.file.media.EpgItem;

import java.util.Hashtable;

public class EpgWrapper {
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_EPG_ID = "id";
	public static final String COLUMN_CHANNEL_ID = "linear_channel_id";
	public static final String COLUMN_MEDIA_ID = "media_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_TITLE_DELETED = "title_deleted";
	public static final String COLUMN_PLOT = "plot";
	public static final String COLUMN_IS_FAKED = "is_faked";
	public static final String COLUMN_CATEGORIES = "categories";
	public static final String COLUMN_START = "start_sec";
	public static final String COLUMN_END = "stop_sec";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	
	
	public final static Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/epg");
	
	public static EpgItem getCurrentEpgItem(Context context, int channelId)
	{
		return getCurrentEpgItem(context, channelId, System.currentTimeMillis());
	}
	
	/**
	 * Finds the program airing on the channel at the given time, or null when none covers it.
	 */
	public static EpgItem getCurrentEpgItem(Context context, int channelId, long timeInMillis)
	{
		Cursor c = getEpgItemCursor(context, channelId, timeInMillis);
		EpgItem item = getEpgItem(c, 0);
		if(c!=null) c.close();
		return item;
	}
	
	/**
	 * Converts one row, or returns null when the cursor is null or the row is out of range. A
	 * column absent from the cursor leaves that EpgItem field untouched, so partial projections
	 * work. The cursor's position is moved.
	 */
	public static EpgItem getEpgItem(Cursor c, int row)
	{
		EpgItem item = null;
		if (c != null && c.moveToPosition(row)) {
			item = new EpgItem();
			int column = -1;
			
			column = c.getColumnIndex(COLUMN_PLOT);
			if (column >= 0) {
				String description = c.getString(column);
				item.setDescription(description);
			}

			column = c.getColumnIndex(COLUMN_TITLE);
			if (column >= 0) {
				String title = c.getString(column);
				item.setTitle(title);
			}

			column = c.getColumnIndex(COLUMN_EPG_ID);
			if (column >= 0) {
				int epgId = c.getInt(column);
				item.setId(String.valueOf(epgId));
			}
			
			column = c.getColumnIndex(COLUMN_CHANNEL_ID);
			if (column >= 0) {
				int value = c.getInt(column);
				item.setChannelId(value);
			}
			
			column = c.getColumnIndex(COLUMN_MEDIA_ID);
			if (column >= 0) {
				int value = c.getInt(column);
				item.setMediaId(value);
			}
			
			column = c.getColumnIndex(COLUMN_START);
			if (column >= 0) {
				long value = c.getLong(column);
				// Seconds become milliseconds, for example 3600 becomes 3,600,000.
				item.setScheduledStartTime(value * 1000L);
			}
			
			column = c.getColumnIndex(COLUMN_END);
			if (column >= 0) {
				long value = c.getLong(column);
				item.setScheduledEndTime(value * 1000L);
			}
			
			column = c.getColumnIndex(COLUMN_THUMBNAIL);
			if (column >= 0) {
				String value = c.getString(column);
				item.setThumbnail(value);
			}
			
			column = c.getColumnIndex(COLUMN_CATEGORIES);
			if (column >= 0) {
				String categories = c.getString(column);
				item.setCategories(categories);
			}
			
			column = c.getColumnIndex(COLUMN_IS_FAKED);
			if (column >= 0) {
				int isFaked = c.getInt(column);
				// Only the value 1 counts as faked; any other value gives false.
				item.setIsFaked(isFaked == 1 ? true : false);
			}
		}
		
		return item;	
	}
	
	/**
	 * Matches programs on the channel that start at or before the time and end strictly after it.
	 * The latest start sorts first, so row 0 is the most recently started match. Example: 10,500
	 * ms becomes "10", so a 5–10 program fails stop>10 and a 10–20 program matches. The caller
	 * closes the cursor.
	 */
	public static Cursor getEpgItemCursor(Context context, int channelId, long timeInMillis)
	{
		Cursor c = null;
		String selection = COLUMN_CHANNEL_ID + "=? AND " +
						   COLUMN_START + "<=? AND " +
						   COLUMN_END + ">?";
		String[] selectionArgs = new String[]{String.valueOf(channelId), 
				String.valueOf(timeInMillis / 1000L), String.valueOf(timeInMillis / 1000L)};
		String sortBy = COLUMN_START + " DESC";
		
		c = context.getContentResolver().query(
				CONTENT_URI, 
				null, 
				selection, 
				selectionArgs, 
				sortBy);	
		
		return c;
	}
	
	public static EpgItem getEpgItem(Context context, int channelId, long timeInMillis)
	{
		Cursor c = getEpgItemCursor(context, channelId, timeInMillis);
		EpgItem item = getEpgItem(c, 0);
		if(c!=null) c.close();
		return item;
	}
	
	public static EpgItem getPlayedLinearProgram(Context context)
	{
		return getPlayedLinearProgram(context, System.currentTimeMillis());
	}
	
	/**
	 * Uses the channel id from ChannelsWrapper.getLocalDefaultChannelId.
	 */
	public static EpgItem getPlayedLinearProgram(Context context, long timeInMillis)
	{
		int channelId = ChannelsWrapper.getLocalDefaultChannelId(context);
		return getEpgItem(context, channelId, timeInMillis);
	}

	/**
	 * Runs a free-form query and converts only its first row, giving null when there are no rows.
	 */
	public static EpgItem getEpgItemForQuery(Context context, String where, String[] whereArgs, String sort) {
		final Cursor c = context.getContentResolver().query(
				CONTENT_URI, 
				null, 
				where, 
				whereArgs, 
				sort);
		EpgItem item = getEpgItem(c, 0);
		if(c != null) {
			c.close();
		}
		
		return item;
	}
	
	/*
	 * Returns the EpgItem scheduled before the specified one on the same channel,
	 * or the specified one itself if there is none.
	 */
	public static EpgItem getPreviousEpg(Context context, EpgItem previousEpg) {
		EpgItem previousResult = null;
		
		// Returns null when the input is null or its start time is not positive.
		if((previousEpg != null) && (previousEpg.getScheduledStartTime() > 0)) {
			final String selection = COLUMN_START + "<? AND " + COLUMN_CHANNEL_ID + "=?";
			final String[] selectionArgs = new String[]{String.valueOf(previousEpg.getScheduledStartTime() / 1000L),
					String.valueOf(previousEpg.getChannelId())};
			// LIMIT is appended to the sort string, and DESC picks the latest program that starts
			// before this one.
			final String sort = COLUMN_START + " DESC LIMIT 1";
			
			previousResult = EpgWrapper.getEpgItemForQuery(context, selection, selectionArgs, sort);
			if(previousResult == null) {
				previousResult = previousEpg;
			}
		}
		
		return previousResult;
	}
	
	/**
	 * Mirrors getPreviousEpg, finding the earliest-ending program that ends after this one on the
	 * same channel. Falls back to nextEpg itself, and returns null when nextEpg is null or its end
	 * time is not positive.
	 */
	public static EpgItem getNextEpg(Context context, EpgItem nextEpg) {
		EpgItem nextResult = null;
		
		if((nextEpg != null) && (nextEpg.getScheduledEndTime() > 0)) {
			final String selection = COLUMN_END + ">? AND " + COLUMN_CHANNEL_ID + "=?";
			final String[] selectionArgs = new String[]{String.valueOf(nextEpg.getScheduledEndTime() / 1000L),
					String.valueOf(nextEpg.getChannelId())};
			final String sort = COLUMN_END + " ASC LIMIT 1";
			
			nextResult = EpgWrapper.getEpgItemForQuery(context, selection, selectionArgs, sort);
			if(nextResult == null) {
				nextResult = nextEpg;
			}
		}
		
		return nextResult;
	}

	public static Hashtable<Integer, EpgItem> getCurrentEpgItemsMap(Context context)
	{
		return getCurrentEpgItemsMap(context, System.currentTimeMillis());
	}
	
	/**
	 * Maps channel id to the program airing at the time, across all channels. Returns null if the
	 * query returns null. Several rows for one channel leave whichever was read last, since no
	 * sort is given.
	 */
	public static Hashtable<Integer, EpgItem> getCurrentEpgItemsMap(Context context, long timeInMillis)
	{
		Hashtable<Integer, EpgItem> map = null;
		Cursor c = null;
		String selection = COLUMN_START + "<=? AND " +
						   COLUMN_END + ">?";
		String timeInSeconds = String.valueOf(timeInMillis / 1000L);
		String[] selectionArgs = new String[]{timeInSeconds, timeInSeconds};
		String sortOrder = null;
		c = context.getContentResolver().query(
				CONTENT_URI, 
				null, 
				selection, 
				selectionArgs, 
				sortOrder);	
		if (c != null) {
			map = new Hashtable<Integer, EpgItem>();
			int count = c.getCount();
			for(int i = 0; i < count; i++)
			{
				// i stays below getCount, so moveToPosition succeeds and epgItem is not null here.
				EpgItem epgItem = getEpgItem(c, i);
				map.put(epgItem.getChannelId(), epgItem);
			}
			c.close();
		}
		
		return map;
	}
	
}
