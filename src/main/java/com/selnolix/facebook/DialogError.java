package com.selnolix.facebook;

/**
 * An error of the login dialog itself, such as a page that failed to load.
 *
 */
public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    /** The WebViewClient error code. */
    private int mErrorCode;
    /** The URL that failed to load. */
    private String mFailingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }
}
