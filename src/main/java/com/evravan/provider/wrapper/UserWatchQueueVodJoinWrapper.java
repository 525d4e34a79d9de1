/*
 * Describes a joined view of the watch queue with video-on-demand media, its catalog entry and its
 * feedback, and maps one row of it to a VodMovie. ALL_COLUMNS gives the projection for
 * CONTENT_URI, aliasing every column, and getVodMovie reads those aliases by name after moving the
 * cursor, so an alias edited in one place must be edited in the other. Queue columns are derived
 * from UserWatchQueueWrapper's names. Unlike the media join, this mapper also copies the queue
 * status and source type onto the result and builds an http resource from the VOD source URL.
 */
package com.evravan.provider.wrapper;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selnolix.util.JsonUtils;
import com.evravan.file.media.Actor;
import com.evravan.file.media.Rating;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoItem;
import com.evravan.file.media.VodMovie;
import com.evravan.util.MediaObjectUtils;

public class UserWatchQueueVodJoinWrapper {
	
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_watch_queue_vod_join");
	public static final String COLUMN_ID = "_id";

	/**
	 * Aliased watch_queue_source_type, not source_type, because vod_media.source_type is already
	 * projected as source_type; with one shared alias, lookups by name could not tell the queue
	 * value from the VOD protocol type.
	 */
	public static final String COLUMN_WATCH_QUEUE_SOURCE_TYPE = "watch_queue_source_type";

	public static final String COLUMN_PRIORITY = "priority";

	public static final String COLUMN_STATUS = "status";
	
	/**
	 * Carries the same watch_queue_ prefix as the source type alias.
	 */
	public static final String COLUMN_WATCH_QUEUE_SOURCE = "watch_queue_source";
	
	/**
	 * Expands to "user_watch_queue.id AS _id"; getVodMovie reads it back through COLUMN_ID.
	 */
	public static final String PROJECTION_COLUMN_ID = "user_watch_queue."
			+ UserWatchQueueWrapper.COLUMN_ID + " AS " + COLUMN_ID;

	public static final String PROJECTION_COLUMN_STATUS = "user_watch_queue."
			+ UserWatchQueueWrapper.COLUMN_STATUS + " AS " + COLUMN_STATUS;

	public static final String PROJECTION_COLUMN_PRIORITY = "user_watch_queue."
			+ UserWatchQueueWrapper.COLUMN_PRIORITY + " AS " + COLUMN_PRIORITY;

	public static final String PROJECTION_COLUMN_WATCH_QUEUE_SOURCE = "user_watch_queue."
			+ UserWatchQueueWrapper.COLUMN_SOURCE + " AS " + COLUMN_WATCH_QUEUE_SOURCE;
	
	public static final String PROJECTION_COLUMN_WATCH_QUEUE_SOURCE_TYPE = "user_watch_queue."
			+ UserWatchQueueWrapper.COLUMN_SOURCE_TYPE + " AS " + COLUMN_WATCH_QUEUE_SOURCE_TYPE;


