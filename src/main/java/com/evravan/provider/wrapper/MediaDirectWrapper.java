/*
 * Fetches media entries by ID from the remote "media_direct" interface and exposes them as an
 * in-memory cursor. The int[] and Integer[] overloads only box and wrap the IDs into an ArrayList,
 * then hand off to the list version. The list version sends the IDs under the "id" key with an RPC
 * GET through Wrapper.getResultDataJsonArray and turns each returned JSON object into one
 * MatrixCursor row. The columns come from the first object's keys, with an added leading _id
 * column.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.selnolix.cloud.ComigoCloudResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Source: 'media' table.
 */
public class MediaDirectWrapper {
	
	// Remote parameters.
	private static final String INTERFACE_NAME = "media_direct";
	private static final String PARAMS_MEDIA_INDICES = "id"; // to ask for
	
	public static Cursor getMediaEntries(Context ctx, int[] idArray) {
		Integer[] objIdArray = ArrayUtils.toObject(idArray);
		return getMediaEntries(ctx, objIdArray);
	}
	
	public static Cursor getMediaEntries(Context ctx, Integer[] idArray) {
		ArrayList<Integer> indicesList = new ArrayList<Integer>(Arrays.asList(idArray));
		return getMediaEntries(ctx, indicesList);
	}
	
	/**
	 * Returns null when the remote result is null or an empty array. If a JSONException occurs,
	 * the loop stops and the cursor is returned with only the rows added before it.
	 */
	public static Cursor getMediaEntries(Context ctx, ArrayList<Integer> indicesList) {
		MatrixCursor cur = null;
		
		// Prepare parameters.
		Bundle queryParamsBundle = new Bundle();
		queryParamsBundle.putIntegerArrayList(PARAMS_MEDIA_INDICES, indicesList);
		JSONArray resultDataJsonArr = Wrapper.getResultDataJsonArray(ctx, ComigoCloudResolver.RPC_METHOD_GET,
				INTERFACE_NAME, queryParamsBundle);
		
		if(resultDataJsonArr != null) {
			try {
			    for (int jsonIdx = 0; jsonIdx < resultDataJsonArr.length(); ++jsonIdx) {
			        JSONObject curJsonItem = resultDataJsonArr.getJSONObject(jsonIdx);

			        if(cur == null) {
			        	// 1st iteration: build the columns from the JSON keys.
			        	String[] keys = curJsonItem.names().join(",").replace("\"", "").split(",");
			        	// The array is one slot longer than the key list so that _id can come
			        	// first; keys ["name","year"] give columns ["_id","name","year"].
			        	String[] cols = new String[keys.length + 1];
			        	cols[0] = BaseColumns._ID; // cursor abstraction
			        	System.arraycopy(keys, 0, cols, 1, keys.length);
			        	
			        	cur = new MatrixCursor(cols);
			        }

			        MatrixCursor.RowBuilder curRow = cur.newRow();
			        // The _id value is the object's index in the JSON array, so rows get 0, 1, 2
			        // and so on.
			        curRow.add(jsonIdx); // cursor abstraction

			        @SuppressWarnings("unchecked") // known json library issue
			        Iterator<String> curJsonItemKeys = curJsonItem.keys();
			        // Each value is added after the _id in the order keys() yields it.
			        while(curJsonItemKeys.hasNext()) {
			        	String key = curJsonItemKeys.next();

			        	Object cur_json_object = curJsonItem.get(key);

			        	curRow.add(cur_json_object);
			        }
			    }

			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return cur;
	}
}
