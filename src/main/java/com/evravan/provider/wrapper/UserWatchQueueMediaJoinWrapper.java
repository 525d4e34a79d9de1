/*
 * Describes a joined view of the user's watch queue with local media rows and their feedback, and
 * turns one row of it into a Movie. ALL_COLUMNS is the projection to query CONTENT_URI with: it
 * qualifies each column by its table and gives it a flat alias, and getMovie then looks those
 * aliases up by name, so an alias changed in one place must change in the other. The queue columns
 * are built from UserWatchQueueWrapper's column names, so renaming them there changes the SQL
 * here. getMovie keeps no state and only reads the row it moves the cursor to.
 */
package com.evravan.provider.wrapper;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selnolix.util.JsonUtils;
import com.evravan.file.media.Actor;
import com.evravan.file.media.Movie;
import com.evravan.file.media.Rating;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoItem;
import com.evravan.util.MediaObjectUtils;

public class UserWatchQueueMediaJoinWrapper {
	/**
	 * Content URI of the joined view; querying it with ALL_COLUMNS yields the aliases getMovie
	 * reads.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.evravan.cloud/user_watch_queue_media_join");
	/**
	 * Alias for the queue row id; _id is the column name Android cursor adapters look for.
	 */
	public static final String COLUMN_ID = "_id";

	/**
	 * None of the projected media columns uses this name, so the plain source_type alias does not
	 * collide here.
	 */
	public static final String COLUMN_WATCH_QUEUE_SOURCE_TYPE = "source_type";

	public static final String COLUMN_PRIORITY = "priority";

	public static final String COLUMN_STATUS = "status";
	
	public static final String COLUMN_WATCH_QUEUE_SOURCE = "source";
	
	/**
	 * Expands to "user_watch_queue.id AS _id"; the table prefix keeps id unambiguous once media
	 * and media_feedbacks are joined in.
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
	 * Order does not matter to getMovie, which finds each column by alias, and it reads none of
	 * the five queue aliases. Aliases such as media_episode, media_season and media_cast differ
	 * from the bare column names, and getMovie must use the alias form.
	 */
	public static final String[] ALL_COLUMNS = { PROJECTION_COLUMN_ID,
			PROJECTION_COLUMN_STATUS, PROJECTION_COLUMN_PRIORITY,
			PROJECTION_COLUMN_WATCH_QUEUE_SOURCE,
			PROJECTION_COLUMN_WATCH_QUEUE_SOURCE_TYPE,

			"media.id AS media_lib_id",
			"media.base_media_id AS base_media_id",
			"media.root_parent_id AS root_parent_id",
			"media.trailer AS trailer",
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

			"media_feedbacks.rating AS generated_rating",
			"media_feedbacks.rating_sources AS rating_sources",
			"media_feedbacks.fb_likes AS fb_likes",

	};

