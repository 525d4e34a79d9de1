/*
 * Maps rows from a content-provider join of the vod_catalog, vod_media and media_feedbacks tables
 * into VodMovie objects. The PROJECTION_COLUMN_* strings qualify each table column and rename it
 * to the matching COLUMN_* alias, and getVodMovie(Cursor, ...) looks each field up by that alias.
 * The two Context overloads build a selection, query CONTENT_URI with ALL_COLUMNS, map the first
 * row and close the cursor. The cursor overloads leave the cursor open, so whoever passes the
 * cursor in must close it. HISTORY_ALL_COLUMNS extends the same projection with user_view_history
 * columns.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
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

/**
 * Static-only holder of column names, projections, provider URIs and row mapping; it has no
 * instance state, and every method works only on the Context, Cursor or Uri passed in.
 */
public class VodCatalogMediaJoinWrapper {

    /**
     * The COLUMN_* constants are the names a result cursor exposes, because each one equals the
     * alias after AS in the matching PROJECTION_COLUMN_* string. getVodMovie finds values only
     * under these aliases, so renaming one side without the other leaves that field unset.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * The aliases read as ints in getVodMovie start here: thumbnail layout orientation, provider,
     * list ids, order, layout and similar flags.
     */
    public static final String COLUMN_THUMB_LAYOUT_ORIENTATION = "src_thumb_layout";

    public static final String COLUMN_PROVIDER = "provider";

    public static final String COLUMN_LIST_ID = "list_id";

    public static final String COLUMN_SOURCE_LIST_ID = "source_list_id";

    public static final String COLUMN_CATALOG_NAME = "catalog_name";

    public static final String COLUMN_CATALOG_THUMBNAIL = "catalog_thumbnail";

    public static final String COLUMN_CATALOG_THUMBNAIL_LARGE = "catalog_thumbnail_large";

    public static final String COLUMN_LIST_ORDER = "list_order";

    public static final String COLUMN_GROUP_ORDER = "group_order";

    public static final String COLUMN_LAYOUT = "layout";

    public static final String COLUMN_ENTRY_TYPE = "entry_type";

    /**
     * Holds the vod_catalog row's media reference. It is the column filtered by
     * getVodMovie(Context, int) and the value passed to setVodMediaId.
     */
    public static final String COLUMN_VOD_MEDIA_ID = "vod_media_id";

    public static final String COLUMN_SOURCE_DURATION = "source_length";

    public static final String COLUMN_SOURCE_RESOLUTION = "source_res";

    public static final String COLUMN_SOURCE_TITLE = "source_title";

    public static final String COLUMN_PRICE = "price";

    public static final String COLUMN_SOURCE_URL = "source_url";

    public static final String COLUMN_SOURCE_TYPE = "source_type";

    /**
     * The alias media_lib_id stands for vod_media.media_id. getVodMovie(Context, Uri) filters on
     * it when the URI carries a vod_media_id query parameter.
     */
    public static final String COLUMN_MEDIA_ID = "media_lib_id";

    public static final String COLUMN_RECOMMENDED = "recommended";

    public static final String COLUMN_PROVIDER_MEDIA_ID = "provider_media_id";

    /**
     * This alias has no PROJECTION_COLUMN_* counterpart in either projection array, so the cursors
     * built from those arrays do not contain it.
     */
    public static final String COLUMN_PROVIDER_META_DATA_ID = "provider_md_id";

    public static final String COLUMN_LATEST = "latest";

    public static final String COLUMN_MEDIA_TYPE = "media_type";

    /**
     * Both vod_media and vod_catalog have name and thumbnail columns. They get distinct aliases
     * (media_name versus catalog_name, media_thumbnail versus catalog_thumbnail) so the joined
     * cursor does not end up with two columns of the same name.
     */
    public static final String COLUMN_MEDIA_NAME = "media_name";

    public static final String COLUMN_PLOT = "plot";

    public static final String COLUMN_DISPLAY_NAME = "display_name";

    public static final String COLUMN_DURATION = "length";

    public static final String COLUMN_YEAR = "year";

    public static final String COLUMN_MEDIA_THUMBNAIL = "media_thumbnail";

    public static final String COLUMN_SEASON = "season";

    public static final String COLUMN_EPISODE = "episode";

    public static final String COLUMN_CATEGORIES = "categories";

    public static final String COLUMN_CAST = "media_cast";

    public static final String COLUMN_DIRECTORS = "directors";

    public static final String COLUMN_LANGUAGES = "languages";

    public static final String COLUMN_TRAILER = "trailer";

    public static final String COLUMN_TRAILER_TYPE = "trailer_type";

    public static final String COLUMN_PG_RATING = "pg_rating";

