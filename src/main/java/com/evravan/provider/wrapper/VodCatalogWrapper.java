/*
 * Names the vod_catalog table of the com.evravan.cloud content provider: its content URI, the
 * column name strings for building projections and selections against that URI, and the int codes
 * held in the orientation and layout columns.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class VodCatalogWrapper {

    /**
     * The value ends with a dot, so joining it with a column yields a qualified name such as
     * vod_catalog.name.
     */
    public static final String       VOD_CATALOG_TABLE_NAME    = "vod_catalog.";

    public static final Uri          CONTENT_URI               = Uri.parse("content://com.evravan.cloud/vod_catalog");

    public static final String       COLUMN_ID                 = "id";

    public static final String       COLUMN_NAME               = "name";

    public static final String       COLUMN_PROVIDER           = "provider";

    public static final String       COLUMN_THUMBNAIL          = "thumbnail";

    /**
     * Large thumbnail.
     */
    public static final String       COLUMN_THUMBNAIL_LARGE          = "thumbnail_large";

    /**
     * '1' denotes landscape, '0' denotes portrait.
     */
    public static final String       COLUMN_THUMB_LAYOUT_ORIENTATION = "src_thumb_layout";

    public static final String       COLUMN_LIST_ORDER         = "list_order";
    public static final String       COLUMN_LIST_ID            = "list_id";
    public static final String       COLUMN_SOURCE_LIST_ID     = "source_list_id";

    public static final String       COLUMN_LAYOUT             = "layout";
    public static final String       COLUMN_VOD_MEDIA_ID       ="vod_media_id";

    public static final String       COLUMN_ENTRY_TYPE         = "entry_type";

    /**
     * These match the codes stored in COLUMN_THUMB_LAYOUT_ORIENTATION, so a value read from a
     * cursor can be compared with them directly.
     */
    public final static int THUMB_LAYOUT_ORIENTATION_PORTRAIT = 0;

    public final static int THUMB_LAYOUT_ORIENTATION_LANDSCAPE = 1;


    public static final int          LAYOUT_MEDIA_LIST = 3;
    public static final int 		 LAYOUT_MENU_LIST = 2;
}
