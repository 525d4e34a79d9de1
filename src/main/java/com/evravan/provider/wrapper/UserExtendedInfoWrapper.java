/*
 * Builds a SocialFriend for the user by copying identity fields from the passed friend record and
 * adding status, status time and cover image from the extended-info table. Only the first row of
 * that table is read.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.SocialFriend;

public class UserExtendedInfoWrapper {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evravan.cloud/user_extended_info");

    public static final String COLUMN_USER_INFO_ID = "id";
    public static final String COLUMN_STATUS_UPDATE = "status_update";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COVER_IMAGE = "cover_image";
    public static final String COLUMN_STATUS = "status";

    public static SocialFriend getExtendedUserData(Context context, ComigoFriend onlineUserInfo) {
        // No selection is given, so the whole table is queried and only its first row is used.
        Cursor onlineUserCursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        SocialFriend onlineUser = null;
        if (onlineUserCursor != null) {
            if (onlineUserCursor.moveToFirst()) {
                // Returns null when the cursor is null or empty. When a row exists, onlineUserInfo
                // must be non-null because its fields are read.
                onlineUser = new SocialFriend();

                onlineUser.firstName = onlineUserInfo.firstName;
                onlineUser.comigoUid = onlineUserInfo.comigoUid;
                onlineUser.thumbnailSmall = onlineUserInfo.thumbnailSmall;
                onlineUser.thumbnailMedium = onlineUserInfo.thumbnailMedium;
                onlineUser.thumbnail = onlineUserInfo.thumbnail;
                // The record's fbId becomes the socialId.
                onlineUser.socialId = onlineUserInfo.fbId;
                onlineUser.name = onlineUserInfo.name;
                onlineUser.lastName = onlineUserInfo.lastName;
                onlineUser.globalState = onlineUserInfo.globalState;

                // These columns are looked up by name with no -1 check, so the table must contain
                // them.
                onlineUser.status = onlineUserCursor.getString(onlineUserCursor.getColumnIndex(COLUMN_STATUS));
                onlineUser.statusUpdateAt = onlineUserCursor.getLong(onlineUserCursor.getColumnIndex(COLUMN_STATUS_UPDATE));
                onlineUser.coverImage = onlineUserCursor.getString(onlineUserCursor.getColumnIndex(COLUMN_COVER_IMAGE));
            }
            onlineUserCursor.close();
        }
        return onlineUser;
    }
}
