/*
 * Shows a web page in a full-screen WebView, using a URL and a stack of divided URLs that arrive
 * as intent extras. An FbWebViewClient in ACTIVITY buttons mode drives the page, and a JS
 * interface lets the page call back into the activity. The two listeners are read from the
 * FacebookApplication in onCreate, so they must be registered before the activity starts. The
 * WebView and client are built in onStart and rebuilt after every restart. Close and resize
 * requests go to the activity listener when there is one; otherwise the activity finishes itself.
 */
package com.selnolix.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Stack;

/**
 * The Activity implementation for showing the Facebook WebView,
 * as a replacement of {@link FbComigoDialog}.
 *
 */
public class FbComigoActivity extends Activity implements FbWebViewClient.FacebookClientCalls {
    private static final String TAG = "Facebook-Webview-Activity";


    private String mUrl;
    private Stack<String> mDividedUrls;

    private LinearLayout mContent;
    private WebView mWebView;
    private Facebook.DialogListener mListener;
    private FbWebViewClient mWebViewClient;
    private FbJavascriptFunctionsEnhanced mJavascriptFunctions;
    private Facebook.ActivityListener mActivityListener;

    /**  No real padding, fills all space. */
    static final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are passed into every FbWebViewClient that setUpWebView creates. The stack
        // is an unchecked cast from the Serializable extra.
        mUrl = getIntent().getStringExtra("android.intent.extra.FACEBOOK_URL");
        mDividedUrls = (Stack<String>) getIntent().getSerializableExtra("android.intent.extra.FACEBOOK_DIVIDED_URLS");
        // This throws ClassCastException unless the application class is FacebookApplication. The
        // listeners are read only once, so registering or unregistering them later does not reach
        // this instance.
        mListener = ((FacebookApplication)getApplication()).getFacebookDialogListener();
        mActivityListener = ((FacebookApplication)getApplication()).getFacebookActivityListener();
        // One JS interface object is shared by every WebView built across restarts.
        mJavascriptFunctions = new FbJavascriptFunctionsEnhanced(this);

        mContent = new LinearLayout(this);
        mContent.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onStart() {
        // mWebView is null only on the first start, which is also the only time the content view
        // gets added.
        if (mWebView == null) {
            setUpWebView();
            addContentView(mContent
                    , new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                    );
        }
        else {
            // Restarted: onStop stopped the client, so a new WebView and client replace the old.
            mContent.removeView(mWebView);
            setUpWebView();
        }

        super.onStart();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void setUpWebView() {
        // requestWindowFeature must be called before any content is added. It therefore runs only
        // on first setup, which happens before onStart calls addContentView.
        if (mWebView == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        mWebView = new WebView(this);
        // This activity is passed as FacebookClientCalls, so the client's close and resize
        // requests arrive at finishFb and setFbWidth.
        mWebViewClient = new FbWebViewClient(this, mWebView, mListener, this, FbWebViewClient.ButtonsMode.ACTIVITY, mUrl, mDividedUrls);
        mWebView.setWebViewClient(mWebViewClient);

        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setScrollContainer(false);
        mWebView.setId(67372036);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        // hide the WebView during loading:
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setLayoutParams(FILL);

        // expose the JS interface to the page
        mWebView.addJavascriptInterface(mJavascriptFunctions, FbJavascriptFunctions.ADDITIONAL_JAVASCRIPT_NAME);

        // The load starts only after the client and the JS interface are attached, so the first
        // page already sees both.
        mWebView.loadUrl(mUrl);

        mContent.addView(mWebView);
    }

    @Override
    public void finishFb(boolean isBackPressed) {
        // With no activity listener, a back press and any other close both just finish. With a
        // listener, the activity does not finish itself and the listener decides.
        if (mActivityListener == null) {
            this.finish();
        } else {
            if (isBackPressed) {
                mActivityListener.onBackKeyPressed();
            } else {
                mActivityListener.destroyFacebookActivity();
            }
        }
    }

    @Override
    public void setFbWidth(boolean longDimenssion) {
        // Without an activity listener, width requests are ignored.
        if (mActivityListener != null) {
            mActivityListener.setActivityWidthWide(longDimenssion);
        }
    }

    @Override
    protected void onStop() {
        Util.logd(TAG, "onStop");

        // This stops the current client's JavaScript thread. If the activity comes back, onStart
        // builds a new WebView and client.
        mWebViewClient.removeJavascriptThread();
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window attachment state goes to whichever client is current.
        mWebViewClient.setAttachedToWindow(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mWebViewClient.setAttachedToWindow(false);
    }

    /**
     * This class implements the additional JS calls that the FB login page gives us.
     */
    private class FbJavascriptFunctionsEnhanced extends FbJavascriptFunctions {

        public FbJavascriptFunctionsEnhanced(Context context) {
            super(context);
        }

        @Override
        public void skipFacebook() {
            // There is no finish() fallback here. The page is closed only through the activity
            // listener, and the skip is then reported to the dialog listener.
            if (mActivityListener!=null) mActivityListener.destroyFacebookActivity();
            if (mListener!=null) mListener.onSkip();
        }

        @Override
        public void closePage() {
            // With a listener this behaves like a back press, matching finishFb(true).
            if (mActivityListener!=null) mActivityListener.onBackKeyPressed();
            else finish();
        }
    }
}
