package com.selnolix.search;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.evravan.provider.wrapper.StandInCloud;
import com.selnolix.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChannelsSearchProviderTest {

    public static class ChannelsSearch extends AbsChannelsSearchProvider {
        @Override protected int getPlaceholderThumbnailResourceId() { return R.drawable.search_result_icon_channels; }
        @Override protected int getCategoryId() { return ExtendedSearchUtils.SEARCH_CATEGORY_CHANNELS; }
        @Override protected String getCategoryName() { return null; }
        @Override protected Cursor altQuery(String userSearch, String ordering) { return null; }
    }

    /** Answers from its own query over the rows' _id. */
    public static class RowIdSearch extends ChannelsSearch {
        @Override protected String getIdColumnName() { return "_id"; }
        @Override protected Cursor altQuery(String userSearch, String ordering) {
            return getContext().getContentResolver().query(getContentUri(), new String[] {"_id", "name"},
                    "name LIKE ?", new String[] {userSearch + "%"}, null);
        }
    }

    @Before
    public void setUp() {
        StandInCloud.start();
        insert("channels", "_id", 7, "id", 1, "name", "World News", "thumbnail", "http://127.0.0.1/n.png");
        insert("channels", "_id", 8, "id", 2, "name", "Newsroom Live");
        insert("channels", "_id", 9, "id", 3, "name", "Sports");
    }

    private static List<String> suggest(AbstractSearchProvider provider, String authority, String text) {
        Cursor c = provider.query(Uri.parse("content://" + authority + "/search_suggest_query/" + Uri.encode(text)), null, null, null, null);
        if (c == null) {
            return null;
        }
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + " "
                    + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " "
                    + c.getString(c.getColumnIndex(ExtendedSearchUtils.SUGGEST_COLUMN_CATEGORY_NAME)));
        }
        c.close();
        return rows;
    }

    @Test
    public void channelSuggestionsMatchEveryWordAtAWordStart() {
        ChannelsSearch provider = Robolectric.setupContentProvider(ChannelsSearch.class, "channels.search");
        assertEquals(List.of("1 World News Channels", "2 Newsroom Live Channels"), suggest(provider, "channels.search", "news"));
        assertEquals(List.of("2 Newsroom Live Channels"), suggest(provider, "channels.search", "LIVE new"));
        assertEquals(List.of(), suggest(provider, "channels.search", "ews"));
        provider.setFullStringSearch(true);
        assertEquals(List.of(), suggest(provider, "channels.search", "live new"));

        provider.setUserDependentSearch(true);
        assertNull(suggest(provider, "channels.search", "sp"));
        StandInCloud.logOn("dana", "Dana", "Lee", 1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("3 Sports Channels"), suggest(provider, "channels.search", "sp"));
    }

    @Test
    public void blankSearchTextSuggestsNothing() {
        ChannelsSearch provider = Robolectric.setupContentProvider(ChannelsSearch.class, "channels.search");
        assertNull(suggest(provider, "channels.search", "  "));
    }

    @Test
    public void ownQueryOverRowIdsGivesTheRowIdAsIntentData() {
        RowIdSearch provider = Robolectric.setupContentProvider(RowIdSearch.class, "rows.search");
        assertEquals(List.of("7 World News Channels"), suggest(provider, "rows.search", "Wor"));
    }
}