    public static final String COLUMN_FB_PAGE_ID = "fb_id";

    public static final String COLUMN_IMDB_ID = "imdb_id";

    public static final String COLUMN_PARENT_ID = "parent_id";

    public static final String COLUMN_ROOT_PARENT_ID = "root_parent_id";

    public static final String COLUMN_BASE_MEDIA_ID = "base_media_id";

    public static final String COLUMN_AGGREGATOR_TYPE = "aggregator_type";

    public static final String COLUMN_RELEASE_DATE = "release_date";

    public static final String COLUMN_IMAGES = "images";

    /**
     * These aliases come from the media_feedbacks table rather than vod_media. getVodMovie reads
     * generated_rating, media_rating_sources and fb_likes from them.
     */
    public static final String COLUMN_MEDIA_GENERATED_RATING = "generated_rating";

    public static final String COLUMN_MEDIA_RATING_SOURCES = "media_rating_sources";

    public static final String COLUMN_MEDIA_LIKES = "likes";

    public static final String COLUMN_MEDIA_DISLIKES = "dislikes";

    public static final String COLUMN_MEDIA_FACEBOOK_LIKES_COUNT = "fb_likes";

    /**
     * The aliased id is exposed as _id, the column name Android cursor adapters expect for row
     * ids. getVodMovie turns it into the string id of the movie.
     */
    public static final String PROJECTION_COLUMN_ID = "vod_catalog.id AS _id";

    public static final String PROJECTION_COLUMN_THUMB_LAYOUT_ORIENTATION = "vod_catalog.src_thumb_layout AS src_thumb_layout";

    public static final String PROJECTION_COLUMN_PROVIDER = "vod_catalog.provider AS provider";

    public static final String PROJECTION_COLUMN_LIST_ID = "vod_catalog.list_id AS list_id";

    public static final String PROJECTION_COLUMN_CATALOG_NAME = "vod_catalog.name AS catalog_name";

    public static final String PROJECTION_COLUMN_CATALOG_THUMBNAIL = "vod_catalog.thumbnail AS catalog_thumbnail";

    public static final String PROJECTION_COLUMN_CATALOG_THUMBNAIL_LARGE = "vod_catalog.thumbnail_large AS catalog_thumbnail_large";

    public static final String PROJECTION_COLUMN_SOURCE_LIST_ID = "vod_catalog.source_list_id AS source_list_id";

    public static final String PROJECTION_COLUMN_LIST_ORDER = "vod_catalog.list_order AS list_order";

    /**
     * group_order is taken from vod_media even though most neighbouring list fields come from
     * vod_catalog. getVodMovie stores it through setOrder, while list_order is projected but not
     * read there.
     */
    public static final String PROJECTION_COLUMN_GROUP_ORDER = "vod_media.group_order AS group_order";

    public static final String PROJECTION_COLUMN_LAYOUT = "vod_catalog.layout AS layout";

    public static final String PROJECTION_COLUMN_ENTRY_TYPE = "vod_catalog.entry_type AS entry_type";

    public static final String PROJECTION_COLUMN_VOD_MEDIA_ID = "vod_catalog.vod_media_id AS vod_media_id";

    /**
     * vod_media has both source_length and length. The first feeds the Resource duration and the
     * second the movie duration, so the two aliases must stay distinct.
     */
    public static final String PROJECTION_COLUMN_SOURCE_DURATION = "vod_media.source_length AS source_length";

    public static final String PROJECTION_COLUMN_SOURCE_RESOLUTION = "vod_media.source_res AS source_res";

    public static final String PROJECTION_COLUMN_SOURCE_TITLE = "vod_media.source_title AS source_title";

    public static final String PROJECTION_COLUMN_PRICE = "vod_media.price AS price";

    public static final String PROJECTION_COLUMN_SOURCE_URL = "vod_media.source_url AS source_url";

    public static final String PROJECTION_COLUMN_SOURCE_TYPE = "vod_media.source_type AS source_type";

    public static final String PROJECTION_COLUMN_MEDIA_ID = "vod_media.media_id AS media_lib_id";

    public static final String PROJECTION_COLUMN_RECOMMENDED = "vod_media.recommended AS recommended";

    public static final String PROJECTION_COLUMN_PROVIDER_MEDIA_ID = "vod_media.provider_media_id AS provider_media_id";

    public static final String PROJECTION_COLUMN_LATEST = "vod_media.latest AS latest";

    public static final String PROJECTION_COLUMN_MEDIA_TYPE = "vod_media.media_type AS media_type";

    public static final String PROJECTION_COLUMN_MEDIA_NAME = "vod_media.name AS media_name";

