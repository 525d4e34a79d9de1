/*
 * A FrameLayout video widget that hands all playback work to a proxy chosen per URI: the HTML5
 * proxy for the "video/html" mime type, the plain VideoView proxy otherwise. Listeners and the
 * media controller are kept in fields and copied to each new proxy, so they may be set before or
 * after a URI. Until a proxy reports its view attached, a disabled placeholder SurfaceView fills
 * the layout. Hiding or detaching the widget stops playback and drops the proxy, so setVideoURI
 * must be called again before playing.
 */
package com.selnolix.widgets.video;

import android.content.Context;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evravan.util.ViewUtils;

public class ComigoVideoView extends FrameLayout implements IComigoVideoView
{

	private static final String TAG = "ComigoVideoView";
	
	/**
	 * Compared with equals on the constant, so a null or empty mime type takes the plain VideoView
	 * proxy.
	 */
	public final static String HTML5_MIME_TYPE = "video/html";
	
	/**
	 * Fills the layout until the first proxy attaches; null once removed and never recreated.
	 */
	private SurfaceView mDummySurface;
	/**
	 * Null before the first URI and after any stopPlayback; every delegating method checks it.
	 */
	private AbstractVideoViewProxy mProxyView;
	private MediaController mController;
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	public ComigoVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Placeholder surface, removed once the real video view is attached.
		 
		this.mDummySurface = new SurfaceView(context);
		
		ViewUtils.setViewEnabled(mDummySurface, false);
		
		mDummySurface.getHolder().setType(3);
		
		this.addView(mDummySurface, 
					 0, 
					 new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
	}
	
	public void setVideoPath(String path, String mimetype)
	{
		setVideoURI(Uri.parse(path), mimetype);
	}

	public void setVideoURI(Uri uri, String mimetype) 
	{
		Log.d(TAG, "setVideoURI called with uri '" + uri + "' mimetype ' " + mimetype + "' from thread (" + Thread.currentThread().getId() + "," + Thread.currentThread().getName() + ")");
		
		// Stops and drops any current proxy first; for example, two calls with different URIs
		// leave only the second proxy.
		stopPlayback();

		// Called by the proxy's addView after its VideoView joins this layout, and then the
		// placeholder is taken out.
		IComigoVideoViewNotificationListener listener = new IComigoVideoViewNotificationListener()
		{
			@Override
			public void OnVideoViewAttached()
			{
				removeDummySurface();
			}
		};
		
		if (HTML5_MIME_TYPE.equals(mimetype))
		{
			this.mProxyView = new HTML5VideoViewProxy(getContext().getApplicationContext(), uri, this, listener);
		}
		else
		{
			this.mProxyView = new VideoViewProxy(getContext().getApplicationContext(), uri, this, listener);
		}
		
		
		// Replays listeners stored earlier, so ones set before any URI still reach the player;
		// null fields are passed as they are.
		this.mProxyView.setOnPreparedListener(this.mOnPreparedListener);
		this.mProxyView.setOnCompletionListener(this.mOnCompletionListener);
		this.mProxyView.setOnSeekCompleteListener(this.mOnSeekCompleteListener);
		this.mProxyView.setOnErrorListener(this.mOnErrorListener);
		
		
		this.mProxyView.setMediaController(this.mController);
	}
	
	@Override
	public void setVideoPath(String path)
	{
		// The empty mime type never matches the HTML5 constant, so these overloads always use the
		// plain proxy.
		setVideoURI(Uri.parse(path), "");
	}

	@Override
	public void setVideoURI(Uri uri) 
	{
		setVideoURI(uri, "");
	}
	
	/**
	 * super is not called, so focus requests from the child are not recorded here or passed up the
	 * view tree.
	 */
	@Override
	public void requestChildFocus(View child, View focused) 
	{
	}

	@Override
	public boolean canPause() 
	{
		// With no proxy the capability queries answer false.
		return (this.mProxyView != null) ? this.mProxyView.canPause() : false;
	}
	
	@Override
	public boolean canSeekBackward() 
	{
		return (this.mProxyView != null) ? this.mProxyView.canSeekBackward() : false;
	}
	
	@Override
	public boolean canSeekForward()
	{
		return (this.mProxyView != null) ? this.mProxyView.canSeekForward() : false;
	}
	
	@Override
	public int getBufferPercentage()
	{
		// Numeric queries return -1 while no proxy exists, which callers must tell apart from real
		// values such as a position of 0.
		return (this.mProxyView != null) ? this.mProxyView.getBufferPercentage() : -1;
	}
	
