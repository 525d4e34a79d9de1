/*
 * Turns a JSON array, given either as text or as a JSONArray, into a String array. The text form
 * parses and then delegates; both forms return null rather than an empty array.
 */
package com.selnolix.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonUtils {
    public static String[] parseStringsFromJsonArrayString(String s) {
        try {
            return parseStringsFromJsonArrayString(new JSONArray(s));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String[] parseStringsFromJsonArrayString(JSONArray jsonArr) {
        List<String> strList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                String v = jsonArr.getString(i);
                if (v != null) {
                    strList.add(v);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty input array, or one that fails on its first element, returns null.
        return strList.isEmpty() ? null : strList.toArray(new String[strList.size()]);
    }

    private JsonUtils() {
    }
}
