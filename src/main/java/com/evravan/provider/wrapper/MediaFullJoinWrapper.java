/*
 * Defines the projections and content URIs for a joined view of media and media_feedbacks rows,
 * and maps one cursor row of it into a Movie. ALL_COLUMNS and HISTORY_ALL_COLUMNS rename
 * table-qualified columns to flat aliases, and getMovie looks those aliases up by name, so each
 * alias string must match between the projection and the reader. Because getMovie sets a field
 * only when its column is present, a cursor that carries only some of these aliases yields a Movie
 * with only those fields filled in.
 */
package com.evravan.provider.wrapper;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.selnolix.util.JsonUtils;
import com.evravan.file.media.Actor;
import com.evravan.file.media.Movie;
import com.evravan.file.media.Rating;
import com.evravan.file.media.VideoItem;

/**
 * Source: 'media_full_join' view.
 */
public class MediaFullJoinWrapper {
	public static final String COLUMN_ID = BaseColumns._ID; // cursor abstraction
	/**
	 * media.id is projected twice: here as _id, and again below as media_lib_id, which is the
	 * alias getMovie reads for the media ID.
	 */
	public static final String PROJECTION_COLUMN_ID = "media.id AS " + COLUMN_ID;
	/**
	 * Several aliases differ from the raw column names (episode→media_episode, cast→media_cast,
	 * season→media_season, rating→generated_rating), so getMovie must ask for the alias, not the
	 * table column. The order of entries does not matter to getMovie, because it looks columns up
	 * by name.
	 */
	public static final String[] ALL_COLUMNS = new String[] {
		PROJECTION_COLUMN_ID,
		// ---------------------- columns from media table --------------------------------------------------
		"media.group_order AS group_order",
		"media.id AS media_lib_id",
		"media.base_media_id AS base_media_id",
		"media.root_parent_id AS root_parent_id",
		"media.trailer AS trailer",
		"media.trailer_type AS trailer_type",
		"media.media_type AS media_type",
		"media.aggregator_type AS aggregator_type",
		"media.episode AS media_episode",
		"media.pg_rating AS pg_rating",
		"media.plot AS plot",
		"media.display_name AS display_name",
		"media.languages AS languages",
		"media.thumbnail AS thumbnail",
		"media.cast AS media_cast",
		"media.season AS media_season",
		"media.imdb_id AS imdb_id",
		"media.name AS name",
		"media.release_date AS release_date",
		"media.length AS length",
		"media.images AS images",
		"media.categories AS categories",
		"media.year AS year",
		"media.directors AS directors",
		"media.parent_id AS parent_id",
		// ---------------------- columns from media_feedbacks table -----------------------------------------
		"media_feedbacks.rating AS generated_rating", 
		"media_feedbacks.rating_sources AS rating_sources", 
		"media_feedbacks.fb_likes AS fb_likes"
	};
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/media_full_join");
	
	/**
	 * Joined view URI whose name adds user_view_history to the media join.
	 */
	public static final Uri HISTORY_CONTENT_URI = 
			Uri.parse("content://com.evravan.cloud/media_full_user_view_hist_join");

	/**
	 * Repeats every ALL_COLUMNS entry and adds three history_ aliases from user_view_history, none
	 * of which getMovie reads.
	 */
	public static final String[] HISTORY_ALL_COLUMNS = new String[] {
		PROJECTION_COLUMN_ID,
		// ---------------------- columns from media table ------------------------------------------------------
		"media.group_order AS group_order",
		"media.id AS media_lib_id",
		"media.base_media_id AS base_media_id",
		"media.root_parent_id AS root_parent_id",
		"media.trailer AS trailer",
		"media.trailer_type AS trailer_type",
		"media.media_type AS media_type",
		"media.aggregator_type AS aggregator_type",
		"media.episode AS media_episode",
		"media.pg_rating AS pg_rating",
		"media.plot AS plot",
		"media.display_name AS display_name",
		"media.languages AS languages",
		"media.thumbnail AS thumbnail",
		"media.cast AS media_cast",
		"media.season AS media_season",
		"media.imdb_id AS imdb_id",
		"media.name AS name",
		"media.release_date AS release_date",
		"media.length AS length",
		"media.images AS images",
		"media.categories AS categories",
		"media.year AS year",
		"media.directors AS directors",
		"media.parent_id AS parent_id",
		// ---------------------- columns from media_feedbacks table --------------------------------------------
		"media_feedbacks.rating AS generated_rating", 
		"media_feedbacks.rating_sources AS rating_sources",
		"media_feedbacks.fb_likes AS fb_likes",
		// ---------------------- columns from user_view_history table --------------------------------------------
		"user_view_history.media_id AS history_media_id",
		"user_view_history.source_type AS history_source_type",
		"user_view_history.view_indication AS history_view_indication",
	};
	
