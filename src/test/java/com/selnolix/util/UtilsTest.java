package com.selnolix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void textHelpersFlipCapitalizeAndSpotRightToLeft() {
		char[] chars = "xabcdy".toCharArray();
		TextUtils.flipCharacters(chars, 1, 4);
		assertEquals("xdcbay", new String(chars));
		assertEquals("Device", TextUtils.capitalize("device").toString());
		assertTrue(TextUtils.isRtlString("Channel \u05e2\u05e8\u05d5\u05e5"));
		assertFalse(TextUtils.isRtlString("Channel 2"));
	}

	@Test
	public void jsonArrayTextGivesItsStringsAndAnythingElseNull() {
		assertArrayEquals(new String[] {"a", "1"}, JsonUtils.parseStringsFromJsonArrayString("[\"a\", 1]"));
		assertNull(JsonUtils.parseStringsFromJsonArrayString("[]"));
		assertNull(JsonUtils.parseStringsFromJsonArrayString("{\"a\": 1}"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cloudUrisUseTheDefaultSchemeAndPortOffTheBox() throws Exception {
		assertEquals("https://staging.service.example:443/epg?q=a+b&n=1",
				CloudConfigsUtils.buildUriFor("/epg", Pair.create("q", "a b"), Pair.create("n", "1")).toString());
		assertEquals("http://staging.service.example:80/epg", CloudConfigsUtils.buildUnsecuredUriFor("/epg").toString());
	}

	public static class Panel extends Fragment {
	}

	@Test
	public void addFragmentReplacesAnEarlierOneOfTheSameClass() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentManager manager = activity.getSupportFragmentManager();
		Panel first = new Panel();
		Panel second = new Panel();
		FragmentUtils.addFragment(first, android.R.id.content, manager);
		manager.executePendingTransactions();
		FragmentUtils.addFragment(second, android.R.id.content, manager);
		manager.executePendingTransactions();
		assertSame(second, manager.findFragmentByTag(Panel.class.getName()));
		assertTrue(second.isAdded());
		assertFalse(first.isAdded());
	}

	@Test
	public void wifiAndConnectivityBroadcastsFoldIntoStatusAndType() {
		NetworkConnectivityHelper helper = NetworkConnectivityHelper.getHelper(context);
		List<String> seen = new ArrayList<>();
		helper.setOnConnectivityStatusChangeListener((status, type) -> seen.add(status + " " + type));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);

		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		send(new Intent(NetworkConnectivityHelper.CONNMGR_INET_CONDITION_ACTION)
				.putExtra(NetworkConnectivityHelper.CONNMGR_EXTRA_INET_CONDITION, 100));
		assertTrue(helper.isConnectedToInternet());
		shadowOf(manager).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.ASSOCIATING));
		// Connected without internet access: CONNECTING until the grace time runs out.
		shadowOf(manager).setActiveNetworkInfo(wifi);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

		assertEquals(Arrays.asList("CONNECTING WIFI", "INTERNET_CONNECTION WIFI", "DISCONNECTED NONE",
				"CONNECTING WIFI", "LIMITED_CONNECTIVITY WIFI"), seen);
		helper.release();
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
