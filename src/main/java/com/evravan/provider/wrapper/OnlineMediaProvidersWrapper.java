/*
 * Holds the content URI and column names of the online media providers table, which other code
 * uses to query that table.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

public class OnlineMediaProvidersWrapper {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/online_media_providers");
    /**
     * The row key _id is a separate column from the provider's own id column.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROVIDER_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_THUMBNAIL = "thumbnail";
    public static final String COLUMN_THUMBNAIL_LARGE = "thumbnail_large";
    public static final String COLUMN_THUMBNAIL_ORIENTATION = "src_thumb_layout";
    public static final String COLUMN_LIST_ORDER = "list_order";
    public static final String COLUMN_EXTRA_DATA = "extra_data";
    public static final String COLUMN_USER_EXT_ACCOUNT = "user_ext_account";

    public OnlineMediaProvidersWrapper() {
    }
}
