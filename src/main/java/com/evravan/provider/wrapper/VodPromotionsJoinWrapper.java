/*
 * Describes a joined query over the vod_promotions, vod_catalog and vod_media tables, exposed at
 * the vod_promotions_catalog_media URI. Each promotion column has an output name and a projection
 * string of the form "table.column AS alias", built from VodPromotionsWrapper's column names.
 * ALL_COLUMNS gathers those strings together with the catalog and media columns into one
 * projection. The aliases give every result column an unqualified name, so a cursor over the join
 * can be read by name.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class VodPromotionsJoinWrapper {
	public static final Uri CONTENT_URI = Uri.parse(Wrapper.CLOUD_PROVIDER + "/vod_promotions_catalog_media");
									
	// + Promotions
	public static final String COLUMN_ID = "_id";
	/**
	 * The promotion's id is selected twice: as _id, the column name Android's CursorAdapter looks
	 * for, and as promotion_id below; e.g. this string is "vod_promotions.id AS _id".
	 */
	public static final String PROJECTION_COLUMN_ID = "vod_promotions." + VodPromotionsWrapper.COLUMN_ID + " AS " + COLUMN_ID;
	
	public static final String COLUMN_PROMOTION_ID = "promotion_id";
	public static final String PROJECTION_COLUMN_PROMOTION_ID = "vod_promotions." + VodPromotionsWrapper.COLUMN_ID + " AS " + COLUMN_PROMOTION_ID;
	
	public static final String COLUMN_PROMOTION_SOURCE_TYPE = "promotion_source_type";
	public static final String PROJECTION_COLUMN_PROMOTION_SOURCE_TYPE = "vod_promotions." + VodPromotionsWrapper.COLUMN_SOURCE_TYPE + " AS " + COLUMN_PROMOTION_SOURCE_TYPE;
	
	public static final String COLUMN_PROMOTION_LIST_ORDER = "promotion_list_order";
	/**
	 * The promotion_ prefix keeps these apart from same-named columns of the other tables, e.g.
	 * vod_promotions.list_order becomes promotion_list_order while vod_catalog.list_order stays
	 * list_order.
	 */
	public static final String PROJECTION_COLUMN_PROMOTION_LIST_ORDER = "vod_promotions." + VodPromotionsWrapper.COLUMN_LIST_ORDER + " AS " + COLUMN_PROMOTION_LIST_ORDER;
	
	public static final String COLUMN_PROMOTION_TITLE = "promotion_title";
	public static final String PROJECTION_COLUMN_PROMOTION_TITLE = "vod_promotions." + VodPromotionsWrapper.COLUMN_TITLE + " AS " + COLUMN_PROMOTION_TITLE;
	
	public static final String COLUMN_PROMOTION_VOD_MEDIA_ID = "promotion_vod_media_id";
	/**
	 * vod_media_id appears twice in the projection: from vod_promotions as promotion_vod_media_id
	 * and from vod_catalog as vod_media_id.
	 */
	public static final String PROJECTION_COLUMN_PROMOTION_VOD_MEDIA_ID = "vod_promotions." + VodPromotionsWrapper.COLUMN_VOD_MEDIA_ID + " AS " + COLUMN_PROMOTION_VOD_MEDIA_ID;
	
	public static final String COLUMN_PROMOTION_SOURCE = "promotion_source";
	public static final String PROJECTION_COLUMN_PROMOTION_SOURCE = "vod_promotions." + VodPromotionsWrapper.COLUMN_SOURCE + " AS " + COLUMN_PROMOTION_SOURCE;
	
	public static final String COLUMN_PROMOTION_LIST_ID = "promotion_list_id";
	public static final String PROJECTION_COLUMN_PROMOTION_LIST_ID = "vod_promotions." + VodPromotionsWrapper.COLUMN_LIST_ID + " AS " + COLUMN_PROMOTION_LIST_ID;
	
	/**
	 * Projection for the join, ordered promotions, then catalog, then media. Most media columns
	 * keep their VodMediaWrapper names, which getVodMovie looks up by name. However, name,
	 * thumbnail and cast become media_name, media_thumbnail and media_cast, media_id becomes
	 * media_lib_id, and the media row's own id column is not selected. Catalog columns are literal
	 * strings rather than constants, so renaming a catalog column means editing these entries.
	 */
	public static final String[] ALL_COLUMNS = {
			PROJECTION_COLUMN_ID,
			PROJECTION_COLUMN_PROMOTION_ID,
			PROJECTION_COLUMN_PROMOTION_SOURCE_TYPE,
			PROJECTION_COLUMN_PROMOTION_LIST_ORDER,
			PROJECTION_COLUMN_PROMOTION_TITLE,
			PROJECTION_COLUMN_PROMOTION_VOD_MEDIA_ID,
			PROJECTION_COLUMN_PROMOTION_SOURCE,
			PROJECTION_COLUMN_PROMOTION_LIST_ID,
			// - Promotions
			
			// + Catalogs
			"vod_catalog.provider AS provider",
			"vod_catalog.list_id AS list_id",
			"vod_catalog.name AS catalog_name",
			"vod_catalog.thumbnail AS catalog_thumbnail",
			"vod_catalog.thumbnail_large AS catalog_thumbnail_large",
			"vod_catalog.entry_type AS entry_type",
			"vod_catalog.source_list_id AS source_list_id",
			"vod_catalog.list_order AS list_order",
			"vod_catalog.layout AS layout",
			"vod_catalog.vod_media_id AS vod_media_id",
			// - Catalogs.
			
			// + Medias
			"vod_media." + VodMediaWrapper.COLUMN_PRICE + " AS " + VodMediaWrapper.COLUMN_PRICE,
			"vod_media." + VodMediaWrapper.COLUMN_SOURCE_URL + " AS " + VodMediaWrapper.COLUMN_SOURCE_URL,
			"vod_media." + VodMediaWrapper.COLUMN_SOURCE_TYPE + " AS " + VodMediaWrapper.COLUMN_SOURCE_TYPE,
			"vod_media." + VodMediaWrapper.COLUMN_MEDIA_ID + " AS media_lib_id",
			"vod_media." + VodMediaWrapper.COLUMN_RECOMMENDED + " AS " + VodMediaWrapper.COLUMN_RECOMMENDED,
			"vod_media." + VodMediaWrapper.COLUMN_PROVIDER_MEDIA_ID + " AS " + VodMediaWrapper.COLUMN_PROVIDER_MEDIA_ID,
			"vod_media." + VodMediaWrapper.COLUMN_LATEST + " AS " + VodMediaWrapper.COLUMN_LATEST,
			"vod_media." + VodMediaWrapper.COLUMN_MEDIA_TYPE + " AS " + VodMediaWrapper.COLUMN_MEDIA_TYPE,
			"vod_media." + VodMediaWrapper.COLUMN_NAME + " AS media_" + VodMediaWrapper.COLUMN_NAME,
			"vod_media." + VodMediaWrapper.COLUMN_PLOT + " AS " + VodMediaWrapper.COLUMN_PLOT,
			"vod_media." + VodMediaWrapper.COLUMN_DISPLAY_NAME + " AS " + VodMediaWrapper.COLUMN_DISPLAY_NAME,
			"vod_media." + VodMediaWrapper.COLUMN_LENGTH + " AS " + VodMediaWrapper.COLUMN_LENGTH,
			"vod_media." + VodMediaWrapper.COLUMN_SOURCE_DURATION + " AS " + VodMediaWrapper.COLUMN_SOURCE_DURATION,
			"vod_media." + VodMediaWrapper.COLUMN_YEAR + " AS " + VodMediaWrapper.COLUMN_YEAR,
			"vod_media." + VodMediaWrapper.COLUMN_THUMBNAIL + " AS media_"
					+ VodMediaWrapper.COLUMN_THUMBNAIL,
			"vod_media." + VodMediaWrapper.COLUMN_SEASON + " AS " + VodMediaWrapper.COLUMN_SEASON,
			"vod_media." + VodMediaWrapper.COLUMN_EPISODE + " AS " + VodMediaWrapper.COLUMN_EPISODE,
			"vod_media." + VodMediaWrapper.COLUMN_CATEGORIES + " AS " + VodMediaWrapper.COLUMN_CATEGORIES,
			"vod_media." + VodMediaWrapper.COLUMN_CAST + " AS media_"
					+ VodMediaWrapper.COLUMN_CAST,
			"vod_media." + VodMediaWrapper.COLUMN_DIRECTORS + " AS " + VodMediaWrapper.COLUMN_DIRECTORS,
			"vod_media." + VodMediaWrapper.COLUMN_LANGUAGES + " AS " + VodMediaWrapper.COLUMN_LANGUAGES,
			"vod_media." + VodMediaWrapper.COLUMN_TRAILER + " AS " + VodMediaWrapper.COLUMN_TRAILER,
			"vod_media." + VodMediaWrapper.COLUMN_TRAILER_TYPE + " AS " + VodMediaWrapper.COLUMN_TRAILER_TYPE,
			"vod_media." + VodMediaWrapper.COLUMN_PG_RATING + " AS " + VodMediaWrapper.COLUMN_PG_RATING,
			"vod_media." + VodMediaWrapper.COLUMN_FACEBOOK_ID + " AS " + VodMediaWrapper.COLUMN_FACEBOOK_ID,
			"vod_media." + VodMediaWrapper.COLUMN_IMDB_ID + " AS " + VodMediaWrapper.COLUMN_IMDB_ID,
			"vod_media." + VodMediaWrapper.COLUMN_ROOT_PARENT_ID + " AS " + VodMediaWrapper.COLUMN_ROOT_PARENT_ID,
			"vod_media." + VodMediaWrapper.COLUMN_PARENT_ID + " AS " + VodMediaWrapper.COLUMN_PARENT_ID,
			"vod_media." + VodMediaWrapper.COLUMN_BASE_MEDIA_ID + " AS " + VodMediaWrapper.COLUMN_BASE_MEDIA_ID,
			"vod_media." + VodMediaWrapper.COLUMN_AGGREGATOR_TYPE + " AS " + VodMediaWrapper.COLUMN_AGGREGATOR_TYPE,
			"vod_media." + VodMediaWrapper.COLUMN_RELEASE_DATE + " AS " + VodMediaWrapper.COLUMN_RELEASE_DATE,
			"vod_media." + VodMediaWrapper.COLUMN_IMAGES + " AS " + VodMediaWrapper.COLUMN_IMAGES
			
			// - Medias.
		};
	
}
