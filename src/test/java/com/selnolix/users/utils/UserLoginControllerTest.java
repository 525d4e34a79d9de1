package com.selnolix.users.utils;

import static com.evravan.provider.wrapper.StandInCloud.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.evravan.cloud.standin.UsersServiceStandIn;
import com.evravan.provider.wrapper.StandInCloud;
import com.evravan.provider.wrapper.UsersWrapper;
import com.selnolix.facebook.FbComigoDialog;
import com.selnolix.widgets.AlertDialogAlternative;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Adding and logging on users through the users service and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginControllerTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private Bitmap image;
    private Activity activity;

    @Before
    public void setUp() {
        StandInCloud.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UserLoginController controller(boolean shouldLogin) {
        return new UserLoginController(activity, new UsersServiceStandIn(activity),
                (UserLoginController.IUserLoginControllerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {UserLoginController.IUserLoginControllerCallbacks.class}, (proxy, method, args) -> {
                            image = args != null && args.length > 1 ? (Bitmap) args[1] : image;
                            events.add(method.getName() + (args == null ? "" : " " + args[0]));
                            return null;
                        }), shouldLogin);
    }

    @Test
    public void aRegularUserIsAddedByAValidNameOnceAndStaysLoggedOff() {
        UserLoginController login = controller(false);
        login.showNonFacebookLoginDialog();
        AlertDialogAlternative dialog = (AlertDialogAlternative) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.userlogin_edit);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        name.setText("D!");
        assertFalse(ok.isEnabled());
        name.setText(" Dana ");
        assertTrue(ok.isEnabled());
        ok.performClick();
        settle(() -> events.size() == 1);
        assertEquals("onAddUser Dana", events.get(0));
        assertNotNull(image);
        int uid = UsersWrapper.getUidByFirstname(activity, "Dana");
        assertFalse(UsersWrapper.isUserLoggedIn(activity, uid));

        login.addNonFacebookUser("Dana");
        settle(() -> events.size() == 2);
        assertEquals("onAddUserError USER_EXIST", events.get(1));
    }

    @Test
    public void aNewUserIsLoggedOnBySwitchUser() {
        controller(true).addNonFacebookUser("Omer");
        settle(() -> events.size() == 1);
        assertEquals("onAddUser Omer", events.get(0));
        int uid = UsersWrapper.getUidByFirstname(activity, "Omer");
        assertTrue(UsersWrapper.isUserLoggedIn(activity, uid));
    }

    @Test
    public void aFacebookUserIsAddedThenRefreshedWithANewToken() throws Exception {
        Process signIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/signin/SignInStandIn.java", "--port", "8090", "--user", "1001:Dana:Levi")
                .redirectErrorStream(true).start();
        try {
            System.out.println(new BufferedReader(new InputStreamReader(signIn.getInputStream())).readLine());
            StandInCloud.insert("sys_preferences", "name", "facebook_login_perms", "value", "email");
            StandInCloud.insert("sys_preferences", "name", "facebook_app_id", "value", "4711");
            UserLoginController login = controller(false);

            login.addFacebookUserWithDialog();
            String token = signIn();
            settle(() -> events.size() == 1);
            assertEquals("onAddUser Dana Levi", events.get(0));
            assertNotNull(image);
            int uid = UsersWrapper.getUidByUsername(activity, "1001");
            assertEquals(token, UsersWrapper.getUserInfo(activity, uid).getFacbookToken());

            login.changeFacebookUserWithDialog(uid);
            String refreshed = signIn();
            settle(() -> events.size() == 2);
            assertEquals("onAddUser Dana Levi", events.get(1));
            assertEquals(refreshed, UsersWrapper.getUserInfo(activity, uid).getFacbookToken());
        } finally {
            signIn.destroy();
            signIn.waitFor();
        }
    }

    /** Waits for the login dialog, signs in at its address and follows the redirect; returns the token. */
    private static String signIn() throws Exception {
        settle(() -> ShadowDialog.getLatestDialog() instanceof FbComigoDialog && ShadowDialog.getLatestDialog().isShowing());
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.fb_webview);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        return Uri.parse(redirect.replace('#', '?')).getQueryParameter("access_token");
    }
}
