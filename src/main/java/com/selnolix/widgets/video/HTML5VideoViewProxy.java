/*
 * Plays a video URI by loading it into a hidden WebView with JavaScript and plugins enabled. It
 * then waits for the page to hand over a custom view that contains a VideoView, moves that
 * VideoView into this proxy's own layout, and forwards playback calls to it. start() either starts
 * the captured view or begins the page load along with a 10-second inactivity timer. A timeout, or
 * a media error whose extra code is FFMPEG_OPEN_FAILED, triggers one retry with the web cache
 * disabled; after that, errors go to the caller's listener. A static holder tracks which proxy
 * owns the WebView's custom-view callback, and stopPlayback destroys the WebView, timer and
 * listeners.
 */
package com.selnolix.widgets.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 *         Proxy Class used to access hidden HTML5 Video View Widget in android
 */
public class HTML5VideoViewProxy extends AbstractVideoViewProxy {


    private static final String TAG = "HTML5VideoViewProxy";
	
	private static final String IPAD_HTTP_USER_AGENT_STRING = 
		"Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) "
		+ "Version/4.0.4 Mobile/7B367 Safari/531.21.10";
	
	/**
	 * Created in init on the constructing thread's looper; the load timer posts itself here, so
	 * its run() executes on that thread.
	 */
	private Handler mMainLoopHandler;
	private WebView mWebView;
	Uri mTargetUri;
	private VideoView mPlayingView;
	private WebChromeProxyClient mWebViewClient;
	private WebClient mWebClient;
	/**
	 * Set when a no-cache retry begins, so a second timeout or open failure is reported instead of
	 * retried; internalStop resets it.
	 */
	private boolean mFallbackPlayAttempt;
	
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private String mUserAgent;
	private VideoNotPresentTimerTask mVideoLoadTimer;
	/**
	 * Seek position requested while no VideoView exists yet; switchVideoViewHolder applies it once
	 * the view is captured.
	 */
	private int mSeekWhenCreatedMsec;
	private float mPlayingSpeedWhenCreated;
	private int mAudioIdWhenCreated;
	protected static final int F_PRE = 0x3000000;
	protected static final int FFMPEG_OPEN_FAILED = -50331649;
	protected static final int PLAYER_READ_ERROR_ERR_CODE = -33554451;
	/**
	 * System property set before each page load and cleared on stop or on a page load error; being
	 * a system property, it is visible to the whole process.
	 */
	private static final String DONT_LANCH_VIDEOMANAGER_PROPERTY = "com.selnolix.widgets.launch_videoManager";
	
	/**
	 * Static, so shared by every proxy in the process: only one proxy at a time is recorded as
	 * owner of a WebView custom-view callback.
	 */
	private static WebClientCallbackHolder sWebCallbackHolder = new WebClientCallbackHolder();

