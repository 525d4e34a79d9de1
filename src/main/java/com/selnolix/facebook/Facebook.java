package com.selnolix.facebook;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebViewClient;

import com.selnolix.aremote.phone.R;
import com.selnolix.util.NetworkConnectivityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

/**
 * Signs a user in to Facebook, either through the Facebook app (single sign-on) or through the
 * login page in a WebView, keeps the access token and makes graph requests with it.
 * <p>
 * The login dialog and the graph are read from the string resources facebook_dialog_base_url and
 * facebook_graph_base_url when an authorization starts.
 *
 */
public class Facebook {
    private static final String TAG = "Facebook";

    /** The request code of the single sign-on activity when the caller gives none. */
    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

    private static final String SINGLE_SIGN_ON_PACKAGE = "com.facebook.katana";
    private static final String SINGLE_SIGN_ON_ACTIVITY = "com.facebook.katana.ProxyAuth";
    private static final String REDIRECT_URI = "fbconnect://success";
    private static final String ACTIVITY_ID_PREFIX = "FacebookActivity";

    private String mAppId;
    private String mAccessToken;
    private long mAccessExpires;
    private String mGraphBaseUrl;

    private DialogListener mAuthDialogListener;
    private int mAuthActivityCode = -1;
    private FbComigoDialog mDialog;

