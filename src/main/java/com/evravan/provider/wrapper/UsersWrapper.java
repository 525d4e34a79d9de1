/*
 * Wraps the users content provider at CONTENT_URI and two sticky broadcasts in static helpers.
 * Reads of the logged-on set go through the sticky USER_CHANGE intent, whose LOGGED_ON_USERS extra
 * holds UserInfo parcelables. getLoggedInUsers then fills in those uids from the provider and
 * attaches each user's server ViewState. All provider updates pass through the ContentValues
 * overload of innerUpdateUser, which adds companion flag columns before updating the row that
 * matches the uid. Logging on opens a cloud session first and only then marks the row, while
 * logging off marks the row first and then closes the session.
 */
package com.evravan.provider.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.cloud.ComigoCloudResolver;
import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.UserInfo;
import com.selnolix.provider.structs.ViewState;
import com.selnolix.sdk.R;
import com.evravan.util.ContentProviderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer wrapper methods to access <code>Users</code> content provider
 *
 */
public class UsersWrapper {

    private final static String TAG = "UsersWrapper";

    /**
     * INVALID_USER_ID is the value getUidByUsername and addUserInner return when no row matches.
     * It has the same value, -1, as NO_LOGGED_ON_USER, so the two cannot be told apart by value.
     */
    public final static int INVALID_USER_ID                 = -1;
    public final static int NO_LOGGED_ON_USER               = -1;
    
    /**
     * These are the values written to COLUMN_STATE: addUserInner and logOffUser write
     * STATE_LOGGED_OFF, and logOnUser writes STATE_LOGGED_ON.
     */
    public final static int STATE_LOGGED_OFF                = 0;
    public final static int STATE_LOGGED_ON                 = 1;

    /**
     * New rows get this value in COLUMN_GLOBAL_STATE. innerUpdateUser also writes it whenever an
     * update sets COLUMN_STATE without a global state.
     */
    public final static int GLOBAL_STATE_DEFAULT            = -1;

    /**
     * Every query, insert, update and delete in this class targets this one table URI; only the
     * insert for USER_ACCOUNT_TYPE_COMIGO adds a query parameter to it.
     */
    public static final Uri CONTENT_URI                     = Uri.parse("content://com.evravan.cloud/users");

    public final static String COLUMN_USERNAME              = "username";
    public final static String COLUMN_NAME_FIRST            = "first_name";
    public final static String COLUMN_NAME_LAST             = "last_name";
    public final static String COLUMN_NAME                  = "name";
    public final static String COLUMN_THUMBNAIL             = "picture";
    public final static String COLUMN_THUMBNAIL_SMALL       = "picture_small";
    public final static String COLUMN_THUMBNAIL_MEDIUM      = "picture_medium";
    public final static String COLUMN_USER_ID               = "id";
    public final static String COLUMN_FB_ID               	= "fb_id";
	public final static String COLUMN_FB_AUTH               = "fb_access_token";
	public final static String COLUMN_FB_AUTH_INVALID       = "fb_access_token_invalid";
	/**
	 * COLUMN_FB_AUTH_SET and COLUMN_PIN_CODE_SET are filled by innerUpdateUser, which sets them to
	 * true whenever the matching value column is part of an update.
	 */
	public final static String COLUMN_FB_AUTH_SET           = "fb_access_token_set";
    public final static String COLUMN_PIN_CODE              = "pin_code";
    public final static String COLUMN_PIN_CODE_SET          = "pin_code_set";
    public final static String COLUMN_INACTIVE              = "inactive";
    public final static String COLUMN_STATE                 = "state";
    /**
     * This is the per-user forced global state; GLOBAL_STATE_DEFAULT means none is forced.
     */
    public final static String COLUMN_GLOBAL_STATE 			= "forced_global_state";

    /**
     * COLUMN_FB_AUTH holds this value instead of null or empty: changeUserFacebookToken maps both
     * to it, and new USER_ACCOUNT_TYPE_COMIGO users get it on insert.
     */
    public final static String NO_FB_TOKEN                  = "__NO_TOKEN";

    public final static int    FB_AUTH_VALID                = 0;
    public final static int    FB_AUTH_INVALID              = 1;

    /**
     * The account type picks both the column layout of the insert in addUserInner and the cloud
     * command sent by openUserSession.
     */
    public final static int USER_ACCOUNT_TYPE_COMIGO        = 0;
    public final static int USER_ACCOUNT_TYPE_FACEBOOK      = 1;

    /**
     * remote cloud API for user sessions
     */

