/*
 * Reads media rows from a content provider join of device files, media metadata and feedback, and
 * turns them into Movie objects. query() adds a hidden full-path column and a GROUP BY list to the
 * caller's selection. It also renames view-history tables for the first logged-in user, then keeps
 * only rows whose path the MediaStore video table also lists, copying them into a MatrixCursor.
 * The getMovie overloads run query() with ALL_COLUMNS and map the first row through
 * getMovie(Cursor, int), which reads each field by its alias and skips columns the projection
 * lacks. getUnseenMoviesCursor queries the resolver directly and excludes media ids found in the
 * view history.
 */
package com.evravan.provider.wrapper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.util.JsonUtils;
import com.evravan.file.media.Actor;
import com.evravan.file.media.Movie;
import com.evravan.file.media.Rating;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoItem;
import com.evravan.util.ContentProviderUtils;
import com.evravan.util.MediaObjectUtils;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;

public class MediaJoinWrapper {

    /**
     * Result column aliases. getMovie(Cursor, int) looks fields up by these names, so each must
     * equal the text after AS in the matching PROJECTION_COLUMN_ string.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FULL_PATH = "full_path";
    public static final String COLUMN_TITLE = "name";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_THUMBNAIL = "thumbnail";
    public static final String COLUMN_LENGTH = "length";
    public static final String COLUMN_MEDIA_TYPE = "media_type";
    public static final String COLUMN_MEDIA_ID = "media_lib_id";
    public static final String COLUMN_CATEGORIES = "categories";
    public static final String COLUMN_LANGUAGES = "languages";
    public static final String COLUMN_CAST = "media_cast";
    public static final String COLUMN_SEASON = "media_season";
    public static final String COLUMN_EPISODE = "media_episode";
    public static final String COLUMN_IMDB_ID = "imdb_id";
    public static final String COLUMN_RELEASE_DATE = "release_date";
    public static final String COLUMN_PG_RATING = "pg_rating";
    public static final String COLUMN_DISPLAY_NAME = "display_name";
    public static final String COLUMN_PLOT = "plot";
    public static final String COLUMN_SUBTITLE_PATH = "subtitles";
    public static final String COLUMN_IMAGES = "images";

    public static final String COLUMN_PARENT_ID = "parent_id";
    public static final String COLUMN_ROOT_PARENT_ID = "root_parent_id";
    public static final String COLUMN_BASE_MEDIA_ID = "base_media_id";
    public static final String COLUMN_AGGREGATOR_TYPE = "aggregator_type";
    public static final String COLUMN_DIRECTORS = "directors";
    public static final String COLUMN_TRAILER = "trailer";
    public static final String COLUMN_TRAILER_TYPE = "trailer_type";
    public static final String COLUMN_GROUP_ORDER = "group_order";

    public static final String COLUMN_GENERATED_RATING = "generated_rating";
    public static final String COLUMN_RATING_SOURCES = "rating_sources";
    public static final String COLUMN_FACEBOOK_LIKES = "fb_likes";

    /**
     * Join of device files and media metadata; the getMovie overloads query it through query().
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/media_join");

    /**
     * Join that also carries user_view_history columns; it pairs with HISTORY_ALL_COLUMNS.
     */
    public static final Uri HISTORY_CONTENT_URI = Uri
            .parse("content://com.evravan.cloud/media_join_user_view_hist_join");

