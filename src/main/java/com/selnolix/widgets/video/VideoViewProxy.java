/*
 * Wraps a platform VideoView inside an AbstractVideoViewProxy so callers drive playback through
 * the proxy's interface. The constructor passes the parent, context and listener up, then creates
 * the VideoView, installs the prepared hook, adds the view as the bottom child filling the frame,
 * and starts loading the URI. Every override forwards to the wrapped view behind a null check.
 * When the view is absent, queries return an inert default (false, 0 or -1) and commands do
 * nothing. stopPlayback also detaches the proxy's view after stopping.
 */
package com.selnolix.widgets.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewProxy extends AbstractVideoViewProxy {

	private static final String TAG = "VideoViewProxy";
	/**
	 * Assigned once in createVideoView. The null checks matter because the superclass constructor
	 * runs first: any override it calls sees this field still unset.
	 */
	private VideoView mTargetVideoView;

	public VideoViewProxy(Context ctx, Uri videoUri, FrameLayout parent,
			IComigoVideoViewNotificationListener listener) {
		super(parent, ctx, listener);
		// Runs after super(...), so createVideoView can build the view from the inherited mCtx.
		createVideoView(videoUri);
	}

	private void createVideoView(Uri videoUri) {
		mTargetVideoView = new VideoView(mCtx);
		// Installs the prepared hook before setVideoURI, because setting the URI starts
		// preparation. A listener added afterwards could miss the prepared event.
		initOnPrepared(mTargetVideoView);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		// Index 0 places the video beneath any other children of the frame, so overlays added
		// later draw on top of it.
		addView(mTargetVideoView, 0, layoutParams);
		setVideoURI(videoUri);
	}

	@Override
	public boolean canPause() {
		// The null fallbacks describe a player that cannot do anything: false for capabilities, 0
		// for buffer, position, duration and session id.
		return (mTargetVideoView != null) ? mTargetVideoView.canPause() : false;
	}

	@Override
	public boolean canSeekBackward() {
		return (mTargetVideoView != null) ? mTargetVideoView
				.canSeekBackward() : false;
	}

	@Override
	public boolean canSeekForward() {
		return (mTargetVideoView != null) ? mTargetVideoView.canSeekForward()
				: false;
	}

	@Override
	public int getBufferPercentage() {
		return (mTargetVideoView != null) ? mTargetVideoView
				.getBufferPercentage() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return (mTargetVideoView != null) ? mTargetVideoView
				.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return (mTargetVideoView != null) ? mTargetVideoView.getDuration() : 0;
	}

	@Override
	public int getAudioSessionId() {
		return (mTargetVideoView != null) ? mTargetVideoView.getAudioSessionId() : 0;
	}

	@Override
	public boolean isPlaying() {
		return (mTargetVideoView != null) ? mTargetVideoView.isPlaying() : false;
	}

	@Override
	public void pause() {
		if (mTargetVideoView != null) {
			mTargetVideoView.pause();
		}

	}

	@Override
	public void seekTo(int pos) {
		if (mTargetVideoView != null) {
			mTargetVideoView.seekTo(pos);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (mTargetVideoView != null) ? mTargetVideoView.onKeyDown(keyCode, event) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return (mTargetVideoView != null) ? mTargetVideoView.onTouchEvent(ev) : false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return (mTargetVideoView != null) ? mTargetVideoView.onTrackballEvent(ev) : false;
	}

	@Override
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
		// Returns -1 without a view, a value no real measured size takes, so callers can tell the
		// missing case apart.
		return (mTargetVideoView != null) ? mTargetVideoView.resolveAdjustedSize(desiredSize, measureSpec) : -1;
	}

	@Override
	public void resume() {
		if (mTargetVideoView != null) {
			mTargetVideoView.resume();
		}
	}

	@Override
	public void setMediaController(MediaController controller) {
		if (mTargetVideoView != null) {
			mTargetVideoView.setMediaController(controller);
		}
	}

	@Override
	public void setVideoPath(String path) {
		if (mTargetVideoView != null) {
			mTargetVideoView.setVideoPath(path);
		}
	}

	@Override
	public void setVideoURI(Uri uri) {
		if (mTargetVideoView != null) {
			mTargetVideoView.setVideoURI(uri);
		}
	}

	@Override
	public void start() {
		if (mTargetVideoView != null) {
			mTargetVideoView.start();
		}
	}

	@Override
	public void stopPlayback() {
		if (mTargetVideoView != null) {
			mTargetVideoView.stopPlayback();
		}
		// Called even when no view exists, and only after stopPlayback so the player stops before
		// the view leaves the layout.
		removeView();
	}

	@Override
	public void suspend() {
		if (mTargetVideoView != null) {
			mTargetVideoView.suspend();
		}
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		if (mTargetVideoView != null) {
			mTargetVideoView.setOnCompletionListener(l);
		}
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		if (mTargetVideoView != null) {
			mTargetVideoView.setOnErrorListener(l);
		}
	}

	@Override
	public VideoView getVideoView() {
		// Exposes the wrapped view directly. Calls made on it bypass the proxy, including the view
		// removal that stopPlayback does.
		return mTargetVideoView;
	}

}
