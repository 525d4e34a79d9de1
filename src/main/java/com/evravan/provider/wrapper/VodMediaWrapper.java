/*
 * Maps one row of the vod_media content provider into a VodMovie. The class holds the table's URI
 * and column-name constants. getVodMovie moves the given cursor to a position and copies each
 * column it finds into the matching VodMovie setter. Along the way it parses JSON-array text
 * columns into arrays and builds a playable Resource from the source columns. Every column is
 * looked up by name and treated as optional, so the method reads any projection that keeps these
 * names, and an absent column leaves that VodMovie field at its default.
 */
package com.evravan.provider.wrapper;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selnolix.util.JsonUtils;
import com.evravan.file.media.Actor;
import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoItem;
import com.evravan.file.media.VodMovie;
import com.evravan.util.MediaObjectUtils;

public class VodMediaWrapper {

	/**
	 * Includes the trailing dot, so appending a column name yields a qualified name, e.g.
	 * VOD_MEDIA_TABLE_NAME + COLUMN_PRICE gives "vod_media.price".
	 */
	public static final String VOD_MEDIA_TABLE_NAME = "vod_media" + ".";

	public static final Uri CONTENT_URI = Uri.parse(Wrapper.CLOUD_PROVIDER
			+ "/vod_media");

	public static final String COLUMN_ID = "id";

	public static final String COLUMN_PROVIDER = "provider";
	public static final String COLUMN_PROVIDER_MEDIA_ID = "provider_media_id";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_LATEST = "latest";
	public static final String COLUMN_RECOMMENDED = "recommended";
	public static final String COLUMN_SOURCE_URL = "source_url";
	public static final String COLUMN_SOURCE_TYPE = "source_type";
	/**
	 * The stored names differ from the constant names here: source duration lives in the
	 * source_length column and source resolution in source_res.
	 */
	public static final String COLUMN_SOURCE_DURATION = "source_length";
	public static final String COLUMN_SOURCE_RESOLUTION = "source_res";
	public static final String COLUMN_SOURCE_TITLE = "source_title";

	public static final String COLUMN_MEDIA_ID = "media_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_MEDIA_TYPE = "media_type";
	public static final String COLUMN_AGGREGATOR_TYPE = "aggregator_type";
	public static final String COLUMN_LENGTH = "length";
	public static final String COLUMN_SEASON = "season";
	public static final String COLUMN_EPISODE = "episode";
	public static final String COLUMN_CATEGORIES = "categories";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_PLOT = "plot";
	public static final String COLUMN_DIRECTORS = "directors";
	public static final String COLUMN_CAST = "cast";
	public static final String COLUMN_LANGUAGES = "languages";
	public static final String COLUMN_YEAR = "year";
	public static final String COLUMN_TRAILER = "trailer";
	public static final String COLUMN_TRAILER_TYPE = "trailer_type";
	public static final String COLUMN_PG_RATING = "pg_rating";
	public static final String COLUMN_FACEBOOK_ID = "fb_id";
	public static final String COLUMN_IMDB_ID = "imdb_id";
	public static final String COLUMN_ROOT_PARENT_ID = "root_parent_id";
	public static final String COLUMN_PARENT_ID = "parent_id";
	public static final String COLUMN_BASE_MEDIA_ID = "base_media_id";
	public static final String COLUMN_IMAGES = "images";
	public static final String COLUMN_RELEASE_DATE = "release_date";
	
	public static final String COLUMN_PROVIDER_META_DATA_ID = "provider_md_id";
	
	public static final String COLUMN_GROUP_ORDER = "group_order";

