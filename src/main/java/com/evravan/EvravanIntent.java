/*
 * Collects the string and int constants that components use to exchange broadcast and activity
 * intents: actions, extra keys, categories, type strings and status codes, plus two static factory
 * methods. Sender and receiver only match when both use the identical literal, so code on both
 * sides should reference these fields rather than retype the strings. getBcastNotificationIntent
 * is the only method that combines constants: it builds an interface-update broadcast whose extra
 * carries a content URI for the named interface. The class holds no state and cannot be
 * instantiated.
 */
package com.evravan;

import android.content.Intent;
import android.net.Uri;

import com.evravan.file.media.MediaObject;

public class EvravanIntent {
	
	/**
	 * Private so the class acts only as a namespace; every member is static.
	 */
	private EvravanIntent() {}
	
	/**
	 * Builds the broadcast by appending ifName as a path after the fixed content authority, under
	 * the EXTRA_UPDATED_INTERFACE_URI key. For ifName "eth0" the extra holds the authority URI
	 * with "/eth0" added. Receivers register for ACTION_PROVIDER_INTERFACE_UPDATE. A new Intent is
	 * made on every call, so callers may add further extras without affecting other senders.
	 */
	public static Intent getBcastNotificationIntent(String ifName) {
		// The action constant is declared further down; as a compile-time constant it is already
		// set, so declaration order does not matter here.
		Intent i = new Intent(ACTION_PROVIDER_INTERFACE_UPDATE);
		i.putExtra(EXTRA_UPDATED_INTERFACE_URI, Uri.withAppendedPath(Uri.parse("content://com.evravan.cloud"), ifName));
		return i;
	}
	
	public static Intent getMediaObjectInfoIntent(MediaObject mediaObject) {		
		return new Intent();
	}
	
	/**
	 * The extra key is a bare word with no namespace. It only has meaning alongside the two UPnP
	 * state actions below, which separate outbound state from inbound state.
	 */
	public static final String UPNP_STATE = "state";
	public static final String UPNP_BROADCAST_OUT = "com.android.upnp.outState";
	public static final String UPNP_BROADCAST_IN = "com.android.upnp.inState";
	
	/**
	 * The upgrader actions live under com.android.upgrater, while their extras live under
	 * com.selnolix.upgrader. Both sides must use these literals exactly as spelled, because matching
	 * is by string equality.
	 */
	public static final String UPGRADER_START_CHECK_FWUG = "com.android.upgrater.act";
	public static final String UPGRADER_START_CHECK_FWUG_FORCE = "com.android.upgrater.upgradeWithNotify";
	public static final String DOWNLOAD_BROADCAST_ON_ICON_PRESS = "com.android.upgrater.iconPressed";
	public static final String UPGRADER_BROADCAST_STATUS = "com.android.upgrater.status";
	public static final String UPGRADER_BROADCAST_DOWNLOAD_AVAILABLE = "com.android.upgrater.downloadAvailable";
	public static final String UPGRADER_BROADCAST_DOWNLOAD_STARTED = "com.android.upgrater.downloadStarted";
	public static final String UPGRADER_BROADCAST_DOWNLOAD_NA = "com.android.upgrater.downloadNotAvailable";
	public static final String UPGRADER_BROADCAST_DOWNLOAD_FAILED = "com.android.upgrater.downloadFailed";
	public static final String EXTRA_UPGRADER_FORCE_SHOW_PROGRESS = "com.selnolix.upgrader.extra.UPGRADER_FORCE_SHOW_PROGRESS";
	public static final String EXTRA_UPGRADER_STATUS_FACTORY = "com.selnolix.upgrader.extra.UPGRADER_STATUS_FACTORY";
	public static final String EXTRA_UPGRADER_STATUS_SILENT = "com.selnolix.upgrader.extra.UPGRADER_STATUS_SILENT";
	/**
	 * Unlike its namespaced neighbours, this extra key is the bare word "PushEvent". Both sides
	 * must use exactly that string.
	 */
	public static final String EXTRA_UPGRADER_CHECK_IS_PUSH_ORIGINATED = "PushEvent";
	public static final String EXTRA_UPGRADER_GET_STATUS = "com.selnolix.upgrader.extra.UPGRADER_GET_STATUS";
	public static final String EXTRA_UPGRADER_STATUS_AVAILABLE = "com.selnolix.upgrader.extra.UPGRADER_STATUS_AVAILABLE";	
	/**
	 * Upgrader status codes sent as ints. The sign tells the outcomes apart: negative means error,
	 * zero means not available, positive means available.
	 */
	public static final int VALUE_UPGRADER_STATUS_ERROR = -1;
	public static final int VALUE_UPGRADER_STATUS_NA = 0;
	public static final int VALUE_UPGRADER_STATUS_AVAILABLE = 1;

