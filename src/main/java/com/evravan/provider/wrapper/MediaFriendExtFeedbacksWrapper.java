package com.evravan.provider.wrapper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.cloud.ComigoCloudResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Source: 'media_friend_ext_feedbacks' remote interface.
 */
public class MediaFriendExtFeedbacksWrapper extends Wrapper {
	
	// Static members.
	private static final String LOG_TAG = "media_friends_ext_log";
	private static final String TAG = MediaFriendExtFeedbacksWrapper.class.getSimpleName();
	
	// Remote parameters.
	public static final String INTERFACE_NAME = "media_friend_ext_feedbacks";
	private static final String KEYS_FANS = "fans";
	private static final String PARAMS_MEDIA_INDICES = "media_ids";

	/**
	 * Gets all the Facebook ids of friends that like the show.
	 * @param ctx A context to work in.
	 * @param mediaId The media ID.
	 * @return All the Facebook ids of friends that like the show.
	 */
	public static String[] getFacebookLikesIds(Context ctx, int mediaId) {
		String[] res = null;
		List<String> fansFacebookIndicesList = new ArrayList<String>(); 
		
		// A mediaId of zero or less skips the remote call entirely.
		if(mediaId > 0) {
			// Prepare parameters.
			ArrayList<Integer> mediaIndices = new ArrayList<Integer>(1);
			mediaIndices.add(mediaId);
			Bundle queryParamsBundle = new Bundle();
			queryParamsBundle.putIntegerArrayList(PARAMS_MEDIA_INDICES, mediaIndices);
			JSONArray resultDataJsonArr = getResultDataJsonArray(ctx, ComigoCloudResolver.RPC_METHOD_GET,
					INTERFACE_NAME, queryParamsBundle);
			
			// Only the first result object is read, matching the single requested ID.
			if(resultDataJsonArr != null && resultDataJsonArr.length() > 0) {
				String fansRaw;
				try {
					fansRaw = resultDataJsonArr.getJSONObject(0).getString(KEYS_FANS);
					// "fans" is a string that itself holds JSON array text. The literal text
					// "null" is treated the same as a missing value.
					if(!TextUtils.isEmpty(fansRaw) && 
							!fansRaw.equalsIgnoreCase("null")) {
						JSONArray fansArr = new JSONArray(fansRaw);
						for(int f = 0; f < fansArr.length(); ++f) {
							fansFacebookIndicesList.add(fansArr.getString(f));
						}
					}
					else if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
						Log.d(TAG, "getFacebookLikesIds(); \"" + KEYS_FANS + "\" value is null for mediaId=" +
								mediaId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The result is never null: a skipped call, an empty result or a parse error yields an
		// empty or partial array.
		res = new String[fansFacebookIndicesList.size()];
		fansFacebookIndicesList.toArray(res);
		
		return res;
	}
}
