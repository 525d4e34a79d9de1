/*
 * Wraps an ImageDownloaderBinder and gives it a callback that adds a reflection to each bitmap
 * before it is shown. An optional overlay drawable is layered on top. Image views get the result
 * as their image, and other views get it as their background. The loading bitmap is reflected once
 * in the full constructor and handed to the binder as its placeholder. The callback's extract and
 * attach methods read and write the same slot the bind method uses.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import com.evravan.util.ImageDownloaderBinder;
import com.evravan.util.ImageDownloaderBinder.Callbacks;
import com.evravan.util.ImageDownloaderBinder.DownloadedDrawable;
import com.evravan.util.PersistentImageCache.CacheParams;

/**
 * utility class for binding images to views
 * with reflection and shadow drawable
 */
public class ShadowDrawableDownloaderBinder {

	private ImageDownloaderBinder mImageDownloaderBinder;
	private Drawable mOverlayDrawable;
	private final int mReflectionLength;
	private final Bitmap mLoadingBitmapWithReflection;

	public ShadowDrawableDownloaderBinder(Context context, Bitmap loadingBitmap) {
		// Each shorter constructor fills the missing arguments and chains down to the full one.
		this(context, loadingBitmap, -1);
	}

	public ShadowDrawableDownloaderBinder(Context context, Bitmap loadingBitmap, int reflectionLength) {
		this(context, loadingBitmap, reflectionLength, null);
	}

	public ShadowDrawableDownloaderBinder(Context context, Bitmap loadingBitmap, CacheParams cacheParams) {
		this(context, loadingBitmap, -1, cacheParams);
	}

	public ShadowDrawableDownloaderBinder(Context context,
                                          Bitmap loadingBitmap,
                                          int reflectionLength,
                                          CacheParams cacheParams) {
		// Uses the binder's default memory cache size and passes no missing-image bitmap.
		this(context, ImageDownloaderBinder.DEFAULT_HARD_MEM_CACHE_CAPACITY, loadingBitmap, null, reflectionLength, cacheParams);
	}

	public ShadowDrawableDownloaderBinder(Context context,
                                          int cacheLimit,
                                          Bitmap loadingBitmap,
                                          Bitmap missingBitmap,
                                          int reflectionLength,
                                          CacheParams cacheParams) {
		mReflectionLength = reflectionLength;
		// Reflected only once here. bindImage recognises this exact instance by reference when the
		// binder passes it back.
		mLoadingBitmapWithReflection = ShadowDrawable.getBitmapWithReflection(loadingBitmap, mReflectionLength);
		mImageDownloaderBinder = new ImageDownloaderBinder(context, cacheLimit,
				mLoadingBitmapWithReflection, missingBitmap, new ShadowDrawableCallback(), cacheParams);
	}

	public void clearCache() {
		mImageDownloaderBinder.clearCache();
	}

	/**
	 * Read on each bind, so it affects only images bound after this call.
	 */
	public void setOverlay(Drawable drawable) {
		mOverlayDrawable = drawable;
	}
	
	public void download(String url, View view) {
		mImageDownloaderBinder.download(url, view);
	}
	
	//***********************************************************
	//*
	//* callback implementation for ImageDownloaderBinder
	//*
	//***********************************************************

	public class ShadowDrawableCallback implements Callbacks {

		public void bindImage(Bitmap bitmap, View view) {
			// When this is null, nothing is set and the view keeps its current drawable. The loading
			// bitmap comes back here already reflected, so it is not reflected twice.
			Bitmap bitmapWithReflection = (bitmap == mLoadingBitmapWithReflection) ? bitmap
					: ShadowDrawable.getBitmapWithReflection(bitmap, mReflectionLength);
			if (bitmapWithReflection != null) {
			    Drawable drawableToSet;
			    if (mOverlayDrawable != null) {
			        Drawable bitmapDrawable = new BitmapDrawable(view.getResources(), bitmapWithReflection);
			        Drawable.ConstantState overlayState = mOverlayDrawable.getConstantState();
			        // A new instance from the constant state gives each view its own overlay.
			        // Without one, the same overlay object is shared by every view.
			        Drawable overlay = (overlayState != null) ? overlayState.newDrawable(view.getResources()) : mOverlayDrawable;
			        // Layers are drawn in array order, so the overlay paints over the reflected
			        // bitmap.
			        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {bitmapDrawable, overlay});
			        drawableToSet = layerDrawable;
			    } else {
			        drawableToSet = new BitmapDrawable(view.getResources(), bitmapWithReflection);
			    }
				// Image views take the drawable as their image; any other view takes it as its
				// background.
				if (view instanceof ImageView) {
					((ImageView)view).setImageDrawable(drawableToSet);
				} else if (view instanceof View) {
					view.setBackgroundDrawable(drawableToSet);
				}
			}
		}

		/**
		 * Reads the same slot that bindImage and attachDownloadedDrawable write. A null drawable
		 * fails both instanceof tests and yields null.
		 */
		public DownloadedDrawable extractDownloadedDrawable(View view) {
			Drawable drawable = null;
			if (view instanceof ImageView) {
				drawable = ((ImageView)view).getDrawable();
			} else if (view instanceof View) {
				drawable = view.getBackground();
			}
			if (drawable instanceof LayerDrawable) {
				// Returns the first layer that is a DownloadedDrawable, in layer order. It returns
				// null if no layer is one.
				for (int i = 0; i < ((LayerDrawable) drawable).getNumberOfLayers(); i++) {
					Drawable layer = ((LayerDrawable) drawable).getDrawable(i);
					if (layer instanceof DownloadedDrawable) {
						drawable = (DownloadedDrawable) layer;
						return (DownloadedDrawable) drawable;
					}
				}
			} else if (drawable instanceof DownloadedDrawable) {
				drawable = (DownloadedDrawable) drawable;
				return (DownloadedDrawable) drawable;
			}
			return null;
		}

        /**
         * Sets the drawable as is, with no reflection or overlay. This keeps it findable by
         * extractDownloadedDrawable.
         */
        public void attachDownloadedDrawable(
                DownloadedDrawable drawable,
                View view) {
            if (view instanceof ImageView) {
                ((ImageView)view).setImageDrawable(drawable);
            } else if (view instanceof View) {
                view.setBackgroundDrawable(drawable);
            }
        }
	}
}
