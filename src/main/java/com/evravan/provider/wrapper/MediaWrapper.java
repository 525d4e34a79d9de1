/*
 * Maps rows of the media content provider to Movie objects and runs the queries built on that
 * mapping. getMovie(Cursor, int) moves the cursor to one row and copies each column present into a
 * new Movie. getMovies, getAllData, getMovie(Context, Uri, int) and getViewStatesMovies query a
 * provider, feed each row through that mapper and close the cursor afterwards.
 * getLocalAvailableCategories and getLocalAvailableLengths instead query through MediaJoinWrapper
 * for distinct values of one column, filtered by media type, and merge them into sets.
 */
package com.evravan.provider.wrapper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selnolix.util.JsonUtils;
import com.evravan.file.media.Actor;
import com.evravan.file.media.Movie;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoItem;
import com.evravan.util.MediaObjectUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class MediaWrapper {
	private static final String TAG = "MediaWrapper";
	public static final String MEDIA_TABLE_NAME = "media.";

	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/media");
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT_ID = "parent_id";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_ROOT_PARENT_ID = "root_parent_id";
	public static final String COLUMN_BASE_MEDIA_ID = "base_media_id";
	public static final String COLUMN_AGGREGATOR_TYPE = "aggregator_type";
	public static final int AGGREGATOR_TYPE_MEDIA = 0;
	public static final int AGGREGATOR_TYPE_SEASON = 1;
	public static final int AGGREGATOR_TYPE_SHOW = 2;
	public static final String COLUMN_FACEBOOK_PAGE_ID = "fb_id";
	public static final String COLUMN_GROUP_ORDER = "group_order";
	public static final int UNKNOWN_SEASON = -2;
	public static final int UNRECOGNIZED_MEDIA = -3;

	public static final String COLUMN_CATEGORIES = "categories";
	public static final String COLUMN_CAST = "cast";
	public static final String COLUMN_EPISODE = "episode";
	public static final String COLUMN_DIRECTORS = "directors";
	public static final String COLUMN_IMDB_ID = "imdb_id";
	public static final String COLUMN_LANGUAGES = "languages";
	public static final String COLUMN_LENGTH = "length";
	public static final String COLUMN_PLOT = "plot";
	public static final String COLUMN_RELEASE_DATE = "release_date";
	public static final String COLUMN_SEASON = "season";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_IMAGES = "images";
	/**
	 * The media id lives in the column "id", separate from the row key "_id" in COLUMN_ID; every
	 * lookup by media id in this class filters on this column.
	 */
	public static final String COLUMN_MEDIA_ID = "id";
	public static final String COLUMN_TITLE = "name";
	public static final String COLUMN_TRAILER = "trailer";
	public static final String COLUMN_MEDIA_TYPE = "media_type";
	public static final String COLUMN_YEAR = "year";
	public static final String COLUMN_PG_RATING = "pg_rating";
	public static final String COLUMN_TRAILER_TYPE = "trailer_type";

	public static final String JSON_CAST_ID = "id";
	public static final String JSON_CAST_NAME = "name";
	public static final String JSON_CAST_THUMBNAIL = "thumbnail";
	public static final String JSON_CAST_CHARACTER = "c_name";

	public static final int TYPE_MOVIE = 0;
	public static final int TYPE_SERIES = 1;
	public static final int TYPE_MUSIC = 2;

	public static final int RESOLUTION_TV = 0;
	public static final int RESOLUTION_DVD_480 = 1;
	public static final int RESOLUTION_HD_720 = 2;
	public static final int RESOLUTION_HD_1080 = 3;

	/**
	 * Returns null when the cursor is null or the position is out of range. Otherwise each field
	 * is set only if its column is in the cursor, because getColumnIndex returns -1 for a missing
	 * column and the index >= 0 checks skip it; a narrow projection therefore leaves the other
	 * fields at Movie's defaults.
	 */
	public static Movie getMovie(Cursor c, int position) {
		Movie movie = null;
		if (c == null) {
			return movie;
		}
		// Moving the cursor is a side effect: callers looping with moveToNext pass the current
		// position, so the move lands on the same row and their loop carries on from there.
		if (!c.moveToPosition(position)) {
			return movie;
		}

		movie = new Movie();
		int index = c.getColumnIndex(COLUMN_PARENT_ID);
		if (index >= 0) {
			int parentId = c.getInt(index);
			movie.setParentMediaId(parentId);
		}
		index = c.getColumnIndex(COLUMN_RELEASE_DATE);
		if (index >= 0) {
			long releaseDate = c.getLong(index);
			movie.setReleaseDate(releaseDate);
		}
		index = c.getColumnIndex(COLUMN_ROOT_PARENT_ID);
		if (index >= 0) {
			int rootParentId = c.getInt(index);
			movie.setRootParentMediaId(rootParentId);
		}
		index = c.getColumnIndex(COLUMN_BASE_MEDIA_ID);
		if (index >= 0) {
			int baseMediaId = c.getInt(index);
			movie.setBaseMediaId(baseMediaId);
		}
		index = c.getColumnIndex(COLUMN_AGGREGATOR_TYPE);
		if (index >= 0) {
			int aggregatorType = c.getInt(index);
			movie.setAggregatorType(aggregatorType);
		}
		index = c.getColumnIndex(COLUMN_FACEBOOK_PAGE_ID);
		if (index >= 0) {
			String facebookPage = c.getString(index);
			movie.setFbPage(facebookPage);
		}
		index = c.getColumnIndex(COLUMN_CAST);
		if (index >= 0) {
			String castStr = c.getString(index);
			// Cast and directors are stored as JSON array strings and parsed into Actor arrays;
			// categories, languages and images are JSON arrays of plain strings.
			Actor[] cast = Actor.parseActorsFromJsonArrayString(castStr);
			movie.setCast(cast);
		}
		index = c.getColumnIndex(COLUMN_DIRECTORS);
		if (index >= 0) {
			String directoresStr = c.getString(index);
			Actor[] directores = Actor.parseActorsFromJsonArrayString(directoresStr);
			movie.setDirector(directores);
		}
		index = c.getColumnIndex(COLUMN_CATEGORIES);
		if (index >= 0) {
			String categoriesStr = c.getString(index);
			String[] categories = JsonUtils.parseStringsFromJsonArrayString(categoriesStr);
			movie.setGenres(categories);
		}
		index = c.getColumnIndex(COLUMN_LANGUAGES);
		if (index >= 0) {
			String languagesStr = c.getString(index);
			String[] languages = JsonUtils.parseStringsFromJsonArrayString(languagesStr);
			movie.setLanguage(languages);
		}
		index = c.getColumnIndex(COLUMN_PLOT);
		if (index >= 0) {
			String plot = c.getString(index);
			movie.setDescription(plot);
		}
		index = c.getColumnIndex(COLUMN_THUMBNAIL);
		if (index >= 0) {
			String thumbnail = c.getString(index);
			movie.setThumbnail(thumbnail);
		}
		index = c.getColumnIndex(COLUMN_TITLE);
		if (index >= 0) {
			String title = c.getString(index);
			movie.setTitle(title);
		}
		index = c.getColumnIndex(COLUMN_TRAILER);
		if (index >= 0) {
			String trailer = c.getString(index);
			movie.setTrailerUrl(trailer);
		}
		index = c.getColumnIndex(COLUMN_MEDIA_TYPE);
		if (index >= 0) {
			int mediaType = c.getInt(index);
			movie.setType(mediaType);
		}
		index = c.getColumnIndex(COLUMN_PG_RATING);
		if (index >= 0) {
			int pgRating = c.getInt(index);
			movie.setPgRating(pgRating);
		}
		index = c.getColumnIndex(COLUMN_MEDIA_ID);
		if (index >= 0) {
			int mediaId = c.getInt(index);
			movie.setMediaId(mediaId);
		}
		index = c.getColumnIndex(COLUMN_SEASON);
		if (index >= 0) {
			int season = c.getInt(index);
			movie.setSeasonNumber(season);
		}
		index = c.getColumnIndex(COLUMN_EPISODE);
		if (index >= 0) {
			int episode = c.getInt(index);
			movie.setEpisodeNumber(episode);
		}
		index = c.getColumnIndex(COLUMN_IMDB_ID);
		if (index >= 0) {
			int imdbId = c.getInt(index);
			movie.setImdbId(imdbId);
		}
		index = c.getColumnIndex(COLUMN_LENGTH);
		if (index >= 0) {
			int length = c.getInt(index);
			movie.setDuration(length);
		}
		index = c.getColumnIndex(COLUMN_YEAR);
		if (index >= 0) {
			int year = c.getInt(index);
			movie.setYear(year);
		}
		index = c.getColumnIndex(COLUMN_IMAGES);
		if (index >= 0) {
			String imagesStr = c.getString(index);
			// Images are the only array column guarded against an empty string, so an empty value
			// leaves the Movie's images unset instead of being parsed.
			if (!TextUtils.isEmpty(imagesStr)) {
				String[] images = JsonUtils.parseStringsFromJsonArrayString(imagesStr);
				movie.setImages(images);
			}
		}
		index = c.getColumnIndex(COLUMN_DISPLAY_NAME);
		if (index >= 0) {
			String displayName = c.getString(index);
			// The stored display name is passed through VideoItem.parseDisplayName before it is
			// set, so the Movie holds the parsed form, not the raw column value.
			displayName = VideoItem.parseDisplayName(displayName);
			movie.setDisplayName(displayName);
		}

		return movie;
	}

	/**
	 * Returns null when the query yields no cursor, otherwise one Movie per row in the order given
	 * by sortOrder. The null projection fetches every column so getMovie can fill all fields.
	 */
	public static ArrayList<Movie> getMovies(Context context, String where, String[] whereArgs, String sortOrder) {
		ArrayList<Movie> movies = null;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(CONTENT_URI, null, where, whereArgs, sortOrder);
		if (c != null) {
			movies = new ArrayList<Movie>();
			while (c.moveToNext()) {
				Movie movie = getMovie(c, c.getPosition());
				movies.add(movie);
			}
			c.close();
		}
		return movies;
	}

	/**
	 * Queries every row and keys each Movie by its media id; if two rows share a media id, the
	 * later row replaces the earlier one in the map. Returns null when the query yields no cursor.
	 */
	public static Hashtable<Integer, Movie> getAllData(Context context) {
		Hashtable<Integer, Movie> map = null;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(CONTENT_URI, null, null, null, null);
		if (c != null) {
			map = new Hashtable<Integer, Movie>();
			while (c.moveToNext()) {
				Movie movie = getMovie(c, c.getPosition());
				if (movie != null) {
					map.put(movie.getMediaId(), movie);
				}
			}
			c.close();
		}
		return map;
	}

	/**
	 * The query always goes to CONTENT_URI by media id, using the first match at position 0, and
	 * returns null when nothing matches. The uri argument is not queried; when non-null it becomes
	 * the Movie's Resource.
	 */
	public static Movie getMovie(Context context, Uri uri, int mediaId) {
		String where = COLUMN_MEDIA_ID + "=?";
		String[] whereArgs = new String[] { String.valueOf(mediaId) };
		Cursor c = context.getContentResolver().query(CONTENT_URI, null, where, whereArgs, null);
		Movie movie = MediaWrapper.getMovie(c, 0);
		if (c != null) {
			c.close();
		}
		if (movie != null && uri != null) {
			Resource res = new Resource();
			MediaObjectUtils.setResourceUri(res, uri);
			// A uri with no scheme, such as a bare path, gets protocol info "file"; otherwise the
			// scheme itself is used, so a content uri gives "content".
			res.setProtocolInfo(TextUtils.isEmpty(uri.getScheme()) ? "file" : uri.getScheme());
			movie.setResource(res);
		}
		return movie;
	}

	/**
	 * Rows whose categories value is the empty array "[]" are excluded in the query. The result
	 * holds each category once, in no set order, or is null when the query yields no cursor.
	 */
	public static String[] getLocalAvailableCategories(Context context, int mediaType) {
		String[] categories = null;
		String where = COLUMN_CATEGORIES + "!=? AND " + COLUMN_MEDIA_TYPE + "=?";
		String[] whereArgs = new String[] { "[]", String.valueOf(mediaType) };
		// The DISTINCT prefix removes duplicate JSON strings only, so one category can still
		// appear in several arrays. For example, rows ["Drama"] and ["Drama","Comedy"] both come
		// back, and the set below reduces them to Drama and Comedy.
		Cursor c = MediaJoinWrapper.query(context, MediaJoinWrapper.CONTENT_URI, new String[] { "DISTINCT "
				+ COLUMN_CATEGORIES }, where, whereArgs, null);
		if (c != null) {
			Set<String> availableCategories = new HashSet<String>();
			// The column index is looked up once before the loop, since the projection is the same
			// for every row.
			int index = c.getColumnIndex(COLUMN_CATEGORIES);
			while (c.moveToNext()) {
				String categorieStr = c.getString(index);
				String[] categoriesArr = JsonUtils.parseStringsFromJsonArrayString(categorieStr);
				for (int i = 0; i < categoriesArr.length; i++) {
					String category = categoriesArr[i];
					availableCategories.add(category);
				}
			}
			c.close();
			categories = new String[availableCategories.size()];
			availableCategories.toArray(categories);
		}
		return categories;
	}

	public static Integer[] getLocalAvailableLengths(Context context, int mediaType) {
		Integer[] lengths = null;
		// Rows whose length equals the empty string are excluded. Each remaining distinct length
		// is read as an int and collected in a set, so the array is unordered, and null when the
		// query yields no cursor.
		String where = COLUMN_LENGTH + "!=? AND " + COLUMN_MEDIA_TYPE + "=?";
		String[] whereArgs = new String[] { "", String.valueOf(mediaType) };
		Cursor c = MediaJoinWrapper.query(context, MediaJoinWrapper.CONTENT_URI, new String[] { "DISTINCT "
				+ COLUMN_LENGTH }, where, whereArgs, null);
		if (c != null) {
			Set<Integer> availableLengths = new HashSet<Integer>();
			while (c.moveToNext()) {
				// Column 0 is the only projected column, the distinct length.
				int length = c.getInt(0);
				availableLengths.add(length);
			}
			c.close();
			lengths = new Integer[availableLengths.size()];
			availableLengths.toArray(lengths);
		}
		return lengths;
	}

	/**
	 * Collects media whose view state row has view_state 4, using view_state_idx as the media id.
	 * Each id costs one more getMovie query. The map is never null; it is empty when the query
	 * fails or nothing matches.
	 */
	public static Hashtable<Integer, Movie> getViewStatesMovies(Context context) {
		Hashtable<Integer, Movie> movies = new Hashtable<Integer, Movie>();
		Cursor cursor = context.getContentResolver().query(ViewStatesWrapper.CONTENT_URI,
				new String[] { "DISTINCT view_state_idx" }, "view_state=?",
				new String[] { String.valueOf(4) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int mediaId = cursor.getInt(cursor.getColumnIndex("view_state_idx"));
				// Passing a null uri means the returned Movie has no Resource attached.
				Movie movie = getMovie(context, null, mediaId);
				if (movie != null) {
					movies.put(mediaId, movie);
				}
			}
			cursor.close();
		}
		return movies;
	}

}
