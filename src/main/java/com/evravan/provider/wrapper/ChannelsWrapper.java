/*
 * Reads video channels and channel categories from the content provider at CONTENT_URI. Each
 * channel row becomes a VideoChannel with an attached Resource, and each category row becomes a
 * ChannelGroup. Every list, map and lookup method builds a selection, runs a query, then hands
 * each row position to getVideoChannel(Cursor, int), which does all the column mapping. Category
 * rows have is_aggregator set to 1. Ordinary channels have 0 and point at their category through
 * parent_id, which the group methods use to attach channels to groups. The current channel comes
 * from a sticky broadcast, not from the provider.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evravan.file.media.ChannelGroup;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoChannel;
import com.evravan.util.ContentProviderUtils;
import com.evravan.util.MediaObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class ChannelsWrapper
{     
    /**
     * Single endpoint for every query here; rows are told apart only through selection clauses on
     * the columns below.
     */
    public static final Uri  CONTENT_URI = Uri.parse("content://com.evravan.cloud/channels");
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    /**
     * Distinct from the row key _id: this server channel id is what the id lookups, maps and
     * category keys use.
     */
    public static final String COLUMN_CHANNEL_ID = "id";
    public static final String COLUMN_PARENT_ID = "parent_id";
    /**
     * Lineup index: the sort key for every ordered query here, and the value matched by
     * getVideoChannelByServiceId and used as the DVB map key.
     */
    public static final String COLUMN_LINEUP_EVRAVAN = "lineup_evravan";
    public static final String COLUMN_CHANNEL_MEDIUM = "channel_medium";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_EXTRA = "extra";
    public static final String COLUMN_FACEBOOK_ID = "fb_id";
    /**
     * A value of 1 marks a category row read by getRawCategories and 0 an ordinary channel; the
     * channel list queries filter on 0.
     */
    public static final String COLUMN_IS_AGGREGATOR = "is_aggregator";
    public static final String COLUMN_LOCK_VIEWING_HOURS = "lock_viewing_hours";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_SOURCE_TYPE = "source_type";
    public static final String COLUMN_THUMBNAIL = "thumbnail";
    public static final String COLUMN_ASPECT_RATIO = "aspect_ratio";
    public static final String COLUMN_MIN_BITRATE = "min_bitrate";
    public static final String COLUMN_MAX_BITRATE = "max_bitrate"; 
    /**
     * Rows holding 1 are read by getServerDefaultChannelId; getVideoChannel treats any non-zero
     * value as true.
     */
    public static final String COLUMN_DEFAULT_CHANNEL = "operator_default";
    public static final String COLUMN_PG_RATING = "pg_rating";
    public static final String COLUMN_CHANNEL_TYPE = "channel_type";
    /**
     * Both archive columns are read as longs and multiplied by 1000 before being set on the
     * channel.
     */
    public static final String COLUMN_ARCHIVE_PERIOD = "archive_period";
    public static final String COLUMN_ARCHIVE_MIN_TIMESHIFT = "archive_min_timeshift";
    
    /**
     * Rating codes stored in pg_rating; getAdultsOnlyChannelIds matches only PG_RATING_NC_17 (4).
     */
    public static final int PG_RATING_G = 0;
    public static final int PG_RATING_PG = 1;
    public static final int PG_RATING_PG13 = 2;
    public static final int PG_RATING_R = 3;    
    public static final int PG_RATING_NC_17 = 4;
    public static final int PG_RATING_NONE = -1;      
    
    /**
     * Values of channel_type; every list and group query here asks for CHANNEL_TYPE_TV only.
     */
    public static final int CHANNEL_TYPE_TV = 0;
    public static final int CHANNEL_TYPE_RADIO = 1;       
    
    /**
     * Values of channel_medium, used to split channels into the IPTV and DVB-T queries.
     */
    public static final int CHANNEL_MEDIUM_DVBT = 0;
    public static final int CHANNEL_MEDIUM_IPTV = 1;           

	/**
	 * Maps the row at position to a new VideoChannel. It returns null when the cursor is null or
	 * moveToPosition fails, for example position 0 on an empty result. The cursor is left on that
	 * position, so loop callers pass c.getPosition() to stay on the row they are iterating. The
	 * source column feeds both the channel's source string and the Resource URI.
	 */
	public static VideoChannel getVideoChannel(Cursor c, int position)
	{
		VideoChannel VideoChannel = null;
		if(c != null && c.moveToPosition(position))
		{
			VideoChannel = new VideoChannel();
			
			String channelName = c.getString(c.getColumnIndex(COLUMN_NAME));
			VideoChannel.setChannelName(channelName);
			
			String url = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL));
			VideoChannel.setIcon(url);
			
			int channelId = c.getInt(c.getColumnIndex(COLUMN_CHANNEL_ID));
			VideoChannel.setChannelId(channelId);
			
			String source = c.getString(c.getColumnIndex(COLUMN_SOURCE));
			VideoChannel.setSource(source);

			int lineupIndex = c.getInt(c.getColumnIndex(COLUMN_LINEUP_EVRAVAN));
			VideoChannel.setChannelLineupIndex(lineupIndex);			
			
			String extra = c.getString(c.getColumnIndex(COLUMN_EXTRA));	
			VideoChannel.setChannelExtra(extra);
			
			String fbId = c.getString(c.getColumnIndex(COLUMN_FACEBOOK_ID));
			VideoChannel.setFbId(fbId);
			
			int channel_type = c.getInt(c.getColumnIndex(COLUMN_CHANNEL_TYPE));	
			VideoChannel.setType(channel_type);
			
			int pg_rating = c.getInt(c.getColumnIndex(COLUMN_PG_RATING));	
			VideoChannel.setPgRating(pg_rating);
			
            int parent_id = c.getInt(c.getColumnIndex(COLUMN_PARENT_ID));    
            // Stored as a string because the group methods look the category up in a map keyed by
            // the category's id column read as a string, so parent 12 must become "12".
            VideoChannel.setParentId(String.valueOf(parent_id));
            
            long archivePeriod = c.getLong(c.getColumnIndex(COLUMN_ARCHIVE_PERIOD));
            // Scaled by 1000: a stored 7200 is set as 7200000.
            VideoChannel.setArchivePeriod(archivePeriod * 1000);
            
            long archiveMinTimeshift = c.getLong(c.getColumnIndex(COLUMN_ARCHIVE_MIN_TIMESHIFT));
            VideoChannel.setArchiveMinTimeshift(archiveMinTimeshift * 1000);
            
            // The Resource is attached first and then filled; the setters below mutate that same
            // object.
            Resource res = new Resource();
            VideoChannel.setResource(res);
            
            res.setUsageInfo("com.selnolix.intent.cateogry.video.linear");
            
            int medium = c.getInt(c.getColumnIndex(COLUMN_CHANNEL_MEDIUM));
            res.setMedium(medium);           
           
            String uriString = c.getString(c.getColumnIndex(COLUMN_SOURCE));
            if(!TextUtils.isEmpty(uriString))
            {
                Uri uri = Uri.parse(uriString);
                MediaObjectUtils.setResourceUri(res, uri);   
                res.setProtocolInfo(uri.getScheme());
            }
            
            String sourceType = c.getString(c.getColumnIndex(COLUMN_SOURCE_TYPE));
            res.setProtocolType(sourceType);
            
            int minBitrate = c.getInt(c.getColumnIndex(COLUMN_MIN_BITRATE));
            res.setMinBitrate(minBitrate);
            
            int maxBitrate = c.getInt(c.getColumnIndex(COLUMN_MAX_BITRATE));
            res.setMaxBitrate(maxBitrate);
            
            int aspectRatio = c.getInt(c.getColumnIndex(COLUMN_ASPECT_RATIO));
            res.setAspectRatio(aspectRatio);
            
            // BooleanUtils.toBoolean(int) turns any non-zero stored value into true and 0 into
            // false.
            boolean isOpeDefault = BooleanUtils.toBoolean(c.getInt(c.getColumnIndex(COLUMN_DEFAULT_CHANNEL)));
            VideoChannel.setOperatorDefault(isOpeDefault);		
		}	
		
		return VideoChannel;			
	}         
	
	/**
	 * Finds the first channel whose source column equals the URI's string form exactly. It returns
	 * null when the query gives no cursor or nothing matches.
	 */
	public static VideoChannel getVideoChannel(Context context, Uri uri)
	{	
		VideoChannel VideoChannel = null; 		

		Cursor c = context.getContentResolver().query(CONTENT_URI, null, COLUMN_SOURCE+"=?", new String[]{uri.toString()}, null);	
		if(c != null)
		{
			VideoChannel = getVideoChannel(c, 0);
			// Closed only after getVideoChannel has copied the row into the object.
			c.close();
		}		

		return VideoChannel;
	}       	
	
	/**
	 * Returns the channel id of the first row flagged operator default. It returns 0 when the
	 * query gives no cursor or no row is flagged. The projection has only the id column, so
	 * getInt(0) reads it.
	 */
	public static int getServerDefaultChannelId(Context context)
	{
		int channel_id = 0;
		Cursor c = context.getContentResolver().query(CONTENT_URI,           
				                                      new String[]{COLUMN_CHANNEL_ID}, 
				                                      COLUMN_DEFAULT_CHANNEL+"=?", 
				                                      new String[]{String.valueOf(1)}, 
				                                      null);
		if(c != null)
		{
		    // retrieve only the first
			if(c.moveToFirst())
			    channel_id = c.getInt(0);
		  
			c.close();
		}
		
		return channel_id; 		
	}
	
	
     /**
      * Registering a null receiver registers nothing and just returns the last sticky broadcast
      * for the action, or null if none was sent. The extra falls back to -1, so -1 means no known
      * local default.
      */
     public static int getLocalDefaultChannelId(Context context)
     {
         int channelId = -1;
  
         Intent intent = context.registerReceiver(null, new IntentFilter("com.evravan.videomanager.ACTION_DEFAULT_CHANNEL_CHANGED"));   
         if(intent != null)
         {
             channelId = intent.getIntExtra("com.evravan.videomanager.EXTRA_CHANNEL_ID", -1);         
         }
                  
         return channelId;        
     }
	
	/**
	 * Returns one map entry per matching row, keyed by the channel id column when channelId is
	 * true and by the lineup index otherwise. Rows sharing a key overwrite each other, so the last
	 * row read wins. Returns null when the query gives no cursor and an empty table when no rows
	 * match.
	 */
	public static Hashtable<Integer, VideoChannel> getVideoChannelsMap(Context context, 
																		String selection, 
																		String[] selectionArgs,
																		boolean channelId)
	{
		Hashtable<Integer, VideoChannel> VideoChannels = null; 

		Cursor c = context.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);	

		if(c != null)
		{
			VideoChannels = new Hashtable<Integer, VideoChannel>();

			while(c.moveToNext())
			{
				int key;
				if(channelId)
				{
					key = c.getInt(c.getColumnIndex(COLUMN_CHANNEL_ID));
				}
				else
				{
					key = c.getInt(c.getColumnIndex(COLUMN_LINEUP_EVRAVAN));
				}

				// getVideoChannel moves to the position it is given, which is the current one, so
				// the loop's place in the cursor does not change.
				VideoChannel iptvChannel = getVideoChannel(c, c.getPosition());					
				VideoChannels.put(key, iptvChannel);
			}
			c.close();
		}					
	
		return VideoChannels;
	}
	
	public static VideoChannel[] getVideoChannels(Context context, 
			                                      String selection, 
			                                      String[] selectionArgs)
	{
		// Defaults the order to ascending lineup index, so channels come back in lineup order.
		return getVideoChannels(context, selection, selectionArgs, COLUMN_LINEUP_EVRAVAN + " ASC");
	}
	
	/**
	 * Returns an array sized to the row count and filled in row order, or null when the query
	 * gives no cursor. An empty result gives a zero-length array, not null.
	 */
	public static VideoChannel[] getVideoChannels(Context context, 
	                                               String selection, 
	                                               String[] selectionArgs, 
	                                               String orderby)
	{
		VideoChannel[] VideoChannels = null; 

		Cursor c = context.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, orderby);	

		if(c != null)
		{
			VideoChannels = new VideoChannel[c.getCount()];

			for(int index = 0; index < VideoChannels.length; index++)
			{					
				VideoChannels[index] = getVideoChannel(c, index);
			}					
			
			c.close();
		}					
	
		return VideoChannels;
	}    
    
	 /**
	  * Returns the first row whose channel id equals server_id, or null. A null cursor needs no
	  * check before mapping because getVideoChannel returns null for it.
	  */
	 public static VideoChannel getVideoChannelByServerId(Context context, int server_id)
	 {
		 Cursor cursor = context.getContentResolver().query(ChannelsWrapper.CONTENT_URI,
                                                             null,
                                                             ChannelsWrapper.COLUMN_CHANNEL_ID+"=?",
                                                             new String[]{ String.valueOf(server_id) },
                                                             null);
		
		 VideoChannel channel = getVideoChannel(cursor, 0);
		 if(cursor != null)    
			 cursor.close();
		
		 return channel;
	 } 
	 
	 /**
	  * Same as the server id lookup but matches the lineup column, so service_id is compared with
	  * lineup indexes.
	  */
	 public static VideoChannel getVideoChannelByServiceId(Context context, int service_id)
	 {
		 Cursor cursor = context.getContentResolver().query(ChannelsWrapper.CONTENT_URI,
                                                             null,
                                                             ChannelsWrapper.COLUMN_LINEUP_EVRAVAN+"=?",
                                                             new String[]{ String.valueOf(service_id) },
                                                             null);

		 VideoChannel channel = getVideoChannel(cursor, 0);
		 if(cursor != null)
			 cursor.close();
	
		 return channel;
	 }	  
	 
     /**
      * Combines the sticky broadcast with the provider. A local default id of 0 or more is looked
      * up by channel id. The -1 fallback, or any negative id, skips the query and returns null.
      */
     public static VideoChannel getCurrentVideoChannel(Context context)
     {
         int channelId = getLocalDefaultChannelId(context);
     
         VideoChannel channel = null;
     
         if(channelId >= 0)
         {
             Cursor cursor = context.getContentResolver().query(ChannelsWrapper.CONTENT_URI,
                                                                 null,
                                                                 ChannelsWrapper.COLUMN_CHANNEL_ID+"=?",
                                                                 new String[]{ String.valueOf(channelId) },
                                                                 null);
     
             channel = getVideoChannel(cursor, 0);
             if(cursor != null)
                 cursor.close();        
         }
     
         return channel;
     }	       

	
	 /**
	  * TV channels of any medium, excluding category rows, in ascending lineup order.
	  */
	 public static VideoChannel[] getAllVideoChannelsArray(Context context)
     {
         String where = ChannelsWrapper.COLUMN_CHANNEL_TYPE  + "=? AND " + 
                        ChannelsWrapper.COLUMN_IS_AGGREGATOR + "=?";
         
         String[] whereArgs = new String[]{ String.valueOf(ChannelsWrapper.CHANNEL_TYPE_TV), 
                                                   String.valueOf(0)
                                                 };                             
         
         VideoChannel[] channels = getVideoChannels(context, where, whereArgs);
         
         return channels;     
     }	
    
	
	 /**
	  * Narrows the channel query to the IPTV medium (1), with the same ordering and null rules as
	  * getVideoChannels.
	  */
	 public static VideoChannel[] getIptvVideoChannelsArray(Context context)
 	{
 		VideoChannel[] channels = null;
 		
 		String where = ChannelsWrapper.COLUMN_CHANNEL_TYPE + "=? AND " +
 					   ChannelsWrapper.COLUMN_CHANNEL_MEDIUM + "=?  AND " +
 					   ChannelsWrapper.COLUMN_IS_AGGREGATOR + "=?";
 		
 		String[] whereArgs = new String[]{ String.valueOf(ChannelsWrapper.CHANNEL_TYPE_TV),
 				                           String.valueOf(ChannelsWrapper.CHANNEL_MEDIUM_IPTV),
 				                           String.valueOf(0)
 			                             };
 								
 		channels = getVideoChannels(context, where, whereArgs);
 		
 		return channels;
 	} 	 
	  	 

	/**
	 * DVB-T medium (0) counterpart of the IPTV query.
	 */
	public static VideoChannel[] getDvbVideoChannelsArray(Context context)
	{
		VideoChannel[] channels = null;
		
		String where = ChannelsWrapper.COLUMN_CHANNEL_TYPE + "=? AND " +
				           ChannelsWrapper.COLUMN_CHANNEL_MEDIUM + "=? AND " +
				           ChannelsWrapper.COLUMN_IS_AGGREGATOR + "=?";
		
		String[] whereArgs = new String[]{ String.valueOf(ChannelsWrapper.CHANNEL_TYPE_TV),
				                                String.valueOf(ChannelsWrapper.CHANNEL_MEDIUM_DVBT),
				                                String.valueOf(0)
			                              };
								
		channels = getVideoChannels(context, where, whereArgs);
		
		return channels;
	} 	
	
	/**
	 * Arrays.asList wraps the array in a fixed-size list backed by it, so add and remove throw; a
	 * null array stays null.
	 */
	public static List<VideoChannel> getDvbVideoChannelsList(Context context)
	{
		VideoChannel[] channels = getDvbVideoChannelsArray(context);	
		return channels != null ? Arrays.asList(channels) : null;
	}	
	

	/**
	 * Keyed by lineup index (channelId false), so two DVB-T channels with the same lineup index
	 * leave only the later one.
	 */
	public static Hashtable<Integer, VideoChannel> getDvbVideoChannelsMap(Context context)
	{
		Hashtable<Integer, VideoChannel> channels = null;
		
		String where = ChannelsWrapper.COLUMN_CHANNEL_TYPE + "=? AND " +
				       ChannelsWrapper.COLUMN_CHANNEL_MEDIUM + "=? AND " +
				       ChannelsWrapper.COLUMN_IS_AGGREGATOR + "=?";
		
		String[] whereArgs = new String[]{ String.valueOf(ChannelsWrapper.CHANNEL_TYPE_TV),
				                           String.valueOf(ChannelsWrapper.CHANNEL_MEDIUM_DVBT),
				                           String.valueOf(0)
			                             };
		
		channels = getVideoChannelsMap(context, where, whereArgs, false);
		
		return channels;
	}
	 

	/**
	 * With no selection, radio channels and category rows are included too, all keyed by channel
	 * id.
	 */
	public static Hashtable<Integer, VideoChannel> getAllVideoChannelsMap(Context context)
	{
		Hashtable<Integer, VideoChannel> channels = null;
		
		String where = null;
		String[] whereArgs = null;
		
		channels = getVideoChannelsMap(context, where, whereArgs, true);
		
		return channels;
	}
	
	/**
	 * Maps channel id to lineup index for every row, categories included. Unlike the other map
	 * methods, it returns an empty map rather than null when the query gives no cursor.
	 */
	public static HashMap<Integer, Integer> getVideoChannelsLineupMap(Context context)
	{
		HashMap <Integer, Integer> channelsLineup = new HashMap<Integer, Integer>();
		Cursor c = context.getContentResolver().query(CONTENT_URI, 
				                                      null, 
				                                      null, 
				                                      null, 
				                                      null);
		if(c != null)
		{
			while(c.moveToNext())
			{
				int id = c.getInt(c.getColumnIndex(COLUMN_CHANNEL_ID));
				int lineup = c.getInt(c.getColumnIndex(COLUMN_LINEUP_EVRAVAN));
				
				channelsLineup.put(id, lineup);
			}	
			
			c.close();
		}
		return channelsLineup;
	}		    
	
	public static VideoChannel getVideoChannelByUri(Context context, Uri uri)
	{
		VideoChannel channel = null;
		if(uri != null)
		{
			Cursor c = context.getContentResolver().query(CONTENT_URI, null, COLUMN_SOURCE + "=?", new String[]{uri.toString()}, null);	
	
			if(c != null)
			{
				channel = getVideoChannel(c, 0);
				c.close();
			}		
		}
		return channel;
	}	
	

    /**
     * Builds the category tree in three steps. It loads all TV categories in lineup order, then
     * fetches non-category TV channels whose parent_id is among those category ids, then drops
     * categories that got no channel. For example, with categories 10 and 20 and channels only
     * under 10, one group comes back. Returns null when there are no categories or the category
     * query gives no cursor.
     */
    public static ChannelGroup[] getAllVideoChannelsGroupsArray(Context context)
    {
        ChannelGroup[] channelGroups = null;
        
        Map<String, ChannelGroup> groups = getRawCategories(context, false);

        if(groups != null && !groups.isEmpty())
        {
            String where = ChannelsWrapper.COLUMN_CHANNEL_TYPE + "=? AND " +
                           ChannelsWrapper.COLUMN_IS_AGGREGATOR + "=?";
                           
            String[] whereArgs = new String[]{ String.valueOf(CHANNEL_TYPE_TV),
                                                      String.valueOf(0)
                                                    };
            
            // The category ids become the IN list for parent_id, so only channels under a loaded
            // category are returned.
            String[] groupsIndices = new String[groups.size()];
            
            groups.keySet().toArray(groupsIndices);    
            
            // Channels arrive in ascending lineup order, so each group receives its channels in
            // that order.
            Cursor c = ContentProviderUtils.inQuery(context, 
                                                    CONTENT_URI, 
                                                    null, 
                                                    COLUMN_PARENT_ID, 
                                                    groupsIndices, 
                                                    where, 
                                                    whereArgs, 
                                                    COLUMN_LINEUP_EVRAVAN + " ASC", 
                                                    true);
            
            if(c != null)
            {
                while(c.moveToNext())
                {
                    VideoChannel channel = getVideoChannel(c, c.getPosition());
                    String parentId = channel.getParentId();
        
                    ChannelGroup group = groups.get(parentId);
                    group.add(channel);
                }    
                
                c.close();
            }
            
            // values() is a live view of the map, so iterator.remove() below deletes the category
            // from groups itself, and groups.size() afterwards counts only the kept ones.
            Collection<ChannelGroup> groupsCollection = groups.values();          
            
            Iterator<ChannelGroup> iterator = groupsCollection.iterator();
            
            // remove empty groups (without available channels)
            while(iterator.hasNext())
            {
                ChannelGroup group = iterator.next();
                
                if(group.getGroupChannels().isEmpty())
                {
                    iterator.remove();
                }
            }
            
            channelGroups = new ChannelGroup[groups.size()];   
            
            // The LinkedHashMap iteration order keeps the categories in lineup order in the
            // returned array.
            groupsCollection.toArray(channelGroups);
        }
        
        return channelGroups;
    }	     	

	
	/**
	 * Works like getAllVideoChannelsGroupsArray but attaches only IPTV channels. Categories are
	 * loaded without the IPTV filter, so those holding only DVB-T channels end up empty and are
	 * dropped.
	 */
	public static ChannelGroup[] getIptvVideoChannelsGroupsArray(Context context)
	{
		ChannelGroup[] channelGroups = null;
		
		Map<String, ChannelGroup> groups = getRawCategories(context, false);

		if(groups != null && !groups.isEmpty())
		{
			String where = ChannelsWrapper.COLUMN_CHANNEL_TYPE + "=? AND " + 
			               ChannelsWrapper.COLUMN_CHANNEL_MEDIUM + "=?  AND " +
			               ChannelsWrapper.COLUMN_IS_AGGREGATOR + "=?";
			               
			String[] whereArgs = new String[]{ String.valueOf(CHANNEL_TYPE_TV), 
					                           String.valueOf(CHANNEL_MEDIUM_IPTV),
					                           String.valueOf(0)
				                             };
			
			String[] groupsIndices = new String[groups.size()];
			
			groups.keySet().toArray(groupsIndices);    
			
			Cursor c = ContentProviderUtils.inQuery(context, 
					                                CONTENT_URI, 
					                                null, 
					                                COLUMN_PARENT_ID, 
					                                groupsIndices, 
					                                where, 
					                                whereArgs, 
					                                COLUMN_LINEUP_EVRAVAN + " ASC", 
					                                true);
			if(c != null)
			{
				while(c.moveToNext())
				{
					VideoChannel channel = getVideoChannel(c, c.getPosition());
					String parentId = channel.getParentId();
		
					ChannelGroup group = groups.get(parentId);
					group.add(channel);
				}	
				
				c.close();
			}
			
			Collection<ChannelGroup> groupsCollection = groups.values();          
			
			Iterator<ChannelGroup> iterator = groupsCollection.iterator();
			
			// remove empty categories (without available channels)
			while(iterator.hasNext())
			{
				ChannelGroup group = iterator.next();
				
				if(group.getGroupChannels().isEmpty())
				{
					iterator.remove();
				}
			}
			
			channelGroups = new ChannelGroup[groups.size()];	
			
			groupsCollection.toArray(channelGroups);
		}
		
		return channelGroups;
	}	

	/**
	 * Reads category rows (is_aggregator 1, TV type, and the IPTV medium only when iptvOnly is
	 * set) in ascending lineup order. They go into a LinkedHashMap keyed by the id column as a
	 * string, so iteration follows lineup order. A repeated id replaces the group but keeps its
	 * first position. Returns null when the query gives no cursor and an empty map when no rows
	 * match.
	 */
	private static Map<String, ChannelGroup> getRawCategories(Context context, boolean iptvOnly)
	{
		LinkedHashMap <String, ChannelGroup> categories = null;
		
		String selection;
        String[] selectionArgs;
        if(iptvOnly)
        {
            selection = COLUMN_IS_AGGREGATOR + "=? AND " + 
                        COLUMN_CHANNEL_TYPE + "=? AND " + 
                        COLUMN_CHANNEL_MEDIUM + "=?";
            
            selectionArgs = new String[]{String.valueOf(1), 
                                         String.valueOf(CHANNEL_TYPE_TV), 
                                         String.valueOf(CHANNEL_MEDIUM_IPTV)};
        }
        else
        {
            selection = COLUMN_IS_AGGREGATOR + "=? AND " + 
                        COLUMN_CHANNEL_TYPE + "=?";
            
            selectionArgs = new String[]{String.valueOf(1), 
                                         String.valueOf(CHANNEL_TYPE_TV)};            
        }
        
		Cursor c = context.getContentResolver().query(ChannelsWrapper.CONTENT_URI,
														null, 
														selection, 
														selectionArgs, 
														ChannelsWrapper.COLUMN_LINEUP_EVRAVAN + " ASC");
		
		if(c != null)
		{
			categories = new LinkedHashMap <String, ChannelGroup>();
			while(c.moveToNext())
			{
				ChannelGroup category = new ChannelGroup();
				
				String thumbUrl = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL));
				category.setIcon(thumbUrl);
				
				String name = c.getString(c.getColumnIndex(COLUMN_NAME));
				category.setTitle(name);
				
				String id = c.getString(c.getColumnIndex(COLUMN_CHANNEL_ID));
				category.setId(id);
				
				int pg_rating = c.getInt(c.getColumnIndex(COLUMN_PG_RATING));	
				category.setPgRating(pg_rating);
				
				Resource res = new Resource();
				category.setResource(res);
				
				String source = c.getString(c.getColumnIndex(COLUMN_SOURCE));
				
				// URI and protocol type are set only when present, leaving those Resource fields
				// untouched otherwise.
				if(!TextUtils.isEmpty(source))
				{
					MediaObjectUtils.setResourceUri(res, Uri.parse(source));
				}
				
				String sourceType = c.getString(c.getColumnIndex(COLUMN_SOURCE_TYPE));
				if(!TextUtils.isEmpty(sourceType))
				{
					res.setProtocolType(sourceType);	
				}				
				
				categories.put(category.getId(), category);
			}
			c.close();
		}					
	
		return categories;
	}		

    /**
     * Collects the channel id of each row rated NC_17 (4); any other rating, PG_RATING_NONE
     * included, is left out. An empty list comes back when the query gives no cursor.
     */
    public static List<Integer> getAdultsOnlyChannelIds(Context context)
    {
        List<Integer> retIds = new ArrayList<Integer>();
        
        String selection =  ChannelsWrapper.COLUMN_PG_RATING + "=?";
        String[] selectionArgs = new String[] {String.valueOf(ChannelsWrapper.PG_RATING_NC_17)};
        
        Cursor cursor = context.getContentResolver().query(ChannelsWrapper.CONTENT_URI, 
                                                             new String[] {ChannelsWrapper.COLUMN_CHANNEL_ID}, 
                                                             selection, 
                                                             selectionArgs, 
                                                             null);
        
        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                retIds.add(cursor.getInt(cursor.getColumnIndex(ChannelsWrapper.COLUMN_CHANNEL_ID)));
            }
            
            cursor.close();
        }
        
        return retIds;
    }
	
}
