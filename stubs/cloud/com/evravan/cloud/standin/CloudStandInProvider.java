/*
 * Stand-in for the box's cloud app, which serves content://com.evravan.cloud. Its rows live in an
 * in-memory SQLite database made from schema.sql beside this file and hold only what the run puts
 * in. query/insert/update/delete run the callers' selections with their arguments, with "__me__"
 * standing for the user of the open session; writes notify the path and the join paths over it,
 * and the sticky broadcasts follow the logged-on users, their global state and the channel the
 * session user watches. call() answers the RPC interfaces from the same tables.
 *
 * Register it where a run needs it:
 *     Robolectric.setupContentProvider(CloudStandInProvider.class, CloudStandInProvider.AUTHORITY);
 */
package com.evravan.cloud.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evravan.provider.wrapper.UsersWrapper;
import com.selnolix.provider.structs.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandInProvider extends ContentProvider {

    public static final String AUTHORITY = "com.evravan.cloud";

    private static final int RET_INVALID_PARAMS = -103;
    private static final int RET_INVALID_CREDENTIALS = -51;

    private SQLiteDatabase mDb;
    /** Each join path's FROM clause, taken from its view. */
    private final Map<String, String> mJoins = new HashMap<>();
    /** Passwords given with new users (the one field of the "__extra" query parameter), by username. */
    private final Map<String, String> mPasswords = new HashMap<>();
    /** Uid of the user whose session is open, or null. */
    private volatile Integer mMe;
    private String mSentUsers = "[]";
    private int mSentGlobalState;
    private int mSentChannel = -1;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        try (InputStream in = getClass().getResourceAsStream("schema.sql")) {
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                mDb.execSQL(statement);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (Cursor c = mDb.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'view'", null)) {
            while (c.moveToNext()) {
                mJoins.put(c.getString(0), c.getString(1).substring(c.getString(1).indexOf(" FROM ") + 6));
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPathSegments().get(0);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(mJoins.containsKey(path) ? mJoins.get(path).replace("__me__", String.valueOf(mMe)) : path);
        if (selection != null) {
            // The session user's history answers under its own name, user_view_history_<uid>, too.
            selection = selection.replace("user_view_history_" + mMe + ".", "user_view_history.");
        }
        String sql = builder.buildQuery(projection, selection, uri.getQueryParameter("__group_by"),
                uri.getQueryParameter("__having"), sortOrder, uri.getQueryParameter("__limit"));
        Cursor c = mDb.rawQuery(sql, withMe(selectionArgs));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        String extra = uri.getQueryParameter("__extra");
        if (extra != null) {
            try {
                JSONObject password = new JSONObject(extra);
                mPasswords.put(values.getAsString("username"), password.getString(password.keys().next()));
            } catch (JSONException e) {
                return null;
            }
        }
        if (table.equals("user_view_history") && !values.containsKey("user_id")) {
            // A view is written to the history of the user whose session is open.
            values.put("user_id", mMe);
        }
        long id = mDb.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        changed(table);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        int count = mDb.update(table, values, selection, withMe(selectionArgs));
        if (count > 0) {
            changed(table);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        int count = mDb.delete(table, selection, withMe(selectionArgs));
        if (count > 0) {
            changed(table);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        try {
            Object data = answer(arg, extras == null ? new Bundle() : extras);
            if (data instanceof Integer) {
                reply.putInt("__ret_code", (Integer) data);
            } else {
                reply.putInt("__ret_code", 0);
                reply.putString("__rpc_data", new JSONObject().put("__data", data).toString());
            }
        } catch (JSONException e) {
            reply.putInt("__ret_code", -1);
        }
        return reply;
    }

    /** A return code, or the "__data" value of a successful reply. */
    private Object answer(String name, Bundle params) throws JSONException {
        switch (name) {
            case UsersWrapper.CLOUD_SET_COMIGO_USER_SESSION:
                return openSession(params.getInt(UsersWrapper.CLOUD_USER_SESSION_PARAM_UID),
                        "SELECT username FROM users WHERE id = ?", null,
                        params.getString(UsersWrapper.CLOUD_USER_SESSION_PARAM_COMIGO_USER_PASSWD));
            case UsersWrapper.CLOUD_SET_FACEBOOK_SESSION:
                return openSession(params.getInt(UsersWrapper.CLOUD_USER_SESSION_PARAM_UID),
                        "SELECT 1 FROM users WHERE id = ? AND fb_access_token = ?",
                        params.getString(UsersWrapper.CLOUD_USER_SESSION_PARAM_FACEBOOK_TOKEN), null);
            case UsersWrapper.CLOUD_UNSET_USER_SESSION:
                mMe = null;
                changed("users");
                return 0;
            case "media_direct":
                return rows(select("SELECT * FROM media WHERE id IN (?)", params.getIntegerArrayList("id")));
            case "user_infos":
                return rows(select("SELECT * FROM user_infos WHERE id IN (?)", params.getIntegerArrayList("other_uid")));
            case "media_recommendations":
                JSONArray recommended = rows(mDb.rawQuery("SELECT recommended_media_id FROM media_recommendations"
                        + " WHERE media_id = ? AND media_source_type = ?", new String[] {
                        String.valueOf(params.getInt("media_id")), String.valueOf(params.getInt("media_source_type"))}));
                return new JSONArray().put(new JSONObject().put("recommended_medias", recommended.toString()));
            case "media_friend_ext_feedbacks":
                return rows(select("SELECT media_id, '[' || group_concat('\"' || fb_id || '\"') || ']' AS fans"
                        + " FROM media_friend_ext_feedbacks WHERE media_id IN (?) GROUP BY media_id",
                        params.getIntegerArrayList("media_ids")));
            case "online_media":
                return compact(select("SELECT * FROM online_media WHERE id IN (?)", params.getIntegerArrayList("ids")));
            case "online_media_feed/post_media_like":
                return write("online_media_feed", "UPDATE online_media_feed SET total_likes = total_likes + 1"
                        + " WHERE id = ?", params.getInt("online_media_feed_id"));
            case "online_media_feed/refresh_user_feed":
                changed("online_media_feed");
                return 0;
            case "ext_data_source/page_details":
                return rows(mDb.rawQuery("SELECT 0 AS __ret_code, name FROM page_details WHERE page_id = ?",
                        new String[] {params.getString("page_id")}));
            case "user_apps_notifications/clear_all_for_watchapp":
                write("user_apps_notifications", "DELETE FROM user_apps_notifications WHERE ? IN (0, application_id)",
                        params.getInt("watchapp_id"));
                return 0;
            case "user_apps_notifications/update_notifications":
                List<Integer> ids = params.getIntegerArrayList("id");
                for (int i = 0; i < ids.size(); i++) {
                    write("user_apps_notifications", "UPDATE user_apps_notifications SET was_read = ?, status = ?"
                            + " WHERE id = ?", params.getIntegerArrayList("was_read").get(i),
                            params.getIntegerArrayList("status").get(i), ids.get(i));
                }
                return 0;
            case "user_apps_notifications/delete_notifications":
                List<Integer> deleted = params.getIntegerArrayList("id");
                return write("user_apps_notifications", "DELETE FROM user_apps_notifications WHERE id IN "
                        + placeholders(deleted.size()), deleted.toArray());
            case "purchase/purchase_product":
                return new JSONObject().put("__res_code", -1).put("reciept_no", "")
                        .put("session_id", params.getString("session_id")).put("description", "not paid");
            default:
                return RET_INVALID_PARAMS;
        }
    }

    /** Opens the session of uid when its row matches the token or the password given at sign-up. */
    private Object openSession(int uid, String sql, String token, String password) {
        String[] args = token == null ? new String[] {String.valueOf(uid)} : new String[] {String.valueOf(uid), token};
        try (Cursor c = mDb.rawQuery(sql, args)) {
            if (!c.moveToFirst() || (token == null && !Objects.equals(mPasswords.get(c.getString(0)), password))) {
                return RET_INVALID_CREDENTIALS;
            }
        }
        mMe = uid;
        changed("users");
        return 0;
    }

    private int write(String table, String sql, Object... args) {
        SQLiteStatement statement = mDb.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
        }
        if (statement.executeUpdateDelete() == 0) {
            return RET_INVALID_PARAMS;
        }
        changed(table);
        return 0;
    }

    /** Runs sql with its "(?)" widened to one placeholder for each of values. */
    private Cursor select(String sql, List<Integer> values) {
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(values.get(i));
        }
        return mDb.rawQuery(sql.replace("(?)", placeholders(args.length)), args);
    }

    private static String placeholders(int count) {
        return "(" + TextUtils.join(",", Collections.nCopies(count, "?")) + ")";
    }

    private static JSONArray rows(Cursor c) throws JSONException {
        JSONArray rows = new JSONArray();
        while (c.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), value(c, i));
            }
            rows.put(row);
        }
        c.close();
        return rows;
    }

    /** The compact form: one "fields" list of names and a "values" list per row. */
    private static JSONObject compact(Cursor c) throws JSONException {
        JSONArray values = new JSONArray();
        while (c.moveToNext()) {
            JSONArray row = new JSONArray();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(value(c, i));
            }
            values.put(row);
        }
        JSONObject data = new JSONObject().put("fields", new JSONArray(c.getColumnNames())).put("values", values);
        c.close();
        return data;
    }

    private static Object value(Cursor c, int i) {
        switch (c.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return c.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return c.getDouble(i);
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            default:
                return c.getString(i);
        }
    }

    private String[] withMe(String[] args) {
        if (args != null && mMe != null) {
            args = args.clone();
            for (int i = 0; i < args.length; i++) {
                if ("__me__".equals(args[i])) {
                    args[i] = String.valueOf(mMe);
                }
            }
        }
        return args;
    }

    /** Notifies the table's path and the join paths over it, then sends what the change altered. */
    private void changed(String table) {
        Uri base = Uri.parse("content://" + AUTHORITY);
        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(base, table), null);
        for (Map.Entry<String, String> join : mJoins.entrySet()) {
            // Robolectric tells observers of a path about every path that starts with it, so a notice of
            // media_join_user_view_hist_join would reach media_join's observers as a second change: it is not sent.
            if (join.getValue().matches("(?s).*\\b" + table + "\\b.*") && !join.getKey().startsWith("media_join_")) {
                getContext().getContentResolver().notifyChange(Uri.withAppendedPath(base, join.getKey()), null);
            }
        }
        sendStickyBroadcasts();
    }

    private void sendStickyBroadcasts() {
        ArrayList<UserInfo> users = new ArrayList<>();
        List<Integer> uids = new ArrayList<>();
        int globalState = 0;
        try (Cursor c = mDb.rawQuery("SELECT users.*, COALESCE(NULLIF(forced_global_state, -1), global_state, 0)"
                + " FROM users LEFT JOIN view_states ON user_id = users.id WHERE state = 1 ORDER BY users.id", null)) {
            while (c.moveToNext()) {
                users.add(UsersWrapper.getUserInfoFromCursor(c));
                uids.add(c.getInt(0));
                globalState = c.isFirst() ? c.getInt(c.getColumnCount() - 1) : globalState;
            }
        }
        if (!uids.toString().equals(mSentUsers)) {
            mSentUsers = uids.toString();
            getContext().sendStickyBroadcast(new Intent("com.evravan.intent.action.USER_CHANGE")
                    .putExtra("com.evravan.intent.extra.LOGGED_ON_USERS", users.toArray(new UserInfo[0])));
        }
        if (globalState != mSentGlobalState) {
            mSentGlobalState = globalState;
            UsersWrapper.sendGlobalStateBroadcast(getContext(), globalState);
        }
        int channel = -1;
        try (Cursor c = mDb.rawQuery("SELECT view_state_idx FROM view_states WHERE user_id = ? AND view_state = 2",
                new String[] {String.valueOf(mMe)})) {
            channel = c.moveToFirst() ? c.getInt(0) : channel;
        }
        if (channel != mSentChannel) {
            mSentChannel = channel;
            getContext().sendStickyBroadcast(new Intent("com.evravan.videomanager.ACTION_DEFAULT_CHANNEL_CHANGED")
                    .putExtra("com.evravan.videomanager.EXTRA_CHANNEL_ID", channel));
        }
    }
}
