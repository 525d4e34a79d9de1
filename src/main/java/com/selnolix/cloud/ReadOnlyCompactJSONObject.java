/*
 * Stores one JSON record as a values array plus a name-to-position map, and answers JSONObject
 * lookups by turning each name into an array index. The strict getters index through the map
 * directly, while has, isNull and the opt getters avoid throwing on unknown names, the opt getters
 * and isNull by way of optIndex. Every mutator, plus names and toJSONArray, throws
 * UnsupportedOperationException. keys and length are answered from the map, so the map should hold
 * only names the array can serve.
 */
package com.selnolix.cloud;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple wrapper over JSON object that reduces the size of a JSON object by
 * translating the keys to indices in view of a single template. This is useful
 * in cases where you have a JSON feed with short records (2-5 keys) that may
 * overall occupy a lot of space in memory.
 */
public class ReadOnlyCompactJSONObject extends JSONObject {
    /**
     * Positional values: index i holds the value of whichever name the map sends to i.
     */
    private JSONArray mValsArray;
    /**
     * Name to array position; for example {"id":0,"name":1} with values [7,"x"] makes getInt("id")
     * return 7.
     */
    private Map<String, Integer> mKeyIndices;

    /**
     * Keeps both references as given without copying, so later changes to the map or the array are
     * seen by this object.
     */
    public ReadOnlyCompactJSONObject(Map<String, Integer> keyIndices, JSONArray values) {
        mKeyIndices = keyIndices;
        mValsArray = values;
    }

    @Override
    public Object get(String name) throws JSONException {
        // A name missing from the key map gives null from the map. Unboxing that null throws
        // NullPointerException rather than JSONException, for every getter here.
        return mValsArray.get(mKeyIndices.get(name));
    }

    @Override
    public boolean getBoolean(String name) throws JSONException {
        // Booleans are read as numbers: 1 gives true, and any other number, such as 0 or 2, gives
        // false.
        return (mValsArray.getInt(mKeyIndices.get(name)) == 1);
    }

    @Override
    public double getDouble(String name) throws JSONException {
        return mValsArray.getDouble(mKeyIndices.get(name));
    }

    @Override
    public int getInt(String name) throws JSONException {
        return mValsArray.getInt(mKeyIndices.get(name));
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        return mValsArray.getJSONArray(mKeyIndices.get(name));
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        return mValsArray.getJSONObject(mKeyIndices.get(name));
    }

    @Override
    public long getLong(String name) throws JSONException {
        return mValsArray.getLong(mKeyIndices.get(name));
    }

    @Override
    public String getString(String name) throws JSONException {
        return mValsArray.getString(mKeyIndices.get(name));
    }

    @Override
    public boolean has(String name) {
        // Answers from the map alone, so a name mapped past the end of the array still reports
        // true while get then throws.
        return mKeyIndices.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        // An unknown name becomes -1, which the array treats as absent, so isNull reports true
        // rather than throwing.
        return mValsArray.isNull(optIndex(name));
    }

    /**
     * This and every later mutator throw, keeping the object read-only after construction.
     */
    @Override
    public JSONObject accumulate(String name, Object value) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator keys() {
        // Iterates in the map's own order, which need not match array position order.
        return mKeyIndices.keySet().iterator();
    }

    @Override
    public int length() {
        return mKeyIndices.size();
    }

    @Override
    public JSONArray names() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object opt(String name) {
        return mValsArray.opt(optIndex(name));
    }

    @Override
    public boolean optBoolean(String name, boolean fallback) {
        return mValsArray.optBoolean(optIndex(name), fallback);
    }

    @Override
    public boolean optBoolean(String name) {
        return mValsArray.optBoolean(optIndex(name));
    }

    @Override
    public double optDouble(String name, double fallback) {
        return mValsArray.optDouble(optIndex(name), fallback);
    }

    @Override
    public double optDouble(String name) {
        return mValsArray.optDouble(optIndex(name));
    }

    @Override
    public int optInt(String name, int fallback) {
        return mValsArray.optInt(optIndex(name), fallback);
    }

    @Override
    public int optInt(String name) {
        return mValsArray.optInt(optIndex(name));
    }

    @Override
    public JSONArray optJSONArray(String name) {
        return mValsArray.optJSONArray(optIndex(name));
    }

    @Override
    public JSONObject optJSONObject(String name) {
        return mValsArray.optJSONObject(optIndex(name));
    }

    @Override
    public long optLong(String name, long fallback) {
        return mValsArray.optLong(optIndex(name), fallback);
    }

    @Override
    public long optLong(String name) {
        return mValsArray.optLong(optIndex(name));
    }

    @Override
    public String optString(String name, String fallback) {
        return mValsArray.optString(optIndex(name), fallback);
    }

    @Override
    public String optString(String name) {
        return mValsArray.optString(optIndex(name));
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject put(String name, double value) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject put(String name, long value) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject putOpt(String name, Object value) throws JSONException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONArray toJSONArray(JSONArray names) throws JSONException {
        throw new UnsupportedOperationException();
    }

    /** -1 for a name not in the key map, so the array's opt methods give the fallback. */
    private int optIndex(String name) {
        return mKeyIndices.containsKey(name) ? mKeyIndices.get(name) : -1;
    }

    @Override
    public String toString() {
        // Prints the bare values array without keys, e.g. [7,"x"] for the example above, so the
        // text does not parse back into an object with names.
        return mValsArray.toString();
    }

    @Override
    public String toString(int indentSpaces) throws JSONException {
        return mValsArray.toString(indentSpaces);
    }
}
