package com.selnolix.users.utils;

import android.os.RemoteException;

/**
 * The box's users service, handed in by the caller of {@link UserLoginController} and
 * {@link UserSettingsDialogs}.
 */
public interface IUsersActionsService {

    /** Logs the user on; 0 on success. */
    int switchUser(int uid) throws RemoteException;

    boolean changeFacebookToken(int uid, String token) throws RemoteException;

    /** Returns the new user's id, -1 on failure. */
    int addFacebookUser(String facebookId, String token) throws RemoteException;

    /** Returns the new user's id, -1 on failure. */
    int addRegularUser(String username, String firstName, String lastName) throws RemoteException;

    boolean changeUsername(int uid, String firstName, String lastName) throws RemoteException;

    /** A null pin code removes the PIN. */
    boolean changePinCode(int uid, String pinCode) throws RemoteException;
}