	/**
	 * Returns null when the cursor is null or cannot move to position, for example a negative
	 * position or one past the last row; otherwise returns a new VodMovie even if none of the
	 * expected columns exist. The cursor is left at position after the call.
	 */
	public static VodMovie getVodMovie(Cursor cursor, int position) {
		VodMovie result = null;

		if (cursor != null && cursor.moveToPosition(position)) {
			result = new VodMovie();

			// id
			int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
			// getColumnIndex returns -1 for a column absent from the projection, and every field
			// below uses the same >= 0 guard, so missing columns are skipped rather than throwing.
			if (idColumnIndex >= 0) {
				int id = cursor.getInt(idColumnIndex);
				result.setVodMediaId(id);
			}

			// provider
			int providerColumnIndex = cursor.getColumnIndex(COLUMN_PROVIDER);
			if (providerColumnIndex >= 0) {
				int provider = cursor.getInt(providerColumnIndex);
				result.setProvider(provider);
			}

			// providerMediaId
			int providerMediaIdColumnIndex = cursor
					.getColumnIndex(COLUMN_PROVIDER_MEDIA_ID);
			if (providerMediaIdColumnIndex >= 0) {
				int providerMediaId = cursor
						.getInt(providerMediaIdColumnIndex);
				result.setProviderMediaId(providerMediaId);
			}

			// price
			int priceColumnIndex = cursor.getColumnIndex(COLUMN_PRICE);
			if (priceColumnIndex >= 0) {
				// Price is stored as text and parsed to a double, e.g. "4.99" becomes 4.99; null
				// or empty text leaves the price unset, while non-numeric text makes
				// Double.parseDouble throw NumberFormatException out of this method.
				String priceString = cursor.getString(priceColumnIndex);
				if (!TextUtils.isEmpty(priceString)) {
					double price = Double.parseDouble(priceString);
					result.setPrice(price);
				}
			}

			// source (resources)
			{
				int sourceUrlColumnIndex = cursor
						.getColumnIndex(COLUMN_SOURCE_URL);
				if (sourceUrlColumnIndex >= 0) {
					String sourceUriString = cursor
							.getString(sourceUrlColumnIndex);
					// A Resource is attached only when source_url is non-empty; the other source
					// columns are read only inside this branch, so without a URL they are ignored
					// and the VodMovie gets no resource.
					if (!TextUtils.isEmpty(sourceUriString)) {
						Resource resource = new Resource();
						
						// uri
						MediaObjectUtils.setResourceUri(resource, Uri.parse(sourceUriString));
						
						// protocolType
						int sourceTypeIndex = cursor
								.getColumnIndex(COLUMN_SOURCE_TYPE);
						if (sourceTypeIndex >= 0) {
							String protocolType = cursor.getString(sourceTypeIndex);
							resource.setProtocolType(protocolType);
						}
						
						// duration
						int sourceDurationIndex = cursor
								.getColumnIndex(COLUMN_SOURCE_DURATION);
						if (sourceDurationIndex >= 0) {
							int duration = cursor.getInt(sourceDurationIndex);
							resource.setDuration(duration);
						}
						
						// resolution
						int sourceResColumnIndex = cursor
								.getColumnIndex(COLUMN_SOURCE_RESOLUTION);
						if (sourceResColumnIndex >= 0) {
							int resolution = cursor.getInt(sourceResColumnIndex);
							// Resolution is read as an int and stored as its decimal text, e.g.
							// 720 becomes "720".
							resource.setResolution(String.valueOf(resolution));
						}
						
						// recordQuality
						int sourceTitleColumnIndex = cursor
								.getColumnIndex(COLUMN_SOURCE_TITLE);
						if (sourceTitleColumnIndex >= 0) {
							String recordQuality = cursor
									.getString(sourceTitleColumnIndex);
							resource.setRecordQuality(recordQuality);
						}
						
						// protocolInfo
						resource.setProtocolInfo("http");
						
						// usageInfo
						resource.setUsageInfo("com.selnolix.intent.cateogry.video.vod");
						
						// Protocol info and usage info above are fixed strings rather than
						// columns, so every resource built here carries the same two values.
						result.setResource(resource);
					}
				}
			}

			// mediaId
			int mediaIdColumnIndex = cursor.getColumnIndex(COLUMN_MEDIA_ID);
			if (mediaIdColumnIndex >= 0) {
				int mediaId = cursor.getInt(mediaIdColumnIndex);
				result.setMediaId(mediaId);
			}

			// recommended
			int recommendedColumnIndex = cursor
					.getColumnIndex(COLUMN_RECOMMENDED);
			if (recommendedColumnIndex >= 0) {
				int recommended = cursor.getInt(recommendedColumnIndex);
				result.setRecommended(recommended);
			}

			// latest
			int latestColumnIndex = cursor.getColumnIndex(COLUMN_LATEST);
			if (latestColumnIndex >= 0) {
				int latest = cursor.getInt(latestColumnIndex);
				result.setLatest(latest);
			}

			// mediaType
			int mediaTypeColumnIndex = cursor.getColumnIndex(COLUMN_MEDIA_TYPE);
			if (mediaTypeColumnIndex >= 0) {
				int mediaType = cursor.getInt(mediaTypeColumnIndex);
				result.setType(mediaType);
			}

			// name
			int nameColumnIndex = cursor.getColumnIndex(COLUMN_NAME);
			// With a cursor built from VodPromotionsJoinWrapper.ALL_COLUMNS, name, thumbnail and
			// cast arrive as media_name, media_thumbnail and media_cast, and media_id as
			// media_lib_id, so those lookups find nothing and the fields stay unset.
			if (nameColumnIndex >= 0) {
				String name = cursor.getString(nameColumnIndex);
				result.setTitle(name);
			}

			// plot
			int plotColumnIndex = cursor.getColumnIndex(COLUMN_PLOT);
			if (plotColumnIndex >= 0) {
				String plot = cursor.getString(plotColumnIndex);
				result.setDescription(plot);
			}
			
			// displayName
			int displayNameColumnIndex = cursor.getColumnIndex(COLUMN_DISPLAY_NAME);
			if (displayNameColumnIndex >= 0) {
				String displayName = cursor.getString(displayNameColumnIndex);
				// The raw display_name text goes through VideoItem.parseDisplayName, so the stored
				// value is that method's result rather than the column text.
				result.setDisplayName(VideoItem.parseDisplayName(displayName));
			}
			
			// duration
			int durationColumnIndex = cursor.getColumnIndex(COLUMN_LENGTH);
			// The movie's own duration comes from the length column, separate from source_length,
			// which is copied into the Resource above.
			if (durationColumnIndex >= 0) {
				int duration = cursor.getInt(durationColumnIndex);
				result.setDuration(duration);
			}

			// year
			int yearColumnIndex = cursor.getColumnIndex(COLUMN_YEAR);
			if (yearColumnIndex >= 0) {
				int year = cursor.getInt(yearColumnIndex);
				result.setYear(year);
			}

			// thumbnail
			int thumbnailColumnIndex = cursor
					.getColumnIndex(COLUMN_THUMBNAIL);
			if (thumbnailColumnIndex >= 0) {
				String thumbnail = cursor
						.getString(thumbnailColumnIndex);
				result.setThumbnail(thumbnail);
			}

			// season
			int seasonColumnIndex = cursor
					.getColumnIndex(COLUMN_SEASON);
			if (seasonColumnIndex >= 0) {
				int season = cursor.getInt(seasonColumnIndex);
				result.setSeasonNumber(season);
			}

			// episode
			int episodeColumnIndex = cursor
					.getColumnIndex(COLUMN_EPISODE);
			if (episodeColumnIndex >= 0) {
				int episode = cursor.getInt(episodeColumnIndex);
				result.setEpisodeNumber(episode);
			}

			// categories
			int categoriesColumnIndex = cursor
					.getColumnIndex(COLUMN_CATEGORIES);
			if (categoriesColumnIndex >= 0) {
				String categoriesString = cursor
						.getString(categoriesColumnIndex);
				// Categories hold a JSON array of strings that becomes the genres array; null or
				// empty text skips parsing and leaves genres unset. Languages and images below
				// follow the same rule.
				if (!TextUtils.isEmpty(categoriesString)) {
					String[] genres = JsonUtils
							.parseStringsFromJsonArrayString(categoriesString);
					result.setGenres(genres);
				}
			}

			// directors
			int directorsColumnIndex = cursor.getColumnIndex(COLUMN_DIRECTORS);
			// Directors and cast are JSON array text parsed into Actor objects by
			// Actor.parseActorsFromJsonArrayString, with the same empty-text skip.
			if (directorsColumnIndex >= 0) {
				String directorString = cursor.getString(directorsColumnIndex);
				if (!TextUtils.isEmpty(directorString)) {
					Actor[] directors = Actor
							.parseActorsFromJsonArrayString(directorString);
					result.setDirector(directors);
				}
			}

			// cast
			int castColumnIndex = cursor.getColumnIndex(COLUMN_CAST);
			if (castColumnIndex >= 0) {
				String castString = cursor.getString(castColumnIndex);
				if (!TextUtils.isEmpty(castString)) {
					Actor[] directors = Actor
							.parseActorsFromJsonArrayString(castString);
					result.setCast(directors);
				}
			}

			//languages
			int languagesColumnIndex = cursor
					.getColumnIndex(COLUMN_LANGUAGES);
			if (languagesColumnIndex >= 0) {
				String languagesString = cursor
						.getString(languagesColumnIndex);
				if (!TextUtils.isEmpty(languagesString)) {
					String[] languages = JsonUtils
							.parseStringsFromJsonArrayString(languagesString);
					result.setLanguage(languages);
				}
			}
			
			// trailer
			int trailerColumnIndex = cursor.getColumnIndex(COLUMN_TRAILER);
			if (trailerColumnIndex >= 0) {
				String trailer = cursor.getString(trailerColumnIndex);
				result.setTrailerUrl(trailer);
			}
			
			// trailerType
			int trailerTypeColumnIndex = cursor.getColumnIndex(COLUMN_TRAILER_TYPE);
			if (trailerTypeColumnIndex >= 0) {
				String trailerType = cursor.getString(trailerTypeColumnIndex);
				result.setTrailerMimeType(trailerType);
			}
			
			// pg_rating
			int pgRatingColumnIndex = cursor.getColumnIndex(COLUMN_PG_RATING);
			if (pgRatingColumnIndex >= 0) {
				int pgRating = cursor.getInt(pgRatingColumnIndex);
				result.setPgRating(pgRating);
			}
			
			// fbId
			int fbIdColumnIndex = cursor.getColumnIndex(COLUMN_FACEBOOK_ID);
			// fb_id is kept as text, while imdb_id below is read as an int.
			if (fbIdColumnIndex >= 0) {
				String fbId = cursor.getString(fbIdColumnIndex);
				result.setFbPage(fbId);
			}
			
			// imdbId
			int imdbIdColumnIndex = cursor.getColumnIndex(COLUMN_IMDB_ID);
			if (imdbIdColumnIndex >= 0) {
				int imdbId = cursor.getInt(imdbIdColumnIndex);
				result.setImdbId(imdbId);
			}
			
			// parentMediaId
			int parentMediaIdColumnIndex = cursor.getColumnIndex(COLUMN_PARENT_ID);
			if (parentMediaIdColumnIndex >= 0) {
				int parentMediaId = cursor.getInt(parentMediaIdColumnIndex);
				result.setParentMediaId(parentMediaId);
			}
			
			// rootParentMediaId
			int rootParentMediaIdColumnIndex = cursor.getColumnIndex(COLUMN_ROOT_PARENT_ID);
			if (rootParentMediaIdColumnIndex >= 0) {
				int rootParentMediaId = cursor.getInt(rootParentMediaIdColumnIndex);
				result.setRootParentMediaId(rootParentMediaId);
			}
			
			// baseMediaId
			int baseMediaIdColumnIndex = cursor.getColumnIndex(COLUMN_BASE_MEDIA_ID);
			if (baseMediaIdColumnIndex >= 0) {
				int baseMediaId = cursor.getInt(baseMediaIdColumnIndex);
				result.setBaseMediaId(baseMediaId);
			}
			
			// aggregator_type
			int aggregatorTypeColumnIndex = cursor.getColumnIndex(COLUMN_AGGREGATOR_TYPE);
			if (aggregatorTypeColumnIndex >= 0) {
				int aggregatorType = cursor.getInt(aggregatorTypeColumnIndex);
				result.setAggregatorType(aggregatorType);
			}
			
			// release_date
			int releaseDateColumnIndex = cursor.getColumnIndex(COLUMN_RELEASE_DATE);
			if (releaseDateColumnIndex >= 0) {
				// release_date is the only column here read with getLong, so values beyond int
				// range are kept intact.
				long releaseDate = cursor.getLong(releaseDateColumnIndex);
				result.setReleaseDate(releaseDate);
			}
			
			// images
			int imagesColumnIndex = cursor
					.getColumnIndex(COLUMN_IMAGES);
			if (imagesColumnIndex >= 0) {
				String imagesString = cursor
						.getString(imagesColumnIndex);
				if (!TextUtils.isEmpty(imagesString)) {
					String[] images = JsonUtils
							.parseStringsFromJsonArrayString(imagesString);
					result.setImages(images);
				}
			}
			
			// group_order
			int groupOrderIndex = cursor
					.getColumnIndex(COLUMN_GROUP_ORDER);
			if (groupOrderIndex >= 0) {
				// group_order is stored through setOrder.
				int order = cursor.getInt(groupOrderIndex);
				result.setOrder(order);
			}
		}

		return result;
	}

}