    /**
     * Projection entries take the form "table.column AS alias". addGroupByToSel cuts each entry
     * from its first uppercase "AS", so the alias keyword must stay uppercase and the column part
     * must not contain "AS".
     */
    public static final String PROJECTION_COLUMN_ID = "device_media_files.id AS _id";
    public static final String PROJECTION_COLUMN_GROUP_ORDER = "media.group_order AS group_order";
    public static final String PROJECTION_COLUMN_SUBTITLE_PATH = "device_media_files.subtitles AS subtitles";
    public static final String PROJECTION_COLUMN_FULL_PATH = "device_media_files.full_path AS full_path";
    public static final String PROJECTION_COLUMN_THUMBNAIL = "media.thumbnail AS thumbnail";
    public static final String PROJECTION_COLUMN_LENGTH = "media.length AS length";
    public static final String PROJECTION_COLUMN_MEDIA_ID = "media.id AS media_lib_id";
    public static final String PROJECTION_COLUMN_TITLE = "media.name AS name";
    public static final String PROJECTION_COLUMN_YEAR = "media.year AS year";
    public static final String PROJECTION_COLUMN_MEDIA_TYPE = "media.media_type AS media_type";
    public static final String PROJECTION_COLUMN_PARENT_ID = "media.parent_id AS parent_id";
    public static final String PROJECTION_COLUMN_ROOT_PARENT_ID = "media.root_parent_id AS root_parent_id";
    public static final String PROJECTION_COLUMN_BASE_MEDIA_ID = "media.base_media_id AS base_media_id";
    public static final String PROJECTION_COLUMN_TRAILER = "media.trailer AS trailer";
    public static final String PROJECTION_COLUMN_TRAILER_TYPE = "media.trailer_type AS trailer_type";
    public static final String PROJECTION_COLUMN_AGGREGATOR_TYPE = "media.aggregator_type AS aggregator_type";
    public static final String PROJECTION_COLUMN_EPISODE = "media.episode AS media_episode";
    public static final String PROJECTION_COLUMN_PG_RATING = "media.pg_rating AS pg_rating";
    public static final String PROJECTION_COLUMN_PLOT = "media.plot AS plot";
    public static final String PROJECTION_COLUMN_DISPLAY_NAME = "media.display_name AS display_name";
    public static final String PROJECTION_COLUMN_LANGUAGES = "media.languages AS languages";
    public static final String PROJECTION_COLUMN_CAST = "media.cast AS media_cast";
    public static final String PROJECTION_COLUMN_SEASON = "media.season AS media_season";
    public static final String PROJECTION_COLUMN_CATEGORIES = "media.categories AS categories";
    /**
     * Shares the alias media_lib_id with PROJECTION_COLUMN_MEDIA_ID but reads it from
     * device_media_files; ALL_COLUMNS uses the media.id form.
     */
    public static final String PROJECTION_COLUMN_DEVICE_MEDIA_FILES_MEDIA_ID = "device_media_files.media_id AS media_lib_id";
    public static final String PROJECTION_COLUMN_RELEASE_DATE = "media.release_date AS release_date";
    public static final String PROJECTION_COLUMN_IMDB_ID = "media.imdb_id AS imdb_id";
    public static final String PROJECTION_COLUMN_DIRECTORS = "media.directors AS directors";
    public static final String PROJECTION_COLUMN_IMAGES = "media.images AS images";
    public static final String PROJECTION_COLUMN_FACEBOOK_LIKES = "media_feedbacks.fb_likes AS fb_likes";
    public static final String PROJECTION_COLUMN_RATING = "media_feedbacks.rating AS generated_rating";
    public static final String PROJECTION_COLUMN_RATING_SOURCES = "media_feedbacks.rating_sources AS rating_sources";

    /**
     * Covers every column getMovie(Cursor, int) reads, plus _id, subtitles and group_order, which
     * it does not read.
     */
    public static final String[] ALL_COLUMNS = new String[] { PROJECTION_COLUMN_ID, PROJECTION_COLUMN_FULL_PATH,
                    PROJECTION_COLUMN_SUBTITLE_PATH, PROJECTION_COLUMN_GROUP_ORDER, PROJECTION_COLUMN_MEDIA_ID,
                    PROJECTION_COLUMN_BASE_MEDIA_ID, PROJECTION_COLUMN_ROOT_PARENT_ID, PROJECTION_COLUMN_TRAILER,
                    PROJECTION_COLUMN_TRAILER_TYPE, PROJECTION_COLUMN_MEDIA_TYPE, PROJECTION_COLUMN_AGGREGATOR_TYPE,
                    PROJECTION_COLUMN_EPISODE, PROJECTION_COLUMN_PG_RATING, PROJECTION_COLUMN_PLOT,
                    PROJECTION_COLUMN_DISPLAY_NAME, PROJECTION_COLUMN_LANGUAGES, PROJECTION_COLUMN_THUMBNAIL,
                    PROJECTION_COLUMN_CAST, PROJECTION_COLUMN_SEASON, PROJECTION_COLUMN_IMDB_ID,
                    PROJECTION_COLUMN_TITLE, PROJECTION_COLUMN_RELEASE_DATE, PROJECTION_COLUMN_LENGTH,
                    PROJECTION_COLUMN_IMAGES, PROJECTION_COLUMN_CATEGORIES, PROJECTION_COLUMN_YEAR,
                    PROJECTION_COLUMN_DIRECTORS,

                    PROJECTION_COLUMN_PARENT_ID,

                    PROJECTION_COLUMN_RATING, PROJECTION_COLUMN_RATING_SOURCES, PROJECTION_COLUMN_FACEBOOK_LIKES };

