/*
 * Lets a component give out and replace the ConnectionManager it holds.
 */
package com.selnolix.remotecontrol.connection;

public interface IConnectionHolder {
	public ConnectionManager getConnectionManager();
	public void setConnectionManager(ConnectionManager connectionManager);
}
