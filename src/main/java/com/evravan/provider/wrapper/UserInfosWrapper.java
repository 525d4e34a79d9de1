/*
 * Fetches profile data for a list of user ids from the remote user_infos interface and maps each
 * returned JSON object to a Friend. The int[] overload boxes the ids and delegates to the
 * Integer[] overload. That overload sends the ids as an integer list under other_uid, using
 * Wrapper.getResultDataJsonArray with the GET method. Results come back in reply order.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.os.Bundle;

import com.selnolix.cloud.ComigoCloudResolver;
import com.selnolix.provider.structs.Friend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfosWrapper {

    private final static String INTERFACE_NAME = "user_infos";

    private final static String PARAMS_OTHER_UIDS = "other_uid";

    private final static String KEY_ID = "id";
    private final static String KEY_NAME = "name";
    private final static String KEY_FIRST_NAME = "first_name";
    private final static String KEY_LAST_NAME = "last_name";
    private final static String KEY_PICTURE = "picture";
    private final static String KEY_PICTURE_MEDIUM = "picture_medium";
    private final static String KEY_PICTURE_SMALL = "picture_small";

    /**
     * Gets a user info {@link Friend} for each uid specified in the uids list
     * @param uids list of uids to acquire a user info for
     * @return An array of {@link Friend} objects matching each uid in {@code uids} a user info was found in the server
     */
    public static Friend[] getFriendsOfFriend(Context context, int[] uids) {

        // Boxed because the ids are passed on as Integer values; a null uids array throws on
        // .length.
        Integer[] newUids = new Integer[uids.length];
        for (int i = 0; i < uids.length; i++) {
            newUids[i] = uids[i];
        }

        return getFriendsOfFriend(context, newUids);
    }

    public static Friend[] getFriendsOfFriend(Context context, Integer[] uids) {

        List<Friend> friendsOfFriendList = new ArrayList<Friend>();

        Bundle params = new Bundle();
        // Arrays.asList is copied into an ArrayList because putIntegerArrayList takes an
        // ArrayList.
        params.putIntegerArrayList(PARAMS_OTHER_UIDS, new ArrayList<Integer>(Arrays.asList(uids)));
        JSONArray dataBaseArr = Wrapper.getResultDataJsonArray(context, ComigoCloudResolver.RPC_METHOD_GET, INTERFACE_NAME, params);
        if (dataBaseArr != null) {
            try {
                int length = dataBaseArr.length();
                // A missing key or wrong type throws JSONException and ends the loop. Friends
                // parsed before the failure are still returned: if the third object lacks
                // picture_small, two are returned.
                for (int i = 0; i < length; i++) {
                    JSONObject obj = dataBaseArr.getJSONObject(i);
                    Friend friend = new Friend();
                    friend.comigoUid = obj.getInt(KEY_ID);
                    friend.name = obj.getString(KEY_NAME);
                    friend.firstName = obj.getString(KEY_FIRST_NAME);
                    friend.lastName = obj.getString(KEY_LAST_NAME);
                    friend.thumbnail = obj.getString(KEY_PICTURE);
                    friend.thumbnailMedium = obj.getString(KEY_PICTURE_MEDIUM);
                    friend.thumbnailSmall = obj.getString(KEY_PICTURE_SMALL);
                    friendsOfFriendList.add(friend);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The array is empty when the reply was null or the first object failed to parse.
        Friend[] friendsOfFriend = new Friend[friendsOfFriendList.size()];
        friendsOfFriendList.toArray(friendsOfFriend);
        return friendsOfFriend;
    }
}
