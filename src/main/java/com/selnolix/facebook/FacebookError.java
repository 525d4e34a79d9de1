package com.selnolix.facebook;

/**
 * An error reported by Facebook itself, e.g. in the redirect of the login dialog.
 *
 */
public class FacebookError extends Throwable {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