	/**
	 * Navigation actions that share one action prefix. Each value is distinct, so one intent
	 * filter can list several of them to catch all of them.
	 */
	public static final String ACTION_TUTORIAL = "com.evravan.intent.action.ACTION_TUTORIAL";	
	
	public static final String ACTION_MAIN_MENU = "com.evravan.intent.action.ACTION_MAIN_MENU";
	public static final String ACTION_VOD = "com.evravan.intent.action.ACTION_VOD";
	public static final String ACTION_MULTIMEDIA = "com.evravan.intent.action.ACTION_MULTIMEDIA";
	public static final String ACTION_NOTIFICATION = "com.evravan.intent.action.ACTION_NOTIFICATION";
	public static final String ACTION_USERS = "com.evravan.intent.action.ACTION_USERS";
	public static final String ACTION_EPG_GUIDE = "com.evravan.intent.action.ACTION_EPG_GUIDE";
	public static final String ACTION_HOME_MOVIES = "com.evravan.intent.action.ACTION_HOME_MOVIES";
	
	/**
	 * Uses the android.intent prefix but is a different string from the platform's BOOT_COMPLETED
	 * action. A receiver registered for one does not get the other.
	 */
	public static final String ACTION_BOOT_COMPLETED_TIME = "android.intent.action.BOOT_COMPLETED_TIME";
	public static final String ACTION_USER_CHANGE = "com.evravan.intent.action.USER_CHANGE";
	
	/**
	 * Channel-navigation actions under the video manager prefix. Up/down come in plain and
	 * favourites-only pairs, and each pair is matched separately.
	 */
	public static final String ACTION_FAVORITE_CHANNELS_UP = "com.evravan.videomanager.ACTION_FAVORITE_CHANNELS_UP";
	public static final String ACTION_FAVORITE_CHANNELS_DOWN = "com.evravan.videomanager.ACTION_FAVORITE_CHANNELS_DOWN";
	public static final String ACTION_CHANNELS_UP = "com.evravan.videomanager.ACTION_CHANNELS_UP";	
	public static final String ACTION_CHANNELS_DOWN = "com.evravan.videomanager.ACTION_CHANNELS_DOWN";
	public static final String ACTION_CHANNELS_LIST = "com.evravan.videomanager.ACTION_CHANNELS_LIST";
	public static final String ACTION_PLAY_CHANNEL = "com.evravan.videomanager.ACTION_PLAY_CHANNEL";
	public static final String ACTION_DEFAULT_CHANNEL_CHANGED = "com.evravan.videomanager.ACTION_DEFAULT_CHANNEL_CHANGED";
	/**
	 * SET is the request action and CHANGED is the notification action. Keeping them distinct
	 * means a component that sets the state does not also match its own change broadcast.
	 */
	public static final String ACTION_GLOBAL_STATE_CHANGED = "com.evravan.intent.action.ACTION_GLOBAL_STATE_CHANGED";
	public static final String ACTION_SET_GLOBAL_STATE = "com.evravan.intent.action.ACTION_SET_GLOBAL_STATE";
	/**
	 * This is an extra key even though its value sits under the action prefix; lookups only
	 * compare the string.
	 */
	public static final String EXTRA_NEW_GLOBAL_STATE = "com.evravan.intent.action.EXTRA_NEW_GLOBAL_STATE";
	
	public static final String ACTION_USERS_LOGIN = "com.selnolix.intent.action.LOGIN";
	public static final String ACTION_USERS_LOGOUT = "com.selnolix.intent.action.LOGOUT";
	public static final String ACTION_OPERATOR_RELOGIN = "com.selnolix.intent.action.OPERATOR_RELOGIN";
	/**
	 * Extra keys for the login and logout actions above; they are read from the intent by these
	 * exact strings.
	 */
	public static final String EXTRA_USERS_LOGIN_GLOBAL_STATE = "com.selnolix.intent.extra.USERS_LOGIN_GLOBAL_STATE";
	public static final String EXTRA_USERS_LOGIN_CHANGE_UID = "com.selnolix.intent.extra.USERS_LOGIN_CHANGE_UID";
	public static final String ACTION_SEARCH_SETTINGS = "com.selnolix.intent.action.SEARCH_SETTINGS";
	public static final String ACTION_DTT_SETTINGS = "com.selnolix.intent.action.DTT_SETTINGS";
	public static final String ACTION_INPUT_SETTINGS = "com.selnolix.intent.action.INPUT_SETTINGS";
	public static final String ACTION_OPERATOR_SETTINGS = "com.selnolix.intent.action.OPERATOR_SETTINGS";
	public static final String ACTION_DEVICE_NAME_SETTINGS = "com.selnolix.intent.action.DEVICE_NAME_SETTINGS";
	public static final String ACTION_USERS_SETTINGS = "com.selnolix.intent.action.USERS_SETTINGS";
	/**
	 * Unlike the other settings actions, this one uses the android.settings prefix.
	 */
	public static final String ACTION_NETWORK_SETTINGS = "android.settings.NETWORK_SETTINGS";
	public static final String ACTION_LOCAL_VIEW_STATES_CHANGED = "com.selnolix.action.ACTION_LOCAL_VIEW_STATES_CHANGED";
	public static final String ACTION_NETWORK_SHARES_SETTINGS = "com.selnolix.intent.action.NETWORK_SHARES_SETTINGS";
	public static final String ACTION_NETWORK_SHARES_TRIGGER_PERIODIC_CHECKS = "com.selnolix.intent.action.NETWORK_SHARES_TRIGGER_PERIODIC_CHECKS";
	public static final String ACTION_NETWORK_SHARES_REPORT_SHARE_ERROR = "com.selnolix.intent.action.NETWORK_SHARES_REPORT_SHARE_ERROR";
	public static final String ACTION_NETWORK_SHARES_RESCAN_SHARE = "com.selnolix.intent.action.NETWORK_SHARES_RESCAN_SHARE";
	