    /**
     * ALL_COLUMNS plus three user_view_history columns renamed with a history_ prefix so they do
     * not clash with the media columns.
     */
    public static final String[] HISTORY_ALL_COLUMNS = new String[] { PROJECTION_COLUMN_ID, PROJECTION_COLUMN_FULL_PATH,
                    PROJECTION_COLUMN_SUBTITLE_PATH, PROJECTION_COLUMN_GROUP_ORDER, PROJECTION_COLUMN_MEDIA_ID,
                    PROJECTION_COLUMN_BASE_MEDIA_ID, PROJECTION_COLUMN_ROOT_PARENT_ID, PROJECTION_COLUMN_TRAILER,
                    PROJECTION_COLUMN_TRAILER_TYPE, PROJECTION_COLUMN_MEDIA_TYPE, PROJECTION_COLUMN_AGGREGATOR_TYPE,
                    PROJECTION_COLUMN_EPISODE, PROJECTION_COLUMN_PG_RATING, PROJECTION_COLUMN_PLOT,
                    PROJECTION_COLUMN_DISPLAY_NAME, PROJECTION_COLUMN_LANGUAGES, PROJECTION_COLUMN_THUMBNAIL,
                    PROJECTION_COLUMN_CAST, PROJECTION_COLUMN_SEASON, PROJECTION_COLUMN_IMDB_ID,
                    PROJECTION_COLUMN_TITLE, PROJECTION_COLUMN_RELEASE_DATE, PROJECTION_COLUMN_LENGTH,
                    PROJECTION_COLUMN_IMAGES, PROJECTION_COLUMN_CATEGORIES, PROJECTION_COLUMN_YEAR,
                    PROJECTION_COLUMN_DIRECTORS,

                    PROJECTION_COLUMN_PARENT_ID,

                    PROJECTION_COLUMN_RATING, PROJECTION_COLUMN_RATING_SOURCES, PROJECTION_COLUMN_FACEBOOK_LIKES,

                    "user_view_history.media_id AS history_media_id",
                    "user_view_history.source_type AS history_source_type",
                    "user_view_history.view_indication AS history_view_indication" };

    /**
     * Alias under which query() appends device_media_files.full_path, so the MediaStore filter can
     * find the path whatever the caller projected; the column stays in the returned cursor.
     */
    private static final String INTERNAL_FULLPATH_COL = "__FULL_PATH__";

    /**
     * The selection names the alias media_lib_id. Going through query() means the result is null
     * when no row matches or when MediaStore does not list the file.
     */
    public static Movie getMovie(Context context, int mediaId) {
        Movie movie = null;

        String selection = COLUMN_MEDIA_ID + "=?";
        String[] selectionArgs = { String.valueOf(mediaId) };
        Cursor c = query(context, CONTENT_URI, ALL_COLUMNS, selection, selectionArgs, null);
        if (c != null) {
            movie = getMovie(c, 0);
            c.close();
        }

        return movie;
    }

    /**
     * Matches on the full_path alias; getMovie(Cursor, int) accepts a null cursor, so only the
     * close needs the null check.
     */
    public static Movie getMovie(Context context, String filePath) {
        String selection = "full_path=?";
        String[] selectionArgs = { filePath };
        Cursor c = query(context, CONTENT_URI, ALL_COLUMNS, selection, selectionArgs, null);

        Movie movie = getMovie(c, 0);
        if (c != null) {
            c.close();
        }
        return movie;
    }