	/**
	 * Setting mFallbackPlayAttempt before start() matters: with mPlayingView null, start() reloads
	 * the URI with a fresh timer, and any later failure is passed to the listener rather than
	 * retried again.
	 */
	private void fallBackNoCache() {
		if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Restart playing without web-cache");
        }
		mFallbackPlayAttempt = true;
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		removeVideoView();
		mPlayingView = null;
		start();
	}
	
	/**
	 * Uses the built-in default user agent string.
	 */
	public HTML5VideoViewProxy(Context ctx, Uri videoUri, FrameLayout parent,
			IComigoVideoViewNotificationListener notificationListener) {
		super(parent, ctx, notificationListener);
		mTargetUri = videoUri;
		mUserAgent = IPAD_HTTP_USER_AGENT_STRING;
		// init reads mTargetUri's scheme and mUserAgent, so both must be assigned before this
		// call.
		init();
	}
	
	
	public HTML5VideoViewProxy(Context ctx, Uri videoUri, FrameLayout parent, String userAgentString, IComigoVideoViewNotificationListener notificationListener) {
		super(parent, ctx, notificationListener);
		mTargetUri = videoUri;
		mUserAgent = userAgentString;
		init();
	}


	/**
	 * The forwarding methods below return false, -1 or 0 while no VideoView has been captured, or
	 * after stopPlayback.
	 */
	@Override
	public boolean canPause() {
		return (mPlayingView!=null)?mPlayingView.canPause():false;
	}
	@Override
	public boolean canSeekBackward() {
		return (mPlayingView!=null)?mPlayingView.canSeekBackward():false;
	}
	@Override
	public boolean canSeekForward() {
		return (mPlayingView!=null)?mPlayingView.canSeekForward():false;
	}
	@Override
	public int getBufferPercentage() {
		return (mPlayingView!=null)?mPlayingView.getBufferPercentage():-1;
	}
	@Override
	public int getCurrentPosition() {
		return (mPlayingView!=null)?mPlayingView.getCurrentPosition():-1;
	}
	@Override
	public int getDuration() {
		return (mPlayingView!=null)?mPlayingView.getDuration():-1;
	}
	@Override
	public int getAudioSessionId() {
		return (mPlayingView!=null)?mPlayingView.getAudioSessionId():-1;
	}
	@Override
	public boolean isPlaying() {
		return (mPlayingView!=null)?mPlayingView.isPlaying():false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (mPlayingView!=null)?mPlayingView.onKeyDown(keyCode, event):false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return (mPlayingView!=null)?mPlayingView.onTouchEvent(ev):false;
	}
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return (mPlayingView!=null)?mPlayingView.onTrackballEvent(ev):false;
	}
	@Override
	public void pause() {
		if (mPlayingView!=null) {
			mPlayingView.pause();
		}
	}
	@Override
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
		return (mPlayingView!=null)?mPlayingView.resolveAdjustedSize(desiredSize, measureSpec):0;
	}
	@Override
	public void resume() {
		if (mPlayingView!=null) {
			mPlayingView.resume();
		}
	}
	@Override
	public void seekTo(int msec) {
		if (mPlayingView!=null) {
			mPlayingView.seekTo(msec);
		} else {
			// Remembered rather than dropped; for example, seekTo(5000) before the page yields its
			// view makes switchVideoViewHolder seek 5 s in.
			mSeekWhenCreatedMsec = msec;
		}
	}
	@Override
	public void setMediaController(MediaController controller) {
		if (mPlayingView!=null){
			mPlayingView.setMediaController(controller);
		}
	}
	/**
	 * The URI is fixed by the constructor; this call and setVideoURI have no effect.
	 */
	@Override
	public void setVideoPath(String path) {
	}
	
	@Override
	public void setVideoURI(Uri uri) {
	}
	
	/**
	 * Wraps the caller's error listener so that a media error first releases the web callback,
	 * then either retries or forwards.
	 */
	private MediaPlayer.OnErrorListener mActualOnErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "Error from media player uri '" + mTargetUri 
					+ "' what=" + what + " extra " + extra );
			sWebCallbackHolder.clean(HTML5VideoViewProxy.this, null);
			boolean handled = true;
			// Only the first open failure is retried without cache; any other error, or a repeat
			// open failure, goes to mOnErrorListener, and with no listener the error still counts
			// as handled.
			if (extra == FFMPEG_OPEN_FAILED
					&& !mFallbackPlayAttempt) {
				fallBackNoCache();
			} else if (mOnErrorListener != null) {
				handled = mOnErrorListener.onError(mp,what,extra);
			}
			return handled;
		}
	};
	
	/**
	 * Releases the web callback before forwarding completion, so the page is told its custom view
	 * is hidden.
	 */
	private MediaPlayer.OnCompletionListener mActualOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			sWebCallbackHolder.clean(HTML5VideoViewProxy.this, null);
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};
	
	
	private void init() {
		mFallbackPlayAttempt = false;
		mMainLoopHandler = new Handler();
		mWebViewClient = new WebChromeProxyClient();
		mWebClient = new WebClient();
		sWebCallbackHolder.clean(this, null);
		mWebView = new WebView(mCtx);
		// Kept hidden; only the VideoView that the page produces is shown.
		mWebView.setVisibility(View.GONE);
		WebSettings settings = mWebView.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setPluginsEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		// File access is allowed only for file: URIs; a URI with no scheme makes getScheme return
		// null, and this line then throws.
		boolean allowFileAccess = mTargetUri.getScheme().equals("file");
		settings.setAllowFileAccess(allowFileAccess);
		settings.setUserAgentString(mUserAgent);
		// Images are not loaded, because only the page's video element is wanted.
		settings.setBlockNetworkImage(true);
		settings.setLoadsImagesAutomatically(false);
		settings.setCacheMode(WebSettings.LOAD_NORMAL);
		mWebView.setWebChromeClient(mWebViewClient);
		mWebView.setWebViewClient(mWebClient);
		mVideoLoadTimer = new VideoNotPresentTimerTask();
		mSeekWhenCreatedMsec = 0;
		mPlayingSpeedWhenCreated = 1.0f;
		mAudioIdWhenCreated = -1;
	}
	
	@Override
	public void start() {
		if (mPlayingView != null) {
			// A captured view needs no load deadline, so a pending timeout is removed before
			// playing.
			if (null != mVideoLoadTimer) {
				mVideoLoadTimer.cancel();
			}
			mPlayingView.start();
		} else {
			Log.d(TAG,"video view is not present ... loading from web");
			if (mWebView != null) {
				mWebView.stopLoading();
				// Claiming the holder with a null callback first fires onCustomViewHidden on
				// whatever callback was stored before, even one from another proxy.
				sWebCallbackHolder.set(this, null);
				if (null == mVideoLoadTimer)
				{
					mVideoLoadTimer = new VideoNotPresentTimerTask();
				}
				// The timer is armed before loadUrl, so a page that never produces a view still
				// times out after 10 s.
				mVideoLoadTimer.restart(mTargetUri.toString());
				tellBrowserNotUseVideoManager();
				mWebView.loadUrl(mTargetUri.toString());
			} else {
				// mWebView is null only after internalStop, so calling start again after
				// stopPlayback throws here.
				throw new IllegalStateException("setVideoURI was not called");
			}
		}
	}
	
	private void tellBrowserNotUseVideoManager() {
		System.setProperty(DONT_LANCH_VIDEOMANAGER_PROPERTY,
				Boolean.TRUE.toString());
	}
	private void removeNotUseVideoManagerProperty() {
		System.clearProperty(DONT_LANCH_VIDEOMANAGER_PROPERTY);
	}
	
	
	@Override
	public void stopPlayback() {
		// internalStop runs first, so the WebView and timer are gone before the VideoView itself
		// is stopped and released.
		internalStop();
		if (null != mPlayingView) {
			mPlayingView.stopPlayback();
			mPlayingView = null;
		}
		removeNotUseVideoManagerProperty();
	}

	private void internalStop() {
		if (Log.isLoggable(TAG,Log.DEBUG)) {
			Log.d(TAG,"stop called for uri '" + mTargetUri 
					+ "' webview is '" + mWebView + "'");
		}
		// After destroy, this WebView instance cannot be reused; start() on this proxy then
		// throws.
		if (null != mWebView) {
			mWebView.stopLoading();
			mWebView.setWebViewClient(null);
			mWebView.freeMemory();
			mWebView.destroy();
			mWebView = null;
		}
		sWebCallbackHolder.clean(this, null);
		mWebClient = null;
		mWebViewClient = null;
		if (mVideoLoadTimer != null) {
			if (Log.isLoggable(TAG,Log.DEBUG)) {
				Log.d(TAG,"stop called for uri '" + mTargetUri 
						+ "' webview is '" + mWebView + "'");
			}
			mVideoLoadTimer.cancel();
			mVideoLoadTimer = null;
		}
		removeView();
		mOnCompletionListener = null;
		mOnErrorListener = null;
		clearListeners();
		// Resetting this gives no benefit without a new WebView, since start() now throws.
		mFallbackPlayAttempt = false;
		
	}
	@Override
	public void suspend() {
		if(mPlayingView != null){
			mPlayingView.suspend();
		}
	}
	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}
	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	/**
	 * Receives the page's full-screen video request and silences JavaScript dialogs so the hidden
	 * page cannot stall waiting for user input.
	 */
	private class WebChromeProxyClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			Log.d(TAG, "Showing view for uri '" + mTargetUri + "'");
			// Only the first direct child that is a VideoView is taken; nested or non-FrameLayout
			// views are logged and ignored.
			if (view instanceof FrameLayout) {
				FrameLayout holder = (FrameLayout) view;
				int childrenNum = holder.getChildCount();
				for (int ctr=0; ctr<childrenNum; ++ctr) {
					View child = holder.getChildAt(ctr);
					if (child instanceof VideoView) {
						switchVideoViewHolder(holder, (VideoView) child);
						// The callback is stored so that completion, error or stop can later tell
						// the page that its custom view was hidden.
						sWebCallbackHolder.set(HTML5VideoViewProxy.this, callback);
						if (null != mVideoLoadTimer) {
							mVideoLoadTimer.cancel();
							mVideoLoadTimer = null;
						}
						return;
					}
				}
				Log.w(TAG, "Did not find video view");
			} else {
				Log.d(TAG, "view is of type " + view.getClass().getName());
			}
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			Log.d(TAG, "Called to hide custom view");
		}
		 @Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Log.d(TAG, "Requested JSAlert");
			// Dialogs are answered immediately, because the hidden WebView has nowhere to show
			// them.
			result.cancel();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			Log.d(TAG,"Requested confirm");
			result.cancel();
			return true;
		}
		 @Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			Log.d(TAG,"Requested js prompt");
			result.cancel();
			return true;
		}
		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			Log.d(TAG,"Requested navigate away");
			// Confirming lets navigation away from the page proceed without a prompt.
			result.confirm();
			return true;
		}
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.i(TAG, "Javascript console message" + consoleMessage.message());
			return true;
		}
		@Override
		public Bitmap getDefaultVideoPoster() {
			return null;
		}
		@Override
		public View getVideoLoadingProgressView() {
			return null;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Log.d(TAG,"Progress " + newProgress + "% movie uri '" + mTargetUri + "'" );
		}
	}
	
	/**
	 * Reports page load errors and pushes back the video-load deadline whenever the page shows
	 * activity.
	 */
	private class WebClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.e(TAG, "Error in playing URL: " + failingUrl + "Error code=" + errorCode + "Description " + description);
			if (mVideoLoadTimer != null) {
				mVideoLoadTimer.cancel();
				mVideoLoadTimer = null;
			}
			removeNotUseVideoManagerProperty();
			if (mOnErrorListener != null) {
				// The MediaPlayer argument is null and the extra code is 0 here, so listeners must
				// accept a null player.
				mOnErrorListener.onError(null, errorCode, 0);
			}
		}
		
        @Override
        public void onPageFinished(WebView view, String url) {
       	 super.onPageFinished(view, url);
       	 if (Log.isLoggable(TAG,Log.DEBUG)) {
       		 Log.d(TAG,"Done loading  uri '" + url + "'");
       	 }
       	 // Each page finish or resource load, while no view exists, moves the deadline to 10 s
       	 // from now, so the timer measures inactivity rather than total load time.
       	 if (null == mPlayingView
       			 && null != mVideoLoadTimer) {
       		
       		mVideoLoadTimer.restart(url);
       	}
        }
        
           @Override
        public void onLoadResource(WebView view,
				String url) {
        	super.onLoadResource(view, url);
        	 if (Log.isLoggable(TAG,Log.DEBUG)) {
        		 Log.d(TAG, "Resource " + url + "Loaded");
        	 }
        	if (null == mPlayingView
        			&& null != mVideoLoadTimer) {
        		mVideoLoadTimer.restart(url);
        	}
		}
        @Override
        public boolean shouldOverrideUrlLoading(WebView myWebView, String url) {
          // Keeps every navigation inside the hidden WebView instead of handing it to another app.
          myWebView.loadUrl(url);
          return true;
        }

	}
	
	/**
	 * Takes over the page's VideoView: it installs this proxy's wrapped listeners, detaches the
	 * view from the web holder and adds it to this proxy's layout.
	 */
	private void switchVideoViewHolder(FrameLayout holder, VideoView target) {
		mPlayingView = target;
		// Removes any controller attached by the web side; callers supply their own through
		// setMediaController.
		mPlayingView.setMediaController(null);
		mPlayingView.setOnErrorListener(mActualOnErrorListener);
		super.initOnPrepared(mPlayingView);
		mPlayingView.setOnCompletionListener(mActualOnCompletionListener);
		// A view can have only one parent, so it must leave the web holder before addView; adding
		// it while still attached throws IllegalStateException.
		holder.removeView(target);
		
		holder.setVisibility(View.GONE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                Gravity.CENTER);
		if (-1 != mSeekWhenCreatedMsec) {
			mPlayingView.seekTo(mSeekWhenCreatedMsec);
		}
		// Index 0 places the video beneath any other children of this proxy's layout.
		addView(mPlayingView, 0, layoutParams);
	}
	
	/**
	 * Timer that retries without cache, or reports an error, when no video
	 * view has appeared in time.
	 *
	 */
	private class VideoNotPresentTimerTask implements Runnable {
		/**
		 * URL of the last load event, kept only for log messages.
		 */
		private String mLoadUrl;
		// timeout period for loading the video from the page.
		private static final int VIDEO_LOAD_TIMEOUT_MSEC = 1000*10;
		
		/**
		 * removeCallbacks before postDelayed leaves at most one pending run per timer, so repeated
		 * restarts only push the deadline back.
		 */
		public void restart(String url) {
			mLoadUrl = url;
			mMainLoopHandler.removeCallbacks(this);
			mMainLoopHandler.postDelayed(this, VIDEO_LOAD_TIMEOUT_MSEC);
			if (Log.isLoggable(TAG,Log.DEBUG)) {
				Log.d(TAG,"Timer " + System.identityHashCode(this) + " restarted for uri '" + mLoadUrl 
						+ "' video uri '" + mTargetUri + "'");
			}
		}
		/**
		 * Runs on the main-loop handler after 10 s with no load activity and no captured view.
		 */
		public void run() {
			Log.w(TAG,"Video is not present, probably there is no video tag in page '" + mLoadUrl 
					+ "' video uri '" + mTargetUri + "' Timer + '"
					+ System.identityHashCode(this) + "'");
			if (mFallbackPlayAttempt) {
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(null, -8, 0);
				}
			} else {
				fallBackNoCache();
			}
		}
		public void cancel() {
			if (Log.isLoggable(TAG,Log.DEBUG)) {
				Log.d(TAG,"Cancelling timer " + System.identityHashCode(this) + " for uri '" + mLoadUrl);
			}
			mMainLoopHandler.removeCallbacks(this);
		}
	}
	
	/**
	 * Keeps one global owner and callback pair so that the previous custom view is always hidden
	 * before a new one is recorded.
	 */
	private static class WebClientCallbackHolder {
		WebChromeClient.CustomViewCallback mWebCallback;
		HTML5VideoViewProxy mCallbackOwner;
		
		/**
		 * Hides the previous callback whoever owned it, then records the new owner.
		 */
		public void set(HTML5VideoViewProxy owner, WebChromeClient.CustomViewCallback callback) {
			notifyVideoEnded();
			mCallbackOwner = owner;
			mWebCallback = callback;
		}
		
		/**
		 * Acts only for the current owner; a clean call from any other proxy leaves the state
		 * untouched.
		 */
		public void clean(HTML5VideoViewProxy proxy,
				WebChromeClient.CustomViewCallback callback) {
			if (mCallbackOwner == proxy) {
				notifyVideoEnded();
				mCallbackOwner = null;
				mWebCallback = callback;
			}
		}
		
		private void notifyVideoEnded() {
			if (mWebCallback != null) {
				mWebCallback.onCustomViewHidden();
				mWebCallback = null;
			}
		}
	}


	/**
	 * Null until the page hands over a VideoView, and again after stopPlayback.
	 */
	@Override
	public VideoView getVideoView() {
		return mPlayingView;
	}
}