    public final static String CLOUD_SET_COMIGO_USER_SESSION = "set_comigo_session";
    /**
     * These command names are the second argument of the cloud resolver call; the parameter keys
     * below go into the Bundle passed with them.
     */
    public final static String CLOUD_SET_FACEBOOK_SESSION    = "set_fb_session";
    public final static String CLOUD_UNSET_USER_SESSION      = "unset_user_session";

    public final static String CLOUD_USER_SESSION_PARAM_COMIGO_REMEMBER  = "remember";
    public final static String CLOUD_USER_SESSION_PARAM_COMIGO_USER_NAME = "cmg_username";
    public final static String CLOUD_USER_SESSION_PARAM_COMIGO_USER_PASSWD = "cmg_passwd";
    public final static String CLOUD_USER_SESSION_PARAM_FACEBOOK_TOKEN    = "fb_tok";
    public final static String CLOUD_USER_SESSION_PARAM_UID              = "uid";

    /**
     * addUserInner uses this JSON key to put the password inside the '__extra' query parameter of
     * the insert URI, so the password never enters the ContentValues.
     */
    private final static String EXTRA_COMIGO_PASSWORD   = "comigo_password";

    /**
     * Returns null when any entry in the sticky broadcast is null. Otherwise it returns one
     * ComigoFriend per provider row whose uid matched, so uids without a row are dropped and the
     * length equals the cursor count, not the broadcast count. The result stays null only if the
     * query returns a null cursor.
     */
    public static ComigoFriend[] getLoggedInUsers(Context context) {
    	
    	// 1. get the logged on users from the sticky broadcast
    	//    make sure that every entry is valid

    	ComigoFriend[] friendArray = null;
    	Cursor c;
    	
    	// getUserInfoListAsArray returns an empty array, not null, when there is no sticky intent
    	// or no extra.
    	UserInfo[] uinfoArray = getUserInfoListAsArray(context);
    	if (uinfoArray != null) {
    		String [] uidArray = new String[uinfoArray.length];

    		for (int idx = 0; idx<uinfoArray.length; idx++) {
    			
    			if (uinfoArray[idx] == null) {
        	    	Log.d(TAG, "problems with the data returned by the ACTION_USER_CHANGE sticky broadcast");
        	    	return null;
    			}
    			
    			// The uids are turned into strings because they become the selection arguments of
    			// the IN selection built below.
    			uidArray[idx] = String.valueOf(uinfoArray[idx].getUid());
    		}
    		
    		// retrieve for more information
            c = context.getContentResolver().query(
                    CONTENT_URI,
                    null,
                    ContentProviderUtils.getInQuerySelection(COLUMN_USER_ID, uidArray.length, true),
                    uidArray,
                    null
            );
            
            // 2. build our ComigoFriend[] array to be returned
            if (c != null) {
            	// The array is sized from the cursor count and each friend is stored at its cursor
            	// position, so the order follows the provider rows, not the broadcast.
            	friendArray = new ComigoFriend[c.getCount()];

            	while (c.moveToNext()) {
                    String name = c.getString(c.getColumnIndex(COLUMN_NAME));
                    String fname = c.getString(c.getColumnIndex(COLUMN_NAME_FIRST));
                    String lname = c.getString(c.getColumnIndex(COLUMN_NAME_LAST));
                    String thumbnailUrl = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL));
                    String thumbnailUrlSmall = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_SMALL));
                    String thumbnailUrlMedium = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_MEDIUM));
                    String fbId = c.getString(c.getColumnIndex(COLUMN_FB_ID));
                    int uid = c.getInt(c.getColumnIndex(COLUMN_USER_ID));

                    ComigoFriend connectedUser = new ComigoFriend();
                    
                    connectedUser.name = name;
                    connectedUser.firstName = fname;
                    connectedUser.lastName = lname;
                    connectedUser.comigoUid = uid;
                    connectedUser.fbId = fbId;
                    connectedUser.thumbnail = thumbnailUrl;
                    connectedUser.thumbnailSmall = thumbnailUrlSmall;
                    connectedUser.thumbnailMedium = thumbnailUrlMedium;
                    
                    friendArray[c.getPosition()] = connectedUser;
                    
            		// Each row costs one extra lookup. A missing ViewState is only logged, and the
            		// friend is still returned without one.
            		ViewState server_viewstate = ViewStatesWrapper.getServerViewState(context, uid);
            		if (server_viewstate != null) {
            			Log.d(TAG, "getLoggedInUsers(); retrieved ViewState for uid=" + uid + "; viewState=" + server_viewstate);
            			connectedUser.setViewState(server_viewstate);
            		} else {
            			Log.e(TAG, "getLoggedInUsers(); failed to retrieve ViewState for uid=" + uid);
            		}
                    
            	}

            	c.close();
            }
    		
    	} else {
    		Log.d(TAG, "getLoggedInUser() has failed! - problems with the ACTION_USER_CHANGE sticky broadcast");
    		return null;
    	}
            
        if (friendArray == null) {
        	Log.d(TAG, "getLoggedInUser() has failed!");
        }
            
        return friendArray;
    }


    /**
     * Unlike getLoggedInUsers, this makes no provider query, and an absent broadcast gives an
     * empty array. The Integer boxing lets isUserLoggedIn search the result through Arrays.asList.
     */
    public static Integer[] getLoggedInUsersUids(Context context) {
		Integer [] uidArray;
    	UserInfo[] uinfoArray = getUserInfoListAsArray(context);
    	if (uinfoArray != null) {
    		uidArray = new Integer[uinfoArray.length];
    		for (int idx = 0; idx<uinfoArray.length; idx++) {
    			uidArray[idx] = uinfoArray[idx].getUid();
    		}
    	} else {
    		uidArray = new Integer[0];
    	}
    	
    	return uidArray;
    }

    /**
     * Reads one row by uid using the projection that getUserInfoFromCursor needs, and returns null
     * when no row matches. If several rows share the uid, only the first is used.
     */
    public static UserInfo getUserInfo(Context context, int uid) {
        UserInfo userInfo = null;
        Cursor c = context.getContentResolver().query(
                CONTENT_URI,
                new String[] {COLUMN_USER_ID, COLUMN_NAME_FIRST, COLUMN_NAME_LAST, COLUMN_THUMBNAIL, COLUMN_FB_ID, COLUMN_FB_AUTH, COLUMN_FB_AUTH_INVALID, COLUMN_PIN_CODE},
                COLUMN_USER_ID + "=?",
                new String[] {String.valueOf(uid)},
                null
        );

        if (c.moveToFirst())
        	userInfo = getUserInfoFromCursor(c);
        
    	c.close();

    	return userInfo;
    }

    /**
     * Uses the same projection as getUserInfo with no selection, so every row becomes a UserInfo.
     * A null cursor gives an empty list.
     */
    public static ArrayList<UserInfo> getAllDeviceUsersInfo(Context context) {

        ArrayList<UserInfo> usersArrayList = new ArrayList<UserInfo>();
        Cursor c = context.getContentResolver().query(
                CONTENT_URI,
                new String[] {COLUMN_USER_ID, COLUMN_NAME_FIRST, COLUMN_NAME_LAST, COLUMN_THUMBNAIL, COLUMN_FB_ID, COLUMN_FB_AUTH, COLUMN_FB_AUTH_INVALID, COLUMN_PIN_CODE},
                null,
                null,
                null
        );

        if (c != null) {
            while (c.moveToNext()) {
            	usersArrayList.add(getUserInfoFromCursor(c));
            }
            c.close();
        }

    	return usersArrayList;
    }

    /**
     * Reads the current row, so the cursor must already be positioned on a row and must include
     * all eight columns read here, as the projections of getUserInfo and getAllDeviceUsersInfo do.
     * The small and medium thumbnails are not read.
     */
    public static UserInfo getUserInfoFromCursor(Cursor c) {

        int uid = c.getInt(c.getColumnIndex(COLUMN_USER_ID));
        String fbAuthToken = c.getString(c.getColumnIndex(COLUMN_FB_AUTH));
        int fbAuthTokenInvalid = c.getInt(c.getColumnIndex(COLUMN_FB_AUTH_INVALID));
        String fname = c.getString(c.getColumnIndex(COLUMN_NAME_FIRST));
        String lname = c.getString(c.getColumnIndex(COLUMN_NAME_LAST));
        String thumbnailUrl = c.getString(c.getColumnIndex(COLUMN_THUMBNAIL));
        String fbID = c.getString(c.getColumnIndex(COLUMN_FB_ID));
        String pinCode = c.getString(c.getColumnIndex(COLUMN_PIN_CODE));

        return new UserInfo(uid, fname, lname, thumbnailUrl, fbID, fbAuthToken, fbAuthTokenInvalid, pinCode);
    }

    /**
     * Returns null for a null intent. The class loader is set on the extras before reading so the
     * UserInfo parcelables can be unmarshalled. The key is the one sendUserChangeBroadcast writes.
     */
    private static Parcelable[] getUserInfoAsParcelableArray(Intent intent) {
    	
    	if (intent == null)
    		return null;

    	Parcelable[] parcelArray;
    	
    	Bundle extras = intent.getExtras();
    	extras.setClassLoader(UserInfo.class.getClassLoader());
    	parcelArray = extras.getParcelableArray("com.evravan.intent.extra.LOGGED_ON_USERS");
    	
    	return parcelArray;
    }
    
	/**
	 * Registering a null receiver returns the current sticky USER_CHANGE intent without
	 * subscribing to it; with no sticky intent the result is an empty array.
	 */
	public static UserInfo[] getUserInfoListAsArray(Context context) {

		UserInfo[] userInfos;
	
        Intent intent = context.registerReceiver(null, new IntentFilter("com.evravan.intent.action.USER_CHANGE"));

        if (intent == null)
        	return new UserInfo[0];
        
        userInfos = getUserInfoListAsArray(intent);
        
        return userInfos;
	}

	/**
	 * Casts each parcelable to UserInfo and keeps the broadcast order; a missing extra gives an
	 * empty array.
	 */
	public static UserInfo[] getUserInfoListAsArray(Intent intent) {
	    	
    	Parcelable[] parcelArray;

    	parcelArray = getUserInfoAsParcelableArray(intent);
    	
    	if (parcelArray == null)
    		return new UserInfo[0];
    	
        UserInfo[] userInfos = new UserInfo[parcelArray.length];

        for (int i = 0; i<parcelArray.length; i++) {
        	userInfos[i] = (UserInfo) parcelArray[i];
        }
        
        return userInfos;

	}
    
    /**
     * List form of getUserInfoListAsArray: it reads the same sticky intent and returns an empty
     * list when nothing has been broadcast.
     */
    public static ArrayList<UserInfo> getUserInfoList(Context context) {

        Intent intent = context.registerReceiver(null, new IntentFilter("com.evravan.intent.action.USER_CHANGE"));

        if (intent == null)
        	return new ArrayList<UserInfo>();
        
        return getUserInfoList(intent);
    }

	public static ArrayList<UserInfo> getUserInfoList(Intent intent) {

		ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
    	
    	Parcelable[] parcelArray;

    	parcelArray = getUserInfoAsParcelableArray(intent);

        if (parcelArray == null)
        	return userInfos;

        for (Parcelable userInfo : parcelArray) {
        	userInfos.add((UserInfo)userInfo);
        }

        return userInfos;
	}

    /**
     * Retrieve the 'uid' for a given username/email
     *
     * @param context
     * @param username username/email to look for
     *
     * @return    uid if found, -1 ('INVALID_USER_ID') otherwise
     */
    public static int getUidByUsername(Context context, String username) {

        int uid = INVALID_USER_ID;

        Cursor c = context.getContentResolver().query(
                CONTENT_URI,
                null,
                COLUMN_USERNAME + "=?",
                new String[] {username},
                null
        );

        // Only the first matching row counts. addUserInner relies on this lookup both to refuse
        // duplicate usernames and to read back the uid of a row it has just inserted.
        if (c.moveToFirst()) {
            uid = c.getInt(c.getColumnIndex(COLUMN_USER_ID));
        }

        c.close();

        return uid;

    }
    /**
     * Works like getUidByUsername but matches COLUMN_NAME_FIRST; the parameter called username
     * holds the first name. When several users share that first name, the first row the provider
     * returns wins.
     */
    public static int getUidByFirstname(Context context, String username) {

        int uid = INVALID_USER_ID;

        Cursor c = context.getContentResolver().query(
                CONTENT_URI,
                null,
                COLUMN_NAME_FIRST + "=?",
                new String[] {username},
                null
        );

        if (c.moveToFirst()) {
            uid = c.getInt(c.getColumnIndex(COLUMN_USER_ID));
        }

        c.close();

        return uid;

    }

    /**
     * Membership is checked against the broadcast uids only, not against COLUMN_STATE in the
     * provider. The int uid is autoboxed to Integer, so contains compares by value.
     */
    public static boolean isUserLoggedIn(Context context, int uid) {

    	return Arrays.asList(getLoggedInUsersUids(context)).contains(uid);
    }

	/**
	 * Reads the sticky ACTION_GLOBAL_STATE_CHANGED intent that sendGlobalStateBroadcast writes. It
	 * returns 0 both when nothing has been broadcast and when the extra is missing, and 0 differs
	 * from GLOBAL_STATE_DEFAULT.
	 */
	public static int getLocalGlobalState(Context context) {

		int global_state = 0;

		Intent intent = context.registerReceiver(null, new IntentFilter("com.evravan.intent.action.ACTION_GLOBAL_STATE_CHANGED"));

		if (intent != null) 
			global_state = intent.getIntExtra("com.evravan.intent.action.EXTRA_NEW_GLOBAL_STATE", 0);

		return global_state;
	}

    /**
     * Returns -1, the same value as GLOBAL_STATE_DEFAULT, when the cursor is null or the uid has
     * no row.
     */
    public static int getForcedGlobalState(Context context, int uid) {

        int forcedGlobalState = -1;
        Cursor c = context.getContentResolver().query(
                CONTENT_URI,
                new String[] {COLUMN_USER_ID, COLUMN_GLOBAL_STATE},
                COLUMN_USER_ID + "=?",
                new String[] {String.valueOf(uid)},
                null
        );


        if (c != null) {

            if (c.moveToFirst()) {
                forcedGlobalState = c.getInt(c.getColumnIndex(COLUMN_GLOBAL_STATE));
            }

            c.close();
        }


        return forcedGlobalState;
    }

	/**
	 * The broadcast is sticky so that later getLocalGlobalState calls see the last value; each
	 * send replaces the previous sticky intent for this action.
	 */
	public static void sendGlobalStateBroadcast(Context context, int global_state) {

		Log.d(TAG, "sendGlobalStateBroadcast(); globalState=" + global_state);
		
		Intent global_state_changed = new Intent("com.evravan.intent.action.ACTION_GLOBAL_STATE_CHANGED");
		global_state_changed.putExtra("com.evravan.intent.action.EXTRA_NEW_GLOBAL_STATE", global_state);
		context.sendStickyBroadcast(global_state_changed);
	}

    /**
     * A null list is treated as empty. LOGGED_ON_UID carries the uid of the last list entry, or -1
     * when the list is empty; for example, users with uids 3 then 7 give 7. LOGGED_ON_USERS holds
     * the whole list, which getUserInfoAsParcelableArray reads back.
     */
    public static void sendUserChangeBroadcast(Context context, ArrayList<UserInfo> logged_on_users) {

    	// send the logged on users as a sticky broadcast

    	Intent userChangeIntent = new Intent("com.evravan.intent.action.USER_CHANGE");

    	if (logged_on_users == null)
    		logged_on_users = new ArrayList<UserInfo>();
    	
        userChangeIntent.putExtra("com.evravan.intent.extra.LOGGED_ON_UID", logged_on_users.size()>0 ? logged_on_users.get(logged_on_users.size()-1).getUid() : -1);

        UserInfo[] userInfoList = new UserInfo[logged_on_users.size()];
        logged_on_users.toArray(userInfoList);

        userChangeIntent.putExtra("com.evravan.intent.extra.LOGGED_ON_USERS", userInfoList);
        userChangeIntent.setExtrasClassLoader(UserInfo.class.getClassLoader());

        // Sent as a sticky ordered broadcast with no permission, result receiver or initial data,
        // so the sticky readers above can fetch the latest list at any time.
        context.sendStickyOrderedBroadcast(userChangeIntent, null, null, 0, null, null);
    }

	/**
	 * Removes both the USER_CHANGE sticky intent and a USER_CHANGE_SLIM sticky intent; afterwards
	 * the sticky readers above return empty results.
	 */
	public static void removeUserChangeBroadcast(Context context) {
    	// remove the user change sticky broadcasts

    	Intent userChangeIntent = new Intent("com.evravan.intent.action.USER_CHANGE");
    	Intent userChangeIntentSlim = new Intent("com.evravan.intent.action.USER_CHANGE_SLIM");
    	
    	context.removeStickyBroadcast(userChangeIntentSlim);
    	context.removeStickyBroadcast(userChangeIntent);

    }

    public static boolean changeUserFacebookToken(Context context, int uid, String fbauthToken) {
		Log.d(TAG, "changing facebook token for user " + uid);
		// A null or empty token is stored as NO_FB_TOKEN, and innerUpdateUser also sets
		// COLUMN_FB_AUTH_SET. The method returns true when at least one row changed.
		return innerUpdateUser(context, uid, COLUMN_FB_AUTH, fbauthToken == null || fbauthToken.isEmpty() ? UsersWrapper.NO_FB_TOKEN : fbauthToken) > 0;
    }

    public static boolean changePinCode(Context context, int uid, String pinCode) {
        // validate pin code - must be empty or composed of 4 digits e.g. "3243"
        if (!TextUtils.isEmpty(pinCode) && (!TextUtils.isDigitsOnly(pinCode) || pinCode.length() != 4))
        {
            // Rejects any non-empty value that is not exactly four digits, so "12a4" and "12345"
            // fail. Null or "" passes, is written as it is, and still marks COLUMN_PIN_CODE_SET.
            Log.e(TAG, "invalid pincode (should be exactly 4 digits");
            return false;
        }

        Log.d(TAG, "changing pincode for user #" + uid);
        return innerUpdateUser(context, uid, COLUMN_PIN_CODE, pinCode) > 0;
    }

    /**
     * Keeps COLUMN_NAME in step with the two parts through getName, so one update writes all three
     * columns.
     */
    public static boolean changeUserName(Context context, int uid, String firstName, String lastName) {
        Log.d(TAG, "changing name for user #" + uid);

        ContentValues update = new ContentValues();

        update.put(COLUMN_NAME_FIRST, firstName);
        update.put(COLUMN_NAME_LAST, lastName);
        update.put(COLUMN_NAME, getName(firstName, lastName));

        return innerUpdateUser(context, uid, update) > 0;
    }

    /**
     * Force the global state for a user and broadcast it on success.
     * @param context the application Context
     * @param uid the UID of the user to update
     * @param global_state the global state we're forcing the system to switch to (-1 for default)
     * @return true for success, false for failure
     */
    public static boolean setGlobalState(Context context, int uid, int global_state) {
        Log.d(TAG, "setting global state for user #" + uid + " to " + global_state);
        // The broadcast goes out only when a row was updated, so the sticky value is never set for
        // a uid with no row.
        boolean retVal = innerUpdateUser(context, uid, COLUMN_GLOBAL_STATE, global_state) > 0;
        
        if (retVal) {
        	sendGlobalStateBroadcast(context, global_state);
        }
        
        return retVal;
    }

    /**
     * The int and String overloads wrap one column in ContentValues and hand it to the
     * ContentValues overload, which is where every update in this class reaches the provider.
     */
    private static int innerUpdateUser(Context context, int uid, String columnName, int newVal) {
        ContentValues updateCV = new ContentValues();
        updateCV.put(columnName, newVal);

        return innerUpdateUser(context, uid, updateCV);
    }

    private static int innerUpdateUser(Context context, int uid, String columnName, String newVal) {
        ContentValues updateCV = new ContentValues();
        updateCV.put(columnName, newVal);

        return innerUpdateUser(context, uid, updateCV);
    }

    /**
     * Adds derived columns before the update: writing the token or the pin also sets its _SET
     * flag. Changing COLUMN_STATE without an explicit global state resets it to
     * GLOBAL_STATE_DEFAULT, so logOffUser clears any forced state while logOnUser keeps the one it
     * passes. The caller's ContentValues is modified in place, and the provider's updated-row
     * count is returned.
     */
    private static int innerUpdateUser(Context context, int uid, ContentValues update) {

    	if( update.containsKey(COLUMN_FB_AUTH) )
    		update.put(COLUMN_FB_AUTH_SET, true);

    	if( update.containsKey(COLUMN_PIN_CODE) )
    		update.put(COLUMN_PIN_CODE_SET, true);

    	if( update.containsKey(COLUMN_STATE) && !update.containsKey(UsersWrapper.COLUMN_GLOBAL_STATE) )
    		update.put(UsersWrapper.COLUMN_GLOBAL_STATE, GLOBAL_STATE_DEFAULT);

        return context.getContentResolver().update(
                CONTENT_URI,
                update,
                COLUMN_USER_ID + "=?",
                new String[]{String.valueOf(uid)}
        );
    }

    /**
     *
     * @param context
     * @param username
     * @param firstName
     * @param lastName
     * @param password
     * @return On success, the UID (unique user identifier) is returned;
     * if a user with that username already exists, its UID is returned.
     * Failure is indicated by -1. Requirements:<br/>
     * <ul>
     * <li>username must be filled</li>
     * <li>username must match the allowed username pattern</li>
     * <li>password can be empty</li>
     * <li>first and last names can be empty</li>
     * </ul>
     */
    public static int addUser(Context context, String username, String firstName, String lastName, String password) {

        // An empty username fails here without any provider call.
        if (username.length() == 0) {
            return -1;
        }

        // validate username
        Pattern userPattern = Pattern.compile(context.getString(R.string.username_allowed_regex));
        // The allowed pattern comes from an app string resource, and matches() requires the whole
        // username to fit it, not just part of it.
        Matcher matcher = userPattern.matcher(username);

        return matcher.matches() ? addUserInner(context, USER_ACCOUNT_TYPE_COMIGO, username, password, firstName, lastName) : -1;
    }

    /**
     * For this account type the Facebook id is stored as the username and the access token as
     * COLUMN_FB_AUTH; both must be non-empty.
     */
    public static int addUser(Context context, String fbId, String accessToken) {
        if (fbId.length() == 0 || accessToken.length() == 0) {
            return -1;
        }

        return addUserInner(context, USER_ACCOUNT_TYPE_FACEBOOK, fbId, accessToken, "", "");
    }

    /**
     * When the username already exists, its uid is returned unchanged, so repeated calls insert no
     * duplicates. After a successful insert the uid is looked up again by username, because insert
     * returns only a URI.
     */
    private static int addUserInner(Context context, int accountType, String username, String authToken, String firstName, String lastName) {
        // check if a user with this username already exists, avoid duplicates
        int uid = getUidByUsername(context, username);
        int retVal = -1; // no user

        Log.d(TAG, "Adding user " + firstName + " (" + uid + ")");

        // add only if not already in DB
        if (uid == INVALID_USER_ID) {
            ContentValues cv = new ContentValues();
            Uri uri = CONTENT_URI;

            cv.put(COLUMN_USERNAME, username);
            // Every new row starts logged off, with COLUMN_FB_AUTH_SET true and no forced global
            // state, whatever the account type.
            cv.put(COLUMN_STATE, STATE_LOGGED_OFF);
            cv.put(COLUMN_FB_AUTH_SET, true);
            cv.put(COLUMN_GLOBAL_STATE, GLOBAL_STATE_DEFAULT);

            switch (accountType)
            {
                case USER_ACCOUNT_TYPE_COMIGO:
                    cv.put(COLUMN_FB_AUTH, NO_FB_TOKEN);
                    cv.put(COLUMN_NAME, getName(firstName, lastName));
                    cv.put(COLUMN_NAME_FIRST, firstName);
                    cv.put(COLUMN_NAME_LAST, lastName);
                    // Default avatar for a new Comigo user
                    cv.put(COLUMN_THUMBNAIL, "http://cdn.eu.example/images/users/default_avatar.png");


                    // The password travels in a JSON object appended as the '__extra' query
                    // parameter of the insert URI, not as a column. A JSONException returns -1
                    // without inserting anything.
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put(EXTRA_COMIGO_PASSWORD, authToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return retVal;
                    }
                    uri = CONTENT_URI.buildUpon().appendQueryParameter("__extra",
                            jsonObj.toString()
                    ).build();
                    break;
                case USER_ACCOUNT_TYPE_FACEBOOK:
                    cv.put(COLUMN_FB_AUTH, authToken);
                    // No profile information yet
                    cv.put(COLUMN_NAME, "");
                    cv.put(COLUMN_NAME_FIRST, "");
                    cv.put(COLUMN_NAME_LAST, "");
                    cv.put(COLUMN_THUMBNAIL, "");
                    break;
                // Any other account type inserts only the common columns set above.
                default:
                    break;
            }

            Uri insertRes = context.getContentResolver().insert(uri, cv);
            // A null insert result means the insert failed and gives INVALID_USER_ID.
            if (insertRes != null) {
                uid = getUidByUsername(context, username);
            } else {
                uid = INVALID_USER_ID;
            }
        }

        return uid;
    }

    /**
     * Joins the names with a single space only when lastName is non-empty; for example, ("first",
     * "last") gives "first last" and ("first", "") gives "first".
     */
    private static String getName(String firstName, String lastName)
    {
    	if (!TextUtils.isEmpty(lastName))
    		return (firstName + " " + lastName);
    	else
    		return firstName;
    }

    
    /**
     * Delete a user given their UID
     *
     * @param context
     * @param uid UID of user to be deleted
     * @return true on success, false otherwise
     */
    public static boolean delUser(Context context, int uid) {

        Log.d(TAG, "Deleting user " +uid);

        // Only the provider row is removed; no broadcast or cloud session change happens here.
        int delRes = context.getContentResolver().delete(
                CONTENT_URI,
                UsersWrapper.COLUMN_USER_ID + "=?",
                new String[] {String.valueOf(uid)}
                );

        return delRes > 0;
    }


    /**
     * Open a user's session with the 'Cloud Service'.
     *
     * @param context
     * @param uid
     * @param userType
     * @param token
     * @return
     *    the cloud reply code: 0 on success, -1 if no code was returned
     */
    public static int openUserSession(Context context, int uid, int userType, String token) {

        Log.d(TAG, "Establishing session for user "+uid);

	    ComigoCloudResolver comigoResolver = new ComigoCloudResolver(context);
	    Bundle res = null;
    	String cmd = "";

    	Bundle call_paramz = new Bundle();
    	
    	// Both account types send the uid. USER_ACCOUNT_TYPE_COMIGO adds the password and a
    	// remember flag set to true, and the Facebook type sends the access token. Any other
    	// userType leaves cmd empty and the Bundle without parameters.
    	switch (userType) {

    	case USER_ACCOUNT_TYPE_COMIGO:

    		call_paramz.putString(CLOUD_USER_SESSION_PARAM_COMIGO_USER_PASSWD, token);
    		call_paramz.putBoolean(CLOUD_USER_SESSION_PARAM_COMIGO_REMEMBER, true);
    		call_paramz.putInt(CLOUD_USER_SESSION_PARAM_UID, uid);
    		cmd = CLOUD_SET_COMIGO_USER_SESSION;

    		break;

    	case USER_ACCOUNT_TYPE_FACEBOOK:

    		call_paramz.putString(CLOUD_USER_SESSION_PARAM_FACEBOOK_TOKEN, token);
    		call_paramz.putInt(CLOUD_USER_SESSION_PARAM_UID, uid);
    		cmd = CLOUD_SET_FACEBOOK_SESSION;

    		break;
    	}

    	res = comigoResolver.call(ComigoCloudResolver.RPC_METHOD_CTRL, cmd, call_paramz);

        // The reply code is read from '__ret_code', with -1 when the key is absent.
        return res.getInt("__ret_code", -1);
    }

    /**
     * Close the current user session with the 'Cloud Service'.
     *
     * @param context
     * @return
     *    the cloud reply code: 0 on success, -1 if no code was returned
     */
    public static int closeUserSession(Context context) {

    Log.d(TAG, "Closing user session");

	ComigoCloudResolver comigoResolver = new ComigoCloudResolver(context);
	Bundle res = null;

	// The call carries no uid and no parameters.
	res = comigoResolver.call(ComigoCloudResolver.RPC_METHOD_CTRL, CLOUD_UNSET_USER_SESSION, null);

    return res.getInt("__ret_code", -1);
}


    public static int logOnUser(Context context, int uid, int userType, String token, boolean inactive) {

        // Passes -1 as global_state, so the user logs on with GLOBAL_STATE_DEFAULT written to the
        // row.
        return logOnUser(context, uid, userType, token, -1, inactive);
    }


    /**
     * 'Log on' a user, i.e.:<br>
     * <ul>
     * <li>authenticate with the cloud</li>
     * <li>mark as 'on' in the db</li>
     * <li>sets the global state</li>
     * </ul>
     *
     * @param context
     * @param uid
     * @param global_state
     * @param inactive
     * @return 0 on success, -1 (or a negative update result) if the db update failed,
     * otherwise the cloud reply code
     */
    public static int logOnUser(Context context, int uid, int userType, String token, int global_state, boolean inactive) {
        Log.d(TAG, "Logging on user "+uid);

    	int retval;

    	// The row is touched only after the cloud returns RET_CODE_OK; any other reply code is
    	// returned as it is and the row is left unchanged.
    	if ((retval=openUserSession(context, uid, userType, token)) == ComigoCloudResolver.RET_CODE_OK) {
	    	ContentValues cv = new ContentValues();
	        cv.put(UsersWrapper.COLUMN_STATE, UsersWrapper.STATE_LOGGED_ON);
	        cv.put(UsersWrapper.COLUMN_INACTIVE, inactive);    	
	        // Putting the global state in explicitly stops innerUpdateUser from resetting it, even
	        // though COLUMN_STATE is present.
	        cv.put(UsersWrapper.COLUMN_GLOBAL_STATE, global_state);    	
	        int updateResult = innerUpdateUser(context,  uid, cv);
	        // An update of zero rows, for example an unknown uid, becomes -1, and the cloud
	        // session opened above is not closed here. A negative count is returned as it is.
	        if (updateResult <= 0) {
	        	if (updateResult == 0) {
	        		retval = -1;
	        	} else {
	        		retval = updateResult;
	        	}
	        }
    	}
    	return retval;
    }

    /**
     * The order is the reverse of logOnUser: the row is marked logged off and inactive first,
     * which also resets COLUMN_GLOBAL_STATE through innerUpdateUser. Only if a row changed is the
     * cloud session closed, and its reply code becomes the result.
     */
    public static int logOffUser(Context context, int uid) {

        Log.d(TAG, "Logging off user "+uid);

    	int retval;

    	ContentValues cv = new ContentValues();
        cv.put(UsersWrapper.COLUMN_STATE, UsersWrapper.STATE_LOGGED_OFF);
        cv.put(UsersWrapper.COLUMN_INACTIVE, true);
        
        retval = innerUpdateUser(context,  uid, cv);

        if (retval <= 0) {

        	// With no matching row the result is -1 and the cloud session is not touched.
        	if (retval == 0) {
        		retval = -1;
        	}

        } else {

        	retval = closeUserSession(context);
        }

        return retval;
    }

    /**
     * Changes only COLUMN_INACTIVE. The global state stays as it is, because COLUMN_STATE is not
     * in the update, so innerUpdateUser adds no reset.
     */
    public static boolean updateInactiveState(Context context, int uid, boolean inactive_state) {
        Log.d(TAG, "Updating user "+uid + "'s inactive state to " + inactive_state);

        ContentValues cv = new ContentValues();
    	cv.put(UsersWrapper.COLUMN_INACTIVE, inactive_state);

        return innerUpdateUser(context,  uid, cv)>0;
    }
}
