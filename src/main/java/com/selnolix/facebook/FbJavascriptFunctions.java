package com.selnolix.facebook;

import android.content.Context;
import android.content.res.Resources;

import com.selnolix.users.utils.R;

/**
 * The abstract implementation for the Javascript interface. It defines which
 * calls we're supporting.
 * <p>
 * No need to call any of these methods from code, they're exposed as JS calls.
 *
 */
public abstract class FbJavascriptFunctions {

    /**
     * Resources are captured at construction; each getter looks its string up again on every call.
     */
    private Resources mResources;
    /** The name that we'll be using in the HTML page as the interface call. */
    public static final String ADDITIONAL_JAVASCRIPT_NAME = "Android";

    public FbJavascriptFunctions(Context context) {
        mResources = context.getResources();
    }

    /** @return the correct message error for password */
    public String getPasswordErrorMessage() {
        return mResources.getString(R.string.fb_wrong_password);
    }

    /** @return the localized version of 'back' */
    public String getBackLabel() {
        return (mResources.getString(R.string.fb_back));
    }

    /** @return the localized version of 'cancel' */
    public String getCancelLabel() {
        // Uses the platform's own cancel string, not an app resource.
        return (mResources.getString(android.R.string.cancel));
    }

    /** @return the localized version of 'skip' in our own language */
    public String getSkipLabel() {
        return mResources.getString(R.string.fb_skip);
    }

    /** @return the localized version of 'no facebook' in our own language */
    public String getNoFacebookLabel() {
        return mResources.getString(R.string.fb_no_facebook);
    }

    /** Skips Facebook. */
    public abstract void skipFacebook();

    /** Closes the page. */
    public abstract void closePage();
}