    public static final String PROJECTION_COLUMN_PLOT = "vod_media.plot AS plot";

    public static final String PROJECTION_COLUMN_DISPLAY_NAME = "vod_media.display_name AS display_name";

    public static final String PROJECTION_COLUMN_DURATION = "vod_media.length AS length";

    public static final String PROJECTION_COLUMN_YEAR = "vod_media.year AS year";

    public static final String PROJECTION_COLUMN_MEDIA_THUMBNAIL = "vod_media.thumbnail AS media_thumbnail";

    public static final String PROJECTION_COLUMN_SEASON = "vod_media.season AS season";

    public static final String PROJECTION_COLUMN_EPISODE = "vod_media.episode AS episode";

    public static final String PROJECTION_COLUMN_CATEGORIES = "vod_media.categories AS categories";

    public static final String PROJECTION_COLUMN_CAST = "vod_media.cast AS media_cast";

    public static final String PROJECTION_COLUMN_DIRECTORS = "vod_media.directors AS directors";

    public static final String PROJECTION_COLUMN_LANGUAGES = "vod_media.languages AS languages";

    public static final String PROJECTION_COLUMN_TRAILER = "vod_media.trailer AS trailer";

    public static final String PROJECTION_COLUMN_TRAILER_TYPE = "vod_media.trailer_type AS trailer_type";

    public static final String PROJECTION_COLUMN_PG_RATING = "vod_media.pg_rating AS pg_rating";

    public static final String PROJECTION_COLUMN_FB_PAGE_ID = "vod_media.fb_id AS fb_id";

    public static final String PROJECTION_COLUMN_IMDB_ID = "vod_media.imdb_id AS imdb_id";

    public static final String PROJECTION_COLUMN_PARENT_ID = "vod_media.parent_id AS parent_id";

    public static final String PROJECTION_COLUMN_ROOT_PARENT_ID = "vod_media.root_parent_id AS root_parent_id";

    public static final String PROJECTION_COLUMN_BASE_MEDIA_ID = "vod_media.base_media_id AS base_media_id";

    public static final String PROJECTION_COLUMN_AGGREGATOR_TYPE = "vod_media.aggregator_type AS aggregator_type";

    public static final String PROJECTION_COLUMN_RELEASE_DATE = "vod_media.release_date AS release_date";

    public static final String PROJECTION_COLUMN_IMAGES = "vod_media.images AS images";

    /**
     * The feedback columns are renamed on the way out. For example, media_feedbacks.rating becomes
     * generated_rating and rating_sources becomes media_rating_sources, matching
     * COLUMN_MEDIA_GENERATED_RATING and COLUMN_MEDIA_RATING_SOURCES.
     */
    public static final String PROJECTION_COLUMN_MEDIA_RATING = "media_feedbacks.rating AS generated_rating";

    public static final String PROJECTION_COLUMN_MEDIA_RATING_SOURCES = "media_feedbacks.rating_sources AS media_rating_sources";

    public static final String PROJECTION_COLUMN_MEDIA_LIKES = "media_feedbacks.likes AS likes";

    public static final String PROJECTION_COLUMN_MEDIA_DISLIKES = "media_feedbacks.dislikes AS dislikes";

    public static final String PROJECTION_COLUMN_MEDIA_FACEBOOK_LIKES_COUNT = "media_feedbacks.fb_likes AS fb_likes";

