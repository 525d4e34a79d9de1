package com.selnolix.facebook;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selnolix.users.utils.R;
import com.selnolix.widgets.CleanProgressDialog;
import com.evravan.provider.wrapper.SysPreferencesWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * Every page callback first checks mCanceled and mIsAttachedToWindow, so cancel() or
 * setAttachedToWindow(false) turns later page events and queued results into no-ops.
 */
public class FbWebViewClient extends WebViewClient {
    private static final String TAG = "Facebook-WebviewClient";
    /**
     * Directory where saveHTML writes snapshots; copyFacebookProblematicHtmls copies named
     * snapshots from here into a timestamped subdirectory.
     */
    private static final String FB_LOGIN_FILE_BASE_PATH = "/data/local/comigo/facebook_login";
    /**
     * System.currentTimeMillis() is appended to this prefix, so two copies in the same millisecond
     * name one directory, and the second mkdirs() returns false and copies nothing.
     */
    private static final String FB_PROBLEMATIC_HTML_BASE_DIRNAME = "problematic_htmls_";
    /**
     * Snapshot names for the login and permissions pages, taken before and after script injection,
     * plus one for pages matching no pattern.
     */
    private static final String FB_LOGIN_FILENAME_BEFORE_JS = "fb_login_before_js.html";
    private static final String FB_LOGIN_FILENAME_AFTER_JS = "fb_login_after_js.html";
    private static final String FB_PERM_FILENAME_BEFORE_JS = "fb_perm_before_js.html";
    private static final String FB_PERM_FILENAME_AFTER_JS = "fb_perm_after_js.html";
    private static final String FB_UNKNOWN_URL_FILENAME = "unknown_page.html";

    /**
     * Name under which HtmlCheckFunctions is exposed, so injected code reaches it as
     * window.HtmlCheckFuncs.
     */
    private static final String HTML_CHECK_FUNCS = "HtmlCheckFuncs";
    private static final String JAVASCRIPT_PREFIX = "javascript:";
    /**
     * Substrings checkLoginHTML requires in the page HTML after the login scripts ran; any one
     * missing schedules mRetryPageLoad.
     */
    private static final String[] JAVASCRIPT_CHECK_LOGIN_ELEMENTS = new String[]{
        "comigo_fb_email_element",
        "comigo_fb_password_element",
        "comigo_fb_loginbutton_element",
        "comigo_finished_login_script"
    };
    /**
     * Substrings checkPermsHTML requires; the first one missing switches the client to showing
     * pages without scripts.
     */
    private static final String[] JAVASCRIPT_CHECK_PERM_ELEMENTS = new String[]{
        "comigo_fb_perm_button1",
        "comigo_fb_perm_button2",
        "comigo_fb_perm_button3",
        "comigo_finished_perms_script"
    };

    // time left between visibility Runnable and page finished Runnable
    private static final int VISIBILITY_DELAY = 3500;
    /**
     * Connect and read timeout, in milliseconds, for each script download.
     */
    private static final int READ_JAVASCRIPT_TIMEOUT = 2000;
    /**
     * Delay in milliseconds before mRetryPageLoad runs after a failed login check.
     */
    private static final int RETRY_PAGE_LOAD = 250;
    /**
     * Start value of mRetriesLeft: with 3, the first two failed login checks decrement to 2 and 1
     * and reload mBaseUrl, and the third reaches 0 and turns scripts off.
     */
    private static final int MAXIMUM_RETRIES = 3;
    /**
     * One downloaded script per Scripts constant, indexed by ordinal. Elements start null and the
     * loader sets them to empty strings before appending, so a non-null postScripts[0] seen under
     * the lock means loading has finished.
     */
    private String[] postScripts = new String[Scripts.values().length];
    /**
     * Limits the fallback toast to once for the life of this client.
     */
    private boolean mWebviewNoScriptsToastShown = false;

    /**
     * Selects which button-layout script follows LoginPage on the login page.
     */
    public enum ButtonsMode {
        ACTIVITY,
        TWO_BUTTONS_DIALOG,
        THREE_BUTTONS_DIALOG,
    }