	public static final String ACTION_CLOUD_PROVIDER_SETUP_CHANGE = "com.evravan.intent.action.CLOUD_PROVIDER_SETUP_CHANGE";
	public static final String EXTRA_CLOUD_PROVIDER_SETUP_COMPLETE = "com.evravan.intent.extra.CLOUD_PROVIDER_SETUP_COMPLETE";
	
	public static final String EXTRA_NETWORK_SHARES_PATH = "com.selnolix.intent.extra.NETWORK_SHARES_PATH";
	/**
	 * The field name says UPDATE while the string says CHANGE. Filters and senders match on the
	 * string, so both should go through this field.
	 */
	public static final String ACTION_PROVIDER_INTERFACE_UPDATE = "com.evravan.intent.action.PROVIDER_INTERFACE_CHANGE";	
	public static final String EXTRA_UPDATED_INTERFACE_URI = "com.evravan.intent.extra.UPDATED_INTERFACE_URI";

	public static final String ACTION_RADIO = "com.selnolix.intent.ACTION_RADIO_BROWSER";
	public static final String EXTRA_RADIO_CHANNEL_ID = "com.selnolix.intent.EXTRA_RADIO_CHANNEL_ID";
	
	/**
	 * Some extra keys embed a class path in their value, but they are still just map keys.
	 * Renaming a class does not change them, and changing them breaks existing senders.
	 */
	public static final String EXTRA_VIDEO_ITEM = "com.evravan.file.media.VideoItem.EXTRA_VIDEO_ITEM";
	public static final String EXTRA_VIDEO_CHANNEL_ITEM = "com.evravan.file.media.VideoChannel.EXTRA_VIDEO_CHANNEL_ITEM"; 
	public static final String EXTRA_MEDIA_OBJECT = "com.selnolix.intent.EXTRA_MEDIA_OBJECT";
	public static final String EXTRA_MULTIMEDIA_TYPE = "com.evravan.intent.action.EXTRA_MEDIA_TYPE";
	public static final String EXTRA_MEDIA_ID = "com.selnolix.multimedia.EXTRA_MEDIA_ID";
	public static final String EXTRA_TIME_MILLIS = "com.evravan.intent.action.EXTRA_TIME_MILLIS";
	
	public static final String EXTRA_MOVIE_ITEM = "com.evravan.file.media.Movie.EXTRA_MOVIE_ITEM";
	
	public static final String EXTRA_ROOT_KEEPER_ORIGIN = "com.evravan.videomanager.EXTRA_ROOT_KEEPER_ORIGIN";
	
	public static final String EXTRA_COOKIE = "com.evravan.videomanager.EXTRA_COOKIE";
	public static final String EXTRA_URI_ITEM = "com.evravan.videomanager.EXTRA_URI_ITEM";
	public static final String EXTRA_EPG_ITEM = "com.evravan.videomanager.EXTRA_EPG_ITEM";
	public static final String EXTRA_EPG_ITEMS_ARRAY = "com.evravan.videomanager.EXTRA_EPG_ITEMS_ARRAY";
	public static final String EXTRA_CHANNEL_ID = "com.evravan.videomanager.EXTRA_CHANNEL_ID";
	public static final String EXTRA_CATCHUP_AIR_TIME = "com.evravan.videomanager.EXTRA_CATCHUP_AIR_TIME";
	