	/**
	 * Returns null when the cursor is null or moveToPosition(rowIdx) fails, for example rowIdx 5
	 * on a 3-row cursor. The cursor is left at rowIdx and is not closed. Each getColumnIndex
	 * returns -1 for an absent alias, and that field is then skipped.
	 */
	public static Movie getMovie(Cursor c, int rowIdx) {
		Movie res = null;
		if(c != null && c.moveToPosition(rowIdx)) {
			res = new Movie();
			int myCColIdx;

			// *** Media columns *** //
			myCColIdx = c.getColumnIndex("parent_id");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setParentMediaId(curData);
			}
			myCColIdx = c.getColumnIndex("directors");
			if(myCColIdx >= 0) {
				String curDataStr = c.getString(myCColIdx);
				// TextUtils.isEmpty is true for both null and "", so in either case the director
				// stays unset instead of being parsed.
				if(!TextUtils.isEmpty(curDataStr)) {
					Actor[] curData = Actor.parseActorsFromJsonArrayString(curDataStr);
					res.setDirector(curData);
				}
			}
			myCColIdx = c.getColumnIndex("images");
			if(myCColIdx >= 0) {
				String curDataStr = c.getString(myCColIdx);
				if(!TextUtils.isEmpty(curDataStr)) {
					String[] curData = JsonUtils.parseStringsFromJsonArrayString(curDataStr);
					res.setImages(curData);
				}
			}
			myCColIdx = c.getColumnIndex("release_date");
			if(myCColIdx >= 0) {
				// The value is read as a long, not an int, so large timestamps are kept whole.
				long curData = c.getLong(myCColIdx);
				res.setReleaseDate(curData);
			}
			myCColIdx = c.getColumnIndex("imdb_id");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setImdbId(curData);
			}
			myCColIdx = c.getColumnIndex("media_cast");
			if(myCColIdx >= 0) {
				String curDataStr = c.getString(myCColIdx);
				if(!TextUtils.isEmpty(curDataStr)) {
					Actor[] curData = Actor.parseActorsFromJsonArrayString(curDataStr);
					res.setCast(curData);
				}
			}
			myCColIdx = c.getColumnIndex("plot");
			if(myCColIdx >= 0) {
				String curData = c.getString(myCColIdx);
				res.setDescription(curData);
			}
			myCColIdx = c.getColumnIndex("display_name");
			if(myCColIdx >= 0) {
				// The raw string goes through VideoItem.parseDisplayName before it is stored.
				res.setDisplayName(VideoItem.parseDisplayName(c.getString(myCColIdx)));
			}
			myCColIdx = c.getColumnIndex("aggregator_type");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setAggregatorType(curData);
			}
			myCColIdx = c.getColumnIndex("trailer");
			if(myCColIdx >= 0) {
				String curData = c.getString(myCColIdx);
				res.setTrailerUrl(curData);
			}
			myCColIdx = c.getColumnIndex("trailer_type");
			if(myCColIdx >= 0) {
				String curData = c.getString(myCColIdx);
				res.setTrailerMimeType(curData);
			}
			myCColIdx = c.getColumnIndex("root_parent_id");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setRootParentMediaId(curData);
			}
			myCColIdx = c.getColumnIndex("base_media_id");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setBaseMediaId(curData);
			}
			myCColIdx = c.getColumnIndex("media_season");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setSeasonNumber(curData);
			}
			myCColIdx = c.getColumnIndex("media_episode");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setEpisodeNumber(curData);
			}
			myCColIdx = c.getColumnIndex("media_type");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setType(curData);
			}
			myCColIdx = c.getColumnIndex("media_lib_id");
			if(myCColIdx >= 0) {
				// The media ID comes from media_lib_id; the _id column is never read here.
				int curData = c.getInt(myCColIdx);
				res.setMediaId(curData);
			}
			myCColIdx = c.getColumnIndex("name");
			if(myCColIdx >= 0) {
				String curData = c.getString(myCColIdx);
				res.setTitle(curData);
			}
			myCColIdx = c.getColumnIndex("length");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setDuration(curData);
			}
			myCColIdx = c.getColumnIndex("year");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setYear(curData);
			}
			myCColIdx = c.getColumnIndex("thumbnail");
			if(myCColIdx >= 0) {
				String curData = c.getString(myCColIdx);
				res.setThumbnail(curData);
			}
			myCColIdx = c.getColumnIndex("categories");
			if(myCColIdx >= 0) {
				String curDataStr = c.getString(myCColIdx);
				// Unlike directors, images and cast, there is no empty check here, so a null or ""
				// value is passed straight to parseStringsFromJsonArrayString.
				String[] curData = JsonUtils.parseStringsFromJsonArrayString(curDataStr);
				res.setGenres(curData);
			}
			myCColIdx = c.getColumnIndex("languages");
			if(myCColIdx >= 0) {
				String curDataStr = c.getString(myCColIdx);
				// As with categories, an empty or null languages value goes to the parser
				// unchecked.
				String[] curData = JsonUtils.parseStringsFromJsonArrayString(curDataStr);
				res.setLanguage(curData);
			}
			myCColIdx = c.getColumnIndex("pg_rating");
			if(myCColIdx >= 0) {
				int curData = c.getInt(myCColIdx);
				res.setPgRating(curData);
			}

			// *** Joined media_feedbacks columns *** //
			myCColIdx = c.getColumnIndex("generated_rating");
			if(myCColIdx >= 0) {
				// The value is read with getFloat and widened to double, so it keeps only float
				// precision.
				double curData = c.getFloat(myCColIdx);
				res.setGeneratedRating(curData);
			}
			myCColIdx = c.getColumnIndex("rating_sources");
			if(myCColIdx >= 0) {
				String curData = c.getString(myCColIdx);
				// The rating_sources string, possibly null, is handed to Rating.parseRating as is.
				res.setRatingSources(Rating.parseRating(curData));
			}
			myCColIdx = c.getColumnIndex("fb_likes");
			if(myCColIdx >= 0) {
				long curData = c.getLong(myCColIdx);
				res.setFbLikes(curData);
			}
		}
		
		return res;
	}
}
