package com.evravan.provider.wrapper;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.selnolix.provider.structs.OnlineVideoSource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VideoFeedServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineVideoWrapperTest {

    private static final String WATCH = "http://www.youtube.com/watch?v=";
    private Context context;

    @Before
    public void setUp() {
        context = StandInCloud.start();
    }

    @Test
    public void userOnlineMediaIsFoundCreatedAndFetchedFromTheCloud() {
        Integer id = UserOnlineMediaWrapper.findOrCreateGetId(context, "a1", WATCH + "a1", "Cats", "t.jpg", 61, "purring");
        assertEquals(id, UserOnlineMediaWrapper.findOrCreateGetId(context, "a1", WATCH + "a1", "Cats", "t.jpg", 61, "purring"));
        OnlineVideoSource local = UserOnlineMediaWrapper.getUserOnlineMediaById(context, id);
        assertEquals("a1", local.getId());

        insert("online_media", "id", 50, "remote_id", "z9", "name", "Cloud clip", "URL", "http://127.0.0.1/clip", "length", 5);
        OnlineVideoSource remote = UserOnlineMediaWrapper.getUserOnlineMediaById(context, 50);
        assertEquals("z9", remote.getId());
        assertEquals(5, remote.getDuration());
        assertNull(UserOnlineMediaWrapper.getUserOnlineMediaById(context, 51));
    }

    @Test
    public void feedPostsJoinTheirMediaWithLikesHistoryNamesAndCategories() {
        int media = UserOnlineMediaWrapper.findOrCreateGetId(context, "a1", WATCH + "a1", "Cats", "t.jpg", 61, "purring");
        int sameUrl = (int) insert("user_online_medias", "remote_id", "a1", "URL", WATCH + "a1", "name", "Cats");
        int elsewhere = UserOnlineMediaWrapper.findOrCreateGetId(context, "x", "http://127.0.0.1/x", "Other", "", 1, "");
        insert("social_friends", "friend_id", "u1", "name", "Omer Tal");
        long first = insert("online_media_feed", "remote_post_id", "p1", "remote_user_id", "u1", "post_creation_time", 100,
                "online_media_id", media, "likes_remote_ids", "[\"f7\"]");
        insert("online_media_feed", "remote_post_id", "p2", "remote_user_id", "u2", "post_creation_time", 250,
                "online_media_id", sameUrl, "likes_remote_ids", "[\"f7\",\"f8\"]");
        insert("online_media_feed", "remote_post_id", "p3", "remote_user_id", "u1", "online_media_id", elsewhere);
        insert("online_media_feed", "remote_post_id", "p4", "remote_user_id", "u3", "post_creation_time", 400,
                "online_media_id", media, "likes_remote_ids", "[\"f9\"]");
        assertTrue(UserOnlineViewHistoryWrapper.insertViewHistory(context, media, 0, 300, 600));
        assertTrue(UserOnlineViewHistoryWrapper.isMarkedAsDisplayed(context, media));

        List<OnlineVideoSource> videos = OnlineMediaFeedWrapper.getOnlineFacebookMedia(context, true);
        assertEquals(1, videos.size());
        OnlineVideoSource cats = videos.get(0);
        assertEquals(3, cats.getPostsInfo().size());
        assertEquals("Omer Tal", cats.getPostsInfo().get(0).getUserName());
        assertEquals(Long.valueOf(400), cats.getCreationTime());
        assertEquals(3, cats.getLikesUserIds().size());
        assertEquals(UserOnlineViewHistoryWrapper.VIEW_INDICATION_PARTIAL, cats.getViewIndication());
        assertEquals("Cats", OnlineMediaFeedWrapper.getOnlineMediaByIds(context, String.valueOf(first)).getTitle());

        assertTrue(OnlineMediaFeedWrapper.postLikeVideo(context, (int) first));
        assertFalse(OnlineMediaFeedWrapper.postLikeVideo(context, 999));
        try (Cursor c = context.getContentResolver().query(OnlineMediaFeedWrapper.CONTENT_URI,
                new String[] {OnlineMediaFeedWrapper.COLUMN_TOTAL_LIKES}, "id=?", new String[] {String.valueOf(first)}, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        assertTrue(OnlineMediaFeedWrapper.refreshUserFeed(context));

        insert("page_details", "page_id", "pg", "name", "Cinema page");
        assertEquals("Cinema page", OnlineMediaFeedWrapper.getFbPageName(context, "pg"));
        assertEquals("", OnlineMediaFeedWrapper.getFbPageName(context, "none"));
        insert("online_media_categories", "online_provider_id", 2, "remote_id", "client_set?locale=NL");
        assertEquals("NL", OnlineMediaCategoriesWrapper.getYoutubePopularLocale(context));

        insert("user_online_watch_queue", UserOnlineWatchQueueWrapper.COLUMN_ONLINE_MEDIA_ID, media);
        insert("online_media_providers", OnlineMediaProvidersWrapper.COLUMN_NAME, "Clips");
        try (Cursor queue = context.getContentResolver().query(UserOnlineWatchQueueWrapper.CONTENT_URI, null,
                UserOnlineWatchQueueWrapper.COLUMN_STATUS + "=?", new String[] {"0"}, null)) {
            assertEquals(1, queue.getCount());
        }
    }

    @Test
    public void feedPostsJoinMediaWhoseIdsDifferInLength() {
        insert("user_online_medias", "id", 10, "remote_id", "a1", "URL", WATCH + "a1", "name", "Cats");
        insert("online_media_feed", "remote_post_id", "p1", "remote_user_id", "u1", "online_media_id", 9);
        insert("online_media_feed", "remote_post_id", "p2", "remote_user_id", "u1", "online_media_id", 10);

        List<OnlineVideoSource> videos = OnlineMediaFeedWrapper.getOnlineFacebookMedia(context);
        assertEquals(1, videos.size());
        assertEquals("Cats", videos.get(0).getTitle());
    }

    @Test
    public void videoFeedsAreSearchedByQueryAndCategory() throws Exception {
        VideoFeedServer feeds = new VideoFeedServer();
        feeds.addVideo("a1", "Cats at home", "purring", "Pets", 61, "ann");
        feeds.addVideo("b2", "Dog tricks", "fetch and sit", "Pets", 30, "bob");
        feeds.addVideo("c3", "Guitar lesson", "chords", "Music", 600, "cid");
        String search = feeds.address() + "/feeds/api/videos?q=%s&orderby=relevance&max-results=50&v=2&safeSearch=none&alt=json";
        String category = feeds.address() + "/feeds/api/videos?category=%s&max-results=50&safeSearch=none&v=2&alt=json";

        Map<String, OnlineVideoSource> found = OnlineMediaFeedWrapper.getYoutubeVideos(
                String.format(search, URLEncoder.encode("fetch and", StandardCharsets.UTF_8)));
        assertEquals(1, found.size());
        OnlineVideoSource dog = found.values().iterator().next();
        assertEquals(30, dog.getDuration());
        assertEquals(feeds.address() + "/vi/b2/2.jpg", dog.getThumbnail());
        assertEquals(2, OnlineMediaFeedWrapper.getYoutubeVideos(String.format(category, "Pets")).size());
        assertTrue(OnlineMediaFeedWrapper.getYoutubeVideos(String.format(category, "News")).isEmpty());
        feeds.stop();
        assertTrue(OnlineMediaFeedWrapper.getYoutubeVideos(String.format(category, "Pets")).isEmpty());
    }
}
