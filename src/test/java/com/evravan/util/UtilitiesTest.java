package com.evravan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evravan.util.ScreenSizeUtil.OutputMode;
import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.Friend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void deviceNameFallsBackOffTheBoxAndKeepsWhatWasSet() {
		assertFalse(ComigoUtils.isComigoBox());
		assertEquals("This device", ComigoUtils.getDeviceName(context));
		assertTrue(ComigoUtils.setDeviceName(context, "Living room"));
		assertEquals("Living room", ComigoUtils.getDeviceName(context));
	}

	@Test
	public void withoutASerialTheDeviceKeepsOneGeneratedId() {
		ComigoUtils.DeviceSerialDescriptor first = ComigoUtils.getDeviceSerialDescriptor(context);
		assertEquals(ComigoUtils.DeviceSerialDescriptor.SER_SRC_UUID, first.serialSrc);
		assertEquals(first.serial, ComigoUtils.getDeviceSerialDescriptor(context).serial);
	}

	@Test
	public void forcedHebrewLocaleReadsRightToLeft() {
		assertFalse(ComigoUtils.isRightToLeft(context));
		ComigoUtils.forceLocale(context, "he");
		assertTrue(ComigoUtils.isRightToLeft(context));
		assertTrue(ComigoUtils.isRightToLeft());
	}

	@Test
	public void processImportanceDecidesForegroundAndIdle() {
		ActivityManager am = context.getSystemService(ActivityManager.class);
		RunningAppProcessInfo us = new RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
		us.uid = Process.FIRST_APPLICATION_UID + 1;
		us.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(us));
		PowerManager pm = context.getSystemService(PowerManager.class);
		shadowOf(pm).setIsInteractive(true);
		assertTrue(ComigoUtils.isForegroundApp(context));
		assertFalse(ComigoUtils.isAppIdle(Process.myPid(), am, pm));
		us.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
		assertFalse(ComigoUtils.isForegroundApp(context));
		assertTrue(ComigoUtils.isAppIdle(Process.myPid(), am, pm));
	}

	@Test
	public void launcherAppsComeSortedByLabelAndRecentsSkipExcludedOnes() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (String label : new String[] {"Zoo", "Atlas", "Hidden"}) {
			ResolveInfo info = new ResolveInfo();
			info.nonLocalizedLabel = label;
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "app." + label.toLowerCase();
			info.activityInfo.name = "app.Main";
			info.activityInfo.flags = label.equals("Hidden") ? ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS : 0;
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);
		}
		List<String> labels = new ArrayList<>();
		for (ResolveInfo info : ComigoUtils.getAllApplicationsList(context.getPackageManager())) labels.add(info.activityInfo.packageName);
		assertEquals(List.of("app.atlas", "app.hidden", context.getPackageName(), "app.zoo"), labels);
		labels.clear();
		for (ActivityInfo info : ComigoUtils.getRecentApplicationsList(context, 5)) labels.add(info.packageName);
		assertEquals(List.of("app.atlas", context.getPackageName(), "app.zoo"), labels);
	}

	@Test
	public void screenSizeIsKeptPerOutputModeInProperties() {
		ScreenSizeUtil.setScreenResolution(OutputMode.MODE_1080p50hz);
		assertSame(OutputMode.MODE_1080p50hz, ScreenSizeUtil.getScreenResolution());
		assertFalse(ScreenSizeUtil.isScreenSizeSet());
		ScreenSizeUtil.setScreenSizeProps(10, 20, 1900, 1060);
		assertArrayEquals(new int[] {10, 20, 1900, 1060}, ScreenSizeUtil.getScreenSizeProps());
		ScreenSizeUtil.setScreenDimensionsSettings(context);
		assertEquals("1080p50hz:10:20:1900:1060",
				Settings.Secure.getString(context.getContentResolver(), "display_output"));
		ScreenSizeUtil.resetAllScreenSizeProps();
		assertFalse(ScreenSizeUtil.isScreenSizeSet());
		assertEquals("0", PropUtils.getProp("ubootenv.var.outputmode.force"));
	}

	public static class RowsProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, cat INTEGER)");
			for (int i = 1; i <= 7; i++) db.execSQL("INSERT INTO t VALUES (?, ?)", new Object[] {i, i % 3});
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// wraps the selection in parentheses, as the cloud's providers do
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("t");
			return builder.query(db, projection, selection, args, null, null, sort);
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void providerQueriesSplitIntoChunksAndFilterByInLists() {
		Robolectric.setupContentProvider(RowsProvider.class, "test.rows");
		Uri uri = Uri.parse("content://test.rows/t");
		assertEquals(7, ContentProviderUtils.getCountValue(context.getContentResolver(), uri, null, null, null));
		Cursor all = ContentProviderUtils.getSplittedCursor(context, 3, 2, uri, new String[] {"_id"}, null, null, "_id");
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), ids(all));
		Cursor byProjectionAlone = ContentProviderUtils.getSplittedCursor(context, 3, 2, uri, new String[] {"_id"}, null, null, null);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), ids(byProjectionAlone));
		Cursor in = ContentProviderUtils.inQuery(context, uri, null, "cat", new Object[] {1, 0}, "_id > ?",
				new String[] {"3"}, "_id", true);
		assertEquals(Arrays.asList(4, 6, 7), ids(in));
		Cursor notIn = ContentProviderUtils.inQuery(context, uri, null, "cat", new Object[] {1, 0}, null, null, "_id", false);
		assertEquals(Arrays.asList(2, 5), ids(notIn));
	}

	@Test
	public void inQueryKeepsAnOrInTheSelectionInsideTheInFilter() {
		Robolectric.setupContentProvider(RowsProvider.class, "test.rows");
		Uri uri = Uri.parse("content://test.rows/t");
		Cursor in = ContentProviderUtils.inQuery(context, uri, null, "cat", new Object[] {1, 0}, "_id = ? OR _id = ?",
				new String[] {"4", "5"}, "_id", true);
		assertEquals(Arrays.asList(4), ids(in));
	}

	private static List<Integer> ids(Cursor c) {
		List<Integer> ids = new ArrayList<>();
		for (c.moveToPosition(-1); c.moveToNext(); ) ids.add(c.getInt(0));
		c.close();
		return ids;
	}

	@Test
	public void timesFormatInTheDeviceClockStyle() {
		assertEquals("1:02:05", NumericUtils.getFormattedTime(3725, false, true));
		assertEquals("--:--:--", NumericUtils.getFormattedTime(-1, true, true));
		ShadowSettings.set24HourTimeFormat(false);
		assertEquals("12:05am", NumericUtils.getShortDayTime(context, 0, 5));
		assertEquals("01:07pm", NumericUtils.getShortDayTime(context, 13, 7));
		Calendar march5 = Calendar.getInstance();
		march5.set(2024, Calendar.MARCH, 5, 21, 30, 0);
		assertEquals("03/05, 09:30pm", NumericUtils.getFullDayTime(context, march5.getTimeInMillis()));
		ShadowSettings.set24HourTimeFormat(true);
		assertEquals("13:07", NumericUtils.getShortDayTime(context, 13, 7));
	}

	@Test
	public void friendsSortOnlineFirstThenFreeThenAwakeThenByName() {
		Friend offline = friend(new Friend(), "Al", 0, 0);
		Friend busy = friend(new Friend(), "Bo", 2, 0);
		Friend idle = friend(new ComigoFriend(), "Ann", 1, 1);
		Friend watching = friend(new ComigoFriend(), "Zed", 1, 2);
		Friend unnamed = friend(new Friend(), "", 1, 0);
		Friend named = friend(new Friend(), "Cy", 1, 0);
		List<Friend> friends = new ArrayList<>(Arrays.asList(offline, busy, idle, unnamed, watching, named));
		Collections.sort(friends, new SortUtils.SortFriendsByState());
		assertEquals(Arrays.asList(watching, idle, named, unnamed, busy, offline), friends);
	}

	@Test
	public void appsWithStyledLabelsSortByLabel() {
		List<ResolveInfo> apps = new ArrayList<>();
		for (String label : new String[] {"Zoo", "Atlas"}) {
			ResolveInfo info = new ResolveInfo();
			info.nonLocalizedLabel = new SpannableString(label);
			apps.add(info);
		}
		Collections.sort(apps, new SortUtils.ResolveInfoSort(context.getPackageManager()));
		assertEquals("Atlas", apps.get(0).nonLocalizedLabel.toString());
	}

	private static Friend friend(Friend f, String name, int globalState, int viewState) {
		f.name = name;
		f.globalState = globalState;
		if (f instanceof ComigoFriend) ((ComigoFriend) f).viewState = viewState;
		return f;
	}

	@Test
	public void callsDuringARunCollapseIntoOneLaterRunWithTheLatestArguments() throws Exception {
		Semaphore release = new Semaphore(0);
		List<Object> delivered = new ArrayList<>();
		DebouncedAsyncTask task = new DebouncedAsyncTask(new DebouncedAsyncTask.Callbacks() {
			@Override public void onPreExecute() { }
			@Override public void onPostExecute(Object ret) { delivered.add(ret); }
			@Override public void onCancel(Object ret) { }
			@Override
			public Object doInBackground(DebouncedAsyncTask asyncTask, Object... params) {
				release.acquireUninterruptibly();
				return params[0];
			}
		}, 500);
		task.execute("a");
		task.execute("b");
		task.execute("c");
		release.release(2);
		awaitSize(delivered, 1);
		assertEquals(Arrays.asList("a"), delivered);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		awaitSize(delivered, 2);
		assertEquals(Arrays.asList("a", "c"), delivered);
	}

	private static void awaitSize(List<Object> list, int size) throws InterruptedException {
		for (int i = 0; i < 250 && list.size() < size; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cyclicGridWrapsDpadMovesAroundItsEdges() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GridView grid = new GridView(activity);
		grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}));
		ViewUtils.initStylishGridView(grid, 3, true);
		activity.setContentView(grid);
		shadowOf(Looper.getMainLooper()).idle();
		grid.requestFocus();
		assertEquals(9, press(grid, KeyEvent.KEYCODE_DPAD_UP, 2));
		assertEquals(0, press(grid, KeyEvent.KEYCODE_DPAD_DOWN, 9));
		assertEquals(3, press(grid, KeyEvent.KEYCODE_DPAD_RIGHT, 2));
		assertEquals(2, press(grid, KeyEvent.KEYCODE_DPAD_LEFT, 3));
		assertEquals(9, press(grid, KeyEvent.KEYCODE_DPAD_LEFT, 0));
	}

	private static int press(GridView grid, int keyCode, int from) {
		grid.setSelection(from);
		grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return grid.getSelectedItemPosition();
	}

	@Test
	public void injectedSearchCharactersFollowTheCaseOfTheText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText search = new EditText(activity);
		ViewUtils.injectSearchCharacter('a', search);
		ViewUtils.injectSearchCharacter('B', search);
		ViewUtils.injectSearchCharacter(' ', search);
		ViewUtils.injectSearchCharacter('C', search);
		assertEquals("Ab C", search.getText().toString());
		assertEquals(4, search.getSelectionStart());
		search.setText(" \n\t");
		assertTrue(ViewUtils.isEmptyEditText(search));
	}

	@Test
	public void nextGlobalLayoutRunsOnceOnAViewAttachedAfterTheCall() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView label = new TextView(activity);
		int[] runs = {0};
		ViewUtils.runOnNextGlobalLayout(label, () -> runs[0]++);
		activity.setContentView(label);
		shadowOf(Looper.getMainLooper()).idle();
		label.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runs[0]);
	}

	@Test
	public void viewStateHelpersHideDisableAndFade() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView label = new TextView(activity);
		ViewUtils.setTextOrGone(label, null);
		assertEquals(View.GONE, label.getVisibility());
		ViewUtils.setTextOrInvisible(label, "Now");
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("Now", label.getText().toString());

		LinearLayout row = new LinearLayout(activity);
		row.addView(label);
		ViewUtils.setViewGroupEnabled(row, false);
		assertFalse(row.isClickable() || label.isClickable() || label.isFocusable());

		ColorDrawable background = new ColorDrawable(0xFF00FF00);
		row.setBackground(background);
		label.setTextColor(0xFF000000);
		ViewUtils.setViewAlpha(row, 128);
		assertEquals(128, background.getAlpha());
		assertEquals(128, label.getCurrentTextColor() >>> 24);
	}
}
