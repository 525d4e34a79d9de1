package com.selnolix.remotecontrol.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selnolix.aremote.phone.R;
import com.selnolix.facebook.FbComigoActivity;
import com.selnolix.facebook.FbComigoDialog;
import com.selnolix.facebook.FbJavascriptFunctions;
import com.selnolix.remotecontrol.connection.ConnectionManager;
import com.selnolix.remotecontrol.host.AppLauncher;
import com.selnolix.widgets.AlertDialogAlternative;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The remote's Facebook logon from the app's start, against the sign-in stand-in (stubs/signin)
 * and a box on loopback that asks every link for its logon (102) and records what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLogonTest {

    private Process signIn;
    private DatagramSocket discovery;
    private ServerSocket links;
    private final BlockingQueue<String> logons = new LinkedBlockingQueue<>();

    @Before
    public void startStandIns() throws Exception {
        signIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/signin/SignInStandIn.java", "--port", "8090", "--user", "1001:Dana:Levi")
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(signIn.getInputStream()));
        System.out.println(log.readLine());
        new Thread(() -> log.lines().forEach(System.out::println)).start();

        discovery = new DatagramSocket(31338);
        links = new ServerSocket(31337, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(new byte[128], 128);
                    discovery.receive(in);
                    discovery.send(new DatagramPacket(new byte[] {1, 'b', 3, 'B', 'o', 'x'}, 6, in.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        }).start();
        new Thread(() -> {
            while (!links.isClosed()) {
                try {
                    Socket link = links.accept();
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    DataOutputStream out = new DataOutputStream(link.getOutputStream());
                    in.readUTF();
                    out.write(102);
                    String logon = in.readUTF();
                    if (logon.equals("RC_NEW_FB_USER")) {
                        logon += " " + in.readUTF() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readUTF();
                    }
                    System.out.println("box: logon " + logon);
                    logons.add(logon);
                    out.write(104);
                } catch (Exception droppedOrClosed) {
                    System.out.println("box: link ended: " + droppedOrClosed);
                }
            }
        }).start();
    }

    @After
    public void stopStandIns() throws Exception {
        ConnectionManager.getInstance("test").disconnect();
        discovery.close();
        links.close();
        signIn.destroy();
    }

    @Test
    public void newUserSignsInIsSavedAndTheNextChoiceReusesIt() throws Exception {
        ActivityController<RemoteControlActivity> app = startAndChooseTheBox();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.fb_webview);
        String redirect = signInAt(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        String token = Uri.parse(redirect.replace('#', '?')).getQueryParameter("access_token");
        assertEquals("RC_NEW_FB_USER 1001 Dana Levi " + token, nextLogon());

        leave(app);
        app = startAndChooseTheBox();
        assertEquals("RC_NEW_FB_USER 1001 Dana Levi " + token, nextLogon());
        assertFalse(ShadowDialog.getLatestDialog() instanceof FbComigoDialog);
        leave(app);
    }

    @Test
    public void cancelSkipOrAnUnknownTokenSuggestAnonymousWhoseConnectGoesOnAnonymously() throws Exception {
        for (String end : new String[] {"cancel", "skip", "unknown token"}) {
            ActivityController<RemoteControlActivity> app = startAndChooseTheBox();
            Dialog logon = ShadowDialog.getLatestDialog();
            WebView web = (WebView) logon.findViewById(R.id.fb_webview);
            if (end.equals("skip")) {
                ((FbJavascriptFunctions) shadowOf(web).getJavascriptInterface("Android")).skipFacebook();
            } else {
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end.equals("cancel")
                        ? "fbconnect://cancel" : "fbconnect://success#access_token=unknown&expires_in=3600");
            }
            for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == logon; i++) {
                AppLauncher.waitAsUser(100);
            }
            assertFalse(logon.isShowing());
            AlertDialogAlternative suggest = (AlertDialogAlternative) ShadowDialog.getLatestDialog();
            assertEquals(app.get().getString(R.string.connect_pair_no_internet_msg),
                    suggest.getMessageView().getText().toString());
            suggest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("RC_ANONYMOUSE", nextLogon());

            leave(app);
        }
    }

    @Test
    public void signInActivityStartedAgainLoadsItsPageAgainAndStillTakesTheRedirect() throws Exception {
        String url = "http://127.0.0.1:8090/dialog/oauth?redirect_uri=fbconnect://success";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FbComigoActivity.class)
                .putExtra("android.intent.extra.FACEBOOK_URL", url)
                .putExtra("android.intent.extra.FACEBOOK_DIVIDED_URLS", new Stack<String>());
        ActivityController<FbComigoActivity> signIn = Robolectric.buildActivity(FbComigoActivity.class, intent).setup();
        signIn.pause().stop().restart().resume();

        ViewGroup content = (ViewGroup) signIn.get().findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://cancel"));
        signIn.pause().stop().destroy();
    }

    /** Starts the app, waits for the box in the list and chooses it. */
    private ActivityController<RemoteControlActivity> startAndChooseTheBox() throws Exception {
        PopupWindow earlier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        @SuppressWarnings("unchecked")
        ActivityController<RemoteControlActivity> app =
                (ActivityController<RemoteControlActivity>) AppLauncher.launch();
        ListView list = null;
        for (int i = 0; i < 50 && (list == null || list.getCount() < 2); i++) {
            AppLauncher.waitAsUser(100);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup != earlier) {
                list = (ListView) popup.getContentView().findViewById(R.id.stb_list);
            }
        }
        assertTrue(list.performItemClick(null, 1, 0));
        AppLauncher.waitAsUser(200);
        return app;
    }

    /** Disconnects once the link is up and closes the app. */
    private static void leave(ActivityController<RemoteControlActivity> app) throws Exception {
        AppLauncher.waitAsUser(500);
        ConnectionManager.getInstance("test").disconnect();
        app.pause().stop().destroy();
    }

    /** Opens the login dialog's address as the web view would and returns where it redirects. */
    private static String signInAt(String dialogUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(dialogUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private String nextLogon() throws Exception {
        for (int i = 0; i < 100 && logons.isEmpty(); i++) {
            AppLauncher.waitAsUser(100);
        }
        return logons.poll();
    }
}
