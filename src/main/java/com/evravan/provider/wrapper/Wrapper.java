/*
 * Calls a remote procedure through ComigoCloudResolver and turns the returned Bundle into JSON.
 * The Bundle's "__rpc_data" string is parsed only when "__ret_code" equals RET_CODE_OK. Its
 * "__data" member is then returned as an array or an object, or, for compact results, expanded
 * into one ReadOnlyCompactJSONObject per row. Failures at each step are logged or printed and
 * reported as null rather than thrown, so callers must check for null. The class also holds
 * query-parameter names and the provider authority that the other wrappers build their URIs on.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selnolix.cloud.ComigoCloudResolver;
import com.selnolix.cloud.ReadOnlyCompactJSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wrapper {
	
	public static final String PARAM_CURRENT_USER = "__me__";

	public static final String CLOUD_PROVIDER = "content://com.evravan.cloud";
	
	public static final String QPARAM_GROUP_BY_CLAUSE = "__group_by";
	public static final String QPARAM_HAVING_CLAUSE = "__having";
	public static final String QPARAM_LIMIT_CLAUSE = "__limit";
	
	private static final String DATA_KEY = "__data";
	
	
	private static final String COMPACT_JSON_FIELDS_KEY = "fields";
	private static final String COMPACT_JSON_VALS_KEY = "values";
	
	
	private static final String TAG = "Wrapper.RpcParser";

	private static JSONObject getResultBaseDataJsonObject(Context context, String method, String interfaceName, Bundle params) {
		ComigoCloudResolver resolver = new ComigoCloudResolver(context);
		Bundle retBundle = resolver.call(method, interfaceName, params);
		return getResultBaseDataJsonObject(retBundle);
	}
	
	/**
	 * Returns null when the bundle is null, the return code is not RET_CODE_OK, or __rpc_data does
	 * not parse as a JSON object.
	 */
	private static JSONObject getResultBaseDataJsonObject(Bundle retBundle) {
		if (retBundle != null
				&& retBundle.getInt("__ret_code") == ComigoCloudResolver.RET_CODE_OK) {
			try {
				JSONObject resultJsonObject = new JSONObject(
						retBundle.getString("__rpc_data"));
				return resultJsonObject;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.w(TAG, "getResultDataBaseJsonObject(); returned code != 0");
			}
		}
		
		return null;
	}
	
	public static JSONArray getResultDataJsonArray(Context context, String method, String interfaceName, Bundle params) {
		JSONObject baseDataJsonObject = getResultBaseDataJsonObject(context, method, interfaceName, params);
		if (baseDataJsonObject != null) {
			try {
				JSONArray dataJsonArray = baseDataJsonObject.getJSONArray(DATA_KEY);
				// An empty __data array is reported as null, the same as a failed call, so callers
				// cannot tell an empty result from an error.
				if (dataJsonArray.length() > 0) {
					return dataJsonArray;
				}
				
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "getResultDataJsonArray(); __data JSONArray is empty! method=" + method + ", interfaceName=" + interfaceName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static JSONObject getResultDataJsonObject(Context context, String method, String interfaceName, Bundle params) {
		JSONObject baseDataJsonObject = getResultBaseDataJsonObject(context, method, interfaceName, params);
		if (baseDataJsonObject != null) {
			try {
				// getJSONObject throws when __data is missing or is not an object, which ends in
				// null here.
				JSONObject dataJsonArray = baseDataJsonObject.getJSONObject(DATA_KEY);
				return dataJsonArray;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Parses compact JSON data (a "fields" name array plus "values" row arrays) into row objects.
	 * Returns null when the call fails or either array is empty.
	 */
	public static List<ReadOnlyCompactJSONObject> getRpcResultFromCompactJson(Context context, String method, String interfaceName, Bundle params) {
		JSONObject dataJsonObj = getResultDataJsonObject(context, method, interfaceName, params);
        List<ReadOnlyCompactJSONObject> retList = new LinkedList<ReadOnlyCompactJSONObject>();

		if (dataJsonObj != null) {
			try {
				JSONArray fieldsJsonArr = dataJsonObj.getJSONArray(COMPACT_JSON_FIELDS_KEY);
	            if (fieldsJsonArr == null || fieldsJsonArr.length() == 0) {
	            	Log.e(TAG, "getRpcResultFromCompactJson(): fields JSONArray is empty!");
	                return null;
	            }
	
	            // Maps each field name to its column position, e.g. fields ["id","title"] gives id
	            // to 0 and title to 1; a duplicated name keeps its last index. This one map is
	            // shared by every row object.
	            Map<String, Integer> fieldIndicesMap = new HashMap<String, Integer>();
	            for (int i = 0; i < fieldsJsonArr.length(); i++) {
	                final String fieldName = fieldsJsonArr.getString(i);
	                fieldIndicesMap.put(fieldName, i);
	            }
	            
	            JSONArray valuesJsonArr = dataJsonObj.getJSONArray(COMPACT_JSON_VALS_KEY);
	            if (valuesJsonArr == null || valuesJsonArr.length() == 0) {
	            	Log.e(TAG, "getRpcResultFromCompactJson(): values JSONArray is empty!");
	                return null;
	            }
	
	            // Any row that is not a JSON array throws, and the catch discards the rows already
	            // built, returning null instead of a partial list.
	            for (int i = 0; i < valuesJsonArr.length(); i++) {
	                JSONArray rowJsonArr = valuesJsonArr.getJSONArray(i);
	
	                retList.add(new ReadOnlyCompactJSONObject(fieldIndicesMap, rowJsonArr));
	            }
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		
		return retList;
	}

}