    /**
     * Row names of the script entries in the preferences table; each constant's ordinal is its
     * slot in postScripts, so reordering constants moves the slots.
     */
    private static enum Scripts {
        LoginPage("js_fb_login"),
        LoginButtonsActivity("js_fb_login_buttons_activity"),
        LoginThreeButtonsDialog("js_fb_login_3_buttons_dialog"),
        LoginTwoButtonsDialog("js_fb_login_2_buttons_dialog"),
        LoginPageWrongPassword("js_fb_login_error"),
        AuthenticationPage("js_fb_permissions");

        private String rowName;
        /**
         * Built once from every constant; an unknown row name yields null, and the loader then
         * skips that row.
         */
        private static Map<String, Scripts> map = new HashMap<String, Scripts>();
        static {
            for (Scripts s : Scripts.values())
                map.put(s.rowName, s);
        }

        private Scripts(String rowName) {
            this.rowName = rowName;
        }

        public String getRowName() {
            return rowName;
        }

        public static Scripts getScriptByRowName(String rowName) {
            return map.get(rowName);
        }
    }

    private Pattern mErrorPagePattern = Pattern.compile(".*m.facebook.com/login.php.*[?&]e=[0-9]+.*");
    private Pattern mNormalPagePattern = Pattern.compile(".*m.facebook.com/login.php.*");
    private Pattern mPermissionsPagePattern = Pattern.compile(".*permissions.request.*|.*dialog/oauth.*");

    /**
     * Callbacks to the hosting UI: setFbWidth gets true for permissions pages and false for login
     * pages; finishFb gets true from the back key and false from every other ending path here.
     */
    public interface FacebookClientCalls {
        void finishFb(boolean success);
        void setFbWidth(boolean wide);
    }

    private WebView mWebView;
    private ButtonsMode mButtonsMode;
    private Facebook.DialogListener mListener;
    private String mBaseUrl;
    private boolean mCanceled;
    private CleanProgressDialog mSpinner;
    private Context mContext;
    private FacebookClientCalls mFbCalls;
    /**
     * Set through setAttachedToWindow; while false, page callbacks and queued results do nothing.
     */
    private boolean mIsAttachedToWindow = true;
    /**
     * Once false, onPageFinished shows pages as delivered instead of injecting scripts; nothing in
     * this class sets it back to true.
     */
    private boolean mRunScripts = true;
    /**
     * True from onPageStarted until onPageFinished or a reported error; queued page work and
     * marker checks are skipped while it is set, so they never act on a page that is being
     * replaced.
     */
    private boolean mLoadingPage = false;
    private int mRetriesLeft = MAXIMUM_RETRIES;

    /**
     * Bound to the constructing thread's looper; carries the visibility, retry and fallback
     * Runnables, and onPageStarted clears all of its messages.
     */
    private Handler mFinishPageHandler = new Handler();
    /**
     * A dedicated HandlerThread runs mGetPatternsAndPostJavascripts, keeping the provider query
     * and network downloads off the constructing thread.
     */
    private Looper mReadJavascriptLooper;
    private Handler mReadJavascriptHandler;

    /**
     * Set once startDividedPermissionsFlow has popped the first URL; afterwards each successful
     * redirect loads the next stacked URL until the stack is empty.
     */
    private boolean mDividedPermissionsFlow = false;
    /**
     * Replaced by the constructor argument, which is kept by reference, so popping here also
     * empties the caller's stack.
     */
    private Stack<String> mDividedPermissionsUrls = new Stack<String>();