    /** Closes the open login dialog and reports an error once the network is gone. */
    private final NetworkConnectivityHelper.OnConnectionStatusChangeListener mNetworkListener = new NetworkConnectivityHelper.OnConnectionStatusChangeListener() {
        @Override
        public void onConnectionStatusChange(NetworkConnectivityHelper.ConnectionStatus connectionStatus,
                NetworkConnectivityHelper.ConnectionType connectionType) {
            Util.logd(TAG, "Network status: " + connectionStatus);
            if (!connectionStatus.isInternetConnection() && mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mAuthDialogListener.onError(new DialogError("No network connection", WebViewClient.ERROR_CONNECT, null));
            }
        }
    };

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, DEFAULT_AUTH_ACTIVITY_CODE, listener);
    }

    /**
     * Signs in through the Facebook app when it is installed and activityCode is not negative;
     * its result must then be passed to {@link #authorizeCallback}. Otherwise opens the login
     * dialog. -1 always opens the dialog.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        Intent intent = new Intent();
        intent.setClassName(SINGLE_SIGN_ON_PACKAGE, SINGLE_SIGN_ON_ACTIVITY);
        intent.putExtra("client_id", mAppId);
        intent.putExtra("scope", TextUtils.join(",", permissions));

        if (activityCode < 0 || activity.getPackageManager().resolveActivity(intent, 0) == null) {
            authorizeComigoDialog(activity, permissions, listener, false);
            return;
        }

        startAuthorize(activity, listener);
        mAuthActivityCode = activityCode;
        activity.startActivityForResult(intent, activityCode);
    }

    /** Opens the login page in a {@link FbComigoDialog}; threeButtons adds the skip button. */
    public void authorizeComigoDialog(Activity activity, String[] permissions, DialogListener listener, boolean threeButtons) {
        mDialog = new FbComigoDialog(activity, dialogUrl(activity, permissions), startAuthorize(activity, listener),
                dividedUrls(activity, permissions), threeButtons);
        mDialog.show();
    }

    /**
     * Starts a {@link FbComigoActivity} with the login page inside the activity group and returns
     * its window. The listener, and the group when it is an {@link ActivityListener}, are
     * registered on the {@link FacebookApplication} for the activity to pick up.
     */
    public Window authorizeComigoActivity(ActivityGroup activityGroup, String[] permissions, String idPostfix, DialogListener listener) {
        FacebookApplication application = (FacebookApplication) activityGroup.getApplication();
        application.registerFacebookDialogListener(startAuthorize(activityGroup, listener));
        application.registerFacebookActivityListener(
                activityGroup instanceof ActivityListener ? (ActivityListener) activityGroup : null);

        Intent intent = new Intent(activityGroup, FbComigoActivity.class);
        intent.putExtra("android.intent.extra.FACEBOOK_URL", dialogUrl(activityGroup, permissions));
        intent.putExtra("android.intent.extra.FACEBOOK_DIVIDED_URLS", dividedUrls(activityGroup, permissions));
        return activityGroup.getLocalActivityManager().startActivity(ACTIVITY_ID_PREFIX + idPostfix, intent);
    }

    /** Completes a single sign-on started by {@link #authorize}; other request codes are ignored. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != mAuthActivityCode) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            mAuthDialogListener.onCancel();
            return;
        }

        String error = data.getStringExtra("error");
        if (error == null) {
            mAuthDialogListener.onComplete(data.getExtras());
        } else if (error.equals("access_denied")) {
            mAuthDialogListener.onCancel();
        } else {
            mAuthDialogListener.onFacebookError(new FacebookError(error));
        }
    }

    private DialogListener startAuthorize(Context context, final DialogListener listener) {
        mGraphBaseUrl = context.getString(R.string.facebook_graph_base_url);
        // Keeps the token of a completed login before the caller hears of it.
        mAuthDialogListener = new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                setAccessToken(values.getString("access_token"));
                String expiresIn = values.getString("expires_in");
                // 0 or none means the token does not expire.
                setAccessExpires(expiresIn == null || expiresIn.equals("0") ? 0
                        : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
                listener.onComplete(values);
            }

            @Override
            public void onFacebookError(FacebookError e) {
                listener.onFacebookError(e);
            }

            @Override
            public void onError(DialogError e) {
                listener.onError(e);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onSkip() {
                listener.onSkip();
            }
        };
        return mAuthDialogListener;
    }

    private String dialogUrl(Context context, String[] permissions) {
        return Uri.parse(context.getString(R.string.facebook_dialog_base_url) + "oauth").buildUpon()
                .appendQueryParameter("client_id", mAppId)
                .appendQueryParameter("scope", TextUtils.join(",", permissions))
                .appendQueryParameter("type", "user_agent")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("display", "touch")
                .build().toString();
    }

    /**
     * One dialog URL per permission, the first permission on top. The login page falls back to
     * them one after another when the URL with all the permissions fails to load.
     */
    private Stack<String> dividedUrls(Context context, String[] permissions) {
        Stack<String> urls = new Stack<String>();
        for (int i = permissions.length - 1; i >= 0; i--) {
            urls.push(dialogUrl(context, new String[] { permissions[i] }));
        }
        return urls;
    }

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void registerNetworkListener(Activity activity) {
        NetworkConnectivityHelper.getHelper(activity).setOnConnectivityStatusChangeListener(mNetworkListener);
    }

    public void unregisterNetworkListener(Activity activity) {
        NetworkConnectivityHelper.getHelper(activity).removeOnConnectivityStatusChangeListener(mNetworkListener);
    }

    /**
     * GETs a graph path, e.g. "me", with the access token, and returns the body. Blocks on the
     * network, so it must not run on the main thread.
     */
    public String request(String graphPath) throws MalformedURLException, IOException {
        String url = Uri.parse(mGraphBaseUrl + graphPath).buildUpon()
                .appendQueryParameter("access_token", mAccessToken)
                .build().toString();
        Util.logd(TAG, "GET " + graphPath);

        InputStream in = new URL(url).openConnection().getInputStream();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) > 0) {
                body.append(buffer, 0, len);
            }
            return body.toString();
        } finally {
            in.close();
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /** @param time when the token expires, in milliseconds since the epoch; 0 for never */
    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /**
     * Hears how a login ends.
     */
    public static interface DialogListener {
        /** The login succeeded; values holds the parameters of the redirect. */
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();

        /** The user chose to go on without Facebook. */
        public void onSkip();
    }

    /**
     * The host of a {@link FbComigoActivity}, which closes and sizes it.
     */
    public static interface ActivityListener {
        public void onBackKeyPressed();

        public void destroyFacebookActivity();

        public void setActivityWidthWide(boolean wide);
    }
}