	/**
	 * Returns null when the cursor is null or moveToPosition fails, e.g. position 5 on a 3-row
	 * cursor; otherwise fills a new Movie from that row. Each field is copied only if
	 * getColumnIndex finds its alias (it returns -1 otherwise), so a narrower projection leaves
	 * the other fields at Movie's defaults. The cursor is left on that row and is not closed.
	 */
	public static Movie getMovie(Cursor cursor, int position) {
		Movie movie = null;
		if (cursor != null && cursor.moveToPosition(position)) {
			movie = new Movie();

			int columnIndex = cursor
					.getColumnIndex("parent_id");
			if (columnIndex >= 0) {
				int parentId = cursor.getInt(columnIndex);
				movie.setParentMediaId(parentId);
			}
			columnIndex = cursor
					.getColumnIndex("directors");
			if (columnIndex >= 0) {
				String str = cursor.getString(columnIndex);
				// The JSON array text is parsed only when non-empty, so a NULL or blank column
				// leaves directors unset.
				if (!TextUtils.isEmpty(str)) {
					Actor[] actors = Actor.parseActorsFromJsonArrayString(str);
					movie.setDirector(actors);
				}
			}

			columnIndex = cursor.getColumnIndex("images");
			if (columnIndex >= 0) {
				String str = cursor.getString(columnIndex);
				if (!TextUtils.isEmpty(str)) {
					String[] images = JsonUtils.parseStringsFromJsonArrayString(str);
					movie.setImages(images);
				}
			}

			columnIndex = cursor
					.getColumnIndex("release_date");
			if (columnIndex >= 0) {
				long time = cursor.getLong(columnIndex);
				movie.setReleaseDate(time);
			}

			columnIndex = cursor.getColumnIndex("imdb_id");
			if (columnIndex >= 0) {
				int imdbId = cursor.getInt(columnIndex);
				movie.setImdbId(imdbId);
			}
			columnIndex = cursor.getColumnIndex("media_cast");
			if (columnIndex >= 0) {
				String str = cursor.getString(columnIndex);
				if (!TextUtils.isEmpty(str)) {
					Actor[] actors = Actor.parseActorsFromJsonArrayString(str);
					movie.setCast(actors);
				}
			}

			columnIndex = cursor.getColumnIndex("plot");
			if (columnIndex >= 0) {
				String plot = cursor.getString(columnIndex);
				movie.setDescription(plot);
			}
			columnIndex = cursor.getColumnIndex("display_name");
			if (columnIndex >= 0) {
				// The raw display name is passed through VideoItem.parseDisplayName before it is
				// stored.
				String displayName = VideoItem.parseDisplayName(cursor.getString(columnIndex));
				movie.setDisplayName(displayName);
			}
			columnIndex = cursor
								.getColumnIndex("aggregator_type");
			if (columnIndex >= 0) {
				int aggregatorType = cursor.getInt(columnIndex);
				movie.setAggregatorType(aggregatorType);
			}
			columnIndex = cursor
							.getColumnIndex("trailer");
			if (columnIndex >= 0) {
				String trailerUri = cursor.getString(columnIndex);
				movie.setTrailerUrl(trailerUri);
			}

			columnIndex = cursor.getColumnIndex("root_parent_id");
			if (columnIndex >= 0) {
				int rootParentId = cursor.getInt(columnIndex);
				movie.setRootParentMediaId(rootParentId);
			}

			columnIndex = cursor.getColumnIndex("base_media_id");
			if (columnIndex >= 0) {
				int baseMediaId = cursor.getInt(columnIndex);
				movie.setBaseMediaId(baseMediaId);
			}

			// Runs only when the projection includes a full_path column, which ALL_COLUMNS does
			// not list.
			columnIndex = cursor.getColumnIndex("full_path");
			if (columnIndex >= 0) {
				String fullPath = cursor.getString(columnIndex);
				Uri uri = Uri.parse(fullPath);
				Resource res = new Resource();
				MediaObjectUtils.setResourceUri(res,uri);
				// Protocol comes from the URI scheme, falling back to file: a bare path such as
				// /sdcard/a.mp4 has no scheme and gives file, while an http URI gives http.
				res.setProtocolInfo(TextUtils.isEmpty(uri.getScheme()) ? "file"
						: uri.getScheme());
				movie.setResource(res);
			}
			columnIndex = cursor
					.getColumnIndex("media_season");
			if (columnIndex >= 0) {
				int seasonIndex = cursor.getInt(columnIndex);
				movie.setSeasonNumber(seasonIndex);
			}
			columnIndex = cursor
					.getColumnIndex("media_episode");
			if (columnIndex >= 0) {
				int episodeIndex = cursor.getInt(columnIndex);
				movie.setEpisodeNumber(episodeIndex);
			}

			columnIndex = cursor
					.getColumnIndex("media_type");
			if (columnIndex >= 0) {
				int type = cursor.getInt(columnIndex);
				movie.setType(type);
			}
			columnIndex = cursor
					.getColumnIndex("media_lib_id");
			if (columnIndex >= 0) {
				int mediaLibId = cursor.getInt(columnIndex);
				movie.setMediaId(mediaLibId);
			}

			columnIndex = cursor
					.getColumnIndex("name");
			if (columnIndex >= 0) {
				String title = cursor.getString(columnIndex);
				movie.setTitle(title);
			}

			columnIndex = cursor
					.getColumnIndex("length");
			if (columnIndex >= 0) {
				int duration = cursor.getInt(columnIndex);
				movie.setDuration(duration);
			}

			columnIndex = cursor
					.getColumnIndex("year");
			if (columnIndex >= 0) {
				int year = cursor.getInt(columnIndex);
				movie.setYear(year);
			}

			columnIndex = cursor
					.getColumnIndex("thumbnail");
			if (columnIndex >= 0) {
				movie.setThumbnail(cursor.getString(columnIndex));
			}

			columnIndex = cursor
					.getColumnIndex("categories");
			if (columnIndex >= 0) {
				String str = cursor.getString(columnIndex);
				// Unlike directors and images, categories and languages are handed to JsonUtils
				// without an emptiness check.
				String[] genres = JsonUtils.parseStringsFromJsonArrayString(str);
				movie.setGenres(genres);
			}
			columnIndex = cursor
					.getColumnIndex("languages");
			if (columnIndex >= 0) {
				String str = cursor.getString(columnIndex);
				String[] languages = JsonUtils.parseStringsFromJsonArrayString(str);
				movie.setLanguage(languages);
			}
			columnIndex = cursor
					.getColumnIndex("pg_rating");
			if (columnIndex >= 0) {
				int pgRating = cursor.getInt(columnIndex);
				movie.setPgRating(pgRating);
			}
			
			columnIndex = cursor
					.getColumnIndex("generated_rating");
			if (columnIndex >= 0) {
				// getFloat reads the rating at float precision, and it is widened to double for
				// setGeneratedRating.
				double rating = cursor.getFloat(columnIndex);
				movie.setGeneratedRating(rating);
			}
			columnIndex = cursor
					.getColumnIndex("rating_sources");
			if (columnIndex >= 0) {
				String s = cursor.getString(columnIndex);
				// The rating_sources text is passed to Rating.parseRating as read, without an
				// emptiness check.
				movie.setRatingSources(Rating.parseRating(s));
			}
			columnIndex = cursor
					.getColumnIndex("fb_likes");
			if (columnIndex >= 0) {
				long fbLikes = cursor.getLong(columnIndex);
				movie.setFbLikes(fbLikes);
			}
			
		}
		return movie;
	}
}
