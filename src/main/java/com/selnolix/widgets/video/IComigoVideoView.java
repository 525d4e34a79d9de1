package com.selnolix.widgets.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A video surface that a MediaController can drive, even when the VideoView behind it is obtained
 * indirectly.
 */
public interface IComigoVideoView extends MediaController.MediaPlayerControl {
	
	  /**
     * Sets VideoURI using a file URI - allows playing local file
     * or remote URLs.
     *
     * @param uri The URI of the video.
     */
	public void setVideoURI(Uri uri);
	/**
     * Sets the path of the video, using a file path or an URL.
     *
     * @param path a file path or an URL
     */
	public void setVideoPath(String path);

	public int resolveAdjustedSize(int desiredSize, int measureSpec);

	@Override
	public void start();

	public void stopPlayback();

	public boolean onKeyDown(int keyCode, KeyEvent msg);

	public boolean onTouchEvent(MotionEvent ev);

	public boolean onTrackballEvent(MotionEvent ev);

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l);

	public void setOnErrorListener(MediaPlayer.OnErrorListener l);
	
	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l);
	
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l);

	public void setMediaController(MediaController mediaController);

	public void suspend();
	
	public void resume();
	
	/**
	 * May return null while no VideoView is attached, as the HTML5 proxy does before its page
	 * yields one.
	 */
	public VideoView getVideoView();
}