    /**
     * Moves the cursor to row and leaves it there. Returns null if the cursor is null or the row
     * is out of range. Each field is set only when its alias is in the cursor, so a partial
     * projection yields a Movie with the other fields unset. A cursor from query() holds every
     * value as a string; MatrixCursor parses these back in getInt and getLong, and a null reads as
     * 0.
     */
    public static Movie getMovie(Cursor c, int row) {

        Movie movie = null;

        if (c != null && c.moveToPosition(row)) {
            movie = new Movie();

            int c_parentId = c.getColumnIndex(COLUMN_PARENT_ID);
            if (c_parentId >= 0) {
                int parentId = c.getInt(c_parentId);
                movie.setParentMediaId(parentId);
            }

            // Directors, images and cast are parsed only when the text is non-empty; an empty or
            // null value leaves the field unset.
            int c_directors = c.getColumnIndex(COLUMN_DIRECTORS);
            if (c_directors >= 0) {
                String directors = c.getString(c_directors);
                if (!TextUtils.isEmpty(directors)) {
                    Actor[] directorsArr = Actor.parseActorsFromJsonArrayString(directors);
                    movie.setDirector(directorsArr);
                }
            }

            int c_images = c.getColumnIndex(COLUMN_IMAGES);
            if (c_images >= 0) {
                String images = c.getString(c_images);
                if (!TextUtils.isEmpty(images)) {
                    String[] imagesArr = JsonUtils.parseStringsFromJsonArrayString(images);
                    movie.setImages(imagesArr);
                }
            }

            int c_releaseDate = c.getColumnIndex(COLUMN_RELEASE_DATE);
            if (c_releaseDate >= 0) {
                long releaseDate = c.getLong(c_releaseDate);
                movie.setReleaseDate(releaseDate);
            }

            int c_imdbId = c.getColumnIndex(COLUMN_IMDB_ID);
            if (c_imdbId >= 0) {
                int imdbId = c.getInt(c_imdbId);
                movie.setImdbId(imdbId);
            }

            int c_cast = c.getColumnIndex(COLUMN_CAST);
            if (c_cast >= 0) {
                String castStr = c.getString(c_cast);
                if (!TextUtils.isEmpty(castStr)) {
                    Actor[] cast = Actor.parseActorsFromJsonArrayString(castStr);
                    movie.setCast(cast);
                }
            }

            int c_plot = c.getColumnIndex(COLUMN_PLOT);
            if (c_plot >= 0) {
                String plot = c.getString(c_plot);
                movie.setDescription(plot);
            }

            int c_displayName = c.getColumnIndex(COLUMN_DISPLAY_NAME);
            if (c_displayName >= 0) {
                // The raw display_name text goes through VideoItem.parseDisplayName before it is
                // stored.
                movie.setDisplayName(VideoItem.parseDisplayName(c.getString(c_displayName)));
            }

            int c_aggregatorType = c.getColumnIndex(COLUMN_AGGREGATOR_TYPE);
            if (c_aggregatorType >= 0) {
                int aggregatorType = c.getInt(c_aggregatorType);
                movie.setAggregatorType(aggregatorType);
            }

            int c_trailer = c.getColumnIndex(COLUMN_TRAILER);
            if (c_trailer >= 0) {
                String trailer = c.getString(c_trailer);
                movie.setTrailerUrl(trailer);
            }

            int c_trailerType = c.getColumnIndex(COLUMN_TRAILER_TYPE);
            if (c_trailerType >= 0) {
                String trailerType = c.getString(c_trailerType);
                movie.setTrailerMimeType(trailerType);
            }

            int c_rootParentId = c.getColumnIndex(COLUMN_ROOT_PARENT_ID);
            if (c_rootParentId >= 0) {
                int rootParentId = c.getInt(c_rootParentId);
                movie.setRootParentMediaId(rootParentId);
            }

            int c_baseMediaId = c.getColumnIndex(COLUMN_BASE_MEDIA_ID);
            if (c_baseMediaId >= 0) {
                int baseMediaId = c.getInt(c_baseMediaId);
                movie.setBaseMediaId(baseMediaId);
            }

            int c_fullPath = c.getColumnIndex(COLUMN_FULL_PATH);
            if (c_fullPath >= 0) {
                String filePath = c.getString(c_fullPath);
                Uri uri = Uri.parse(filePath);

                Resource res = new Resource();
                MediaObjectUtils.setResourceUri(res, uri);
                res.setProtocolInfo(TextUtils.isEmpty(uri.getScheme()) ? "file" : uri.getScheme());
                res.setUsageInfo("com.selnolix.intent.cateogry.video.local");

                movie.setResource(res);
            }

            int c_season = c.getColumnIndex(COLUMN_SEASON);
            if (c_season >= 0) {
                int season = c.getInt(c_season);
                movie.setSeasonNumber(season);
            }

            int c_episode = c.getColumnIndex(COLUMN_EPISODE);
            if (c_episode >= 0) {
                int episode = c.getInt(c_episode);
                movie.setEpisodeNumber(episode);
            }

            int c_mediaType = c.getColumnIndex(COLUMN_MEDIA_TYPE);
            if (c_mediaType >= 0) {
                int mediaType = c.getInt(c_mediaType);
                movie.setType(mediaType);
            }

            int c_mediaId = c.getColumnIndex(COLUMN_MEDIA_ID);
            if (c_mediaId >= 0) {
                int mediaId = c.getInt(c_mediaId);
                movie.setMediaId(mediaId);
            }

            int c_title = c.getColumnIndex(COLUMN_TITLE);
            if (c_title >= 0) {
                String title = c.getString(c_title);
                movie.setTitle(title);
            }

            int c_length = c.getColumnIndex(COLUMN_LENGTH);
            if (c_length >= 0) {
                int length = c.getInt(c_length);
                movie.setDuration(length);
            }

            int c_year = c.getColumnIndex(COLUMN_YEAR);
            if (c_year >= 0) {
                int year = c.getInt(c_year);
                movie.setYear(year);
            }

            int c_thumbnail = c.getColumnIndex(COLUMN_THUMBNAIL);
            if (c_thumbnail >= 0) {
                String thumbnail = c.getString(c_thumbnail);
                movie.setThumbnail(thumbnail);
            }

            // Unlike directors and cast, categories and languages are passed to the parser even
            // when null or empty.
            int c_categories = c.getColumnIndex(COLUMN_CATEGORIES);
            if (c_categories >= 0) {
                String categoriesStr = c.getString(c_categories);
                String[] categories = JsonUtils.parseStringsFromJsonArrayString(categoriesStr);
                movie.setGenres(categories);
            }

            int c_languages = c.getColumnIndex(COLUMN_LANGUAGES);
            if (c_languages >= 0) {
                String languagesStr = c.getString(c_languages);
                String[] languages = JsonUtils.parseStringsFromJsonArrayString(languagesStr);
                movie.setLanguage(languages);
            }

            int c_pgRating = c.getColumnIndex(COLUMN_PG_RATING);
            if (c_pgRating >= 0) {
                int pgRating = c.getInt(c_pgRating);
                movie.setPgRating(pgRating);
            }

            int c_generatedRating = c.getColumnIndex(COLUMN_GENERATED_RATING);
            if (c_generatedRating >= 0) {
                // Read as a float and widened, so the stored double carries only float precision.
                double generatedRating = c.getFloat(c_generatedRating);
                movie.setGeneratedRating(generatedRating);
            }

            int c_generatedSources = c.getColumnIndex(COLUMN_RATING_SOURCES);
            if (c_generatedSources >= 0) {
                String generatedSources = c.getString(c_generatedSources);
                // The rating_sources text is handed to Rating.parseRating as is.
                movie.setRatingSources(Rating.parseRating(generatedSources));
            }

            int c_fbLikes = c.getColumnIndex(COLUMN_FACEBOOK_LIKES);
            if (c_fbLikes >= 0) {
                long fbLikes = c.getLong(c_fbLikes);
                movie.setFbLikes(fbLikes);
            }
        }

        return movie;
    }

