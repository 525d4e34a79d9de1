package com.selnolix.remotecontrol.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.selnolix.aremote.phone.R;
import com.selnolix.facebook.FbComigoDialog;
import com.selnolix.facebook.FbJavascriptFunctions;
import com.selnolix.provider.structs.UserInfo;
import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.connection.ConnectionManager;
import com.selnolix.remotecontrol.host.AppLauncher;
import com.selnolix.remotecontrol.notification.RemoteControlNotificationService;
import com.selnolix.remotecontrol.phone.widget.AlertDialogAlternativeNotFocusable;
import com.selnolix.widgets.AlertDialogAlternative;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the remote from the app's start, driven as a user would, against the stand-in box
 * (stubs/box) run as a process on loopback; the test reads the events the box prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteJobsTest {

    /** The stand-in box's classes, compiled once per run. */
    private static String boxClasses;

    private Process box;
    private final BlockingQueue<String> boxLines = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();
    private ActivityController<? extends Activity> app;
    private RemoteControlActivity activity;
    private Intent pairingIntent;
    private PopupWindow earlierPopup;

    @After
    public void stopBox() throws InterruptedException {
        ConnectionManager.getInstance("test").destroy();
        if (box != null) {
            box.destroy();
            box.waitFor();
        }
    }

    @Test
    public void boxListShowsEachBoxByNameOrAddressElseNotFoundOrTheWifiDialog() throws Exception {
        launch();
        TextView empty = (TextView) boxList(false).getEmptyView();
        waitFor(() -> empty.getText().toString().equals(activity.getString(R.string.not_found_boxes)));
        app.pause().stop().destroy();

        startBox("--name", "");
        launch();
        ListView list = boxList(true);
        expect("answered \"\"");
        assertEquals("127.0.0.1 (127.0.0.1)", rowText(list));
        app.pause().stop().destroy();

        launch();
        ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        pump(1000);
        AlertDialogAlternative wifi = (AlertDialogAlternative) ShadowDialog.getLatestDialog();
        assertTrue(wifi.isShowing());
        assertEquals(activity.getString(R.string.settings),
                wifi.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.wifi_is_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairsAfterACancelAndAWrongCodeThenConnectsAnonymously() throws Exception {
        startBox();
        launch();
        chooseBox();
        answer(openPairing(), R.id.pairing_btn_cancel);
        expect("link 1: asking for pairing (100)", "pairing cancelled (0000), dropping the link");

        chooseBox();
        pair("9999");
        expect("link 2: wrong pairing code 9999, pairing failed (105)");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogAlternativeNotFocusable);
        AlertDialogAlternative failed = (AlertDialogAlternative) ShadowDialog.getLatestDialog();
        assertEquals("Pairing with Living room failed.", failed.getMessageView().getText().toString());
        Button tryAgain = failed.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.try_again), tryAgain.getText().toString());
        tryAgain.performClick();
        pair("1234");
        expect("link 3: asking for pairing (100)", "pairing code accepted", "asking for logon info (102)",
                "logon RC_ANONYMOUSE", "connected (104)");
        waitFor(() -> ConnectionManager.getInstance("test").isConnected());
    }

    @Test
    public void controlPadSendsItsKeysAndLaunchActions() throws Exception {
        connect();
        for (int id : new int[] {R.id.back, R.id.home, R.id.select, R.id.launch_info_button}) {
            tap(activity.findViewById(id));
        }
        expect("key 4 down", "key 4 up", "key 3 down", "key 3 up", "key 66 down", "key 66 up", "key 131 down", "key 131 up");
        for (int id : new int[] {R.id.up, R.id.down, R.id.left, R.id.right}) {
            tap(activity.findViewById(id));
        }
        expect("key 19 down", "key 19 up", "key 20 down", "key 20 up", "key 21 down", "key 21 up", "key 22 down", "key 22 up");
        for (int id : new int[] {R.id.launch_menu_button, R.id.launch_login_button, R.id.launch_bar_button,
                R.id.launch_social_button}) {
            tap(activity.findViewById(id));
        }
        expect("action 110", "action 112", "action 111", "action 109");
    }

    @Test
    public void holdingTheTitleShowsTheVersionButACancelledHoldDoesNot() throws Exception {
        connect();
        View title = activity.findViewById(R.id.showVersion);
        touch(title, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7100));
        touch(title, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Version: "));
        int shown = ShadowToast.shownToastCount();
        touch(title, MotionEvent.ACTION_DOWN, 1, 1);
        touch(title, MotionEvent.ACTION_CANCEL, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7100));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void extraPadSendsDigitsVolumeChannelsAndWatchApps() throws Exception {
        connect();
        showTab(1);
        int[] digits = {R.id.extras_btn_0, R.id.extras_btn_1, R.id.extras_btn_2, R.id.extras_btn_3, R.id.extras_btn_4,
                R.id.extras_btn_5, R.id.extras_btn_6, R.id.extras_btn_7, R.id.extras_btn_8, R.id.extras_btn_9};
        for (int i = 0; i < digits.length; i++) {
            tap(activity.findViewById(digits[i]));
            expect("digit " + i);
        }
        for (int id : new int[] {R.id.btn_volume_up, R.id.btn_volume_down, R.id.btn_channel_up, R.id.btn_channel_down,
                R.id.btn_watch_apps}) {
            tap(activity.findViewById(id));
        }
        expect("key 24 down", "key 24 up", "key 25 down", "key 25 up", "key 166 down", "key 166 up",
                "key 167 down", "key 167 up", "action 109");
    }

    @Test
    public void touchPadSendsMovesTapsPressesAndReleasesAsPoints() throws Exception {
        connect();
        showTab(2);
        View pad = activity.findViewById(R.id.touch_pad);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 110, 105);
        touch(pad, MotionEvent.ACTION_UP, 110, 105);
        expect("point move x=30.0 y=15.0");
        pump(500);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_UP, 100, 100);
        expect("point press x=0.0 y=0.0", "point release x=0.0 y=0.0");
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        pump(800);
        expect("point press x=0.0 y=0.0");
        touch(pad, MotionEvent.ACTION_UP, 100, 100);
        expect("point release x=0.0 y=0.0");
    }

    @Test
    public void gesturePadSwipesGiveTheDirectionsAndATapGivesEnter() throws Exception {
        connect();
        showTab(3);
        View pad = activity.findViewById(R.id.gesture_pad);
        int[][] strokes = {{100, 300, 300, 300}, {300, 300, 100, 300}, {200, 400, 200, 200}, {200, 200, 200, 400},
                {200, 200, 205, 205}};
        for (int[] s : strokes) {
            touch(pad, MotionEvent.ACTION_DOWN, s[0], s[1]);
            touch(pad, MotionEvent.ACTION_UP, s[2], s[3]);
        }
        expect("key 22 down", "key 22 up", "key 21 down", "key 21 up", "key 19 down", "key 19 up",
                "key 20 down", "key 20 up", "key 66 down", "key 66 up");
    }

    @Test
    public void keyboardSendsCharsDeletionsAndGoAndClosingReturnsToThePreviousTab() throws Exception {
        connect();
        showTab(2);
        showTab(4);
        EditText field = (EditText) activity.findViewById(R.id.keyboardEditText);
        assertTrue(field.isShown());
        field.append("h");
        field.append("i");
        field.getText().delete(1, 2);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        expect("char 'h'", "char 'i'", "key 67 down", "key 67 up", "key 66 down", "key 66 up");
        activity.findViewById(R.id.keyboard_btn_close).performClick();
        pump(1000);
        assertEquals(2, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void stoppedWhileConnectedShowsTheNotificationWhoseButtonsReachTheBox() throws Exception {
        connect();
        app.pause().stop();
        NotificationManager notifications =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        RemoteControlNotificationService service =
                Robolectric.buildService(RemoteControlNotificationService.class, started).create().get();

        RemoteViews buttons = shadowOf(notifications).getAllNotifications().get(0).bigContentView;
        View panel = buttons.apply(activity, new FrameLayout(activity));
        for (int id : new int[] {R.id.up, R.id.launch_menu_button, R.id.btn_volume_up}) {
            panel.findViewById(id).performClick();
            service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        }
        expect("key 19 down", "key 19 up", "action 110", "key 24 down", "key 24 up");

        app.restart().resume();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theBoxEndingTheLinkShowsConnectionLost() throws Exception {
        connect("--end-after", "1");
        expect("ending the link (200)");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogAlternativeNotFocusable);
        assertEquals("The connection to Living room was lost.",
                ((AlertDialogAlternative) ShadowDialog.getLatestDialog()).getMessageView().getText().toString());
    }

    @Test
    public void theBoxGoingAwayWithoutEndingTheLinkShowsConnectionLost() throws Exception {
        connect();
        box.destroy();
        box.waitFor();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogAlternativeNotFocusable);
        assertEquals("The connection to Living room was lost.",
                ((AlertDialogAlternative) ShadowDialog.getLatestDialog()).getMessageView().getText().toString());
    }

    @Test
    public void frameBufferFramesArriveOnThePortThePhoneAnswers() throws Exception {
        RemoteControlUtils.sDebug = true;
        try {
            connect("--frame");
            expect("starting frame buffer (107)", "frame buffer port", "pushed a");
            String size = seen.get(seen.size() - 1).replaceAll(".*pushed a (\\d+)-byte.*", "$1");
            waitFor(() -> logged("FrameBufferReceiver", "Exception! java.io.EOFException"));
            pump(100);
            assertTrue(logged("FrameBufferReceiver", "Read " + size + " bytes"));
            assertFalse(logged("FrameBufferReceiver", "Unable to decode"));
        } finally {
            RemoteControlUtils.sDebug = false;
        }
    }

    @Test
    public void tappingTheConnectedBoxDisconnectsAndTheSavedUserComesBackRegistered() throws Exception {
        ConnectionManager.getInstance("test").saveUserInfo(RuntimeEnvironment.getApplication(),
                new UserInfo(0, "Dana", "Levi", null, "1001", "token-1", 0, null));
        connect();
        expect("logon RC_NEW_FB_USER id=1001 first=Dana last=Levi token=token-1", "connected (104)");
        activity.findViewById(R.id.comigo_options_menu).performClick();
        tapBoxRow();
        AlertDialogAlternative offer = (AlertDialogAlternative) ShadowDialog.getLatestDialog();
        assertEquals("Disconnect from Living room?", offer.getMessageView().getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expect("link 1: disconnect (202)", "link 1: closed");
        assertFalse(ConnectionManager.getInstance("test").isConnected());

        tapBoxRow();
        expect("link 2: phone paired before, asking for registered logon (113)", "logon RC_REGISTERED",
                "connected (104)");
    }

    // ---- fixture ----

    private void startBox(String... flags) throws Exception {
        if (boxClasses == null) {
            boxClasses = new File("target/stand-in-box").getAbsolutePath();
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-d", boxClasses, "stubs/box/StandInBox.java"));
        }
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java")
                .getPath(), "-cp", boxClasses, "StandInBox", "--name", "Living room", "--code", "1234"));
        command.addAll(Arrays.asList(flags));
        for (int attempt = 0; ; attempt++) {
            box = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(box.getInputStream()));
            String first = out.readLine();
            if (first != null && first.startsWith("box ")) {
                new Thread(() -> {
                    try {
                        for (String line; (line = out.readLine()) != null; boxLines.add(line)) {
                            System.out.println("box: " + line);
                        }
                    } catch (IOException stopped) {
                    }
                }).start();
                return;
            }
            // The ports are taken (another box runs on this machine): try again a bit later.
            box.destroy();
            if (attempt == 30) {
                fail("the stand-in box did not start: " + first);
            }
            Thread.sleep(1000);
        }
    }

    private void launch() throws Exception {
        earlierPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        app = AppLauncher.launch();
        activity = (RemoteControlActivity) app.get();
    }

    /** Starts the box and the app, chooses the box and pairs with the right code. */
    private void connect(String... boxFlags) throws Exception {
        startBox(boxFlags);
        launch();
        chooseBox();
        pair("1234");
        waitFor(() -> ConnectionManager.getInstance("test").isConnected());
    }

    /** The box list in this launch's options popup, once it lists a box (or, if told so, at once). */
    private ListView boxList(boolean withBox) throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != earlierPopup);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.stb_list);
        if (withBox) {
            waitFor(() -> list.getCount() > 1);
        }
        return list;
    }

    private static String rowText(ListView list) {
        return ((TextView) list.getAdapter().getView(1, null, list)).getText().toString();
    }

    private void tapBoxRow() throws Exception {
        ListView list = boxList(true);
        assertEquals("Living room (127.0.0.1)", rowText(list));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        pump(200);
    }

    /** Taps the box's row; with no user known, goes on anonymously (skipping the sign-in page). */
    private void chooseBox() throws Exception {
        tapBoxRow();
        if (ShadowDialog.getLatestDialog() instanceof FbComigoDialog) {
            WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(
                    com.selnolix.users.utils.R.id.fb_webview);
            ((FbJavascriptFunctions) shadowOf(page).getJavascriptInterface(
                    FbJavascriptFunctions.ADDITIONAL_JAVASCRIPT_NAME)).skipFacebook();
            pump(200);
        }
        Dialog suggest = ShadowDialog.getLatestDialog();
        if (suggest instanceof AlertDialogAlternative && suggest.isShowing()) {
            ((AlertDialogAlternative) suggest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** The pairing screen the box's request opened. */
    private PairingActivity openPairing() throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        pairingIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PairingActivity.class, pairingIntent).setup().get();
    }

    /** Taps a pairing screen button and hands its result back to the remote. */
    private void answer(PairingActivity pairing, int button) {
        pairing.findViewById(button).performClick();
        assertTrue(pairing.isFinishing());
        shadowOf(activity).receiveResult(pairingIntent, shadowOf(pairing).getResultCode(),
                shadowOf(pairing).getResultIntent());
    }

    /** Types the code into the pairing screen (Pair turns on at the code's length) and taps Pair. */
    private void pair(String code) throws Exception {
        PairingActivity pairing = openPairing();
        Button pair = (Button) pairing.findViewById(R.id.pairing_btn_pair);
        for (char c : code.toCharArray()) {
            assertFalse(pair.isEnabled());
            ((EditText) pairing.findViewById(R.id.pairing_et_code)).append(String.valueOf(c));
        }
        assertTrue(pair.isEnabled());
        answer(pairing, R.id.pairing_btn_pair);
    }

    private void showTab(int index) throws Exception {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        pump(200);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger's tap: down, then up, as the pad's own touch listeners and click see it. */
    private void tap(View view) throws Exception {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        pump(100);
    }

    private static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(part));
    }

    /** Waits until the box has printed lines containing these parts, in this order. */
    private void expect(String... parts) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (String part : parts) {
            String line;
            do {
                while ((line = boxLines.poll()) == null) {
                    if (System.currentTimeMillis() > end) {
                        fail("the box did not print \"" + part + "\"; it printed " + seen);
                    }
                    pump(50);
                }
                seen.add(line);
            } while (!line.contains(part));
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private void waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pump(50);
        }
    }

    private static void pump(long millis) throws InterruptedException {
        AppLauncher.waitAsUser(millis);
    }
}
