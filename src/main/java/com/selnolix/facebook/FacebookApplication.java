package com.selnolix.facebook;

import android.app.Application;

/**
 * Need an instance of an Application, use it for the {@link Facebook} use.
 *
 */
public class FacebookApplication extends Application {

    /**
     * Holds at most one listener of each kind; registering again replaces the previous one, and
     * both stay null until registered.
     */
    private Facebook.DialogListener mFacebookDialogListener;
    private Facebook.ActivityListener mFacebookActivityListener;

    /** Register a Facebook listener, detects dialog states.
     * @param listener */
    public void registerFacebookDialogListener(Facebook.DialogListener listener) {
        mFacebookDialogListener = listener;
    }

    /**
     * Stop listening to Facebook's states.
     */
    public void unregisterFacebookDialogListener() {
        mFacebookDialogListener = null;
    }

    /**
     * Fetch the registered dialog listener of Facebook.
     */
    public Facebook.DialogListener getFacebookDialogListener() {
        return mFacebookDialogListener;
    }

    /** Setup the Listener, represents the Activity. */
    public void registerFacebookActivityListener(Facebook.ActivityListener facebookActivityListener) {
        mFacebookActivityListener = facebookActivityListener;
    }

    /** End the Listener, cause the Activity is ending */
    public void unregisterFacebookActivityListener() {
        // Once cleared, FbComigoActivity finds no activity listener and finishes itself instead of
        // delegating back-press and close.
        mFacebookActivityListener = null;
    }

    /** Gets the current listener for the Activity.
     * @return the registered {@link Facebook.ActivityListener}, or null */
    public Facebook.ActivityListener getFacebookActivityListener() {
        return mFacebookActivityListener;
    }
}
