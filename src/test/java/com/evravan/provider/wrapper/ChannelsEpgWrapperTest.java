package com.evravan.provider.wrapper;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.evravan.file.media.ChannelGroup;
import com.evravan.file.media.EpgItem;
import com.evravan.file.media.VideoChannel;
import com.selnolix.provider.structs.ViewState;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsEpgWrapperTest {

    private static final long HOUR = 3600;
    private Context context;
    private long now;

    @Before
    public void setUp() {
        context = StandInCloud.start();
        now = System.currentTimeMillis() / 1000;
        insert("channels", "id", 100, "name", "Sports", "is_aggregator", 1, "lineup_evravan", 0);
        insert("channels", "id", 1, "name", "News", "lineup_evravan", 2, "channel_medium", 1,
                "source", "http://127.0.0.1/news", "operator_default", 1, "archive_period", 7200);
        insert("channels", "id", 2, "name", "Match", "lineup_evravan", 1, "channel_medium", 0, "parent_id", 100,
                "pg_rating", ChannelsWrapper.PG_RATING_NC_17);
        insert("channels", "id", 3, "name", "Radio", "lineup_evravan", 3, "channel_type", 1);
        insert("epg", "id", 10, "linear_channel_id", 1, "title", "Earlier", "start_sec", now - 2 * HOUR, "stop_sec", now - HOUR);
        insert("epg", "id", 11, "linear_channel_id", 1, "title", "Now", "start_sec", now - HOUR, "stop_sec", now + HOUR);
        insert("epg", "id", 12, "linear_channel_id", 1, "title", "Later", "start_sec", now + HOUR, "stop_sec", now + 2 * HOUR);
        insert("epg", "id", 20, "linear_channel_id", 2, "title", "Final", "start_sec", now - HOUR, "stop_sec", now + HOUR);
    }

    private static String[] names(VideoChannel[] channels) {
        return Arrays.stream(channels).map(VideoChannel::getChannelName).toArray(String[]::new);
    }

    @Test
    public void channelListsMapsGroupsAndLookups() {
        assertArrayEquals(new String[] {"Match", "News"}, names(ChannelsWrapper.getAllVideoChannelsArray(context)));
        assertArrayEquals(new String[] {"News"}, names(ChannelsWrapper.getIptvVideoChannelsArray(context)));
        assertEquals("Match", ChannelsWrapper.getDvbVideoChannelsMap(context).get(1).getChannelName());
        assertEquals(4, ChannelsWrapper.getAllVideoChannelsMap(context).size());

        ChannelGroup[] groups = ChannelsWrapper.getAllVideoChannelsGroupsArray(context);
        assertEquals(1, groups.length);
        assertEquals("Sports", groups[0].getTitle());
        assertEquals("Match", groups[0].getGroupChannels().get(0).getChannelName());
        assertEquals(0, ChannelsWrapper.getIptvVideoChannelsGroupsArray(context).length);

        VideoChannel news = ChannelsWrapper.getVideoChannelByUri(context, Uri.parse("http://127.0.0.1/news"));
        assertEquals(1, news.getChannelId());
        assertEquals(7200000L, news.getArchivePeriod());
        assertEquals("News", ChannelsWrapper.getVideoChannelByServiceId(context, 2).getChannelName());
        assertEquals(Arrays.asList(2), ChannelsWrapper.getAdultsOnlyChannelIds(context));
    }

    @Test
    public void defaultChannelIsTheOperatorsAndCurrentIsTheOneTheSessionUserWatches() {
        assertEquals(1, ChannelsWrapper.getServerDefaultChannelId(context));
        assertNull(ChannelsWrapper.getCurrentVideoChannel(context));

        int uid = StandInCloud.logOn("dana", "Dana", "Lee", 1);
        insert("view_states", "user_id", uid, "global_state", 1);
        ViewState watching = new ViewState();
        watching.viewState = ViewStatesWrapper.WATCHING_STATE_LINEAR;
        watching.viewStateIdx = 2;
        assertTrue(ViewStatesWrapper.updateServerViewState(context, watching));

        assertEquals(2, ChannelsWrapper.getLocalDefaultChannelId(context));
        assertEquals("Match", ChannelsWrapper.getCurrentVideoChannel(context).getChannelName());
        assertEquals("Final", EpgWrapper.getPlayedLinearProgram(context, now * 1000).getTitle());
    }

    @Test
    public void epgCurrentNextPreviousAndCurrentItemsMap() {
        EpgItem current = EpgWrapper.getCurrentEpgItem(context, 1, now * 1000);
        assertEquals("Now", current.getTitle());
        assertEquals((now + HOUR) * 1000, current.getScheduledEndTime());
        assertEquals("Later", EpgWrapper.getNextEpg(context, current).getTitle());
        assertEquals("Earlier", EpgWrapper.getPreviousEpg(context, current).getTitle());

        EpgItem last = EpgWrapper.getNextEpg(context, current);
        assertEquals(last, EpgWrapper.getNextEpg(context, last));
        assertNull(EpgWrapper.getCurrentEpgItem(context, 3, now * 1000));

        assertEquals("Final", EpgWrapper.getCurrentEpgItemsMap(context, now * 1000).get(2).getTitle());
    }

    @Test
    public void favouriteChannelsAndEpgRemindersAreAddedListedAndRemoved() {
        assertTrue(UserFavoriteChannelsWrapper.addFavoriteChannel(context, 2));
        assertTrue(UserFavoriteChannelsWrapper.addFavoriteChannel(context, 1));
        assertArrayEquals(new int[] {2, 1}, UserFavoriteChannelsWrapper.getFavoriteChannels(context));
        assertTrue(UserFavoriteChannelsWrapper.removeFavoriteChannel(context, 2));
        assertFalse(UserFavoriteChannelsWrapper.removeFavoriteChannel(context, 2));

        EpgItem earlier = EpgWrapper.getEpgItem(context, 1, (now - 2 * HOUR) * 1000);
        EpgItem later = EpgWrapper.getEpgItem(context, 1, (now + HOUR) * 1000);
        assertTrue(UserEpgRemindersWrapper.addEpgReminder(context, earlier));
        assertTrue(UserEpgRemindersWrapper.addEpgReminder(context, later));
        List<EpgItem> upcoming = UserEpgRemindersWrapper.getEpgRemindersItems(context, now * 1000);
        assertEquals(1, upcoming.size());
        assertEquals("Later", upcoming.get(0).getTitle());

        assertTrue(UserEpgRemindersWrapper.removeEpgReminder(context, later));
        assertFalse(UserEpgRemindersWrapper.removeEpgReminder(context, later));
        assertTrue(UserEpgRemindersWrapper.getEpgRemindersItems(context, now * 1000).isEmpty());
    }
}
