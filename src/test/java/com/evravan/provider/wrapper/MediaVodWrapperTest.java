package com.evravan.provider.wrapper;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evravan.file.media.Movie;
import com.evravan.file.media.VodMovie;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MediaVodWrapperTest {

    private Context context;

    @Before
    public void setUp() {
        context = StandInCloud.start();
        insert("media", "id", 1, "name", "Harbour", "media_type", MediaWrapper.TYPE_MOVIE, "categories", "[\"Drama\"]",
                "cast", "[{\"name\":\"Ada\"}]", "directors", "[{\"name\":\"Ben\"}]", "year", 2001);
        insert("media", "id", 2, "name", "Hills", "media_type", MediaWrapper.TYPE_SERIES);
        insert("media_feedbacks", "media_id", 1, "rating", 4.5, "likes", 3, "dislikes", 1, "fb_likes", 12);
        insert("device_media_files", "media_id", 1, "full_path", "/mnt/sdcard/harbour.mp4");
        insert("device_media_files", "media_id", 2, "full_path", "/mnt/sdcard/hills.mp4");
        insert("vod_media", "id", 30, "media_id", 1, "name", "Harbour HD", "price", 3.5, "source_url", "http://127.0.0.1/v/30");
        insert("vod_catalog", "id", 300, "vod_media_id", 30, "name", "New", "list_id", 9);
    }

    @Test
    public void localMediaListsFeedbacksAndFiles() {
        List<Movie> movies = MediaWrapper.getMovies(context, "media_type=?", new String[] {"0"}, "name");
        assertEquals(1, movies.size());
        assertArrayEquals(new String[] {"Drama"}, movies.get(0).getGenres());
        Movie harbour = MediaWrapper.getMovie(context, Uri.parse("/videos/harbour.mp4"), 1);
        assertEquals("file", harbour.getResource().getProtocolInfo());
        insert("view_states", "user_id", 7, "view_state", ViewStatesWrapper.WATCHING_STATE_LOCAL, "view_state_idx", 2);
        assertEquals("Hills", MediaWrapper.getViewStatesMovies(context).get(2).getTitle());

        assertTrue(MediaFeedbacksWrapper.setLikesData(context, harbour, 1));
        assertEquals(12, harbour.getFbLikes());
        assertFalse(MediaFeedbacksWrapper.setLikesData(context, harbour, 2));
        MediaUserFeedbacksWrapper.setUserFeedback(context, true, 1);
        assertTrue(MediaUserFeedbacksWrapper.getUserLikeData(context, 1));
        MediaUserFeedbacksWrapper.setUserFeedback(context, false, 1);
        assertFalse(MediaUserFeedbacksWrapper.getUserLikeData(context, 1));

        assertEquals(2, DeviceMediaFilesWrapper.getMediaId(context, Uri.parse("file:///sdcard/hills.mp4")));
        assertTrue(DeviceMediaFilesWrapper.setAlternativeMediaId(context, "/mnt/sdcard/hills.mp4", 0));
    }

    @Test
    public void theLibraryJoinKeepsTheFilesTheMediaStoreLists() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ContentValues file = new ContentValues();
        file.put(MediaStore.MediaColumns.DATA, "/mnt/sdcard/harbour.mp4");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);

        Movie harbour = MediaJoinWrapper.getMovie(context, 1);
        assertEquals(4.5, harbour.getGeneratedRating(), 0.001);
        assertEquals("Harbour", MediaJoinWrapper.getMovie(context, "/mnt/sdcard/harbour.mp4").getTitle());
        assertNull(MediaJoinWrapper.getMovie(context, 2));
        assertArrayEquals(new String[] {"Drama"}, MediaWrapper.getLocalAvailableCategories(context, MediaWrapper.TYPE_MOVIE));
    }

    @Test
    public void viewHistoryJoinsWatchQueueAndFullJoinRows() {
        assertTrue(UserViewHistoryWrapper.insertViewHistory(context, 1, 2, 95, 100));
        assertTrue(UserViewHistoryWrapper.insertViewHistory(context, 2, 1, 200, 3600));
        assertTrue(UserViewHistoryWrapper.isMarkedAsDisplayed(context, 1, 2));
        assertTrue(UserViewHistoryWrapper.isMarkedAsDisplayed(context, 2, 1));
        assertFalse(UserViewHistoryWrapper.isMarkedAsDisplayed(context, 2, 2));
        for (int id = 100; id < 350; id++) {
            insert("user_view_history", "media_id", id, "source_type", 2);
        }
        try (Cursor unseen = MediaJoinWrapper.getUnseenMoviesCursor(context, MediaJoinWrapper.ALL_COLUMNS, null, null, null)) {
            assertEquals(1, unseen.getCount());
            assertEquals("Hills", MediaJoinWrapper.getMovie(unseen, 0).getTitle());
        }

        insert("user_watch_queue", "source_type", UserWatchQueueWrapper.SOURCE_TYPE_LOCAL, "media_id", 1, "priority", 1);
        insert("user_watch_queue", "source_type", UserWatchQueueWrapper.SOURCE_TYPE_VOD, "media_id", 30, "priority", 2);
        try (Cursor queue = context.getContentResolver().query(UserWatchQueueMediaJoinWrapper.CONTENT_URI,
                UserWatchQueueMediaJoinWrapper.ALL_COLUMNS, null, null, null)) {
            Movie queued = UserWatchQueueMediaJoinWrapper.getMovie(queue, 0);
            assertEquals(1, queue.getCount());
            assertEquals("Ben", queued.getDirector()[0].getName());
            assertEquals("Ada", queued.getCast()[0].getName());
        }
        try (Cursor full = context.getContentResolver().query(MediaFullJoinWrapper.CONTENT_URI,
                MediaFullJoinWrapper.ALL_COLUMNS, "media_lib_id=?", new String[] {"1"}, null)) {
            assertEquals(2001, MediaFullJoinWrapper.getMovie(full, 0).getYear());
        }
    }

    @Test
    public void historyJoinsShowTheSessionUsersOwnHistoryAndViewStatsRows() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        for (String path : new String[] {"/mnt/sdcard/harbour.mp4", "/mnt/sdcard/hills.mp4"}) {
            ContentValues file = new ContentValues();
            file.put(MediaStore.MediaColumns.DATA, path);
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);
        }
        String seen = "user_view_history.view_indication>?";
        int ada = StandInCloud.logOn("ada", "Ada", "Ray", 1);
        UserViewHistoryWrapper.insertViewHistory(context, 1, 2, 95, 100);
        UserViewHistoryWrapper.insertViewHistory(context, 30, 3, 200, 5000);
        assertEquals("[Harbour 1 2 1]", history(MediaJoinWrapper.query(context, MediaJoinWrapper.HISTORY_CONTENT_URI,
                MediaJoinWrapper.HISTORY_ALL_COLUMNS, seen, new String[] {"0"}, null), "name"));
        assertEquals("[Harbour 1 2 1, Hills null null null]", history(context.getContentResolver().query(
                MediaFullJoinWrapper.HISTORY_CONTENT_URI, MediaFullJoinWrapper.HISTORY_ALL_COLUMNS, null, null, "name"),
                "name"));
        assertEquals("[Harbour HD 30 3 2]", history(context.getContentResolver().query(VodCatalogMediaJoinWrapper
                .HISTORY_CONTENT_URI, VodCatalogMediaJoinWrapper.HISTORY_ALL_COLUMNS, null, null, null), "media_name"));

        UsersWrapper.logOffUser(context, ada);
        StandInCloud.logOn("ben", "Ben", "Ray", 1);
        UserViewHistoryWrapper.insertViewHistory(context, 2, 2, 200, 5000);
        assertEquals("[Hills 2 2 2]", history(MediaJoinWrapper.query(context, MediaJoinWrapper.HISTORY_CONTENT_URI,
                MediaJoinWrapper.HISTORY_ALL_COLUMNS, seen, new String[] {"0"}, null), "name"));
        assertEquals("[]", history(MediaJoinWrapper.query(context, MediaJoinWrapper.HISTORY_CONTENT_URI,
                MediaJoinWrapper.HISTORY_ALL_COLUMNS, seen, new String[] {"2"}, null), "name"));
        insert("view_stats", "id", 5, "rating", 4.5);
        try (Cursor stats = context.getContentResolver().query(ViewStatsWrapper.CONTENT_URI, null,
                ViewStatsWrapper.COLUMN_CHANNEL_ID + "=?", new String[] {"5"}, null)) {
            stats.moveToFirst();
            assertEquals(4.5, stats.getDouble(stats.getColumnIndex(ViewStatsWrapper.COLUMN_RATING)), 0.001);
        }
    }

    /** The named column and the three history columns of each row; closes the cursor. */
    private static String history(Cursor c, String name) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(name)) + " " + c.getString(c.getColumnIndex("history_media_id"))
                    + " " + c.getString(c.getColumnIndex("history_source_type")) + " "
                    + c.getString(c.getColumnIndex("history_view_indication")));
        }
        c.close();
        return rows.toString();
    }

    @Test
    public void mediaRpcsAnswerFromTheCloudTables() {
        insert("media_recommendations", "media_id", 1, "media_source_type", 2, "recommended_media_id", 2);
        insert("media_friend_ext_feedbacks", "media_id", 1, "fb_id", "f7");
        insert("media_friend_ext_feedbacks", "media_id", 1, "fb_id", "f8");
        try (Cursor direct = MediaDirectWrapper.getMediaEntries(context, new int[] {2, 1})) {
            assertEquals(2, direct.getCount());
            direct.moveToFirst();
            assertEquals("Harbour", direct.getString(direct.getColumnIndex("name")));
        }
        assertNull(MediaDirectWrapper.getMediaEntries(context, new int[] {5}));
        assertArrayEquals(new Integer[] {2}, MediaRecommendationsWrapper.getRecommendedMediaIndices(context, 1, 2));
        assertEquals(0, MediaRecommendationsWrapper.getRecommendedMediaIndices(context, 2, 2).length);
        assertArrayEquals(new String[] {"f7", "f8"}, MediaFriendExtFeedbacksWrapper.getFacebookLikesIds(context, 1));
        assertEquals(0, MediaFriendExtFeedbacksWrapper.getFacebookLikesIds(context, 0).length);
    }

    @Test
    public void vodCatalogMediaPromotionsQueueAndAnUnpaidPurchase() {
        VodMovie byId = VodCatalogMediaJoinWrapper.getVodMovie(context, 30);
        assertEquals("Harbour HD", byId.getTitle());
        assertEquals(30, VodCatalogMediaJoinWrapper.getVodMovie(context, Uri.parse("http://127.0.0.1/v/30")).getVodMediaId());
        assertEquals("Harbour HD", VodCatalogMediaJoinWrapper.getVodMovie(context,
                Uri.parse("http://127.0.0.1/play?vod_media_id=1")).getTitle());
        assertNull(VodCatalogMediaJoinWrapper.getVodMovie(context, 31));
        try (Cursor media = context.getContentResolver().query(VodMediaWrapper.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, VodMediaWrapper.getVodMovie(media, 0).getMediaId());
        }

        insert("vod_promotions", "title", "Weekend", "vod_media_id", 30, "list_id", 9);
        try (Cursor promotions = context.getContentResolver().query(VodPromotionsJoinWrapper.CONTENT_URI,
                VodPromotionsJoinWrapper.ALL_COLUMNS, null, null, null)) {
            promotions.moveToFirst();
            assertEquals("Weekend", promotions.getString(promotions.getColumnIndex(VodPromotionsJoinWrapper.COLUMN_PROMOTION_TITLE)));
            assertEquals("New", promotions.getString(promotions.getColumnIndex("catalog_name")));
        }
        insert("user_watch_queue", "source_type", UserWatchQueueWrapper.SOURCE_TYPE_VOD, "media_id", 30);
        try (Cursor queue = context.getContentResolver().query(UserWatchQueueVodJoinWrapper.CONTENT_URI,
                UserWatchQueueVodJoinWrapper.ALL_COLUMNS, null, null, null)) {
            assertEquals("Harbour HD", UserWatchQueueVodJoinWrapper.getVodMovie(queue, 0).getTitle());
        }

        PurchaseWrapper.PurchaseResult result = PurchaseWrapper.purchase(context, "session-1", "vendor", "item-30", 3.5, 1,
                "Harbour HD", "1234", PurchaseWrapper.PurchaseType.VOD, 30);
        assertEquals(PurchaseWrapper.PurchaseResultCode.FAILURE.getValue(), result.resultCode);
        assertEquals("session-1", result.purchaseSessionId);
    }
}
