/*
 * Base for social sign-in helpers: it holds the callbacks that subclasses such as FacebookHelper
 * report to, onSuccess with the user's ID, names and access token, or onError with a message.
 */
package com.selnolix.remotecontrol.connection;

public class SocialConnectionHelper {
	protected final ISocialConnectionCallbacks listener;

	public SocialConnectionHelper(ISocialConnectionCallbacks socialConnectionCallbacks) {
		this.listener = socialConnectionCallbacks;
	}
	public interface ISocialConnection {
    	public void getUserLogonData();
    	public void suggestAnonymous(int id);
    }

    public interface ISocialConnectionCallbacks {
    	public void onSuccess(String userId, String firstName,
                              String lastName, String accessToken);
    	public void onError(String e);
    }
}
