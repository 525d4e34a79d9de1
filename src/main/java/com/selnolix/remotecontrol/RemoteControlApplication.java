package com.selnolix.remotecontrol;

import android.util.Log;

import com.selnolix.remotecontrol.connection.ConnectionManager;
import com.selnolix.facebook.FacebookApplication;
import com.selnolix.remotecontrol.connection.IConnectionHolder;

public class RemoteControlApplication extends FacebookApplication implements IConnectionHolder
{
	public static boolean sDebug = Log.isLoggable("remote_contorl", Log.DEBUG);
	
	private ConnectionManager mConnectionManager = null;
	
	@Override
	public void setConnectionManager(ConnectionManager connectionManager)
	{
		mConnectionManager = connectionManager;
	}

	@Override
	public ConnectionManager getConnectionManager()
	{
		return  mConnectionManager;
	}
	
	@Override
    public void onTerminate()
    {
		if (mConnectionManager != null){
			mConnectionManager.destroy();
		}
		
	    super.onTerminate();
    }
}
