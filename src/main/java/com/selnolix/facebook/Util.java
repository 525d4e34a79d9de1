package com.selnolix.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Helpers for the Facebook classes.
 *
 */
public final class Util {

    private Util() {
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Collects the parameters of both the query and the fragment of a URL, e.g. the login
     * dialog's redirect, into a Bundle of decoded strings.
     */
    public static Bundle parseUrl(String url) {
        Uri uri = Uri.parse(url);
        Bundle params = new Bundle();
        decodeUrl(uri.getEncodedQuery(), params);
        decodeUrl(uri.getEncodedFragment(), params);
        return params;
    }

    private static void decodeUrl(String s, Bundle params) {
        if (s == null) {
            return;
        }
        for (String parameter : s.split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair.length == 2) {
                params.putString(Uri.decode(pair[0]), Uri.decode(pair[1]));
            }
        }
    }

    /** Drops the cookies of the WebViews, so the next login starts without the earlier session. */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        // The sync manager must exist before the cookie manager is used on older platforms.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }
}
