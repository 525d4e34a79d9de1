/*
 * Stand-in for the box's users service (IUsersActionsService), which adds, logs on and edits the
 * box's users. It works through UsersWrapper on the users table of the cloud stand-in, which must
 * be registered, so what it changes shows through UsersWrapper. Each regular user gets a password
 * of its own when added, which opens its session at log-on; a Facebook user's session opens with
 * its access token.
 */
package com.evravan.cloud.standin;

import android.content.ContentValues;
import android.content.Context;

import com.evravan.provider.wrapper.UsersWrapper;
import com.selnolix.provider.structs.UserInfo;
import com.selnolix.users.utils.IUsersActionsService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UsersServiceStandIn implements IUsersActionsService {

    private final Context mContext;
    /** Passwords of the regular users added here, by uid. */
    private final Map<Integer, String> mPasswords = new ConcurrentHashMap<>();

    public UsersServiceStandIn(Context context) {
        mContext = context;
    }

    @Override
    public int switchUser(int uid) {
        UserInfo user = UsersWrapper.getUserInfo(mContext, uid);
        if (user == null) {
            return -1;
        }
        String password = mPasswords.get(uid);
        return password != null
                ? UsersWrapper.logOnUser(mContext, uid, UsersWrapper.USER_ACCOUNT_TYPE_COMIGO, password, false)
                : UsersWrapper.logOnUser(mContext, uid, UsersWrapper.USER_ACCOUNT_TYPE_FACEBOOK, user.getFacbookToken(), false);
    }

    @Override
    public boolean changeFacebookToken(int uid, String token) {
        return UsersWrapper.changeUserFacebookToken(mContext, uid, token);
    }

    @Override
    public int addFacebookUser(String facebookId, String token) {
        int uid = UsersWrapper.addUser(mContext, facebookId, token);
        ContentValues values = new ContentValues();
        values.put("fb_id", facebookId);
        mContext.getContentResolver().update(UsersWrapper.CONTENT_URI, values, "id = ?", new String[] {String.valueOf(uid)});
        return uid;
    }

    @Override
    public int addRegularUser(String username, String firstName, String lastName) {
        String password = UUID.randomUUID().toString();
        int uid = UsersWrapper.addUser(mContext, username, firstName, lastName, password);
        mPasswords.putIfAbsent(uid, password);
        return uid;
    }

    @Override
    public boolean changeUsername(int uid, String firstName, String lastName) {
        return UsersWrapper.changeUserName(mContext, uid, firstName, lastName);
    }

    @Override
    public boolean changePinCode(int uid, String pinCode) {
        return UsersWrapper.changePinCode(mContext, uid, pinCode);
    }
}
