/*
 * Asks the cloud RPC interface media_recommendations, through Wrapper.getResultDataJsonArray, for
 * recommendation type 1 for one media id and source type. It returns the recommended media ids as
 * an Integer array. The result is never null: a null response or a null recommended_medias value
 * gives an empty array.
 */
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
import org.json.JSONObject;

public class MediaRecommendationsWrapper {
    private static final String TAG = MediaRecommendationsWrapper.class.getSimpleName();

    private static final String INTERFACE_NAME = "media_recommendations";

    // INPUT
    private static final String PARAMS_RECOMMENDATIONS_TYPE = "recommendation_type";
    private static final String PARAMS_MEDIA_ID = "media_id";
    private static final String PARAMS_MEDIA_SOURCE_TYPE = "media_source_type";

    // OUTPUT
    private static final String KEYS_RECOMMENDED_MEDIAS = "recommended_medias";
    private static final String KEYS_RECOMMENDED_MEDIA_ID = "recommended_media_id";

    public static Integer[] getRecommendedMediaIndices(Context context, int idx, int sourceType) {

        List<Integer> recommendedIndicesList = new ArrayList<Integer>();

        Bundle params = new Bundle();
        // The recommendation type is fixed at 1; only the media id and the source type vary per
        // call.
        params.putInt(PARAMS_MEDIA_SOURCE_TYPE, sourceType);
        params.putInt(PARAMS_RECOMMENDATIONS_TYPE, 1);
        params.putInt(PARAMS_MEDIA_ID, idx);

        JSONArray baseJsonArr = Wrapper
                        .getResultDataJsonArray(context, ComigoCloudResolver.RPC_METHOD_GET, INTERFACE_NAME, params);

        if (baseJsonArr != null) {
            try {
                JSONObject baseObj = baseJsonArr.getJSONObject(0);
                // recommended_medias arrives as text that holds a JSON array, so it is read as a
                // string and parsed again below. A value of "null" in any letter case is treated
                // as no recommendations.
                String recommendedRaw = baseObj.getString(KEYS_RECOMMENDED_MEDIAS);

                if (!TextUtils.isEmpty(recommendedRaw) && !recommendedRaw.equalsIgnoreCase("null")) {
                    JSONArray recommendedJsonArr = new JSONArray(recommendedRaw);
                    for (int i = 0; i < recommendedJsonArr.length(); i++) {
                        JSONObject currObj = recommendedJsonArr.getJSONObject(i);
                        int rocommendedMediaId = currObj.getInt(KEYS_RECOMMENDED_MEDIA_ID);
                        recommendedIndicesList.add(rocommendedMediaId);
                    }
                } else {
                    if (Log.isLoggable("Rpc.MediaRecommend", Log.DEBUG)) {
                        Log.d(TAG, "getRecommendedMediaIndices(); \"" + KEYS_RECOMMENDED_MEDIAS + "\" value is null!");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Integer[] recommendedIndices = new Integer[recommendedIndicesList.size()];
        recommendedIndicesList.toArray(recommendedIndices);
        return recommendedIndices;
    }
}
