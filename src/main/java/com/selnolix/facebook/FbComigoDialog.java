/*
 * Shows the same web flow inside a Dialog whose content comes from a layout, where the WebView is
 * found by id instead of created. The constructor picks two or three button mode for the
 * FbWebViewClient, and onCreate sets up the WebView and sizes the content from dimension
 * resources. The client calls back through finishFb, which always dismisses, and through
 * setFbWidth, which switches between normal and long sizes. The page's JS interface can skip,
 * which dismisses and notifies the listener.
 */
package com.selnolix.facebook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.selnolix.users.utils.R;

import java.util.Stack;

/**
 * The Dialog implementation for showing the Facebook WebView.
 *
 */
public class FbComigoDialog extends Dialog implements FbWebViewClient.FacebookClientCalls {
    private static final String TAG = "Facebook-Webview-Dialog";


    private String mUrl;
    private Stack<String> mDividedUrls;

    private WebView mWebView;
    private FbWebViewClient.ButtonsMode mButtonsMode;
    private Facebook.DialogListener mListener;
    private FbWebViewClient mWebViewClient;
    private FbJavascriptFunctionsEnhanced mJavascriptFunctions;
    private View mContent;

    /** Dialog dimension constants. */
    static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
    static final float[] DIMENSIONS_PORTRAIT = {280, 420};

    public FbComigoDialog(Context context, String url, Facebook.DialogListener listener, Stack<String> divertedUrls,
            boolean isThreeButtons) {
        // The dialog is themed with R.style.CleanProgressDialog.
        super(context, R.style.CleanProgressDialog);

        mUrl = url;
        mListener = listener;
        mDividedUrls = divertedUrls;
        mJavascriptFunctions = new FbJavascriptFunctionsEnhanced(context);
        // For example, isThreeButtons false gives TWO_BUTTONS_DIALOG.
        mButtonsMode = isThreeButtons ? FbWebViewClient.ButtonsMode.THREE_BUTTONS_DIALOG : FbWebViewClient.ButtonsMode.TWO_BUTTONS_DIALOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources r = getContext().getResources();
        // The view is inflated with a null parent, so its size comes from the params given to
        // setContentView below.
        mContent = LayoutInflater.from(getContext()).inflate(R.layout.fb_dialog, null);

        // This must run before setContentView because setUpWebView calls requestWindowFeature,
        // which fails once content has been added.
        setUpWebView();

        // The width and height are pixel sizes resolved from dimension resources.
        setContentView(mContent, new RelativeLayout.LayoutParams(
                r.getDimensionPixelSize(R.dimen.fb_dialog_width),
                r.getDimensionPixelSize(R.dimen.fb_dialog_height)));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings({ "deprecation", "unused" })
    private void setUpWebView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWebView = (WebView) mContent.findViewById(R.id.fb_webview);
        // This dialog is passed as FacebookClientCalls, so the client's close and resize calls
        // come back here.
        mWebViewClient = new FbWebViewClient(getContext(), mWebView, mListener, this, mButtonsMode, mUrl, mDividedUrls);
        mWebView.setWebViewClient(mWebViewClient);
        // hide the WebView during loading:
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        // The cache is not used, so pages load from the network. The activity version does not set
        // this.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // expose the JS interface to the page
        mWebView.addJavascriptInterface(mJavascriptFunctions, FbJavascriptFunctions.ADDITIONAL_JAVASCRIPT_NAME);

        mWebView.loadUrl(mUrl);
    }

    @Override
    public void finishFb(boolean isBackPressed) {
        // The back flag is ignored; both kinds of close dismiss the dialog.
        dismiss();
    }

    @Override
    public void setFbWidth(boolean longDimenssion) {
        Resources r = getContext().getResources();
        // When longDimenssion is true, the size becomes fb_dialog_width_long by
        // fb_dialog_height_extra. When it is false, it goes back to the base size used in
        // onCreate.
        FrameLayout.LayoutParams contentParameters = new FrameLayout.LayoutParams(
                r.getDimensionPixelSize(longDimenssion ? R.dimen.fb_dialog_width_long : R.dimen.fb_dialog_width),
                r.getDimensionPixelSize(longDimenssion ? R.dimen.fb_dialog_height_extra : R.dimen.fb_dialog_height));
        // These params replace the RelativeLayout params that were set in onCreate.
        mContent.setLayoutParams(contentParameters);
    }

    @Override
    protected void onStop() {
        Util.logd(TAG, "onStop");

        // This stops the client's JavaScript thread when the dialog stops.
        mWebViewClient.removeJavascriptThread();
        super.onStop();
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
            // The dialog is dismissed first, and the skip is reported afterward, only if a
            // listener was given.
            dismiss();
            if (mListener!=null) mListener.onSkip();
        }

        @Override
        public void closePage() {
            // Unused method in dialog.
        }
    }
}