    /**
     * The default projection for CONTENT_URI queries made in this class. Order in the array does
     * not matter to getVodMovie, because it looks columns up by alias rather than by position. For
     * example, "vod_media.name AS media_name" is found as COLUMN_MEDIA_NAME whatever its index.
     */
    public static final String[] ALL_COLUMNS = new String[] {
            PROJECTION_COLUMN_ID,
            PROJECTION_COLUMN_THUMB_LAYOUT_ORIENTATION,
            PROJECTION_COLUMN_PROVIDER,
            PROJECTION_COLUMN_LIST_ID,
            PROJECTION_COLUMN_CATALOG_NAME,
            PROJECTION_COLUMN_CATALOG_THUMBNAIL,
            PROJECTION_COLUMN_CATALOG_THUMBNAIL_LARGE,
            PROJECTION_COLUMN_SOURCE_LIST_ID,
            PROJECTION_COLUMN_LIST_ORDER,
            PROJECTION_COLUMN_GROUP_ORDER,
            PROJECTION_COLUMN_LAYOUT,
            PROJECTION_COLUMN_ENTRY_TYPE,
            PROJECTION_COLUMN_VOD_MEDIA_ID,
            PROJECTION_COLUMN_SOURCE_RESOLUTION,
            PROJECTION_COLUMN_SOURCE_TITLE,
            PROJECTION_COLUMN_PRICE,
            PROJECTION_COLUMN_SOURCE_URL,
            PROJECTION_COLUMN_SOURCE_TYPE,
            PROJECTION_COLUMN_MEDIA_ID,
            PROJECTION_COLUMN_RECOMMENDED,
            PROJECTION_COLUMN_PROVIDER_MEDIA_ID,
            PROJECTION_COLUMN_LATEST,
            PROJECTION_COLUMN_MEDIA_TYPE,
            PROJECTION_COLUMN_MEDIA_NAME,
            PROJECTION_COLUMN_PLOT,
            PROJECTION_COLUMN_DISPLAY_NAME,
            PROJECTION_COLUMN_DURATION,
            PROJECTION_COLUMN_SOURCE_DURATION,
            PROJECTION_COLUMN_YEAR,
            PROJECTION_COLUMN_MEDIA_THUMBNAIL,
            PROJECTION_COLUMN_SEASON,
            PROJECTION_COLUMN_EPISODE,
            PROJECTION_COLUMN_CATEGORIES,
            PROJECTION_COLUMN_CAST,
            PROJECTION_COLUMN_DIRECTORS,
            PROJECTION_COLUMN_LANGUAGES,
            PROJECTION_COLUMN_TRAILER,
            PROJECTION_COLUMN_TRAILER_TYPE,
            PROJECTION_COLUMN_PG_RATING,
            PROJECTION_COLUMN_FB_PAGE_ID,
            PROJECTION_COLUMN_IMDB_ID,
            PROJECTION_COLUMN_ROOT_PARENT_ID,
            PROJECTION_COLUMN_PARENT_ID,
            PROJECTION_COLUMN_BASE_MEDIA_ID,
            PROJECTION_COLUMN_AGGREGATOR_TYPE,
            PROJECTION_COLUMN_RELEASE_DATE,
            PROJECTION_COLUMN_IMAGES,
            PROJECTION_COLUMN_MEDIA_RATING,
            PROJECTION_COLUMN_MEDIA_RATING_SOURCES,
            PROJECTION_COLUMN_MEDIA_LIKES,
            PROJECTION_COLUMN_MEDIA_DISLIKES,
            PROJECTION_COLUMN_MEDIA_FACEBOOK_LIKES_COUNT
    };

    /**
     * Every query in this class goes to the vod_catalog_media_join path of the com.evravan.cloud
     * authority. Both Context overloads of getVodMovie query this URI.
     */
    public static final Uri CONTENT_URI
            = Uri.parse("content://com.evravan.cloud/vod_catalog_media_join");

    /**
     * A separate join path that also involves user view history. It pairs naturally with
     * HISTORY_ALL_COLUMNS, whose extra columns come from user_view_history, though nothing in this
     * class queries it.
     */
    public static final Uri HISTORY_CONTENT_URI
            = Uri.parse("content://com.evravan.cloud/vod_catalog_media_user_view_hist_join");

