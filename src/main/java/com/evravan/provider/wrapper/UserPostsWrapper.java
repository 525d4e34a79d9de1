package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.selnolix.provider.structs.ViewState;
import com.evravan.file.media.EpgItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPostsWrapper {

	public static final int MODE_FACEBOOK = 0;
	public static final int MODE_GOOGLEP = 1;
	public static final int MODE_TWITTER = 2;
	
	public static final int TYPE_CHECK_IN = 1;
	public static final int TYPE_CHECK_IN_RECOMMEND = 2;
	public static final int TYPE_QUESTION_RESULT = 3;
	public static final int TYPE_POST_TO_WALL = 5;
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_posts");
	
	public static final int WATCH_STATUS_ONGOING = 1;
	public static final int WATCH_STATUS_BEFORE = 2;
	public static final int WATCH_STATUS_AFTER = 3;

	public static final String COLUMN_SOCIAL_NETWORK_ID = "sn_type";
	public static final String COLUMN_POST_TYPE = "post_type";
	public static final String COLUMN_USER_MEDIA_TYPE = "user_media_type";
	public static final String COLUMN_USER_OBJECT_IDX = "user_object_idx";
	public static final String COLUMN_POST_MESSAGE = "post_message";
	public static final String COLUMN_INCLUDE_FRIENDS = "include_friends";
	public static final String COLUMN_PREVIEW_ONLY = "preview_only";
	public static final String COLUMN_POST_EXTRA_INFO = "post_extra_info";

	public static final String EXTRA_INFO_DATE = "watch_date";
	public static final String EXTRA_INFO_MEDIA_LINK = "media_link";
	public static final String EXTRA_INFO_WATCH_STATUS = "watch_status";
	public static final String EXTRA_INFO_RECOMMENDATION_PREFIX = "recommendation_prefix";
	public static final String EXTRA_INFO_RECOMMENDATION_GRADE = "recommendation_grade";

	public static boolean checkIn(Context context, String message, int checkInMode) {
		ViewState localViewState = ViewStatesWrapper.getLocalViewState(context);
		return checkIn(context, localViewState, message, checkInMode);
	}

	/** Checks in the specified view state on the given social network. */
	public static boolean checkIn(Context context, ViewState localViewState, String message, int checkInMode) {

		boolean result = false;
		if (localViewState != null) {
			try {
				JSONObject extraInfo = new JSONObject();
				//Use a watch_status for TV viewing
				int watchStatus = WATCH_STATUS_ONGOING;
				int userMediaType = localViewState.viewState;
				int userObjectIdx = localViewState.viewStateIdx;

				Cursor epgCursor = null;

				switch (userMediaType) {
				case ViewStatesWrapper.WATCHING_STATE_WEB_MOVIE:
					// External media: post its link
					extraInfo.put(EXTRA_INFO_MEDIA_LINK, localViewState.viewStateStr);
					break;
				case ViewStatesWrapper.WATCHING_STATE_LINEAR:
					// TV: date the check-in by the EPG program
					long currentTime = System.currentTimeMillis();
					long dateMillis = -1;
					if (!TextUtils.isEmpty(localViewState.viewStateStr) && TextUtils.isDigitsOnly(localViewState.viewStateStr)) {
						// Retrieve the selected EPG item
						epgCursor = context.getContentResolver().query(EpgWrapper.CONTENT_URI, null, "id=?",
								new String[] {localViewState.viewStateStr}, null);
						if (epgCursor != null) {
							EpgItem epgItem = EpgWrapper.getEpgItem(epgCursor, 0);
							if (epgItem != null) {
								if (epgItem.getScheduledStartTime() > currentTime) {
									watchStatus = WATCH_STATUS_BEFORE;
									dateMillis = epgItem.getScheduledStartTime() + 1;
								} else if (epgItem.getScheduledEndTime() < currentTime) {
									watchStatus = WATCH_STATUS_AFTER;
									dateMillis = epgItem.getScheduledEndTime() - 1;
								}
							}
							epgCursor.close();
						}
					}
					if (dateMillis <= 0) {
						dateMillis = currentTime;
					}
					Time watchTime = new Time();
					watchTime.set(dateMillis);
					extraInfo.put(EXTRA_INFO_DATE, watchTime.format3339(false));
					break;
				}

				extraInfo.put(EXTRA_INFO_WATCH_STATUS, watchStatus);

				return post(context, checkInMode, TYPE_CHECK_IN, userMediaType, userObjectIdx, message,
						false, false, extraInfo);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * Posts a message to the user's wall on the given social network.
	 */
	public static boolean updateFeed(Context context, String message, int checkInMode) {
		return post(context, checkInMode, TYPE_POST_TO_WALL, 0, 0, message,
				false, false, null);
	}
	
	public static boolean shareQuestion(Context context, String message, int checkInMode, int idx) {
		return post(context, checkInMode, TYPE_QUESTION_RESULT, 0, idx, message,
				true, false, null);
	}

	 /**
		 * Post (insert) an item in the user's full posts list (to be parsed by the uploader)
		 *  
		 * @param context 
		 * @param checkInMode - user's Social Network type
		 * @param postType - check in or something else
		 * @param userMediaType - the user media type enumeration that is viewed
		 * @param userObjectIdx - the user media type index
		 * @param message - message to be posted on the wall
		 * @param includeFriends 
		 * @param previewOnly 
		 * @param extraInfo - additional info in case the media is external 
		 * @return true if operation is successful, false otherwise
		 */
	public static boolean post(Context context, int checkInMode, int postType,
			int userMediaType, int userObjectIdx, String message, boolean includeFriends,
			boolean previewOnly, JSONObject extraInfo)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_SOCIAL_NETWORK_ID, checkInMode);
		values.put(COLUMN_POST_TYPE, postType);
		values.put(COLUMN_USER_MEDIA_TYPE, userMediaType);
		values.put(COLUMN_USER_OBJECT_IDX, userObjectIdx);
		values.put(COLUMN_POST_MESSAGE, TextUtils.isEmpty(message) ? "" : message);
		values.put(COLUMN_INCLUDE_FRIENDS, includeFriends);
		values.put(COLUMN_PREVIEW_ONLY, previewOnly);
		values.put(COLUMN_POST_EXTRA_INFO, extraInfo == null ? "" : extraInfo.toString());
		
		Uri result = context.getContentResolver().insert(CONTENT_URI, values);

		return result != null;
	}
}
