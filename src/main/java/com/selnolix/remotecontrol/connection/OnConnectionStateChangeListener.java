/*
 * Callbacks for connection state, user and logon changes; ConnectionManager implements them and
 * relays each call to its listeners.
 */
package com.selnolix.remotecontrol.connection;

import com.selnolix.remotecontrol.connection.ConnectionHandler.ConnectionState;

public interface OnConnectionStateChangeListener {
    public void onConnectionsStateChange(ConnectionState connectionState);

    public void onUserChange(boolean newUser);

    public void onLogonStateChange(boolean newUser);
}