	@Override
	public int getCurrentPosition()
	{
		return (this.mProxyView != null) ? this.mProxyView.getCurrentPosition() : -1;
	}
	
	@Override
	public int getDuration()
	{
		return (this.mProxyView != null) ? this.mProxyView.getDuration() : -1;
	}
	@Override
	public int getAudioSessionId()
	{
		return (this.mProxyView != null) ? this.mProxyView.getAudioSessionId() : -1;
	}
	@Override
	public boolean isPlaying() 
	{
		return (this.mProxyView != null) ? this.mProxyView.isPlaying() : false;
	}
	
	@Override
	public void pause() 
	{
		if (this.mProxyView != null)
			this.mProxyView.pause();
	}
	@Override
	public void seekTo(int msec)
	{
		if (this.mProxyView != null)
			this.mProxyView.seekTo(msec);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key, touch and trackball events go to the proxy instead of FrameLayout's own handling,
		// and are reported unhandled when there is no proxy.
		return (this.mProxyView != null) ? this.mProxyView.onKeyDown(keyCode, event) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		return (this.mProxyView != null) ? this.mProxyView.onTouchEvent(ev) : false;
	}
	@Override
	public boolean onTrackballEvent(MotionEvent ev) 
	{	
		return (this.mProxyView != null) ? this.mProxyView.onTrackballEvent(ev) : false;
	}
	@Override
	public int resolveAdjustedSize(int desiredSize, int measureSpec)
	{
		return (this.mProxyView != null) ? this.mProxyView.resolveAdjustedSize(desiredSize, measureSpec) : -1;
	}
	@Override
	public void resume() 
	{
		if (this.mProxyView != null)
			this.mProxyView.resume();
	}
	@Override
	public void setMediaController(MediaController controller)
	{
		// Stored even with no proxy, so the next setVideoURI applies it.
		this.mController = controller;
		
		if (this.mProxyView != null)
			this.mProxyView.setMediaController(this.mController);
	}
	@Override
	public void start()
	{
		if (this.mProxyView != null)
			this.mProxyView.start();
	}
	@Override
	public void stopPlayback()
	{
		if (this.mProxyView != null)
		{
			// The proxy is discarded after stopping, so start or resume afterwards do nothing
			// until a new URI is set.
			this.mProxyView.stopPlayback();
			this.mProxyView = null;
		}
	}
	@Override
	public void suspend()
	{
		if (this.mProxyView != null)
			this.mProxyView.suspend();
	}
	
	@Override
	public void setOnPreparedListener(OnPreparedListener l)
	{
		// All four listener setters work the same way: keep the listener for future proxies and
		// pass it to the current one.
		this.mOnPreparedListener = l;
		
		if (this.mProxyView != null)
			this.mProxyView.setOnPreparedListener(l);
	}
	
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener l)
	{
		this.mOnSeekCompleteListener = l;
		
		if (this.mProxyView != null)
			this.mProxyView.setOnSeekCompleteListener(l);
	}
	
	@Override
	public void setOnCompletionListener(OnCompletionListener l)
	{
		this.mOnCompletionListener = l;
		
		if (this.mProxyView != null)
			this.mProxyView.setOnCompletionListener(l);
	}
	
	@Override
	public void setOnErrorListener(OnErrorListener l)
	{
		this.mOnErrorListener = l;
		
		if (this.mProxyView != null)
			this.mProxyView.setOnErrorListener(l);
	}
	
	@Override
	public VideoView getVideoView()
	{
		return (this.mProxyView != null) ? this.mProxyView.getVideoView() : null;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "onVisibilityChanged(); visibility=" + 
						(visibility == View.VISIBLE ? "VISIBLE" : (visibility == View.INVISIBLE ? "INVISIBLE" : "GONE")));
		}
		
		// VISIBLE is ignored; hiding releases the player, so showing the view again does not
		// restart playback.
		switch (visibility)
		{
			case View.INVISIBLE:
			case View.GONE:
				release();
				break;
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Released before super, so the proxy is stopped while this view is still attached.
		release();
		super.onDetachedFromWindow();
	}
	
	private void release()
	{
		stopPlayback();
	}
	
	private void removeDummySurface()
	{
		// The null check makes repeated attach notifications harmless; once removed, the
		// placeholder does not come back for later URIs.
		if (this.mDummySurface != null)
		{
			this.removeView(this.mDummySurface);
			this.mDummySurface = null;
		}
	}
}
