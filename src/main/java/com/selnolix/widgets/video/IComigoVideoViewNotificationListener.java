/*
 * Listener interface declaring one no-argument callback, OnVideoViewAttached, which is passed to
 * the video proxy constructors.
 */
package com.selnolix.widgets.video;

public interface IComigoVideoViewNotificationListener {
	public void OnVideoViewAttached();
}
