package com.selnolix.observers;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static com.evravan.provider.wrapper.StandInCloud.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.evravan.file.media.EpgItem;
import com.evravan.provider.wrapper.EpgWrapper;
import com.evravan.provider.wrapper.FeatureProvisioningWrapper.ProvisionFeature;
import com.evravan.provider.wrapper.StandInCloud;
import com.evravan.provider.wrapper.UsersWrapper;
import com.evravan.provider.wrapper.ViewStatesWrapper;
import com.selnolix.provider.structs.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ObserversTest {

    private Context context;
    private final AtomicInteger changes = new AtomicInteger();

    @Before
    public void setUp() {
        context = StandInCloud.start();
    }

    @Test
    public void userObserverHearsLogOnGlobalStateAndLogOff() {
        List<String> events = new ArrayList<>();
        UserObserver observer = new UserObserver(context);
        observer.start();
        observer.addListener(new UserObserver.UserCallbacks() {
            public void onGlobalStateChanged(int state) {
                events.add("state " + state);
            }

            public void onConnectedUsersChanged(UserInfo[] users) {
                events.add("users " + users[0].getFirstName());
            }

            public void onNoConnectedUsers() {
                events.add("none");
            }
        });
        int dana = StandInCloud.logOn("dana", "Dana", "Lee", ViewStatesWrapper.GLOBAL_STATE_ONLINE);
        settle(() -> events.size() == 3);
        assertTrue(observer.hasConnectedUser());
        UsersWrapper.logOffUser(context, dana);
        settle(() -> events.size() == 5);
        assertEquals(Arrays.asList("none", "users Dana", "state 1", "none", "state 0"), events);
        observer.close();
    }

    @Test
    public void mediaObserverTellsLocalVodAndOnlineChangesApart() {
        List<MediaObserver.MediaType> types = new ArrayList<>();
        MediaObserver observer = new MediaObserver(context);
        observer.start();
        observer.addListener(types::add);
        insert("media", "id", 1, "name", "Film");
        insert("vod_media", "id", 1, "name", "Rental");
        insert("online_media_feed", "online_media_id", 1);
        settle(() -> types.size() == 3);
        assertEquals(Arrays.asList(MediaObserver.MediaType.LOCAL, MediaObserver.MediaType.VOD,
                MediaObserver.MediaType.ONLINE), types);
        observer.close();
    }

    @Test
    public void socialFriendsObserverLoadsOnLogOnAndOnNewRows() {
        SocialFriendsObserver observer = new SocialFriendsObserver(context);
        observer.addListener(changes::incrementAndGet);
        observer.start();
        insert("social_friends", "friend_id", "s1", "comigo_friend_id", 7, "name", "Omer Tal", "status", "hi");
        insert("user_extended_info", "status", "At home");
        StandInCloud.logOn("dana", "Dana", "Lee", 1);
        settle(() -> observer.getSocialFriend("s1") != null);
        insert("social_friends", "friend_id", "s2", "comigo_friend_id", 8, "name", "Noa Bar");
        settle(() -> observer.getSocialFriends().length == 2);
        assertEquals("s1", observer.getSocialFriends("omer", false)[0].socialId);
        assertTrue(changes.get() >= 3);
        observer.close();
    }

    @Test
    public void closingOneSocialFriendsObserverLeavesTheOtherItsFriends() {
        SocialFriendsObserver first = new SocialFriendsObserver(context);
        SocialFriendsObserver second = new SocialFriendsObserver(context);
        first.start();
        second.start();
        insert("social_friends", "friend_id", "s1", "comigo_friend_id", 7, "name", "Omer Tal");
        StandInCloud.logOn("dana", "Dana", "Lee", 1);
        settle(() -> first.getSocialFriend("s1") != null && second.getSocialFriend("s1") != null);
        first.close();
        assertEquals(1, second.getSocialFriends().length);
        second.close();
    }

    @Test
    public void friendsObserverReloadsFriendsAndFindsTheWatchingOnes() {
        int dana = UsersWrapper.addUser(context, "dana", "Dana", "Lee", "secret");
        UsersWrapper.setGlobalState(context, dana, ViewStatesWrapper.GLOBAL_STATE_ONLINE);
        ComigoFriendsObserver observer = new ComigoFriendsObserver(context);
        observer.addListener(changes::incrementAndGet);
        observer.start();
        settle(() -> changes.get() == 1);
        insert("evravan_friends", "friend_id", 7, "name", "Omer Tal", "fb_id", "f7", "picture_medium", "omer.png");
        insert("view_states", "user_id", 7, "global_state", 1, "view_state", 2, "view_state_idx", 5);
        settle(() -> observer.getComigoFriend(7) != null);
        assertEquals("Omer Tal", observer.getComigoFriend("f7").name);
        assertEquals(1, observer.getComigoFriends("omer", true).length);
        assertArrayEquals(new String[] {"omer.png"}, observer.getWatchingFriends(5));
        assertEquals(0, observer.getWatchingFriends(6).length);
        observer.close();
    }

    @Test
    public void featureProvisioningObserverFollowsTheFeatureRows() {
        insert("feature_provisioning", "feature", "browser", "state", 1, "extra_cfg", "{}");
        FeatureProvisioningObserver observer = new FeatureProvisioningObserver(context);
        observer.addListener(changes::incrementAndGet);
        observer.start();
        settle(() -> observer.getProvisionFeatureItem(ProvisionFeature.BROWSER) != null);
        assertEquals(1, observer.getProvisionFeatureItem(ProvisionFeature.BROWSER).state);
        insert("feature_provisioning", "feature", "GAMES_CENTER", "state", 0);
        settle(() -> observer.getProvisionFeatureItem(ProvisionFeature.GAMES_CENTER) != null);
        assertEquals(2, changes.get());
        observer.close();
    }

    @Test
    public void epgObserverLoadsChannelsEpgFavouritesAndSetsTheReminderAlarm() {
        long now = System.currentTimeMillis() / 1000;
        insert("channels", "id", 1, "name", "News", "lineup_evravan", 1, "channel_medium", 1);
        insert("channels", "id", 2, "name", "Match", "lineup_evravan", 2, "channel_medium", 1);
        insert("epg", "id", 11, "linear_channel_id", 1, "title", "Now", "start_sec", now - 3600, "stop_sec", now + 3600);
        insert("epg", "id", 12, "linear_channel_id", 1, "title", "Later", "start_sec", now + 3600, "stop_sec", now + 7200);
        insert("epg", "id", 21, "linear_channel_id", 2, "title", "Final", "start_sec", now - 3600, "stop_sec", now + 3600);
        EpgObserver observer = new EpgObserver(context);
        observer.addListener(new EpgObserver.EpgCallbacks() {
            public void onEpgDataChanged() {
                changes.incrementAndGet();
            }

            public void onChannelsDataChanged() {
                changes.incrementAndGet();
            }
        });
        observer.start();
        settle(() -> observer.hasChannels() && observer.hasEpg());
        EpgItem current = observer.getEpgItem(1);
        assertEquals("Now", current.getTitle());
        assertEquals("Final", observer.getNextToEpg(current, true).getTitle());
        assertEquals("No programme information", observer.getEpgItem(3).getDescription());

        StandInCloud.logOn("dana", "Dana", "Lee", 1);
        assertTrue(observer.setFavoriteChannelState(2, true));
        settle(() -> observer.isFavoriteChannel(2));
        assertEquals("Favourite channels", observer.getCategories()[0].getTitle());
        assertEquals("Match", observer.getChannelsWithFavorites()[0].getChannelName());

        observer.registerRemindersObserver(context);
        EpgItem later = EpgWrapper.getEpgItem(context, 1, (now + 3600) * 1000);
        assertTrue(observer.setEpgReminderState(later, true));
        settle(() -> observer.hasEpgReminder(later));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(later.getScheduledStartTime() - 60000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertTrue(observer.setEpgReminderState(later, false));
        settle(() -> !observer.hasEpgReminder(later));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        observer.unregisterRemindersObserver(context);
        observer.close();
    }

    @Test
    public void epgObserverWithoutDvbtFiltersTheEpgByTheReloadedChannels() {
        long now = System.currentTimeMillis() / 1000;
        insert("channels", "id", 1, "name", "News", "lineup_evravan", 1, "channel_medium", 1);
        insert("channels", "id", 2, "name", "Aerial", "lineup_evravan", 2, "channel_medium", 0);
        insert("epg", "id", 11, "linear_channel_id", 1, "title", "Now", "start_sec", now - 3600, "stop_sec", now + 3600);
        insert("epg", "id", 21, "linear_channel_id", 2, "title", "Aerial news", "start_sec", now - 3600, "stop_sec", now + 3600);
        // background work starts at once, as soon as a free executor thread may take it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EpgObserver observer = new EpgObserver(context, false);
        observer.start();
        settle(() -> observer.hasChannels() && observer.hasEpg());
        assertEquals("Now", observer.getEpgItem(1).getTitle());
        assertEquals("No programme information", observer.getEpgItem(2).getDescription());
        observer.close();
    }
}
