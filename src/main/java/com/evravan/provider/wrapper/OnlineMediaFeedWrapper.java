/*
 * Builds lists of shared videos from a stored social feed, fetches YouTube feed and comment JSON
 * over HTTP, and makes cloud RPC calls for likes, feed refresh and page names. On the feed path, a
 * feed cursor is sorted as text on online_media_id and its ids are collected. View indications and
 * media rows are then queried for those ids, and the two cursors are walked together with a
 * CursorJoiner. Each joined pair goes through getOnlineMediaItem, and posts of the same video URL
 * are merged into one item. On the YouTube path, readJsonFromUrl and readAll download a feed,
 * entries are filtered, and the rest are keyed by video URL. Page names found over RPC go into a
 * static map that every call shares.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import com.selnolix.cloud.ComigoCloudResolver;
import com.selnolix.provider.structs.OnlineVideoSource;
import com.selnolix.provider.structs.OnlineVideoSource.UserPostInfo;
import com.evravan.file.media.Resource;
import com.evravan.util.ContentProviderUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMediaFeedWrapper {
    /**
     * Playable URI hosts accepted for feed videos. getOnlineFacebookMediaByFeed drops any joined
     * video whose host is not in this list.
     */
    private static final String[] SUPPORTED_FACEBOOK_VIDEO_DOMAINS = {"www.youtube.com", "youtu.be"};
    /**
     * Region codes that may be put into YOUTUBE_POPULAR_URL. For any locale not in this list,
     * getMostPopularYoutube removes the region path segment instead.
     */
    private static final String[] SUPPORTED_YOUTUBE_REGIONS = {"JO", "MY", "MX", "MA", "NL", "NZ", "PE", "PH", "PL", "RU", "SA", "SG", "ZA", "KR", "ES", "SE", "CH", "TW", "AE", "US", "AR", "AU", "AT", "BE", "BR", "CA", "CL", "CO", "CZ", "EG", "FR", "DE", "GB", "HK", "HU", "IN", "IE", "IL", "IT", "JP"};
    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/online_media_feed");
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_REMOTE_POST_ID = "remote_post_id";
    public static final String COLUMN_REMOTE_USER_ID = "remote_user_id";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_POST_CREATION_TIME = "post_creation_time";
    public static final String COLUMN_ONLINE_MEDIA_ID = "online_media_id";
    public static final String COLUMN_TOTAL_LIKES = "total_likes";
    public static final String COLUMN_TOTAL_COMMENTS = "total_comments";
    public static final String COLUMN_LIKES_REMOTE_IDS = "likes_remote_ids";
    public static final String COLUMN_CAN_LIKE = "can_like";
    public static final String SOCIAL_SCORE = "social_score";
    private static final String TAG = OnlineMediaFeedWrapper.class.getSimpleName();
    /**
     * Formatted with a comma-separated id list that the caller supplies. The ids become part of
     * the selection text rather than bound arguments.
     */
    private static final String SELECT_MEDIA_BY_IDS = "id IN (%s)";
    private static final String INTERFACE_REFRESH_NAME = "online_media_feed/refresh_user_feed";
    private static final String LIKE_INTERFACE_NAME = "online_media_feed/post_media_like";
    private static final String ONLINE_MEDIA_FEED_ID_PARAM = "online_media_feed_id";
    /**
     * Filled with the v parameter of a stored video URL in getOnlineMediaItem. When that parameter
     * exists, this URL replaces the stored thumbnail.
     */
    private static final String HD_THUMBNAIL_URL = "http://i3.ytimg.com/vi/%s/0.jpg";
    private static final String FACEBOOK_PROFILE_IMAGE = "http://graph.facebook.com/%s/picture";
    private static final String FB_PAGE_INTERFACE_NAME = "ext_data_source/page_details";
    private static final String POST_URL_EXISTS = "Post url already exists '%s' join";
    private static String FB_PAGE_ID_PARAM = "page_id";
    /**
     * Created on first use, it maps page id to page name. Only successful page-detail RPCs in
     * getFbPageName add to it, and every caller shares it for as long as the class stays loaded.
     */
    private static HashMap<String, String> sFbPagesNames;
    /**
     * Pattern for the published timestamp of a YouTube entry. getYoutubeVideos parses it with the
     * zone set to UTC.
     */
    private static final String YOUTUBE_DATE_FORMATTER = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Every YouTube URL here asks for JSON output. The search, channel and popular feeds request
     * up to 50 entries, and the comments feed requests up to 5.
     */
    private static final String YOUTUBE_SEARCH_URL = "https://gdata.youtube.com/feeds/api/videos?q=%s&orderby=relevance&max-results=50&v=2&safeSearch=none&alt=json";
    private static final String YOUTUBE_VIDEO_COMMENTS_URL = "https://gdata.youtube.com/feeds/api/videos/%s/comments?v=2&max-results=5&alt=json";
    private static final String YOUTUBE_POPULAR_URL = "https://gdata.youtube.com/feeds/api/standardfeeds/%s/top_rated?time=this_week&v=2&alt=json&safeSearch=none&max-results=50";
    private static final String YOUTUBE_SEARCH_CHANNEL_URL = "https://gdata.youtube.com/feeds/api/videos?category=%s&max-results=50&safeSearch=none&v=2&alt=json";
    private static final String YOUTUBE_AUTHOR_THUMBNAIL_URL = "http://i4.ytimg.com/i/%s/1.jpg";

    public OnlineMediaFeedWrapper() {
    }

    /**
     * Queries the feed rows whose id is in the given comma-separated list, sorted in join order,
     * and returns one joined video. It returns null when no row survives the join. The joined
     * videos come out of a HashMap, so which one counts as first is not tied to id order.
     */
    public static OnlineVideoSource getOnlineMediaByIds(Context context, String ids) {
        OnlineVideoSource videoSource = null;
        Cursor c = context.getContentResolver().query(CONTENT_URI, null, String.format(SELECT_MEDIA_BY_IDS, ids), null, "CAST(online_media_id AS TEXT) ASC");
        List<OnlineVideoSource> videos = getOnlineFacebookMediaByFeed(context, c);
        if(!videos.isEmpty()) {
            videoSource = videos.get(0);
        }

        if(c != null) {
            c.close();
        }

        return videoSource;
    }

    /**
     * When sortPopular is set, the list is sorted by the reverse of
     * OnlineVideoSourceSocialComparator's order. Otherwise it keeps the order in which
     * getOnlineFacebookMedia returned it.
     */
    public static List<OnlineVideoSource> getOnlineFacebookMedia(Context context, boolean sortPopular) {
        List<OnlineVideoSource> data = getOnlineFacebookMedia(context);
        if(sortPopular) {
            Comparator<OnlineVideoSource> comparator = Collections.reverseOrder(new OnlineVideoSource.OnlineVideoSourceSocialComparator());
            Collections.sort(data, comparator);
        }

        return data;
    }

    public static Map<String, OnlineVideoSource> getMostPopularYoutube(String locale) {
        String url = String.format(YOUTUBE_POPULAR_URL, locale);
        if(!ArrayUtils.contains(SUPPORTED_YOUTUBE_REGIONS, locale)) {
            // The replace removes the format slot together with its slash. For example,
            // .../standardfeeds/%s/top_rated becomes .../standardfeeds/top_rated, which asks for
            // the feed with no region.
            url = YOUTUBE_POPULAR_URL.replace("%s/", "");
        }

        return getYoutubeVideos(url);
    }

    public static Map<String, OnlineVideoSource> getYoutubeSearch(String query) {
        Map<String, OnlineVideoSource> youtubeVideos;
        // A null query returns an empty map without making any network request.
        if(query != null) {
            // The single-argument URLEncoder.encode encodes with the platform default charset.
            String url = String.format(YOUTUBE_SEARCH_URL, URLEncoder.encode(query));
            youtubeVideos = getYoutubeVideos(url);
        } else {
            youtubeVideos = new HashMap<>();
        }

        return youtubeVideos;
    }

    public static Map<String, OnlineVideoSource> getYoutubeChannel(String channelId) {
        String url = String.format(YOUTUBE_SEARCH_CHANNEL_URL, URLEncoder.encode(channelId));
        return getYoutubeVideos(url);
    }

    /**
     * Downloads one feed and keeps each usable entry, keyed by its video URL, so entries that
     * share a URL leave only the last one. An IOException or JSONException ends the walk, and the
     * entries added before it are still returned.
     */
    public static Map<String, OnlineVideoSource> getYoutubeVideos(String url) {
        // A new formatter is made on each call and set to UTC, so the literal Z timestamps parse
        // to UTC milliseconds.
        SimpleDateFormat df = new SimpleDateFormat(YOUTUBE_DATE_FORMATTER, Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, OnlineVideoSource> retItems = new HashMap<>();

        try {
            JSONObject baseObject = readJsonFromUrl(url);
            JSONObject feedObject = baseObject.optJSONObject("feed");
            JSONArray entries = feedObject.getJSONArray("entry");
            int N = entries.length();

            for(int i = 0; i < N; ++i) {
                JSONObject entry = entries.optJSONObject(i);
                JSONArray accessControl = entry.optJSONArray("yt$accessControl");
                int controlCounter = 0;

                // find the syndication access rule
                JSONObject control;
                // optJSONObject returns null past the end of the array. That stops the search with
                // control set to null when no rule has the action syndicate.
                for(control = accessControl.optJSONObject(controlCounter); control != null && !control.optString("action").equals("syndicate"); control = accessControl.optJSONObject(controlCounter)) {
                    ++controlCounter;
                }

                // The entry is skipped when it has no syndicate rule or when that rule's
                // permission is denied.
                if(control != null && !control.optString("permission").equals("denied")) {
                    JSONArray urls = entry.optJSONArray("link");
                    int linkCounter = 0;

                    // find the alternate (watch page) link
                    JSONObject link;
                    // If no link has rel set to alternate, the search ends with link set to null
                    // and the entry is dropped.
                    for(link = urls.optJSONObject(linkCounter); link != null && !link.optString("rel").equals("alternate"); link = urls.optJSONObject(linkCounter)) {
                        ++linkCounter;
                    }

                    if(link != null) {
                        // Entries in the deleted, rejected or failed state are skipped. Restricted
                        // entries pass only when their reason code is limitedSyndication, and
                        // entries with no yt$state pass.
                        if(entry.has("app$control")) {
                            JSONObject appControlObj = entry.getJSONObject("app$control");
                            if(appControlObj.has("yt$state")) {
                                JSONObject state = appControlObj.getJSONObject("yt$state");
                                String stateName = state.getString("name");
                                if(stateName.equals("deleted")) {
                                    continue;
                                }

                                if(stateName.equals("rejected")) {
                                    continue;
                                }

                                if(stateName.equals("failed")) {
                                    continue;
                                }

                                if(stateName.equals("restricted")) {
                                    String reasonCode = state.getString("reasonCode");
                                    if(!reasonCode.equals("limitedSyndication")) {
                                        continue;
                                    }
                                }
                            }
                        }

                        JSONObject mediaGroup = entry.optJSONObject("media$group");
                        // Any rating whose yt$country contains the device country in upper case,
                        // or equals all, drops the entry. For example, a device country of DE and
                        // a rating country of DE skip it.
                        if(mediaGroup.has("media$rating")) {
                            JSONArray mediaRating = mediaGroup.getJSONArray("media$rating");
                            boolean shouldContinue = false;

                            for(int j = 0; j < mediaRating.length(); ++j) {
                                String country = mediaRating.getJSONObject(j).getString("yt$country");
                                if(country.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US)) || country.equals("all")) {
                                    shouldContinue = true;
                                    break;
                                }
                            }

                            if(shouldContinue) {
                                continue;
                            }
                        }

                        OnlineVideoSource item = new OnlineVideoSource();
                        item.setProviderType(OnlineVideoSource.PROVIDER_TYPE_YOUTUBE);
                        // The watch-page href becomes the item's resource.
                        Resource res = UserOnlineMediaWrapper.createVideoResource(link.optString("href"));
                        item.setResource(res);
                        JSONObject title = entry.optJSONObject("title");
                        item.setTitle(title.optString("$t"));
                        JSONObject description = mediaGroup.optJSONObject("media$description");
                        item.setDescription(description.optString("$t"));
                        JSONObject duration = mediaGroup.optJSONObject("yt$duration");
                        // The seconds value arrives as a string and is parsed into the int
                        // duration.
                        item.setDuration(Integer.parseInt(duration.optString("seconds")));
                        JSONObject publishedObject = entry.optJSONObject("published");

                        // A bad published time only prints a stack trace. The item is still kept,
                        // just without a creation time set here.
                        try {
                            item.setCreationTime(df.parse(publishedObject.optString("$t")).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        JSONArray thumbnails = mediaGroup.optJSONArray("media$thumbnail");
                        // Takes the third thumbnail in the list, at index 2.
                        JSONObject thumb = thumbnails.getJSONObject(2);
                        item.setThumbnail(thumb.optString("url"));
                        JSONObject statsObj = entry.optJSONObject("yt$statistics");
                        // The view count is set only when a statistics object is present, and its
                        // string value is parsed as an int.
                        if(statsObj != null) {
                            String views = statsObj.optString("viewCount");
                            item.setViewCount(Integer.parseInt(views));
                        }

                        JSONArray author = entry.optJSONArray("author");
                        // Only the first author is read. Its user id is used both for the post
                        // info and in the author thumbnail URL.
                        JSONObject authorObj = author.getJSONObject(0);
                        JSONObject userId = authorObj.optJSONObject("yt$userId");
                        String userIdStr = userId.optString("$t");
                        UserPostInfo upi = new UserPostInfo();
                        upi.setUserId(userIdStr);
                        upi.setAuthorThumbnailUrl(String.format(YOUTUBE_AUTHOR_THUMBNAIL_URL, userIdStr));
                        item.addUserPostInfo(upi);
                        // The put uses the URL reported by the item, so a later entry with the
                        // same URL replaces an earlier one.
                        retItems.put(item.getVideoUrl(), item);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retItems;
    }

    /**
     * Fetches up to five comments for the video id. Each comment becomes a UserPostInfo with the
     * author's id, thumbnail URL, name and message text. A network or JSON error returns the
     * comments parsed up to that point.
     */
    public static List<UserPostInfo> getYoutubeComments(String videoId) {
        ArrayList<UserPostInfo> retComments = new ArrayList<>();

        try {
            String commentsUrl = String.format(YOUTUBE_VIDEO_COMMENTS_URL, videoId);
            JSONObject json = readJsonFromUrl(commentsUrl);
            JSONObject feedObject = json.optJSONObject("feed");
            JSONArray entries = feedObject.getJSONArray("entry");

            for(int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.optJSONObject(i);
                UserPostInfo upi = new UserPostInfo();
                JSONArray author = entry.optJSONArray("author");
                JSONObject authorObj = author.getJSONObject(0);
                JSONObject name = authorObj.optJSONObject("name");
                JSONObject userId = authorObj.optJSONObject("yt$userId");
                String userIdStr = userId.optString("$t");
                upi.setUserId(userIdStr);
                upi.setAuthorThumbnailUrl(String.format(YOUTUBE_AUTHOR_THUMBNAIL_URL, userIdStr));
                upi.setUserName(name.optString("$t"));
                JSONObject contentObj = entry.optJSONObject("content");
                upi.setMessage(contentObj.optString("$t"));
                retComments.add(upi);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retComments;
    }

    /**
     * Opens the URL, reads the whole body as UTF-8 and parses it as one JSON object. The stream is
     * closed in the finally block even when reading or parsing throws.
     */
    private static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = (new URL(url)).openStream();

        JSONObject result;
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            result = new JSONObject(jsonText);
        } finally {
            is.close();
        }

        return result;
    }

    /**
     * Reads one char at a time until read returns -1, then returns everything that was read.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();

        int cp;
        while((cp = rd.read()) != -1) {
            sb.append((char)cp);
        }

        return sb.toString();
    }

    /**
     * Ordered by online_media_id ascending as text because the CursorJoiner in
     * getOnlineFacebookMediaByFeed needs both cursors sorted ascending on the join column, compared
     * as strings. A null cursor yields an empty list.
     */
    public static List<OnlineVideoSource> getOnlineFacebookMedia(Context context) {
        // The feed is sorted as text on online_media_id.
        String feedOrderBy = "CAST(online_media_id AS TEXT) ASC";
        Cursor feedCursor = context.getContentResolver().query(CONTENT_URI, null, null, null, feedOrderBy);
        List<OnlineVideoSource> retList;
        if(feedCursor != null) {
            retList = getOnlineFacebookMediaByFeed(context, feedCursor);
            feedCursor.close();
        } else {
            retList = new ArrayList<>();
        }

        return retList;
    }

    /**
     * Reads the feed cursor twice. The first pass collects online_media_id values for the
     * view-history and media queries. After moveToFirst, the cursor becomes the left side of the
     * join. The caller must supply the cursor sorted ascending as text on online_media_id, and
     * this method does not close it. Results are keyed by video URL, so several posts of one video
     * come back as one item.
     */
    public static List<OnlineVideoSource> getOnlineFacebookMediaByFeed(Context context, Cursor feedCursor) {
        HashMap<String, OnlineVideoSource> retVideos = new HashMap<>();
        HashMap<String, Set<String>> mediaLikes = new HashMap<>();
        // The LinkedHashSet removes repeated media ids but keeps the order in which they were
        // first seen. For example, feed ids 7, 7, 9 give the arguments [7, 9].
        LinkedHashSet<String> l = new LinkedHashSet<>();

        while(feedCursor.moveToNext()) {
            l.add(feedCursor.getString(feedCursor.getColumnIndex("online_media_id")));
        }

        String[] inQueryArgs = new String[l.size()];
        l.toArray(inQueryArgs);
        // Maps media id to a view indication. An id missing from it reads as 0 later, through
        // SparseIntArray.get.
        SparseIntArray mediaViewIndications = UserOnlineViewHistoryWrapper.getMediaViewIndications(context, inQueryArgs);
        // Sorted by id ascending as text to match the feed cursor's order for the joiner.
        Cursor onlineMediasCursor = ContentProviderUtils.inQuery(context, UserOnlineMediaWrapper.CONTENT_URI, null, "id", inQueryArgs, null, null, "CAST(id AS TEXT) ASC", true);
        // If there are no feed rows or no media rows, the join is skipped and an empty list is
        // returned.
        if(feedCursor.moveToFirst() && onlineMediasCursor != null && onlineMediasCursor.moveToFirst()) {
            String feedJoinColumn = "online_media_id";
            String mediaJoinColumn = "id";
            CursorJoiner joiner = new CursorJoiner(feedCursor, new String[]{feedJoinColumn}, onlineMediasCursor, new String[]{mediaJoinColumn});
            Iterator<CursorJoiner.Result> iterator = joiner.iterator();
            // Id of the media row joined most recently. It stays null until the first BOTH result.
            String joinedId = null;

            while(iterator.hasNext()) {
                CursorJoiner.Result joinerResult = iterator.next();
                // A later feed row of the media row just joined comes as LEFT, as the joiner has
                // moved on: the media cursor steps back to that row, and the joiner goes on.
                if(joinerResult == CursorJoiner.Result.LEFT && joinedId != null && joinedId.equals(feedCursor.getString(feedCursor.getColumnIndex(feedJoinColumn)))) {
                    onlineMediasCursor.moveToPrevious();
                    joinerResult = CursorJoiner.Result.BOTH;
                }
                if(joinerResult == CursorJoiner.Result.BOTH) {
                    joinedId = onlineMediasCursor.getString(onlineMediasCursor.getColumnIndex(mediaJoinColumn));
                    // getOnlineMediaItem returns null for rows that lack a URL, post id, user id
                    // or name, and those rows are skipped.
                    OnlineVideoSource onlineVideo = getOnlineMediaItem(feedCursor, onlineMediasCursor, context, OnlineVideoSource.PROVIDER_TYPE_FACEBOOK);
                    JSONArray friendsLikes;
                    if(onlineVideo == null) {
                        continue;
                    }

                    // Also drops videos whose playable host is not a supported YouTube domain.
                    if(!ArrayUtils.contains(SUPPORTED_FACEBOOK_VIDEO_DOMAINS, onlineVideo.getResource().getPlayableUri().getHost())) {
                        Log.w(TAG, "ignoring unsupported online media: " + onlineVideo.getVideoUrl());
                        continue;
                    }

                    // The indication is set on the newly built item. If its URL is already in
                    // retVideos, this item only supplies post info and likes to the item that is
                    // kept.
                    onlineVideo.setViewIndication(mediaViewIndications.get(onlineVideo.getMediaId()));
                    // Index 0 is taken as the post info that getOnlineMediaItem added for this
                    // feed row.
                    UserPostInfo info = onlineVideo.getPostsInfo().get(0);
                    if(!retVideos.containsKey(onlineVideo.getVideoUrl())) {
                        retVideos.put(onlineVideo.getVideoUrl(), onlineVideo);
                    } else {
                        // A second post for the same URL adds its post info to the kept item. It
                        // also raises the kept item's creation time to the later of the two, so
                        // 1000 and 1500 give 1500.
                        Log.d(TAG, String.format(POST_URL_EXISTS, onlineVideo.getVideoUrl()));
                        retVideos.get(onlineVideo.getVideoUrl()).addUserPostInfo(info);
                        Long latestTime = Math.max(retVideos.get(onlineVideo.getVideoUrl()).getCreationTime(), onlineVideo.getCreationTime());
                        retVideos.get(onlineVideo.getVideoUrl()).setCreationTime(latestTime);
                    }

                    try {
                        // Likes are collected in a set per URL, so a user who liked two posts of
                        // the same video counts once. The kept item's like list is rebuilt from
                        // that set after each row.
                        HashSet<String> likesUserIds = new HashSet<>();
                        if(info != null && info.getLikesFbFids() != null) {
                            // The likes_remote_ids column holds a JSON array of ids stored as
                            // text.
                            friendsLikes = new JSONArray(info.getLikesFbFids());

                            for(int j = 0; j < friendsLikes.length(); ++j) {
                                String luid = friendsLikes.getString(j);
                                likesUserIds.add(luid);
                            }
                        }

                        if(mediaLikes.containsKey(onlineVideo.getVideoUrl())) {
                            mediaLikes.get(onlineVideo.getVideoUrl()).addAll(likesUserIds);
                        } else {
                            mediaLikes.put(onlineVideo.getVideoUrl(), likesUserIds);
                        }

                        retVideos.get(onlineVideo.getVideoUrl()).setLikesUserIds(new ArrayList<>(mediaLikes.get(onlineVideo.getVideoUrl())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(onlineMediasCursor != null) {
            // Only the media cursor that this method opened is closed here.
            onlineMediasCursor.close();
        }

        Log.d(TAG, "" + retVideos.size());
        // The list follows HashMap iteration order, not feed order.
        return new ArrayList<>(retVideos.values());
    }

    /**
     * Builds one video from the current rows of both cursors, taking post fields from the feed row
     * and media fields from the media row. The URL, remote post id, remote user id and media name
     * must all be non-null. If any is null, it logs an error and returns null. The author name is
     * looked up among stored friends without the page fallback, so it may be null.
     */
    public static OnlineVideoSource getOnlineMediaItem(Cursor feedCursor, Cursor onlineMediasCursor, Context context, int providerId) {
        OnlineVideoSource onlineVideo = new OnlineVideoSource();
        int id = feedCursor.getInt(feedCursor.getColumnIndex("id"));
        String fbPostId = feedCursor.getString(feedCursor.getColumnIndex("remote_post_id"));
        String fbUserId = feedCursor.getString(feedCursor.getColumnIndex("remote_user_id"));
        int mediaId = onlineMediasCursor.getInt(onlineMediasCursor.getColumnIndex("id"));
        int length = onlineMediasCursor.getInt(onlineMediasCursor.getColumnIndex("length"));
        String url = onlineMediasCursor.getString(onlineMediasCursor.getColumnIndex("URL"));
        String thumbnailUrl = onlineMediasCursor.getString(onlineMediasCursor.getColumnIndex("thumbnail_url"));
        String name = onlineMediasCursor.getString(onlineMediasCursor.getColumnIndex("name"));
        String description = onlineMediasCursor.getString(onlineMediasCursor.getColumnIndex("description"));
        String message = feedCursor.getString(feedCursor.getColumnIndex("message"));
        int totalLikes = feedCursor.getInt(feedCursor.getColumnIndex("total_likes"));
        int totalComments = feedCursor.getInt(feedCursor.getColumnIndex("total_comments"));
        String likesFbFids = feedCursor.getString(feedCursor.getColumnIndex("likes_remote_ids"));
        long postCreationTime = feedCursor.getLong(feedCursor.getColumnIndex("post_creation_time"));
        if(url != null && fbPostId != null && fbUserId != null && name != null) {
            String authorThumbnailUrl = String.format(FACEBOOK_PROFILE_IMAGE, fbUserId);
            UserPostInfo postInfo = new UserPostInfo(id, fbUserId, authorThumbnailUrl, fbPostId, message, totalLikes, totalComments, likesFbFids, getUserNameById(context, fbUserId), providerId);
            onlineVideo = new OnlineVideoSource();
            onlineVideo.setMediaId(mediaId);
            onlineVideo.setTitle(name);
            onlineVideo.setDescription(description);
            onlineVideo.setDuration(length);
            onlineVideo.setProviderType(providerId);
            // When the stored URL carries a v parameter, the HD thumbnail built from it replaces
            // the stored thumbnail_url.
            String thumbId = UserOnlineMediaWrapper.getUrlParam(url, "v");
            if(thumbId != null) {
                onlineVideo.setThumbnail(String.format(HD_THUMBNAIL_URL, thumbId));
            } else {
                onlineVideo.setThumbnail(thumbnailUrl);
            }

            onlineVideo.setCreationTime(postCreationTime);
            Resource res = UserOnlineMediaWrapper.createVideoResource(url);
            onlineVideo.setResource(res);
            onlineVideo.addUserPostInfo(postInfo);
        } else {
            Log.e(TAG, "Got non valid online video from DB! skipping...");
            onlineVideo = null;
        }

        return onlineVideo;
    }

    /**
     * Sends a POST RPC with the feed row id. It returns true only when a result arrives and its
     * return code is OK, and a null result gives false.
     */
    public static boolean postLikeVideo(Context context, int videoId) {
        ComigoCloudResolver cloudResolver = new ComigoCloudResolver(context);
        Bundle params = new Bundle();
        params.putInt(ONLINE_MEDIA_FEED_ID_PARAM, videoId);
        Bundle result = cloudResolver.call(ComigoCloudResolver.RPC_METHOD_POST, LIKE_INTERFACE_NAME, params);
        return result != null?result.getInt("__ret_code") == ComigoCloudResolver.RET_CODE_OK:false;
    }

    /**
     * Works like postLikeVideo but sends no parameters, asking the cloud to refresh the user's
     * feed.
     */
    public static boolean refreshUserFeed(Context context) {
        ComigoCloudResolver cloudResolver = new ComigoCloudResolver(context);
        Bundle params = new Bundle();
        Bundle result = cloudResolver.call(ComigoCloudResolver.RPC_METHOD_POST, INTERFACE_REFRESH_NAME, params);
        return result != null?result.getInt("__ret_code") == ComigoCloudResolver.RET_CODE_OK:false;
    }

    private static String getUserNameById(Context context, String userId) {
        return getUserNameById(context, userId, false);
    }

    /**
     * Reads the first friend row whose friend_id matches. Only when no name is found and tryFbPage
     * is set does it fall back to the RPC page lookup.
     */
    private static String getUserNameById(Context context, String userId, boolean tryFbPage) {
        String userName = null;
        Cursor c = context.getContentResolver().query(SocialFriendsWrapper.CONTENT_URI, new String[]{"name"}, "friend_id=?", new String[]{String.valueOf(userId)}, null);
        if(c != null) {
            if(c.moveToFirst()) {
                userName = c.getString(0);
            }

            c.close();
        }

        if(userName == null && tryFbPage) {
            userName = getFbPageName(context, userId);
        }

        return userName;
    }

    /**
     * Returns the cached name when there is one. Otherwise it calls the page-detail RPC and caches
     * the name only when the first result object reports OK. A missing result returns an empty
     * string without caching, so a later call tries again.
     */
    public static String getFbPageName(Context context, String pageId) {
        if(sFbPagesNames == null) {
            sFbPagesNames = new HashMap<>();
        }

        if(sFbPagesNames.containsKey(pageId)) {
            return sFbPagesNames.get(pageId);
        } else {
            String name = "";
            Bundle params = new Bundle();
            params.putString(FB_PAGE_ID_PARAM, pageId);
            JSONArray resultArray = Wrapper.getResultDataJsonArray(context, ComigoCloudResolver.RPC_METHOD_GET, FB_PAGE_INTERFACE_NAME, params);
            if(resultArray != null) {
                JSONObject result = resultArray.optJSONObject(0);
                if(result != null) {
                    if(result.optInt("__ret_code") == ComigoCloudResolver.RET_CODE_OK) {
                        name = result.optString("name");
                        sFbPagesNames.put(pageId, name);
                    }

                    return name;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
    }
}
