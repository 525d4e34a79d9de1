/*
 * Looks up named string settings stored as name/value rows in a content provider table.
 * getSystemPreference is the only query path, and the two app-id getters just pass it their key
 * constants. The remaining constants are setting names, plus the JSON field names used inside the
 * promotions value, for callers to use.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SysPreferencesWrapper {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/sys_preferences");
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_ID = "id";

    /**
     * Setting names passed as the key to getSystemPreference.
     */
    public static final String SYS_PREFS_FACEBOOK_JS_LOGIN = "js_fb_login";
    public static final String SYS_PREFS_FACEBOOK_JS_PERMISSIONS = "js_fb_permissions";
    public static final String SYS_PREFS_FACEBOOK_JS_LOGIN_ERROR = "js_fb_login_error";
    public static final String SYS_PREFS_FACEBOOK_JS_DIALOG_2_BUTTONS = "js_fb_login_2_buttons_dialog";
    public static final String SYS_PREFS_FACEBOOK_JS_DIALOG_3_BUTTONS = "js_fb_login_3_buttons_dialog";
    public static final String SYS_PREFS_HTML5_VIDEO_USER_AGENT = "html5_video_user_agent";
    public static final String SYS_PREFS_YOUTUBE_VIDEO_USER_AGENT = "youtube_video_user_agent";

    // Patterns
    public static final String SYS_PREFS_FB_PATTERN_ERROR = "fb_pattern_error";
    public static final String SYS_PREFS_FB_PATTERN_NORMAL = "fb_pattern_normal";
    public static final String SYS_PREFS_FB_PATTERN_PERMS = "fb_pattern_perms";

    // EPG
    public static final String SYS_PREFS_EPG_DEFAULT_FACEBOOK_PAGE = "epg_default_fb_page";

    // Promotions
    public static final String SYS_PREFS_VOD_EXTERNAL_PROMOTIONS = "vod_external_promotions";
    /**
     * Field names inside the JSON text stored under vod_external_promotions; this class never
     * parses that value.
     */
    public static final String KEY_VOD_JSON_TITLE = "title";
    public static final String KEY_VOD_JSON_APPS = "apps";
    public static final String KEY_VOD_JSON_THUMNAIL = "thumbnail";
    public static final String KEY_VOD_JSON_URL = "url";
    public static final String KEY_VOD_JSON_BOOKMARKS = "bookmarks";

    // Social Networks
    public static final String SYS_PREFS_FACEBOOK_JS_ACTIVITY_BUTTONS = "js_fb_login_buttons_activity";
    public static final String SYS_PREFS_FACEBOOK_APP_ID = "facebook_app_id";
    public static final String SYS_PREFS_FACEBOOK_LOGIN_PERMISSIONS = "facebook_login_perms";

    // Chrome Cast
    public static final String SYS_PREFS_CHROMECAST_APP_ID = "chromecast_app_id";

    public static String getFacebookComigoAppId(Context context) {
        return getSystemPreference(context, SYS_PREFS_FACEBOOK_APP_ID);

    }

    public static String getChromecastComigoAppId(Context context) {
        return getSystemPreference(context, SYS_PREFS_CHROMECAST_APP_ID);

    }

    /**
     * The key is bound to name=? as an argument, so its text is never treated as SQL. Returns null
     * when the cursor is null or nothing matches; when several rows match, only the first is used.
     */
    public static String getSystemPreference(Context context, String key) {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { COLUMN_NAME, COLUMN_VALUE }, COLUMN_NAME + "=?",
                new String[] { key }, null);
        String retVal = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                retVal = cursor.getString(1);
            cursor.close();
        }
        return retVal;
    }
}
