package com.selnolix.cloud;

import static com.evravan.provider.wrapper.StandInCloud.insert;
import static com.evravan.provider.wrapper.StandInCloud.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.evravan.provider.wrapper.ChannelsWrapper;
import com.evravan.provider.wrapper.StandInCloud;
import com.evravan.provider.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudResolverTest {

    private Context context;

    @Before
    public void setUp() {
        context = StandInCloud.start();
    }

    private static Bundle ids(String key, Integer... ids) {
        Bundle params = new Bundle();
        params.putIntegerArrayList(key, new ArrayList<>(Arrays.asList(ids)));
        return params;
    }

    @Test
    public void callReachesTheProviderAndRepliesParseAsPlainOrCompactJson() throws Exception {
        insert("user_infos", "id", 40, "name", "Gil Ron");
        insert("online_media", "id", 3, "name", "Clip", "length", 61);

        Bundle reply = new ComigoCloudResolver(context).call(ComigoCloudResolver.RPC_METHOD_GET, "no_such_interface", null);
        assertEquals(ComigoCloudResolver.RET_CODE_ERR_INVALID_PARAMS, reply.getInt(ComigoCloudResolver.RET_CODE_KEY));
        assertNull(Wrapper.getResultDataJsonArray(context, "GET", "no_such_interface", null));

        JSONArray plain = Wrapper.getResultDataJsonArray(context, "GET", "user_infos", ids("other_uid", 40));
        assertEquals("Gil Ron", plain.getJSONObject(0).getString("name"));
        assertNull(Wrapper.getResultDataJsonArray(context, "GET", "user_infos", ids("other_uid", 41)));
        assertNull(Wrapper.getResultDataJsonObject(context, "GET", "user_infos", ids("other_uid", 40)));

        List<ReadOnlyCompactJSONObject> compact = Wrapper.getRpcResultFromCompactJson(context, "GET", "online_media", ids("ids", 3));
        ReadOnlyCompactJSONObject clip = compact.get(0);
        assertEquals("Clip", clip.getString("name"));
        assertEquals(61, clip.optInt("length"));
        assertEquals("none", clip.optString("no_such_field", "none"));
        assertEquals(7, clip.optInt("no_such_field", 7));
        assertNull(clip.opt("no_such_field"));
        assertNull(Wrapper.getRpcResultFromCompactJson(context, "GET", "online_media", ids("ids", 4)));
    }

    @Test
    public void lazyLoadedCursorLoadsItsWindowsOnItsOwnLooper() throws Exception {
        for (int i = 0; i < 6; i++) {
            insert("channels", "_id", 5000000000L + i, "id", i, "name", "C" + i);
        }
        List<String> loaded = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch placeholderRead = new CountDownLatch(1);
        Cursor[] built = new Cursor[2];
        Thread builder = new Thread(() -> {
            LazyLoadedCursor.Builder lazy = new LazyLoadedCursor.Builder().setContext(context).setMaxWindowSize(2)
                    .setQuery(ChannelsWrapper.CONTENT_URI, new String[] {"_id", "name"}, null, null, "_id")
                    .setGroupBy("name").setHaving("name != 'C5'")
                    .setPlaceHolders(Collections.singletonMap("name", "loading"))
                    .setCallbacks(new LazyLoadedCursor.Callbacks() {
                        public void onLoadingNewWindow(int bottomIndex, int topIndex) {
                            try {
                                placeholderRead.await();
                            } catch (InterruptedException e) {
                                throw new IllegalStateException(e);
                            }
                        }

                        public void onNewWindowLoaded(int bottomIndex, int topIndex) {
                            loaded.add(bottomIndex + "-" + topIndex);
                        }
                    });
            built[0] = lazy.buildAndQuery();
            built[1] = lazy.setMaxWindowSize(10).buildAndQuery();
        });
        builder.start();
        builder.join();
        Cursor c = built[0];
        assertTrue(c instanceof LazyLoadedCursor);
        assertFalse(built[1] instanceof LazyLoadedCursor);
        assertEquals(5, built[1].getCount());
        built[1].close();

        assertEquals(5, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("C0", c.getString(1));
        assertTrue(c.moveToPosition(4));
        assertEquals(5000000004L, c.getLong(0));
        assertEquals("loading", c.getString(1));
        placeholderRead.countDown();
        settle(() -> loaded.contains("4-4"));
        assertEquals("C4", c.getString(1));
        assertFalse(c.moveToPosition(7));
        c.close();
        assertTrue(c.isClosed());
    }

    @Test
    public void lazyLoadedCursorIdsFollowTheQueryOrder() throws Exception {
        for (int i = 0; i < 3; i++) {
            insert("channels", "_id", 6000000000L + i, "id", i, "name", "D" + i);
        }
        Cursor[] built = new Cursor[1];
        Thread builder = new Thread(() -> built[0] = new LazyLoadedCursor.Builder().setContext(context)
                .setMaxWindowSize(2).setQuery(ChannelsWrapper.CONTENT_URI, new String[] {"_id", "name"}, null, null,
                        "name DESC").buildAndQuery());
        builder.start();
        builder.join();
        Cursor c = built[0];
        assertTrue(c instanceof LazyLoadedCursor);
        assertTrue(c.moveToFirst());
        assertEquals("D2", c.getString(1));
        assertEquals(6000000002L, c.getLong(0));
        c.close();
    }
}