    /**
     * Looks up the row whose vod_media_id equals the argument and maps the row at position 0. It
     * returns null when the resolver yields no cursor or no rows. The id is bound through "?" as a
     * string, for example 42 becomes selection "vod_media_id=?" with args ["42"]. The cursor is
     * closed here because this method opened it.
     */
    public static VodMovie getVodMovie(Context context, int vodMediaId) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, ALL_COLUMNS,
                COLUMN_VOD_MEDIA_ID + "=?", new String[] {String.valueOf(vodMediaId)}, null);
        VodMovie vodMovie = getVodMovie(c, 0);
        if (c != null) {
            c.close();
        }
        return vodMovie;
    }

    /**
     * Resolves a movie from a URI in one of two ways. If the URI has a vod_media_id query
     * parameter, that value filters the media_lib_id column. Otherwise the whole URI string must
     * equal a stored source_url. A null url returns null without any query.
     */
    public static VodMovie getVodMovie(Context context, Uri url) {
        VodMovie vodMovie = null;
        if (url != null) {
            String vodMediaId = url.getQueryParameter("vod_media_id");
            String selection;
            String[] selectionArgs;
            if (vodMediaId == null) {
                selection = COLUMN_SOURCE_URL + "=?";
                selectionArgs = new String[]{url.toString()};
            } else {
                selection = COLUMN_MEDIA_ID + "=?";
                selectionArgs = new String[]{vodMediaId};
            }
            Cursor c = context.getContentResolver().query(CONTENT_URI, ALL_COLUMNS, selection, selectionArgs, null);

            // selectionArgs has been set in both branches above, so the three-argument overload
            // runs with url as forcedUri. The built Resource therefore points at the requested URI
            // rather than at the row's stored source_url.
            vodMovie = selectionArgs == null ? getVodMovie(c, 0) : getVodMovie(c, 0, url);
            if (c != null) {
                c.close();
            }
        }
        return vodMovie;
    }

    /**
     * Maps the row at pos without overriding the source URI, so the Resource, if any, comes from
     * the source_url column.
     */
    public static VodMovie getVodMovie(Cursor c, int pos) {
        return getVodMovie(c, pos, null);
    }

    /**
     * Moves the cursor to pos and copies every recognised column into a new VodMovie. A null
     * cursor, an empty cursor or an out-of-range pos gives null because moveToPosition returns
     * false. getColumnIndex returns -1 for a column the cursor lacks, and each block is skipped in
     * that case, so a cursor with a partial projection still maps, leaving the missing fields at
     * VodMovie's defaults. The cursor is left positioned at pos and stays open.
     */
    public static VodMovie getVodMovie(Cursor c, int pos, Uri forcedUri) {
        VodMovie movie = null;
        if (c != null) {
            if (c.moveToPosition(pos)) {
                movie = new VodMovie();
                // The row id is read as an int and stored as its decimal string, for example 7
                // becomes "7".
                int columnIndex = c.getColumnIndex(COLUMN_ID);
                if (columnIndex >= 0) {
                    int id = c.getInt(columnIndex);
                    movie.setId(String.valueOf(id));
                }
                columnIndex = c.getColumnIndex(COLUMN_THUMB_LAYOUT_ORIENTATION);
                if (columnIndex >= 0) {
                    int thumbnailOrientation = c.getInt(columnIndex);
                    movie.setThumbnailOrientation(thumbnailOrientation);
                }
                columnIndex = c.getColumnIndex(COLUMN_PROVIDER);
                if (columnIndex >= 0) {
                    int provider = c.getInt(columnIndex);
                    movie.setProvider(provider);
                }
                columnIndex = c.getColumnIndex(COLUMN_PROVIDER_MEDIA_ID);
                if (columnIndex >= 0) {
                    int providerMediaId = c.getInt(columnIndex);
                    movie.setProviderMediaId(providerMediaId);
                }
                columnIndex = c.getColumnIndex(COLUMN_VOD_MEDIA_ID);
                if (columnIndex >= 0) {
                    int vodMediaId = c.getInt(columnIndex);
                    movie.setVodMediaId(vodMediaId);
                }
                columnIndex = c.getColumnIndex(COLUMN_LIST_ID);
                if (columnIndex >= 0) {
                    int listId = c.getInt(columnIndex);
                    movie.setListId(listId);
                }
                columnIndex = c.getColumnIndex(COLUMN_SOURCE_LIST_ID);
                if (columnIndex >= 0) {
                    int sourceListId = c.getInt(columnIndex);
                    movie.setSourceListId(sourceListId);
                }
                // group_order, not list_order, becomes the movie's order.
                columnIndex = c.getColumnIndex(COLUMN_GROUP_ORDER);
                if (columnIndex >= 0) {
                    int order = c.getInt(columnIndex);
                    movie.setOrder(order);
                }
                columnIndex = c.getColumnIndex(COLUMN_LAYOUT);
                if (columnIndex >= 0) {
                    int layout = c.getInt(columnIndex);
                    movie.setLayout(layout);
                }
                // Price is read as text and parsed. Null or empty leaves the price unset, "4.99"
                // becomes 4.99, and a non-numeric string lets NumberFormatException propagate out
                // of this method before the remaining fields are read.
                columnIndex = c.getColumnIndex(COLUMN_PRICE);
                if (columnIndex >= 0) {
                    String priceStr = c.getString(columnIndex);
                    if (!TextUtils.isEmpty(priceStr)) {
                        double price = Double.parseDouble(priceStr);
                        movie.setPrice(price);
                    }
                }

                // Chooses the playback URI. A non-null forcedUri always wins; otherwise a
                // non-empty source_url is parsed. When neither is available no Resource is
                // created, and the source type, duration, resolution and title columns are ignored
                // for this row.
                Uri srcUrl = null;
                if (forcedUri != null) {
                    srcUrl = forcedUri;
                } else {
                    columnIndex = c.getColumnIndex(COLUMN_SOURCE_URL);
                    if (columnIndex >= 0) {
                        String srcUrlStr = c.getString(columnIndex);
                        if (!TextUtils.isEmpty(srcUrlStr)) {
                            srcUrl = Uri.parse(srcUrlStr);
                        }
                    }
                }
                if (srcUrl != null) {
                    Resource resource = new Resource();
                    MediaObjectUtils.setResourceUri(resource, srcUrl);
                    columnIndex = c.getColumnIndex(COLUMN_SOURCE_TYPE);
                    if (columnIndex >= 0) {
                        String srcType = c.getString(columnIndex);
                        resource.setProtocolType(srcType);
                    }
                    // Resource duration comes from source_length, which is separate from the
                    // movie-level length read further down.
                    columnIndex = c.getColumnIndex(COLUMN_SOURCE_DURATION);
                    if (columnIndex >= 0) {
                        int duration = c.getInt(columnIndex);
                        resource.setDuration(duration);
                    }
                    // Resolution is stored as text converted from the integer column, for example
                    // 1080 becomes "1080".
                    columnIndex = c.getColumnIndex(COLUMN_SOURCE_RESOLUTION);
                    if (columnIndex >= 0) {
                        int srcRes = c.getInt(columnIndex);
                        resource.setResolution(String.valueOf(srcRes));
                    }
                    // The source title column is stored as the resource's record quality.
                    columnIndex = c.getColumnIndex(COLUMN_SOURCE_TITLE);
                    if (columnIndex >= 0) {
                        String sourceTitle = c.getString(columnIndex);
                        resource.setRecordQuality(sourceTitle);
                    }
                    // Protocol info and usage info are fixed strings for every resource built
                    // here, whatever source_type the row holds.
                    resource.setProtocolInfo("http");
                    resource.setUsageInfo("com.selnolix.intent.cateogry.video.vod");
                    movie.setResource(resource);
                }

                columnIndex = c.getColumnIndex(COLUMN_MEDIA_ID);
                if (columnIndex >= 0) {
                    int mediaId = c.getInt(columnIndex);
                    movie.setMediaId(mediaId);
                }
                columnIndex = c.getColumnIndex(COLUMN_RECOMMENDED);
                if (columnIndex >= 0) {
                    int val = c.getInt(columnIndex);
                    movie.setRecommended(val);
                }
                columnIndex = c.getColumnIndex(COLUMN_LATEST);
                if (columnIndex >= 0) {
                    int val = c.getInt(columnIndex);
                    movie.setLatest(val);
                }
                columnIndex = c.getColumnIndex(COLUMN_MEDIA_TYPE);
                if (columnIndex >= 0) {
                    int type = c.getInt(columnIndex);
                    movie.setType(type);
                }
                columnIndex = c.getColumnIndex(COLUMN_MEDIA_NAME);
                if (columnIndex >= 0) {
                    String name = c.getString(columnIndex);
                    movie.setTitle(name);
                }
                columnIndex = c.getColumnIndex(COLUMN_PLOT);
                if (columnIndex >= 0) {
                    String plot = c.getString(columnIndex);
                    movie.setDescription(plot);
                }
                // The raw display_name string is handed to VideoItem.parseDisplayName, and its
                // result, not the column text, is what the movie stores.
                columnIndex = c.getColumnIndex(COLUMN_DISPLAY_NAME);
                if (columnIndex >= 0) {
                    movie.setDisplayName(VideoItem.parseDisplayName(c.getString(columnIndex)));
                }
                columnIndex = c.getColumnIndex(COLUMN_DURATION);
                if (columnIndex >= 0) {
                    int duration = c.getInt(columnIndex);
                    movie.setDuration(duration);
                }
                columnIndex = c.getColumnIndex(COLUMN_YEAR);
                if (columnIndex >= 0) {
                    int year = c.getInt(columnIndex);
                    movie.setYear(year);
                }
                columnIndex = c.getColumnIndex(COLUMN_MEDIA_THUMBNAIL);
                if (columnIndex >= 0) {
                    String thumbnail = c.getString(columnIndex);
                    movie.setThumbnail(thumbnail);
                }
                columnIndex = c.getColumnIndex(COLUMN_SEASON);
                if (columnIndex >= 0) {
                    int season = c.getInt(columnIndex);
                    movie.setSeasonNumber(season);
                }
                columnIndex = c.getColumnIndex(COLUMN_EPISODE);
                if (columnIndex >= 0) {
                    int episode = c.getInt(columnIndex);
                    movie.setEpisodeNumber(episode);
                }
                // categories holds a JSON array string that becomes the movie's genres. Null or
                // empty skips the parse, so genres stay unset rather than being set to an empty
                // array.
                columnIndex = c.getColumnIndex(COLUMN_CATEGORIES);
                if (columnIndex >= 0) {
                    String categoriesStr = c.getString(columnIndex);
                    if (!TextUtils.isEmpty(categoriesStr)) {
                        String[] categories = JsonUtils.parseStringsFromJsonArrayString(categoriesStr);
                        movie.setGenres(categories);
                    }
                }
                // Directors are parsed with the same Actor JSON-array parser as the cast, so both
                // columns must use the same JSON shape.
                columnIndex = c.getColumnIndex(COLUMN_DIRECTORS);
                if (columnIndex >= 0) {
                    String castsStr = c.getString(columnIndex);
                    if (!TextUtils.isEmpty(castsStr)) {
                        Actor[] casts = Actor.parseActorsFromJsonArrayString(castsStr);
                        movie.setDirector(casts);
                    }
                }
                columnIndex = c.getColumnIndex(COLUMN_CAST);
                if (columnIndex >= 0) {
                    String castsStr = c.getString(columnIndex);
                    if (!TextUtils.isEmpty(castsStr)) {
                        Actor[] casts = Actor.parseActorsFromJsonArrayString(castsStr);
                        movie.setCast(casts);
                    }
                }
                // languages and images below follow the same rule as categories: a JSON array of
                // strings, parsed only when the column is non-empty.
                columnIndex = c.getColumnIndex(COLUMN_LANGUAGES);
                if (columnIndex >= 0) {
                    String languagesStr = c.getString(columnIndex);
                    if (!TextUtils.isEmpty(languagesStr)) {
                        String[] languages = JsonUtils.parseStringsFromJsonArrayString(languagesStr);
                        movie.setLanguage(languages);
                    }
                }
                // Trailer URL and MIME type are copied as raw strings, including null, with no
                // emptiness check.
                columnIndex = c.getColumnIndex(COLUMN_TRAILER);
                if (columnIndex >= 0) {
                    String trailerUrl = c.getString(columnIndex);
                    movie.setTrailerUrl(trailerUrl);
                }
                columnIndex = c.getColumnIndex(COLUMN_TRAILER_TYPE);
                if (columnIndex >= 0) {
                    String trailerType = c.getString(columnIndex);
                    movie.setTrailerMimeType(trailerType);
                }
                columnIndex = c.getColumnIndex(COLUMN_PG_RATING);
                if (columnIndex >= 0) {
                    int pgRating = c.getInt(columnIndex);
                    movie.setPgRating(pgRating);
                }
                columnIndex = c.getColumnIndex(COLUMN_FB_PAGE_ID);
                if (columnIndex >= 0) {
                    String fbPage = c.getString(columnIndex);
                    movie.setFbPage(fbPage);
                }
                // The IMDb id is read as an int, so the column must hold a numeric value for it to
                // map.
                columnIndex = c.getColumnIndex(COLUMN_IMDB_ID);
                if (columnIndex >= 0) {
                    int imdbId = c.getInt(columnIndex);
                    movie.setImdbId(imdbId);
                }
                // Parent, root parent and base media ids are three separate integer links, each
                // copied straight to its own setter.
                columnIndex = c.getColumnIndex(COLUMN_PARENT_ID);
                if (columnIndex >= 0) {
                    int parentMediaId = c.getInt(columnIndex);
                    movie.setParentMediaId(parentMediaId);
                }
                columnIndex = c.getColumnIndex(COLUMN_ROOT_PARENT_ID);
                if (columnIndex >= 0) {
                    int parentMediaId = c.getInt(columnIndex);
                    movie.setRootParentMediaId(parentMediaId);
                }
                columnIndex = c.getColumnIndex(COLUMN_BASE_MEDIA_ID);
                if (columnIndex >= 0) {
                    int parentMediaId = c.getInt(columnIndex);
                    movie.setBaseMediaId(parentMediaId);
                }
                columnIndex = c.getColumnIndex(COLUMN_AGGREGATOR_TYPE);
                if (columnIndex >= 0) {
                    int aggregatorType = c.getInt(columnIndex);
                    movie.setAggregatorType(aggregatorType);
                }
                // The release date is read as a long and stored unchanged. This class does not
                // convert or interpret its unit.
                columnIndex = c.getColumnIndex(COLUMN_RELEASE_DATE);
                if (columnIndex >= 0) {
                    long releaseDate = c.getLong(columnIndex);
                    movie.setReleaseDate(releaseDate);
                }
                columnIndex = c.getColumnIndex(COLUMN_IMAGES);
                if (columnIndex >= 0) {
                    String imagesStr = c.getString(columnIndex);
                    if (!TextUtils.isEmpty(imagesStr)) {
                        String[] images = JsonUtils.parseStringsFromJsonArrayString(imagesStr);
                        movie.setImages(images);
                    }
                }
                // The generated rating is read with getFloat and widened to double, so it carries
                // only float precision.
                columnIndex = c.getColumnIndex(COLUMN_MEDIA_GENERATED_RATING);
                if (columnIndex >= 0) {
                    double generateRating = c.getFloat(columnIndex);
                    movie.setGeneratedRating(generateRating);
                }
                // Unlike the JSON columns above, this has no emptiness check, so
                // Rating.parseRating receives the column text as it is, including null or empty.
                columnIndex = c.getColumnIndex(COLUMN_MEDIA_RATING_SOURCES);
                if (columnIndex >= 0) {
                    String generateRatingSources = c.getString(columnIndex);
                    movie.setRatingSources(Rating.parseRating(generateRatingSources));
                }
                // Of the feedback counters, only fb_likes is copied onto the movie. The likes and
                // dislikes columns are projected but not read here.
                columnIndex = c.getColumnIndex(COLUMN_MEDIA_FACEBOOK_LIKES_COUNT);
                if (columnIndex >= 0) {
                    int fbLikesCount = c.getInt(columnIndex);
                    movie.setFbLikes(fbLikesCount);
                }
            }
        }
        return movie;
    }

    /**
     * The same projection as ALL_COLUMNS, plus three user_view_history columns aliased with a
     * history_ prefix so they do not collide with the vod_media media_id and source_type columns.
     * getVodMovie reads none of the history_* columns, so callers that need them must read them
     * from the cursor themselves.
     */
    public static final String[] HISTORY_ALL_COLUMNS = new String[] {
            PROJECTION_COLUMN_ID,
            PROJECTION_COLUMN_THUMB_LAYOUT_ORIENTATION,
            PROJECTION_COLUMN_PROVIDER,
            PROJECTION_COLUMN_LIST_ID,
            PROJECTION_COLUMN_CATALOG_NAME,
            PROJECTION_COLUMN_CATALOG_THUMBNAIL,
            PROJECTION_COLUMN_CATALOG_THUMBNAIL_LARGE,
            PROJECTION_COLUMN_SOURCE_LIST_ID,
            PROJECTION_COLUMN_LIST_ORDER,
            PROJECTION_COLUMN_GROUP_ORDER,
            PROJECTION_COLUMN_LAYOUT,
            PROJECTION_COLUMN_ENTRY_TYPE,
            PROJECTION_COLUMN_VOD_MEDIA_ID,
            PROJECTION_COLUMN_SOURCE_RESOLUTION,
            PROJECTION_COLUMN_SOURCE_TITLE,
            PROJECTION_COLUMN_PRICE,
            PROJECTION_COLUMN_SOURCE_URL,
            PROJECTION_COLUMN_SOURCE_TYPE,
            PROJECTION_COLUMN_MEDIA_ID,
            PROJECTION_COLUMN_RECOMMENDED,
            PROJECTION_COLUMN_PROVIDER_MEDIA_ID,
            PROJECTION_COLUMN_LATEST,
            PROJECTION_COLUMN_MEDIA_TYPE,
            PROJECTION_COLUMN_MEDIA_NAME,
            PROJECTION_COLUMN_PLOT,
            PROJECTION_COLUMN_DISPLAY_NAME,
            PROJECTION_COLUMN_DURATION,
            PROJECTION_COLUMN_SOURCE_DURATION,
            PROJECTION_COLUMN_YEAR,
            PROJECTION_COLUMN_MEDIA_THUMBNAIL,
            PROJECTION_COLUMN_SEASON,
            PROJECTION_COLUMN_EPISODE,
            PROJECTION_COLUMN_CATEGORIES,
            PROJECTION_COLUMN_CAST,
            PROJECTION_COLUMN_DIRECTORS,
            PROJECTION_COLUMN_LANGUAGES,
            PROJECTION_COLUMN_TRAILER,
            PROJECTION_COLUMN_TRAILER_TYPE,
            PROJECTION_COLUMN_PG_RATING,
            PROJECTION_COLUMN_FB_PAGE_ID,
            PROJECTION_COLUMN_IMDB_ID,
            PROJECTION_COLUMN_ROOT_PARENT_ID,
            PROJECTION_COLUMN_PARENT_ID,
            PROJECTION_COLUMN_BASE_MEDIA_ID,
            PROJECTION_COLUMN_AGGREGATOR_TYPE,
            PROJECTION_COLUMN_RELEASE_DATE,
            PROJECTION_COLUMN_IMAGES,
            PROJECTION_COLUMN_MEDIA_RATING,
            PROJECTION_COLUMN_MEDIA_RATING_SOURCES,
            PROJECTION_COLUMN_MEDIA_LIKES,
            PROJECTION_COLUMN_MEDIA_DISLIKES,
            PROJECTION_COLUMN_MEDIA_FACEBOOK_LIKES_COUNT,
            "user_view_history.media_id AS history_media_id",
            "user_view_history.source_type AS history_source_type",
            "user_view_history.view_indication AS history_view_indication"
    };

}