    /**
     * Posted VISIBILITY_DELAY ms after injection, giving the marker checks time to remove it or
     * reload before the page is revealed.
     */
    private Runnable mWebViewVisibilityRunnable = new Runnable() {
        @Override
        public void run() {
            dismissSpinner();
            mWebView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reveals and focuses the page as delivered and shows the toast once; used when scripts are
     * off or the URL matched no pattern.
     */
    private Runnable mWebViewNoScriptsVisibilityRunnable = new Runnable() {
        @Override
        public void run() {
            dismissSpinner();
            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
            if (!mWebviewNoScriptsToastShown) {
                Toast toast = Toast.makeText(mContext, R.string.fb_original_page_toast, 2);
                toast.setGravity(Gravity.BOTTOM, 0, mContext.getResources().getDimensionPixelSize(R.dimen.fb_toast_original_page_offset));
                toast.show();
                mWebviewNoScriptsToastShown = true;
            }
        }
    };

    /**
     * Runs after a failed login marker check. Each run saves copies of both login snapshots, then
     * either disables scripts and reloads when the count reaches zero, or drops pending reveal
     * work and loads mBaseUrl again.
     */
    private Runnable mRetryPageLoad = new Runnable() {
        @Override
        public void run() {
            --mRetriesLeft;
            copyFacebookProblematicHtmls(new String[]{ FB_LOGIN_FILENAME_BEFORE_JS, FB_LOGIN_FILENAME_AFTER_JS });
            if (mRetriesLeft == 0) {
                Util.logd(TAG, "Giving up on the scripts...");
                mRunScripts = false;
                mWebView.reload();
            }
            else {
                Util.logd(TAG, "Retrying...");
                mFinishPageHandler.removeCallbacksAndMessages(null);
                mWebView.loadUrl(mBaseUrl);
                mWebView.reload();
            }
        }
    };

    /**
     * A back key release ends the flow with finishFb(true) and is consumed; key down and all other
     * keys pass through. onPageStarted installs it for each page.
     */
    private final View.OnKeyListener mKeyListenerBackKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (mFbCalls != null) {
                    mFbCalls.finishFb(true);
                }
                return true;
            }
            else
                return false;
        }
    };

    /**
     * Sets up a cancelable spinner, starts the background loader before any page loads, and
     * exposes HtmlCheckFunctions to page JavaScript. onPageFinished either finds postScripts
     * already filled or waits on it.
     */
    public FbWebViewClient(Context context, WebView webView, Facebook.DialogListener listener, FacebookClientCalls callback, ButtonsMode buttonsMode, String baseUrl, Stack<String> dividedPermissionsUrls) {
        mListener = listener;
        mWebView = webView;
        mContext = context;
        mFbCalls = callback;
        mButtonsMode = buttonsMode;
        mBaseUrl = baseUrl;
        mDividedPermissionsUrls = dividedPermissionsUrls;

        mCanceled = false;
        mSpinner = new CleanProgressDialog(mContext, mContext.getResources().getString(R.string.fb_wait_label));
        mSpinner.setCancelable(true);
        // Backing out of the spinner cancels the client and reports the flow as canceled to both
        // the host and the listener.
        mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
                if (mFbCalls != null) {
                    mFbCalls.finishFb(false);
                }
                if(mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        // This thread keeps running until removeJavascriptThread quits its looper.
        HandlerThread handlerThread = new HandlerThread("ReadJavascriptThread");
        handlerThread.start();
        mReadJavascriptLooper = handlerThread.getLooper();
        mReadJavascriptHandler = new Handler(mReadJavascriptLooper);
        mReadJavascriptHandler.post(mGetPatternsAndPostJavascripts);

        // Methods called from page JavaScript run on a WebView background thread, which is why the
        // check methods post their UI work to mFinishPageHandler.
        mWebView.addJavascriptInterface(new HtmlCheckFunctions(), HTML_CHECK_FUNCS);
    }

    /**
     * Reads every preferences row: the pattern rows replace URL patterns, and rows named after a
     * Scripts constant give a URL whose body is downloaded into that slot. The whole run holds the
     * postScripts lock and calls notify at the end, and also when the query returns a null cursor,
     * so a waiting onPageFinished task resumes.
     */
    private Runnable mGetPatternsAndPostJavascripts = new Runnable() {
        public void run() {
            final int READ_FILE_BUFFER_SIZE = 1024;
            final char[] charBuffer = new char[READ_FILE_BUFFER_SIZE];
            synchronized (postScripts) {
                Util.logd(TAG, "Query SysPreferences table for javascripts");
                // Empty strings rather than null mark loading as done and keep += from prefixing
                // the literal text null to the first chunk.
                Arrays.fill(postScripts, new String());
                Cursor cursor = mContext.getContentResolver().query(
                        SysPreferencesWrapper.CONTENT_URI, null, null, null, null);

                if (cursor == null) {
                    postScripts.notify();
                    return;
                }

                Util.logd(TAG, "Query for javascripts got " + cursor.getCount() + " results");
                if (cursor.moveToFirst()) {
                    do {
                        String rowName = cursor.getString(cursor.getColumnIndex("name"));
                        String fileName = cursor.getString(cursor.getColumnIndex("value"));
                        Scripts script = null;

                        // For pattern rows the value column holds the regex itself, not a URL.
                        if ("fb_pattern_normal".equals(rowName)) {
                            Util.logd(TAG, "Retrieved normal pattern: " + fileName);
                            mNormalPagePattern = Pattern.compile(fileName);
                        }
                        else if ("fb_pattern_perms".equals(rowName)) {
                            Util.logd(TAG, "Retrieved perms pattern: " + fileName);
                            mPermissionsPagePattern = Pattern.compile(fileName);
                        }
                        else if ("fb_pattern_error".equals(rowName)) {
                            Util.logd(TAG, "Retrieved error pattern: " + fileName);
                            mErrorPagePattern = Pattern.compile(fileName);
                        }
                        else
                            script = Scripts.getScriptByRowName(rowName);

                        // A failed download is logged, the slot keeps whatever text was read
                        // before the failure (possibly empty), and the loop continues with the
                        // next row.
                        if (script != null)
                        {
                            try {
                                int ordinal = script.ordinal();
                                URL url = new URL(fileName);
                                Util.logd(TAG, "downloading script: " + script.getRowName() + ", URL = " + url);
                                URLConnection conn = url.openConnection();
                                conn.setConnectTimeout(READ_JAVASCRIPT_TIMEOUT);
                                conn.setReadTimeout(READ_JAVASCRIPT_TIMEOUT);
                                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                                try {
                                    int len;
                                    while ((len = in.read(charBuffer)) > 0) {
                                        // Text is appended, so if the same row name appears twice,
                                        // both downloaded scripts end up joined in one slot.
                                        postScripts[ordinal] += String.valueOf(charBuffer, 0, len);
                                    }
                                }
                                finally {
                                    in.close();
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Got execption " + e);
                                e.printStackTrace();
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }

                cursor.close();
                postScripts.notify();
            }
        }
    };

    /**
     * Callers may dismiss unconditionally; the isShowing check and the catch cover a spinner
     * already gone, since dismiss can throw IllegalArgumentException when its window is no longer
     * attached.
     */
    private void dismissSpinner() {
        if (mSpinner.isShowing()) {
            try {
                mSpinner.dismiss();
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "Got exception while dismissing dialog: " + e);
            }
        }
    }
    /**
     * Pops and loads the top URL and marks the divided flow active; with an empty stack, nothing
     * changes and false tells onReceivedError to report the error instead.
     */
    private boolean startDividedPermissionsFlow() {
        if (!mDividedPermissionsUrls.isEmpty()) {
            mDividedPermissionsFlow = true;
            mWebView.loadUrl(mDividedPermissionsUrls.pop());
            return true;
        }

        return false;
    }
    /**
     * Intercepts only the two fbconnect schemes and returns false for every other URL, so the
     * WebView loads it. On success, error or error_type selects onComplete, onCancel for access
     * denial, or onFacebookError. In the divided flow with no error, the next URL loads instead:
     * with two stacked URLs, the load error pops the first, its success pops the second, and the
     * second's success finishes the flow.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!mCanceled) {
            Util.logd(TAG, "Redirect URL: " + url);
            if (url.startsWith("fbconnect://success")) {
                dismissSpinner();
                Bundle values = Util.parseUrl(url);

                String error = values.getString("error");
                if (error == null) {
                    error = values.getString("error_type");
                }
                if (error == null && mDividedPermissionsFlow && !mDividedPermissionsUrls.isEmpty()) {
                    mWebView.loadUrl(mDividedPermissionsUrls.pop());
                    return true;
                }
                if (mFbCalls != null) {
                    mFbCalls.finishFb(false);
                }
                if (error == null) {
                    if(mListener != null) {
                        mListener.onComplete(values);
                    }
                } else if (error.equals("access_denied") ||
                        error.equals("OAuthAccessDeniedException")) {
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onFacebookError(new FacebookError(error));
                    }
                }
                return true;
            } else if (url.startsWith("fbconnect://cancel")) {
                dismissSpinner();
                if (mFbCalls != null) {
                    mFbCalls.finishFb(false);
                }
                if (mListener != null) {
                    mListener.onCancel();
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        Util.logd(TAG, "onReceivedError: errorCode = " + errorCode);

        boolean reportError = true;

        if ((errorCode == WebViewClient.ERROR_UNKNOWN || errorCode == WebViewClient.ERROR_IO)
            && !mDividedPermissionsFlow) {
            reportError = !startDividedPermissionsFlow();
        }

        if (reportError) {
            mLoadingPage = false;
            reportError(description, errorCode, failingUrl);
        }
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        if (!mCanceled && mIsAttachedToWindow) {
            mLoadingPage = true;

            Util.logd(TAG, "Started loading the Page: " + url);

            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setOnKeyListener(mKeyListenerBackKey);
            super.onPageStarted(view, url, favicon);
            mFinishPageHandler.removeCallbacksAndMessages(null);
            mSpinner.show();
        }
    }

    /**
     * Copies the given snapshot names from the base directory into a fresh timestamped directory;
     * if mkdirs fails, including because the directory already exists, nothing is copied.
     */
    private void copyFacebookProblematicHtmls(String[] files) {
        final File problematicDir = new File(FB_LOGIN_FILE_BASE_PATH +
                File.separator +
                FB_PROBLEMATIC_HTML_BASE_DIRNAME +
                System.currentTimeMillis());
        if (problematicDir.mkdirs()) {
            Util.logd(TAG, "Saved problematic html files under " + problematicDir.getAbsolutePath());
            for (String file : files) {
                copyFile(FB_LOGIN_FILE_BASE_PATH + File.separator + file,
                        problematicDir.getAbsolutePath() + File.separator + file);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        mLoadingPage = false;

        if (!mCanceled && mIsAttachedToWindow) {
            super.onPageFinished(view, url);
            Util.logd(TAG, "Finished loading page");

            final String pageUrl = url;

            if (!mRunScripts) {
                mFinishPageHandler.post(mWebViewNoScriptsVisibilityRunnable);
            }
            else {
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        synchronized(postScripts) {
                            // Loops because wait() can return without the condition holding;
                            // postScripts[0] is null only before the loader's first run has taken
                            // the lock.
                            while (postScripts[0] == null) {
                                try {
                                    postScripts.wait();
                                }
                                catch (Exception e) {
                                    Log.e(TAG, "Got exception while waiting for the postScrtipts");
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }
                    }

                    protected void onPostExecute(Void result) {
                        if (!mCanceled && mIsAttachedToWindow) {
                            // A newer page started while this task waited; that page's own
                            // onPageFinished handles it, so this stale URL is ignored.
                            if (mLoadingPage) {
                                Util.logd(TAG, "loading a new page, no need to process previous finished page");
                                return;
                            }

                            // Login page: snapshot, LoginPage script, the button-mode script,
                            // LoginPageWrongPassword for error URLs, second snapshot, then the
                            // marker check. The calls are issued in this order so the second
                            // snapshot and the check read the HTML the injected scripts produced.
                            if (mNormalPagePattern.matcher(pageUrl).matches()) {
                                Util.logd(TAG, "URL Matched Normal Page.");
                                if (mFbCalls != null) {
                                    mFbCalls.setFbWidth(false);
                                }

                                // innerHTML of the root element holds head and body but not the
                                // html tag itself; the snippet wraps it in head tags before
                                // passing it to saveHTML.
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + "window." + HTML_CHECK_FUNCS + ".saveHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '" + FB_LOGIN_FILENAME_BEFORE_JS + "');");
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + postScripts[Scripts.LoginPage.ordinal()]);
                                switch (mButtonsMode) {
                                    case ACTIVITY:
                                        mWebView.loadUrl(JAVASCRIPT_PREFIX + postScripts[Scripts.LoginButtonsActivity.ordinal()]);
                                        break;

                                    case THREE_BUTTONS_DIALOG:
                                        mWebView.loadUrl(JAVASCRIPT_PREFIX + postScripts[Scripts.LoginThreeButtonsDialog.ordinal()]);
                                        break;

                                    case TWO_BUTTONS_DIALOG:
                                        mWebView.loadUrl(JAVASCRIPT_PREFIX + postScripts[Scripts.LoginTwoButtonsDialog.ordinal()]);
                                        break;
                                }
                                if (mErrorPagePattern.matcher(pageUrl).matches()) {
                                    Util.logd(TAG, "URL Matched Error Page.");
                                    mWebView.loadUrl(JAVASCRIPT_PREFIX + postScripts[Scripts.LoginPageWrongPassword.ordinal()]);
                                }
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + "window." + HTML_CHECK_FUNCS + ".saveHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '" + FB_LOGIN_FILENAME_AFTER_JS + "');");
                                // jsEscape turns the URL into escapes, so quotes or backslashes in
                                // it cannot end the single-quoted literal early.
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + "window." + HTML_CHECK_FUNCS + ".checkLoginHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '" + jsEscape(pageUrl) + "');");
                            } else if (mPermissionsPagePattern.matcher(pageUrl).matches()) {
                                Util.logd(TAG, "URL Matched Permissions Page.");
                                if (mFbCalls != null) {
                                    mFbCalls.setFbWidth(true);
                                }

                                mWebView.loadUrl(JAVASCRIPT_PREFIX + "window." + HTML_CHECK_FUNCS + ".saveHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '" + FB_PERM_FILENAME_BEFORE_JS + "');");
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + postScripts[Scripts.AuthenticationPage.ordinal()]);
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + "window." + HTML_CHECK_FUNCS + ".saveHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '" + FB_PERM_FILENAME_AFTER_JS + "');");
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + "window." + HTML_CHECK_FUNCS + ".checkPermsHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '" + jsEscape(pageUrl) + "');");
                            } else {
                                // Unmatched URL: saves the HTML with the URL as its first line,
                                // copies that snapshot aside and reveals the page unmodified; the
                                // return skips the delayed reveal below.
                                mWebView.loadUrl(JAVASCRIPT_PREFIX + "window." + HTML_CHECK_FUNCS + ".saveHTML('url: " + jsEscape(pageUrl) + "\n<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>', '" + FB_UNKNOWN_URL_FILENAME + "');");
                                copyFacebookProblematicHtmls(new String[]{ FB_UNKNOWN_URL_FILENAME });
                                mFinishPageHandler.post(mWebViewNoScriptsVisibilityRunnable);
                                return;
                            }

                            // Reveals the page after VISIBILITY_DELAY unless a failed check or a
                            // new page removes the Runnable first.
                            if (mIsAttachedToWindow) {
                                mFinishPageHandler.postDelayed(mWebViewVisibilityRunnable, VISIBILITY_DELAY);
                                mWebView.requestFocus();
                            }
                        }
                        else {
                            Util.logd(TAG, "canceled during page finished process");
                        }
                    }
                } .execute();
            }
        }
    }

    /**
     * Removes a loader run that has not started, quits the loader's looper, then cancels the
     * client; quitting does not interrupt a run already in progress.
     */
    public void removeJavascriptThread() {
        mReadJavascriptHandler.removeCallbacks(mGetPatternsAndPostJavascripts);
        mReadJavascriptLooper.quit();
        cancel();
    }

    /**
     * Turns every later callback into a no-op through mCanceled and stops the current load;
     * listeners are not notified here.
     */
    private void cancel() {
        dismissSpinner();
        mCanceled = true;
        mFinishPageHandler.removeCallbacksAndMessages(null);
        mWebView.stopLoading();
    }

    public void setAttachedToWindow(boolean isAttached) {
        mIsAttachedToWindow = isAttached;
    }

    /**
     * The spinner is dismissed in every case, but the host and listener hear about the error only
     * while the client is active.
     */
    private void reportError(String description, int errorCode, String failingUrl) {
        dismissSpinner();
        if (!mCanceled && mIsAttachedToWindow) {
            new FacebookError("");
            if (mFbCalls != null) {
                mFbCalls.finishFb(false);
            }
            if (mListener != null) {
                mListener.onError(new DialogError(description, errorCode, failingUrl));
            }
        }
    }

    private static String jsEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
            else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Compares canonical paths, resolving .. and symbolic links, and appends the separator so a
     * sibling whose name merely extends the directory name does not count as inside it.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Copies bytes in 1024-byte chunks and then makes the copy readable and writable by all users.
     * A missing source is logged and no destination file is created.
     */
    private void copyFile(String sourceFileName, String destinationFileName) {
        File src = new File(sourceFileName);
        File dest = new File(destinationFileName);

        FileInputStream in;
        try {
            in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dest);


            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            dest.setReadable(true, false);
            dest.setWritable(true, false);

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge object registered under HTML_CHECK_FUNCS; page JavaScript passes it HTML snapshots
     * and marker checks.
     */
    private class HtmlCheckFunctions {
        @SuppressWarnings("unused")
        public void saveHTML(String html, String fileName) {
            File baseDir = new File(FB_LOGIN_FILE_BASE_PATH);
            baseDir.mkdirs();
            File htmlFile = new File (baseDir, fileName);
            FileWriter out;
            try {
                if (!isInsideDir(baseDir, htmlFile)) {
                    Log.e(TAG, "saveHTML: file name does not resolve inside " + FB_LOGIN_FILE_BASE_PATH + ": " + fileName);
                    return;
                }
                out = new FileWriter(htmlFile);
                out.write(html);
                out.flush();
                out.close();

                htmlFile.setReadable(true, false);
                htmlFile.setWritable(true, false);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        @SuppressWarnings("unused")
        public void checkLoginHTML(String html, String mCurrentUrl) {
            boolean success = true;
            for (String el : JAVASCRIPT_CHECK_LOGIN_ELEMENTS) {
                if (!html.contains(el)) {
                    success = false;
                    Util.logd(TAG, "checkLoginHTML: failed on " + el);
                }
            }
            Util.logd(TAG, "checkLoginHTML: success = " + success + ", loading page = " + mLoadingPage);
            if (!success && !mLoadingPage) {
                mFinishPageHandler.postDelayed(mRetryPageLoad, RETRY_PAGE_LOAD);
            }
        }

        @SuppressWarnings("unused")
        public void checkPermsHTML(String html, String mCurrentUrl) {
            for (String el : JAVASCRIPT_CHECK_PERM_ELEMENTS) {
                if (!html.contains(el)) {
                    Util.logd(TAG, "checkPermsHTML: failed on " + el);
                    mFinishPageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mLoadingPage) {
                                copyFacebookProblematicHtmls(new String[]{ FB_PERM_FILENAME_BEFORE_JS, FB_PERM_FILENAME_AFTER_JS });
                                mFinishPageHandler.removeCallbacks(mWebViewVisibilityRunnable);
                                mRunScripts = false;
                                mWebView.reload();
                            }
                        }
                    });
                    return;
                }
            }
            Util.logd(TAG, "checkPermsHTML: success. loading page = " + mLoadingPage);
        }
    }
}
