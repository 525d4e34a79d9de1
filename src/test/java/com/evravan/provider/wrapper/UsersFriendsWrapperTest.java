package com.evravan.provider.wrapper;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.evravan.file.media.Resource;
import com.evravan.file.media.VideoChannel;
import com.selnolix.cloud.ComigoCloudResolver;
import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.SocialFriend;
import com.selnolix.provider.structs.ViewState;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsersFriendsWrapperTest {

    private Context context;

    @Before
    public void setUp() {
        context = StandInCloud.start();
    }

    @Test
    public void usersAreAddedFoundChangedAndDeleted() {
        int uid = UsersWrapper.addUser(context, "dana@example.org", "Dana", "Lee", "secret");
        assertEquals(uid, UsersWrapper.addUser(context, "dana@example.org", "Dana", "Lee", "other"));
        assertEquals(-1, UsersWrapper.addUser(context, "no spaces", "No", "One", "x"));
        int fbUid = UsersWrapper.addUser(context, "10001", "token-1");
        assertEquals(uid, UsersWrapper.getUidByFirstname(context, "Dana"));
        assertEquals(UsersWrapper.INVALID_USER_ID, UsersWrapper.getUidByUsername(context, "nobody"));

        assertTrue(UsersWrapper.changeUserName(context, uid, "Dina", "Levi"));
        assertFalse(UsersWrapper.changePinCode(context, uid, "12a4"));
        assertTrue(UsersWrapper.changePinCode(context, uid, "1234"));
        assertEquals("Dina", UsersWrapper.getUserInfo(context, uid).getFirstName());
        assertEquals("1234", UsersWrapper.getUserInfo(context, uid).getPinCode());
        assertEquals(UsersWrapper.GLOBAL_STATE_DEFAULT, UsersWrapper.getForcedGlobalState(context, uid));

        assertTrue(UsersWrapper.delUser(context, fbUid));
        assertFalse(UsersWrapper.delUser(context, fbUid));
        assertEquals(1, UsersWrapper.getAllDeviceUsersInfo(context).size());
    }

    @Test
    public void sessionsOpenWithTheUsersCredentialsAndLoggedOnUsersAreBroadcast() {
        int dana = UsersWrapper.addUser(context, "dana", "Dana", "Lee", "secret");
        int fbUser = UsersWrapper.addUser(context, "10001", "token-1");
        assertEquals(ComigoCloudResolver.RET_CODE_INVALID_CREDENTIALS,
                UsersWrapper.openUserSession(context, dana, UsersWrapper.USER_ACCOUNT_TYPE_COMIGO, "wrong"));
        assertEquals(0, UsersWrapper.logOnUser(context, fbUser, UsersWrapper.USER_ACCOUNT_TYPE_FACEBOOK, "token-1", false));
        assertEquals(0, UsersWrapper.logOnUser(context, dana, UsersWrapper.USER_ACCOUNT_TYPE_COMIGO, "secret", 1, false));

        assertArrayEquals(new Integer[] {dana, fbUser}, UsersWrapper.getLoggedInUsersUids(context));
        ComigoFriend[] loggedIn = UsersWrapper.getLoggedInUsers(context);
        assertEquals(2, loggedIn.length);
        assertEquals("Dana Lee", loggedIn[0].name);
        assertEquals(1, UsersWrapper.getLocalGlobalState(context));

        assertTrue(UsersWrapper.setGlobalState(context, dana, ViewStatesWrapper.GLOBAL_STATE_BUSY));
        assertEquals(ViewStatesWrapper.GLOBAL_STATE_BUSY, UsersWrapper.getLocalGlobalState(context));

        assertEquals(0, UsersWrapper.logOffUser(context, dana));
        assertEquals(0, UsersWrapper.logOffUser(context, fbUser));
        assertEquals(0, UsersWrapper.getLoggedInUsersUids(context).length);
    }

    @Test
    public void forcedGlobalStateOutlivesOtherUserChanges() {
        int dana = StandInCloud.logOn("dana", "Dana", "Lee", ViewStatesWrapper.GLOBAL_STATE_BUSY);
        assertTrue(UsersWrapper.changePinCode(context, dana, "1234"));
        assertTrue(UsersWrapper.changeUserName(context, dana, "Dina", "Levi"));
        assertEquals(ViewStatesWrapper.GLOBAL_STATE_BUSY, UsersWrapper.getForcedGlobalState(context, dana));
        assertEquals(0, UsersWrapper.logOffUser(context, dana));
        assertEquals(UsersWrapper.GLOBAL_STATE_DEFAULT, UsersWrapper.getForcedGlobalState(context, dana));
    }

    @Test
    public void presenceAndViewStatesFollowTheSessionUser() {
        int dana = StandInCloud.logOn("dana", "Dana", "Lee", -1);
        insert("view_states", "user_id", dana, "global_state", ViewStatesWrapper.GLOBAL_STATE_ONLINE);
        insert("view_states", "user_id", 7, "global_state", 1, "view_state", 2, "view_state_idx", 5);
        assertTrue(ViewStatesWrapper.isOnline(context));
        assertEquals(ViewStatesWrapper.GLOBAL_STATE_ONLINE, ViewStatesWrapper.getServerGlobalState(context));

        VideoChannel channel = new VideoChannel();
        channel.setChannelId(5);
        channel.setResource(new Resource());
        channel.getResource().setUsageInfo("com.selnolix.intent.cateogry.video.linear");
        assertNull(ViewStatesWrapper.generateViewState(new VideoChannel()));

        assertTrue(ViewStatesWrapper.isIdle(context));
        assertTrue(ViewStatesWrapper.sendStickyBroadcast(context, channel));
        assertTrue(ViewStatesWrapper.isPlayingNow(context, ViewStatesWrapper.WATCHING_STATE_LINEAR, null, 5));
        assertTrue(ViewStatesWrapper.updateServerViewStateFromLocal(context));
        assertEquals(5, ViewStatesWrapper.getServerViewState(context).viewStateIdx);

        assertArrayEquals(new int[] {7}, ViewStatesWrapper.getWatchingFriendsArray(context, 5, false));
        assertEquals(2, ViewStatesWrapper.getWatchingFriendsArray(context, 5, true).length);
    }

    @Test
    public void friendsSocialFriendsAndFriendsOfFriends() throws Exception {
        int dana = StandInCloud.logOn("dana", "Dana", "Lee", 1);
        insert("view_states", "user_id", dana, "global_state", 1);
        insert("evravan_friends", "friend_id", 7, "name", "Omer Tal", "fb_id", "f7", "username", "omer");
        insert("evravan_friends", "friend_id", 8, "name", "Noa Bar", "fb_id", "f8", "username", "noa");
        insert("view_states", "user_id", 7, "global_state", 1, "view_state", 2, "view_state_idx", 5);
        insert("view_states", "user_id", 8, "global_state", 0, "view_state", 0);

        Hashtable<Integer, ComigoFriend> all = EvravanFriendsWrapper.getAllFriendsMap(context, true);
        assertEquals("Dana Lee", all.get(dana).name);
        assertEquals("noa", EvravanFriendsWrapper.getFriendsByEvravanIds(context, new int[] {8, 9})[0].username);
        assertEquals(1, EvravanFriendsWrapper.getAllOnlineFriends(context).size());
        assertEquals(5, EvravanFriendsWrapper.getWatchingFriends(context, 5).get(7).viewStateIdx);

        assertEquals(1, EvravanFriendsJoinWrapper.getAll(context, 0).size());
        try (Cursor c = EvravanFriendsJoinWrapper.getWatchingFriend(context, 5, false)) {
            assertEquals(1, c.getCount());
        }

        insert("social_friends", "friend_id", "s1", "user_id", dana, "comigo_friend_id", 7, "name", "Omer", "status", "hi");
        insert("user_extended_info", "status", "watching", "status_update", 99, "cover_image", "cover.png");
        assertEquals("hi", SocialFriendsWrapper.getSocialFriends(context).get("s1").status);
        SocialFriend me = UserExtendedInfoWrapper.getExtendedUserData(context, UsersWrapper.getLoggedInUsers(context)[0]);
        assertEquals("watching", me.status);

        insert("user_infos", "id", 40, "name", "Gil Ron", "first_name", "Gil", "last_name", "Ron", "picture", "p",
                "picture_medium", "pm", "picture_small", "ps");
        assertEquals("Gil Ron", UserInfosWrapper.getFriendsOfFriend(context, new int[] {40, 41})[0].name);
    }

    @Test
    public void userPostsCheckInTheWatchedShow() throws Exception {
        StandInCloud.logOn("dana", "Dana", "Lee", 1);
        long start = System.currentTimeMillis() + 3600000;
        insert("epg", "id", 11, "linear_channel_id", 5, "start_sec", start / 1000, "stop_sec", start / 1000 + 60);
        ViewState watching = new ViewState();
        watching.viewState = ViewStatesWrapper.WATCHING_STATE_LINEAR;
        watching.viewStateIdx = 5;
        watching.viewStateStr = "11";
        assertTrue(UserPostsWrapper.checkIn(context, watching, "tonight", UserPostsWrapper.MODE_FACEBOOK));
        assertTrue(UserPostsWrapper.updateFeed(context, null, UserPostsWrapper.MODE_TWITTER));
        assertFalse(UserPostsWrapper.checkIn(context, "no view state", UserPostsWrapper.MODE_FACEBOOK));

        try (Cursor c = context.getContentResolver().query(UserPostsWrapper.CONTENT_URI, null, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(UserPostsWrapper.TYPE_CHECK_IN, c.getInt(c.getColumnIndex("post_type")));
            JSONObject extra = new JSONObject(c.getString(c.getColumnIndex("post_extra_info")));
            assertEquals(UserPostsWrapper.WATCH_STATUS_BEFORE, extra.getInt(UserPostsWrapper.EXTRA_INFO_WATCH_STATUS));
            c.moveToNext();
            assertEquals("", c.getString(c.getColumnIndex("post_message")));
        }
    }
}