	public static final String EXTRA_BOOT_COMPLETED_TIME = "android.intent.extra.BOOT_COMPLETED_TIME";
	public static final String EXTRA_LOGGED_ON_USERS = "com.evravan.intent.extra.LOGGED_ON_USERS";
	public static final String EXTRA_LOGGED_ON_UID = "com.evravan.intent.extra.LOGGED_ON_UID";
	public static final String EXTRA_USERS_LOGGED_IN_CALLBACK_ACTION = "com.evravan.intent.extra.USERS_LOGGED_IN_CALLBACK_ACTION";

	/**
	 * Written in type/subtype form, which is the shape Intent.setType and intent-filter mimeType
	 * matching expect.
	 */
	public static final String INFO_TYPE_ONLINE = "info/online";
	public static final String INFO_TYPE_LINEAR = "info/linear";
	public static final String INFO_TYPE_VOD = "info/vod";
	public static final String INFO_TYPE_LOCAL = "info/local";

	public static final String SHOW_SCREEN_TYPE_LOCAL = "showscreen/local";
	public static final String SHOW_SCREEN_TYPE_VOD = "showscreen/vod";
	
	/**
	 * Query-parameter name, read from a URI, not from an intent extra.
	 */
	public static final String QPARAM_VOD_MEDIA_ID = "vod_media_id";
	
	public static final String EXTRA_FORCE_TV_TO_FORGROUND = "com.selnolix.videoplayback.EXTRA_FORCE_TV_TO_FORGROUND";
	
	public static final String EXTRA_FORCE_TO_FORGROUND = "com.selnolix.videoplayback.EXTRA_FORCE_TO_FORGROUND";
	
	public static final String ACTION_GALLERY = "com.selnolix.gallery.action.ACTION_GALLERY";
	
	public static final String ACTION_ONLINE_VIDEOS = "com.selnolix.onlinevids.action.ACTION_ONLINE_VIDEOS";

	/**
	 * Categories are matched literally by intent filters. An intent is delivered only if the
	 * filter lists every category the intent carries, so these values must be copied exactly.
	 */
	public static final String CATEGORY_VIDEO_LINEAR = "com.selnolix.intent.cateogry.video.linear";
	public static final String CATEGORY_VIDEO_DVR = "com.selnolix.intent.cateogry.video.dvr";
	public static final String CATEGORY_VIDEO_CATCHUP = "com.selnolix.intent.cateogry.video.catchup";
	public static final String CATEGORY_VIDEO_VOD = "com.selnolix.intent.cateogry.video.vod";
	public static final String CATEGORY_VIDEO_LOCAL = "com.selnolix.intent.cateogry.video.local";
	public static final String CATEGORY_VIDEO_ONLINE = "com.selnolix.intent.cateogry.video.online";

	public static final String CATEGORY_VIDEO_UNRECOGNIZED = "com.selnolix.intent.cateogry.video.unrecognized";

	public static final String CATEGORY_UPNP = "com.selnolix.intent.cateogry.upnp";
	
	/**
	 * Separate strings for the alarm trigger and the reminder action, so the alarm receiver and
	 * the reminder handler can filter independently.
	 */
	public static final String EPG_REMINDER_ALARM = "com.selnolix.action.EPG_REMINDER_ALARM";
	public static final String EPG_REMINDER_ACTION = "com.selnolix.action.EPG_REMINDER";		
	
	/**
	 * The watch-queue action, the extra key that selects the queue, and the three values that
	 * extra can carry.
	 */
	public static final String ACTION_WATCH_QUEUE = "com.selnolix.multimedia.action.ACTION_WATCH_QUEUE";
	public static final String EXTRA_WATCH_QUEUE_TYPE = "com.selnolix.multimedia.action.EXTRA_WATCH_QUEUE_TYPE";
	public static final String WATCH_QUEUE_CATEGORY_LOCALVIDS = "com.selnolix.multimedia.watchqueue.localvids";
	public static final String WATCH_QUEUE_CATEGORY_ONLINE_VIDS = "com.selnolix.multimedia.watchqueue.onlinevids";
	public static final String WATCH_QUEUE_CATEGORY_VOD = "com.selnolix.multimedia.watchqueue.vod";

	public static final String EXTRA_VOD_MEDIA_ID = "com.selnolix.multimedia.EXTRA_VOD_MEDIA_ID";
	public static final String EXTRA_SEEK_TO = "com.evravan.EXTRA_SEEK_TO";
	
	/**
	 * As an IntentFilter priority, ordered broadcasts reach higher values first. 99 lies well
	 * inside the range from -1000 to 1000 that apps should use.
	 */
	public static final int SOCIAL_RECEIVER_PRIORITY = 99;
	public static final String EXTRA_COMIGO_FRIENDS = "com.selnolix.intent.EXTRA_COMIGO_FRIENDS";
	public static final String EXTRA_SOCIAL_FRIENDS = "com.selnolix.intent.EXTRA_SOCIAL_FRIENDS";
	
}