	/**
	 * getVodMovie finds columns by alias, so order is free; priority, source, entry_type, likes
	 * and dislikes are projected but not read by getVodMovie, and the provider column it checks
	 * for is set only when a caller's projection adds one.
	 */
	public static final String[] ALL_COLUMNS = { PROJECTION_COLUMN_ID,
			PROJECTION_COLUMN_STATUS, PROJECTION_COLUMN_PRIORITY,
			PROJECTION_COLUMN_WATCH_QUEUE_SOURCE,
			PROJECTION_COLUMN_WATCH_QUEUE_SOURCE_TYPE,

			"vod_media.price AS price",
			"vod_media.source_url AS source_url",
			"vod_media.source_type AS source_type",
			"vod_media.media_id AS media_lib_id",
			"vod_media.recommended AS recommended",
			"vod_media.provider_media_id AS provider_media_id",
			"vod_media.latest AS latest",
			"vod_media.media_type AS media_type",
			"vod_media.name AS media_name",
			"vod_media.plot AS plot",
			"vod_media.display_name AS display_name",
			"vod_catalog.entry_type AS entry_type",
			"vod_media.length AS length",
			"vod_media.source_length AS source_length",
			"vod_media.year AS year",
			"vod_media.thumbnail AS media_thumbnail",
			"vod_media.season AS season",
			"vod_media.episode AS episode",
			"vod_media.categories AS categories",
			"vod_media.cast AS media_cast",
			"vod_media.directors AS directors",
			"vod_media.languages AS languages",
			"vod_media.trailer AS trailer",
			"vod_media.pg_rating AS pg_rating",
			"vod_media.fb_id AS fb_id",
			"vod_media.imdb_id AS imdb_id",
			"vod_media.root_parent_id AS root_parent_id",
			"vod_media.parent_id AS parent_id",
			"vod_media.base_media_id AS base_media_id",
			"vod_media.aggregator_type AS aggregator_type",
			"vod_media.release_date AS release_date",
			"vod_media.images AS images",

							
			"media_feedbacks.rating AS generated_rating",
			"media_feedbacks.rating_sources AS media_rating_sources",
			"media_feedbacks.likes AS likes",
			"media_feedbacks.dislikes AS dislikes",
			"media_feedbacks.fb_likes AS fb_likes",



	};
	/**
	 * Returns null for a null cursor or a position that moveToPosition rejects, e.g. -1 or one
	 * past the last row; otherwise builds a VodMovie from that row. Each field is set only if
	 * getColumnIndex finds its alias, so fields missing from the projection keep VodMovie's
	 * defaults. The cursor stays on the row and stays open.
	 */
	public static VodMovie getVodMovie(Cursor c, int position){
		VodMovie vodMovie = null;
		if (c != null && c.moveToPosition(position)){
			vodMovie = new VodMovie();
			
			int columnIndex = c.getColumnIndex(COLUMN_ID);
			if (columnIndex >= 0) {
				int id = c.getInt(columnIndex);
				// The integer queue row id is stored as a string, e.g. 42 becomes "42".
				vodMovie.setId(String.valueOf(id));
			}


			columnIndex = c
					.getColumnIndex("provider");
			if (columnIndex >= 0) {
				int providerId = c.getInt(columnIndex);
				vodMovie.setProvider(providerId);
			}
			
			columnIndex = c
					.getColumnIndex("provider_media_id");
			if (columnIndex >= 0) {
				int providerMediaId = c.getInt(columnIndex);
				vodMovie.setProviderMediaId(providerMediaId);
			}
			
			columnIndex = c.getColumnIndex(COLUMN_STATUS);
			if (columnIndex >= 0) {
				// The queue status, STATUS_TO_DO 0 or STATUS_DONE 1, is stored through setListId.
				int listId = c.getInt(columnIndex);
				vodMovie.setListId(listId);
			}
			
			columnIndex = c.getColumnIndex(COLUMN_WATCH_QUEUE_SOURCE_TYPE);
			if (columnIndex >= 0) {
				// The queue's source type, such as SOURCE_TYPE_VOD 3, is stored through
				// setSourceListId.
				int sourceListId = c.getInt(columnIndex);
				vodMovie.setSourceListId(sourceListId);
			}
			
			
			columnIndex = c
					.getColumnIndex("price");
			if (columnIndex >= 0) {
				String price  = c.getString(columnIndex);
				// Price is read as text and parsed: "4.99" becomes 4.99, an empty or NULL value
				// leaves the price unset, and a non-numeric string makes Double.parseDouble throw
				// NumberFormatException out of this method.
				if(!TextUtils.isEmpty(price)){
					double p = Double.parseDouble(price);
					vodMovie.setPrice(p);
				}
			}

			columnIndex = c.getColumnIndex("source_url");
			if(columnIndex >= 0){
				String sourceUrl = c.getString(columnIndex);
				// A resource is built only for a non-empty source URL; otherwise the movie gets no
				// resource at all.
				if(!TextUtils.isEmpty(sourceUrl)){
					Resource res = new Resource();
					MediaObjectUtils.setResourceUri(res,Uri.parse(sourceUrl));
					int sourceTypeIndex = c.getColumnIndex("source_type");
					if(sourceTypeIndex >= 0){
						String sourceType = c.getString(sourceTypeIndex);
						// The VOD source_type text becomes the resource's protocol type.
						res.setProtocolType(sourceType);
					}	
					int sourceLengthIndex = c.getColumnIndex("source_length");
					if(sourceLengthIndex >= 0){
						int duration = c.getInt(sourceLengthIndex);
						// source_length sets the resource's own duration, separate from the
						// movie's length read further down.
						res.setDuration(duration);
					}	
					// Protocol info is always http here, whatever the URL's scheme, unlike the
					// media join, which derives it from the scheme.
					res.setProtocolInfo("http");
					vodMovie.setResource(res);
				}
			}

			columnIndex = c
					.getColumnIndex("media_lib_id");
			if (columnIndex >= 0) {
				int mediaId = c.getInt(columnIndex);
				vodMovie.setMediaId(mediaId);
			}
			columnIndex = c
					.getColumnIndex("recommended");
			if (columnIndex >= 0) {
				int recommended = c.getInt(columnIndex);
				vodMovie.setRecommended(recommended);
			}
			
			columnIndex = c
					.getColumnIndex("latest");
			if (columnIndex >= 0) {
				int latest = c.getInt(columnIndex);
				vodMovie.setLatest(latest);
			}
			columnIndex = c
					.getColumnIndex("media_type");
			if (columnIndex >= 0) {
				int type = c.getInt(columnIndex);
				vodMovie.setType(type);
			}
			
			columnIndex = c
					.getColumnIndex("media_name");
			if (columnIndex >= 0) {
				String name = c.getString(columnIndex);
				vodMovie.setTitle(name);
			}
			
			columnIndex = c
					.getColumnIndex("plot");
			if (columnIndex >= 0) {
				String plot = c.getString(columnIndex);
				vodMovie.setDescription(plot);
			}
			
			columnIndex = c
					.getColumnIndex("display_name");

			if (columnIndex >= 0) {
				vodMovie.setDisplayName(VideoItem.parseDisplayName(c.getString(columnIndex)));
			}
			
			columnIndex = c
					.getColumnIndex("length");
			if (columnIndex >= 0) {
				int duration = c.getInt(columnIndex);
				vodMovie.setDuration(duration);
			}
			
			columnIndex = c
					.getColumnIndex("year");
			if (columnIndex >= 0) {
				int year = c.getInt(columnIndex);
				vodMovie.setYear(year);
			}
			columnIndex = c
					.getColumnIndex("media_thumbnail");
			if (columnIndex >= 0) {
				String thumbnail = c.getString(columnIndex);
				vodMovie.setThumbnail(thumbnail);
			}

			columnIndex = c
					.getColumnIndex("season");
			if (columnIndex >= 0) {
				int season = c.getInt(columnIndex);
				vodMovie.setSeasonNumber(season);
			}
			
			columnIndex = c
					.getColumnIndex("episode");
			if (columnIndex >= 0) {
				int episode = c.getInt(columnIndex);
				vodMovie.setEpisodeNumber(episode);
			}
			
			columnIndex = c
					.getColumnIndex("categories");

			if (columnIndex >= 0) {
				String s = c.getString(columnIndex);
				// Each JSON array column is parsed only when non-empty, so a NULL or blank value
				// leaves that field unset.
				if(!TextUtils.isEmpty(s)){
					String[] genres = JsonUtils
							.parseStringsFromJsonArrayString(s);
					vodMovie.setGenres(genres);
				}
			}
			
			columnIndex = c
					.getColumnIndex("media_cast");

			if (columnIndex >= 0) {
				String s = c.getString(columnIndex);
				if(!TextUtils.isEmpty(s)){
					Actor[] cast = Actor.parseActorsFromJsonArrayString(s);
					vodMovie.setCast(cast);
				}
			}
			
			columnIndex = c
					.getColumnIndex("directors");

			if (columnIndex >= 0) {
				String s = c.getString(columnIndex);
				if(!TextUtils.isEmpty(s)){
					Actor[] directors = Actor.parseActorsFromJsonArrayString(s);
					vodMovie.setDirector(directors);
				}
			}
			
			columnIndex = c
					.getColumnIndex("languages");

			if (columnIndex >= 0) {
				String s = c.getString(columnIndex);
				if(!TextUtils.isEmpty(s)){
					String[] languages = JsonUtils
							.parseStringsFromJsonArrayString(s);
					vodMovie.setLanguage(languages);
				}
			}
			
			columnIndex = c
					.getColumnIndex("trailer");
			
			if (columnIndex >= 0) {
				vodMovie.setTrailerUrl(c.getString(columnIndex));
			}
			
			columnIndex = c
					.getColumnIndex("pg_rating");
			
			if (columnIndex >= 0) {
				vodMovie.setPgRating(c.getInt(columnIndex));
			}
			
			columnIndex = c
					.getColumnIndex("fb_id");
			
			if (columnIndex >= 0) {
				vodMovie.setFbPage(c.getString(columnIndex));
			}
			
			columnIndex = c
					.getColumnIndex("imdb_id");
			
			if (columnIndex >= 0) {
				vodMovie.setImdbId(c.getInt(columnIndex));
			}

			columnIndex = c
					.getColumnIndex("parent_id");
			
			if (columnIndex >= 0) {
				vodMovie.setParentMediaId(c.getInt(columnIndex));
			}
			columnIndex = c
					.getColumnIndex("root_parent_id");
			
			if (columnIndex >= 0) {
				vodMovie.setRootParentMediaId(c.getInt(columnIndex));
			}

			columnIndex = c
					.getColumnIndex("base_media_id");
			
			if (columnIndex >= 0) {
				vodMovie.setBaseMediaId(c.getInt(columnIndex));
			}

			columnIndex = c
					.getColumnIndex("aggregator_type");
			
			if (columnIndex >= 0) {
				vodMovie.setAggregatorType(c.getInt(columnIndex));
			}
			columnIndex = c
					.getColumnIndex("release_date");
			if (columnIndex >= 0) {
				long time = c.getLong(columnIndex);
				vodMovie.setReleaseDate(time);
			}
			columnIndex = c
					.getColumnIndex("images");
			
			if (columnIndex >= 0) {
				String str = c.getString(columnIndex);
				if(!TextUtils.isEmpty(str)) {
					String[] images = JsonUtils.parseStringsFromJsonArrayString(str);
					vodMovie.setImages(images);
				}
			}
			
			columnIndex = c
					.getColumnIndex("generated_rating");
			if (columnIndex >= 0) {
				// The float read is widened to double for setGeneratedRating.
				double rating = c.getFloat(columnIndex);
				vodMovie.setGeneratedRating(rating);
			}
			columnIndex = c
					.getColumnIndex("media_rating_sources");
			if (columnIndex >= 0) {
				String s= c.getString(columnIndex);
				// The text is passed to Rating.parseRating as read, without an emptiness check.
				vodMovie.setRatingSources(Rating.parseRating(s));
			}
			columnIndex = c
					.getColumnIndex("fb_likes");
			if (columnIndex >= 0) {
				// fb_likes is read with getInt and widened to long for setFbLikes.
				long likes = c.getInt(columnIndex);
				vodMovie.setFbLikes(likes);
			}

		}
		return vodMovie;
	}
}
