/*
 * Gives the content URI of the provider's view_stats table and the names of its id and rating
 * columns, for querying it.
 */
package com.evravan.provider.wrapper;

import android.net.Uri;

/**
 * VIEW_STATS
 */
public class ViewStatsWrapper {

    public static final Uri    CONTENT_URI =
            Uri.parse("content://com.evravan.cloud/view_stats");

    public static final String COLUMN_CHANNEL_ID =
            "id";

    public static final String COLUMN_RATING =
            "rating";

}
