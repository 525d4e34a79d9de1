/*
 * Commands a remote-control connection accepts; ConnectionManager implements them by queuing
 * messages for its handler.
 */
package com.selnolix.remotecontrol.connection;

import android.graphics.Point;

public interface IRcConnection {
	public void sendKeyCode(int key);

	public void sendKeyCode(int key, int type);

	public void pair(String challenge);

	public void sendDigit(int digit);

	public void sendChar(char ch);

	public void sendAction(int type);

	public void sendPoint(Point p, int type);

}
