package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnolix.provider.structs.MediaFeedback;
import com.evravan.file.media.EpgItem;
import com.evravan.file.media.MediaObject;
import com.evravan.file.media.Movie;
import com.evravan.file.media.Rating;

/**
 * Source: 'media_feedbacks' table.
 */
public class MediaFeedbacksWrapper {
	
	// General column names.
	public static final String COLUMN_GENERATED_RATING = "rating";
	public static final String COLUMN_GENERATED_RATING_COUNT = "rating_count";
	public static final String COLUMN_EVRAVAN_DISLIKES = "dislikes";
	public static final String COLUMN_EVRAVAN_LIKES = "likes";
	public static final String COLUMN_FACEBOOK_LIKES = "fb_likes";
	public static final String COLUMN_MEDIA_ID = "media_id";
	public static final String COLUMN_RATING_SOURCES = "rating_sources";

	// Static members.
	public static final String MEDIA_FEEDBACKS_TABLE_NAME = "media_feedbacks.";
	
	// Content URIs & MIME types.
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/media_feedbacks");
	
	/**
	 * Gets a MediaFeedback from the cursor, if possible, otherwise null. 
	 * Note: cursor is not closed inside this method.
	 * @param c A cursor with media_feedbacks data.
	 * @param position The current row position to be read.
	 * @return A MediaFeedback from the cursor, or null.
	 */
	public static MediaFeedback getMediaFeedback(Cursor c, int position) {
		MediaFeedback res = null;
		
		// Every column is optional. A column missing from the cursor leaves that field at its
		// default in the new MediaFeedback.
		if(c != null && c.moveToPosition(position)) {
			res = new MediaFeedback();
			int myCIndex;
			
			myCIndex = c.getColumnIndex(COLUMN_GENERATED_RATING);
			if(myCIndex >= 0) {
				// The value is read as a float and then widened to double, so it keeps only float
				// precision.
				double curData = c.getFloat(myCIndex);
				res.generatedRating = curData;
			}
			
			myCIndex = c.getColumnIndex(COLUMN_GENERATED_RATING_COUNT);
			if(myCIndex >= 0) {
				int curData = c.getInt(myCIndex);
				res.generatedCount = curData;
			}
			
			myCIndex = c.getColumnIndex(COLUMN_EVRAVAN_DISLIKES);
			if(myCIndex >= 0) {
				int curData = c.getInt(myCIndex);
				res.dislikes = curData;
			}
			
			myCIndex = c.getColumnIndex(COLUMN_EVRAVAN_LIKES);
			if(myCIndex >= 0) {
				int curData = c.getInt(myCIndex);
				res.likes = curData;
			}
			
			myCIndex = c.getColumnIndex(COLUMN_FACEBOOK_LIKES);
			if(myCIndex >= 0) {
				// Facebook likes are read as a long, while the app's own likes and dislikes are
				// ints.
				long curData = c.getLong(myCIndex);
				res.fbLikes = curData;
			}
			
			myCIndex = c.getColumnIndex(COLUMN_MEDIA_ID);
			if(myCIndex >= 0) {
				int curData = c.getInt(myCIndex);
				res.mediaId = curData;
			}
			
			myCIndex = c.getColumnIndex(COLUMN_RATING_SOURCES);
			if(myCIndex >= 0) {
				String curData = c.getString(myCIndex);
				res.ratingSources = Rating.parseRating(curData);
			}
		}
		
		return res;
	}
	
	/**
	 * Gets the media feedback of the given media from the content provider.
	 * @param ctx A context to work in.
	 * @param mediaId The media ID.
	 * @return The MediaFeedback, or null if not found. 
	 */
	public static MediaFeedback getMediaFeedback(Context ctx, int mediaId) {
		MediaFeedback res = null;
		final String MEDIA_FEEDBACKS_WHERE = COLUMN_MEDIA_ID + "=?";
		final String[] MEDIA_FEEDBACKS_WHERE_ARGS = new String[] {String.valueOf(mediaId)};
		
		// Get the known media feedbacks's extended info from local storage.
        Cursor c = ctx.getContentResolver().query(CONTENT_URI,
    			null,
    			MEDIA_FEEDBACKS_WHERE,
    			MEDIA_FEEDBACKS_WHERE_ARGS, null);
        
        if(c != null) {
        	// Only the first row is read, so a media with several feedback rows yields just one.
        	// No rows gives null.
        	res = getMediaFeedback(c, 0);
        	c.close();
        }
        
        return res;
	}
	
	/**
	 * Loads the media feedback of the given media and sets its likes data on the media object.
	 * @param ctx A context to work in.
	 * @param md The media object to fill.
	 * @param mediaId The media ID.
	 * @return True if the likes data was set.
	 */
	public static boolean setLikesData(Context ctx, MediaObject md, int mediaId) {
		MediaFeedback fb = getMediaFeedback(ctx, mediaId);
		return setLikesData(md, fb);
	}
	
	/**
	 * Sets the likes data of the feedback on the media object (Movie or EpgItem).
	 * @param md The media object to fill.
	 * @param fb The media feedback.
	 * @return True if the likes data was set.
	 */
	public static boolean setLikesData(MediaObject md, MediaFeedback fb) {
		// A null feedback, or a media object that is neither a Movie nor an EpgItem, returns false
		// and changes nothing.
		if(fb != null) {
			if(md instanceof Movie) {
				((Movie)md).setGeneratedRating(fb.generatedRating);
				((Movie)md).setRatingSources(fb.ratingSources);
				((Movie)md).setEvravanDislikes(fb.dislikes);
				((Movie)md).setEvravanLikes(fb.likes);
				((Movie)md).setFbLikes(fb.fbLikes);
				return true;
			}
			else if(md instanceof EpgItem) {
				((EpgItem)md).setGeneralDislikes(fb.dislikes);
				((EpgItem)md).setGeneralLikes(fb.likes);
				return true;
			}
		}
		
		return false;
	}
}
