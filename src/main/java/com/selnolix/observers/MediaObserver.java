/*
 * Turns content changes from several media sources into a single callback that names which kind of
 * media changed. Each of three ContentObservers maps to one MediaType and forwards it to every
 * listener. Nothing is cached or queried here, so listeners must reload the data themselves. All
 * three observers share one Handler.
 */
package com.selnolix.observers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.evravan.provider.wrapper.MediaJoinWrapper;
import com.evravan.provider.wrapper.OnlineMediaFeedWrapper;
import com.evravan.provider.wrapper.VodCatalogMediaJoinWrapper;

public class MediaObserver extends ComigoObserver<MediaObserver.MediaCallbacks> {
	private static final String TAG = MediaObserver.class.getSimpleName();

	public static enum MediaType {
		LOCAL, VOD, ONLINE
	}

	/**
	 * new Handler() binds to the Looper of the constructing thread, so that thread needs a Looper
	 * and every onChange below runs on it.
	 */
	private final Handler mHandler = new Handler();
	private final ContentObserver mVodObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(final boolean selfChange) {
			if (SPEW) { Log.d(TAG, "VodObserver.onChange(); selfChange=" + selfChange); }

			notifyListeners(MediaType.VOD);
		}
	};

	/**
	 * Registered on two URIs, so a change to either the local media join table or the platform's
	 * external video store is reported as LOCAL.
	 */
	private final ContentObserver mLocalObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(final boolean selfChange) {
			if (SPEW) { Log.d(TAG, "LocalObserver.onChange(); selfChange=" + selfChange); }

			// local media changed, notify listeners
			notifyListeners(MediaType.LOCAL);
		}
	};
	
	private final ContentObserver mOnlineMediaObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(final boolean selfChange) {
			if (SPEW) { Log.d(TAG, "OnlineMediaObserver.onChange(); selfChange=" + selfChange); }

			// onlineMedia media changed, notify listeners
			notifyListeners(MediaType.ONLINE);
		}
	};

	public MediaObserver (final Context context) {
		super(context);
	}
	
	@Override
	protected void registerObservers(Context context) {
		final ContentResolver cr = context.getContentResolver();
		
		// true also reports changes to URIs below each registered one.
		cr.registerContentObserver(VodCatalogMediaJoinWrapper.CONTENT_URI, true, mVodObserver);

		cr.registerContentObserver(MediaJoinWrapper.CONTENT_URI, true, mLocalObserver);
		cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mLocalObserver);
		
		cr.registerContentObserver(OnlineMediaFeedWrapper.CONTENT_URI, true, mOnlineMediaObserver);
	}
	
	@Override
	protected void unregisterObservers(Context context) {
		final ContentResolver cr = context.getContentResolver();

		// One unregister call per observer covers every URI it was registered on, including both
		// of mLocalObserver's.
		cr.unregisterContentObserver(mVodObserver);
		cr.unregisterContentObserver(mLocalObserver);
		cr.unregisterContentObserver(mOnlineMediaObserver);
	}

	private void notifyListeners (final MediaType mediaType) {
		for (MediaCallbacks listener : getListeners()) {
			listener.onMediaChanged(mediaType);
		}
	}	

	public interface MediaCallbacks extends ComigoObserverCallback {
		public void onMediaChanged(MediaType mediaType);
	}
}
