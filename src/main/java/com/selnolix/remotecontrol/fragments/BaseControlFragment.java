/*
 * Forwards each IRcConnection call (points, key codes, characters, actions, pairing strings,
 * digits) unchanged to the ConnectionManager instance obtained with this fragment's TAG, so
 * subclasses send input by calling these methods on themselves; when the fragment stops, the
 * manager is also told, with the same TAG.
 */
package com.selnolix.remotecontrol.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selnolix.remotecontrol.connection.ConnectionManager;
import com.selnolix.remotecontrol.connection.IRcConnection;

/**
 * <code>BaseControlFragment</code> class extends <code>Fragment</code>
 * to add an abstraction layer for the connection handler interface. 
 * <code>TAG</code> identifies each fragment for logging purposes.
 *
 */
public abstract class BaseControlFragment extends Fragment implements IRcConnection {
	/**
	 * getClass() returns the runtime subclass, so a subclass named PadFragment gets the tag
	 * "BaseControlFragment[PadFragment]" and each concrete fragment is told apart in the manager
	 * and in logs.
	 */
	private final String TAG = BaseControlFragment.class.getSimpleName() + "[" + getClass().getSimpleName() + "]";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void sendPoint(Point point, int flags) {
		ConnectionManager
            .getInstance(TAG)
			.sendPoint(point, flags);
	}

	@Override
	public void sendKeyCode(int code) {
		ConnectionManager
            .getInstance(TAG)
			.sendKeyCode(code);
	}

	@Override
	public void sendKeyCode(int code, int metaState) {
		ConnectionManager
            .getInstance(TAG)
			.sendKeyCode(code, metaState);
	}

	@Override
	public void sendChar(char ch) {
		ConnectionManager
            .getInstance(TAG)
			.sendChar(ch);
	}
	
    @Override
    public void sendAction(int action) {
    	ConnectionManager
            .getInstance(TAG)
		    .sendAction(action);
    }

	@Override
	public void pair(String str) {
		ConnectionManager
			.getInstance(TAG)
			.pair(str);
	}

	@Override
	public void sendDigit(int digit) {
		ConnectionManager
			.getInstance(TAG)
			.sendDigit(digit);	
	}

	/**
	 * super.onStop() runs first, then the manager is notified with the same TAG used for every
	 * send above.
	 */
	public void onStop() {
        super.onStop(); 
        
        ConnectionManager
            .getInstance(TAG)
            .onStop(TAG);      
	}
}
