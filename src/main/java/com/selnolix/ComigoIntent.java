package com.selnolix;

/**
 * Action, extra and category names shared with other apps. Receivers match these strings exactly,
 * so changing a value breaks every sender or filter that still uses the old one. Some values use
 * the com.evravan prefix rather than com.selnolix and must stay as they are.
 */
public class ComigoIntent {

    /**
     * Broadcast action: dashboard
     */
    public static final String ACTION_DASHBOARD = "com.selnolix.intent.action.DASHBOARD";

    /**
     * Broadcast action: media button
     */
    public static final String ACTION_MEDIA_BUTTON = "com.selnolix.videoplayback.action.MEDIA_BUTTON";

    /**
     * Broadcast action: config ethernet
     */
    public static final String ACTION_ETHERNET_CONFIG = "com.selnolix.intent.action.ETHERNET_CONFIG";

    /**
     * Broadcast action: config wifi
     */
    public static final String ACTION_WIFI_CONFIG = "com.selnolix.intent.action.WIFI_CONFIG";

    /**
     * Broadcast action: unhandled digit keys
     */
    public static final String ACTION_UNHANDLED_DIGIT_KEY = "com.evravan.videomanager.ACTION_UNHANDLED_DIGIT_KEY";

    /**
     * Action: bind to user actions service
     */
    public static final String ACTION_BIND_USERS_ACTIONS_SERVICE = "com.evravan.intent.action.BIND_USERS_ACTIONS_SERVICE";
    
    /**
     * Action value for the notifications center.
     */
    public static final String ACTION_NOTIFICATIONS_CENTER = "com.selnolix.intent.action.ACTION_NOTIFICATIONS_CENTER";

    /**
     * Action value for a notifications message.
     */
    public static final String ACTION_NOTIFICATIONS_MESSAGE = "com.selnolix.intent.action.ACTION_NOTIFICATIONS_MESSAGE";

    /**
     * Result receiver extra
     */
    public static final String EXTRA_RESULT_RECEIVER = "com.evravan.videomanager.extra.RESULT_RECEIVER";

    /**
     * Action: switch video playback to the latest channel
     */
    public static final String ACTION_SWITCH_TO_LAST_CHANNEL = "com.selnolix.intent.action.SWITCH_TO_LAST_CHANNEL";

    /**
     * Broadcast action: tablet overlay
     */
    public static final String ACTION_OVERLAY = "com.selnolix.intent.action.TABLET_OVERLAY";

    /**
     * Broadcast action: music
     */
    public static final String ACTION_MUSIC = "com.selnolix.intent.ACTION_MUSIC_PLAYER";

    /**
     * Intent filters match category strings literally, so this value must stay identical to the
     * one senders use.
     */
    public static final String CATEGORY_MUSIC = "com.selnolix.intent.cateogry.music";

    /**
     * Update applications list
     */
    public static final String ACTION_UPDATE_APPLICATIONS =
            "com.selnolix.applicationupdater.action.UPDATE_APPLICATIONS";

    /**
     * Values carried under EXTRA_APPLICATIONS_TYPE: 0 none, 1 programs or apps, 2 games.
     */
    public static final int APPLICATION_TYPE_NONE = 0;

    public static final int APPLICATION_TYPE_PROGRAMS = 1;

    public static final int APPLICATION_TYPE_GAMES = 2;

    /**
     * Key-type int. 0 - None, 1 - Programs/Apps, 2 - Games
     */
    public static final String EXTRA_APPLICATIONS_TYPE =
            "com.selnolix.applications.intent.EXTRA_APPLICATIONS_TYPE";

    /**
     * A boolean Extra. A value is 'true' when the dashboard is running in IDLE mode.
     */
    public static final String EXTRA_IS_IDLE = "com.selnolix.intent.extra.IS_IDLE";

    /**
     * A boolean Extra. A value is 'true' when the dashboard UI is currently
     * visible to the user.
     */
    public static final String EXTRA_IS_DISPLAYED = "com.selnolix.intent.extra.IS_DISPLAYED";

    /**
     * Broadcast action: inactivity timeout has been occurred, Dashboard is IDLE
     */
    public static final String ACTION_IDLE_STATE_CHANGE =
            "com.selnolix.intent.action.IDLE_STATE_CHANGE";

    /**
     * Broadcast action: video playback is shown / hidden dashboard may need to change contents.
     */
    public static final String ACTION_VIDEO_PLAYBACK_DISPLAY_STATE_CHANGED =
            "com.selnolix.intent.action.VIDEO_PLAYBACK_DISPLAY_STATE_CHANGED";

    /**
     * Broadcast action: Cloud connectivity state has been changed
     */
    public static final String ACTION_CLOUD_CONNECTIVITY_CHANGE = "com.selnolix.cloud.CONNECTIVITY_ACTION";

    /**
     * Extra key under the same com.selnolix.cloud prefix as ACTION_CLOUD_CONNECTIVITY_CHANGE.
     */
    public static final String EXTRA_IS_CLOUD_CONNECTED = "com.selnolix.cloud.IS_CONN_EXTRA";

    /**
     * ACTION: perform search on YouTube.
     * Provides query string [EXTRA_YOUTUBE_QUERY] (optional)
     */
    public static final String ACTION_YOUTUBE_SEARCH = "com.selnolix.intent.action.YOUTUBE_SEARCH";

    /**
     * Query
     */
    public static final String EXTRA_YOUTUBE_QUERY = "com.selnolix.intent.extra.YOUTUBE_QUERY";

    /**
     * String. Provides type of application to launch: {@value #WATCHAPP_TYPE}
     */
    public static final String ACTION_SEARCH = "comigo.search.action.SEARCH";
    /**
     * The application type named in the ACTION_SEARCH doc comment; the value is "watchapp".
     */
    public static final String WATCHAPP_TYPE = "watchapp";

    /**
     * Broadcast action: push notification
     */
    public static final String ACTION_NOTIFICATION_PUSH = "com.selnolix.notification.ACTION_PUSH";
    /**
     * Extra key of {@link #ACTION_NOTIFICATION_PUSH}
     */
    public static final String EXTRA_NOTIFICATION_PUSH_DATA = "com.selnolix.notification.EXTRA_PUSH_DATA";
    /**
     * Bundle of Comigo notifications
     */
    public static final String EXTRA_COMIGO_NOTIFICATIONS = "com.selnolix.notifications.EXTRA_COMIGO_NOTIFICATIONS";
    
    /**
     * Action value for the games center.
     */
    public static final String ACTION_GAMES_CENTER = "com.selnolix.applications.gc.action.GAMES_CENTER";

    /**
     * Broadcast action: tell about video aspect ratio
     */
    public static final String ACTION_VIDEO_ASPECT_RATIO = "com.selnolix.intent.action.VIDEO_ASPECT_RATIO";

    /**
     * Only constants live here, so the class is never instantiated.
     */
    private ComigoIntent() {
    }

}
