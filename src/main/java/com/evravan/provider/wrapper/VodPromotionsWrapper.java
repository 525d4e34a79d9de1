/*
 * Holds the vod_promotions table's content URI, column names and promotion type codes;
 * VodPromotionsJoinWrapper builds its qualified projections from these column names.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class VodPromotionsWrapper {
	public static final Uri CONTENT_URI = Uri.parse(Wrapper.CLOUD_PROVIDER + "/vod_promotions");
	
	/**
	 * Ends with a dot so a column name can be appended, e.g. "vod_promotions.title".
	 */
	public static final String VOD_PROMOTIONS_TABLE_NAME = "vod_promotions.";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_SOURCE_TYPE = "source_type";
	public static final String COLUMN_LIST_ORDER = "list_order";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_VOD_MEDIA_ID = "vod_media_id";
	public static final String COLUMN_SOURCE = "source";
	public static final String COLUMN_LIST_ID = "list_id";
	
	public static final int TYPE_TRAILER = 0;
	public static final int TYPE_VOD_STRIPE = 2;
}