    /**
     * Returns the media rows whose id appears in no view history entry with source_type 2. When
     * there are no such entries, it returns the whole unfiltered join.
     */
    public static Cursor getUnseenMoviesCursor(Context context, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder) {
        ContentResolver cr = context.getContentResolver();
        Cursor result = null;

        // Collect the media ids recorded in the view history
        String historySelection = "source_type=?";
        // Asks only for view-history entries with source_type 2. media_id is the first projected
        // column and is read as a string, so it can serve directly as a selection argument.
        Cursor historyCursor = cr.query(UserViewHistoryWrapper.CONTENT_URI, new String[] {
                "media_id", "source_type" }, historySelection,
                        new String[] { String.valueOf(2) }, null);
        String[] historyIndices = null;
        if (historyCursor != null) {
            historyIndices = new String[historyCursor.getCount()];
            for (int i = 0; i < historyIndices.length; i++) {
                historyCursor.moveToPosition(i);
                historyIndices[i] = historyCursor.getString(0);
            }
            historyCursor.close();
        }

        // Exclude the ids in groups of 250, each group one NOT IN clause of a single query.
        if (!ArrayUtils.isEmpty(historyIndices)) {
            int startFrom = 0;
            int upTo = 0;
            while (upTo < historyIndices.length) {
                // Each NOT IN clause gets at most 250 ids. For example, 600 ids run as slices
                // 0-250, 250-500 and 500-600.
                int copyCount = Math.min(historyIndices.length - upTo, 250);
                upTo += copyCount;
                String[] inQueryArgs = Arrays.copyOfRange(historyIndices, startFrom, upTo);
                // Each pass puts a new NOT IN clause in front and wraps the clauses built so far
                // in AND (...). Its arguments are also put in front, so the placeholder order
                // matches the text order. With 600 ids and the caller selection "year=?", the
                // result is NOT IN(100 ids 500-600) AND (NOT IN(250 ids 250-500) AND (NOT IN(250
                // ids 0-250) AND (year=?))), with arguments in that same order.
                selection = ContentProviderUtils.getInQuerySelection(MediaJoinWrapper.COLUMN_MEDIA_ID, copyCount, false)
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                selectionArgs = ArrayUtils.addAll(inQueryArgs, selectionArgs);
                startFrom = upTo;
            }
        }
        // This calls the resolver directly, so it skips the GROUP BY and the media scanner filter
        // that query() applies.
        result = cr.query(CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        return result;
    }

    /**
     * Runs the grouped join and returns a MatrixCursor that holds only the rows whose file
     * MediaStore lists, or null if either query returns null. selection and projection must be
     * non-null and projection must be non-empty, because both are copied and element 0 is read.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder) {
        ContentResolver cr = context.getContentResolver();

        // Works on a copy because addGroupByToSel rewrites one projection element in place;
        // without the copy, the caller's array would keep the added "(".
        String querySelection = new String(selection);
        String[] queryProjection = new String[projection.length];
        System.arraycopy(projection, 0, queryProjection, 0, projection.length);

        // Take the first argument in the projection and remove the "DISTINCT"
        if (queryProjection[0].contains("DISTINCT")) {
            queryProjection[0] = queryProjection[0].replace("DISTINCT", "");
        }

        // Group by the projected columns so the same file is not returned more than once
        String[] projWithFullPath = addPathToProj(queryProjection);
        // The order is required. addPathToProj copies the projection before addGroupByToSel adds
        // "(" to one element, so the projection sent to the resolver is unchanged while the GROUP
        // BY text gets the parenthesis.
        String selWithGroupBy = addGroupByToSel(querySelection, queryProjection);

        // Use the view history table of the logged-in user
        ComigoFriend[] connectedUsers = UsersWrapper.getLoggedInUsers(context);
        // Only the first logged-in user is used. Only the selection string is rewritten, including
        // its appended GROUP BY list; projection entries keep the plain user_view_history prefix.
        if (!ArrayUtils.isEmpty(connectedUsers)) {
            selWithGroupBy = selWithGroupBy.replace("user_view_history.",
                            "user_view_history_" + connectedUsers[0].comigoUid + ".");
        }
        Cursor joinCursor = cr.query(uri, projWithFullPath,
                        (selWithGroupBy != null) ? selWithGroupBy : querySelection, selectionArgs, sortOrder);

        if (joinCursor == null) {
            return null;
        }

        // Keep only the rows whose file is known to the media scanner
        Cursor scannerFiles = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Video.Media.DATA }, null, null, null);

        // Without the MediaStore list no row can be checked, so the join cursor is closed and null
        // is returned.
        if (scannerFiles == null) {
            joinCursor.close();
            return null;
        }

        // The result keeps the join's columns, including the hidden __FULL_PATH__ column.
        MatrixCursor retCursor = new MatrixCursor(joinCursor.getColumnNames());
        HashSet<String> pathsInMediaProvider = new HashSet<String>(scannerFiles.getCount());
        if (scannerFiles.moveToFirst()) {
            do {
                pathsInMediaProvider.add(scannerFiles.getString(0));
            } while (scannerFiles.moveToNext());
        }
        scannerFiles.close();
        int fullPathIdx = joinCursor.getColumnIndex(INTERNAL_FULLPATH_COL);
        if (joinCursor.moveToFirst()) {
            do {
                String currPath = joinCursor.getString(fullPathIdx);
                if (pathsInMediaProvider.contains(currPath)) {
                    addCurrentRowToMatrixCursor(joinCursor, retCursor);
                }
            } while (joinCursor.moveToNext());
        }
        joinCursor.close();
        // Observers registered on the caller's uri are notified when that uri changes, even though
        // the rows now live in a MatrixCursor.
        retCursor.setNotificationUri(cr, uri);
        return retCursor;
    }

    /**
     * Returns a new array one element longer that ends with the hidden full-path column; the array
     * passed in is not changed.
     */
    private static String[] addPathToProj(String[] projection) {
        String[] projWithPath = new String[projection.length + 1];
        System.arraycopy(projection, 0, projWithPath, 0, projection.length);
        projWithPath[projection.length] = "device_media_files.full_path AS " + INTERNAL_FULLPATH_COL;
        return projWithPath;
    }

    /**
     * Closes the selection with ")" and appends a GROUP BY over the projected columns, adding "("
     * before the last one, or before the only one. The unmatched ")" and "(" balance only if
     * whoever builds the SQL wraps the selection in parentheses, which puts the GROUP BY outside
     * the WHERE clause. For example, "year=?" with ["media.id AS media_lib_id", "media.name AS
     * name"] gives "year=?) GROUP BY media.id ,(media.name  ". This edits the array passed in.
     */
    private static String addGroupByToSel(String sel, String[] projection) {
        StringBuilder selWithGroupBy = new StringBuilder(sel + ") GROUP BY ");

        if (projection.length > 1) {
            projection[projection.length - 1] = "(" + projection[projection.length - 1];
        } else {
            projection[0] = "(" + projection[0];
        }

        for (int i = 0; i < projection.length; i++) {
            // replaceAll drops everything from the first "AS" onward, so "media.id AS
            // media_lib_id" becomes "media.id " and only the table column is grouped on.
            selWithGroupBy.append(projection[i].replaceAll("AS.*", "") + ",");
        }

        // Replace the trailing comma
        selWithGroupBy.setCharAt(selWithGroupBy.length() - 1, ' ');
        return selWithGroupBy.toString();
    }

    /**
     * Copies the cursor's current row by reading every column with getString, so the MatrixCursor
     * holds strings or nulls and the original column types are lost.
     */
    private static void addCurrentRowToMatrixCursor(Cursor joinCursor, MatrixCursor matCursor) {
        int colCount = joinCursor.getColumnCount();
        Object[] rowAsObjArr = new Object[colCount];

        for (int i = 0; i < colCount; i++) {
            rowAsObjArr[i] = joinCursor.getString(i);
        }
        matCursor.addRow(rowAsObjArr);
    }
}
