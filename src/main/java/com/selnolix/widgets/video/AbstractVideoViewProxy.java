/*
 * Base for proxies that put a VideoView inside a host FrameLayout and relay its MediaPlayer
 * callbacks. Client prepared and seek-complete listeners sit in fields behind two fixed internal
 * listeners, so they can be replaced or cleared without touching the player. A subclass must call
 * initOnPrepared on its VideoView and attach the view through addView, which copies the host's
 * input flags and then notifies the listener.
 */
package com.selnolix.widgets.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

public abstract class AbstractVideoViewProxy implements IComigoVideoView
{

	protected Context mCtx;
	private FrameLayout mParentView;
	private IComigoVideoViewNotificationListener mListener;
	private OnSeekCompleteListener mOnSeekComplete;
	private OnPreparedListener mOnPreparedListener;
	
	/**
	 * Without this call neither client callback fires, because the seek-complete relay is only
	 * registered from inside the prepared relay.
	 */
	protected void initOnPrepared(VideoView actualView)
	{
		actualView.setOnPreparedListener(mActualOnPreparedListener);
	}
	
	/**
	 * Reads the field at callback time, so a later setter or clearListeners takes effect at once.
	 */
	private OnSeekCompleteListener mActualOnSeekCompleteListener = new OnSeekCompleteListener()
	{
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (mOnSeekComplete != null)
					mOnSeekComplete.onSeekComplete(mp);
			}
		};
	
	private OnPreparedListener mActualOnPreparedListener = new OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp) 
		{
			// The MediaPlayer is first reachable here, so the seek relay is bound again on each
			// prepare.
			mp.setOnSeekCompleteListener(mActualOnSeekCompleteListener);
			if (mOnPreparedListener != null)
				mOnPreparedListener.onPrepared(mp);
		}
	};
	
	protected void clearListeners()
	{
		mOnSeekComplete = null;
		mOnPreparedListener = null;
	}

	public AbstractVideoViewProxy(FrameLayout p, Context ctx, IComigoVideoViewNotificationListener listener)
	{
		this.mParentView = p;
		this.mCtx = ctx;
		this.mListener = listener;
	}
	public FrameLayout getHolder()
	{
		return this.mParentView;
	}
	
	public void addView(VideoView subView, int index,
			ViewGroup.LayoutParams params) 
	{
		
		// The child takes the host's focus and click settings, so input configured on the host
		// still reaches the video.
		subView.setFocusable(this.mParentView.isFocusable());
		subView.setFocusableInTouchMode(this.mParentView.isFocusableInTouchMode());
		subView.setClickable(this.mParentView.isClickable());

		mParentView.addView(subView, index, params);
		
		if (mListener != null)
			mListener.OnVideoViewAttached();
	}
	
	/**
	 * After this, getHolder returns null and removeVideoView does nothing.
	 */
	public void removeView() 
	{
		removeVideoView();
		this.mParentView = null;
	}
	
	protected void removeVideoView()
	{
		if (getVideoView() != null && this.mParentView != null)
			this.mParentView.removeView(this.getVideoView());
	}
	
	@Override
	public void setOnPreparedListener(OnPreparedListener l) 
	{
		this.mOnPreparedListener = l;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener l) 
	{
		this.mOnSeekComplete = l;
	}
}
