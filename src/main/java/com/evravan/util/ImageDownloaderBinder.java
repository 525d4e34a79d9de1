package com.evravan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selnolix.util.LegacyAsyncTask;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EntryWeigher;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipInputStream;

/**
 * This class supports downloading and binding of bitmaps to views through the
 * supplied {@link Callbacks}.
 * 
 * It can be used to asynchronously download {@link Bitmap} resources without
 * blocking the UI thread, and uses {@link ConcurrentLinkedHashMap} to cache downloaded images 
 * in memory for quick display.
 * 
 * A {@link PersistentImageCache} can also be enabled: downloaded images are then
 * stored in and read from the persistent cache.
 * 
 * A fast-scrolling mode is also implemented: while it is set, loading of images is
 * deferred until fast scrolling ends; this must be set externally to the class.
 * 
 */
public class ImageDownloaderBinder {
	
	private static final String TAG = "examplecorp.ImageDownloaderBinder";
	private static final boolean DEBUG = false;
	
	// 10 MB of memory
	public static final int DEFAULT_HARD_MEM_CACHE_CAPACITY = 10000000;
	private static final int NET_TIMEOUT_MILLIS = 2000;
	
	/**
	 * Both caches are null until setGlobalMemoryLimit() has run.
	 */
	private static ConcurrentLinkedHashMap<UrlWithDecParamsHolder, Bitmap> sHardMemBitmapCache = null;
	private static ConcurrentLinkedHashMap<UrlWithDecParamsHolder, SoftReference<Bitmap>> sSoftMemBitmapCache = null;
	// TODO: make this an AtomicInteger?
	private static int sMemCacheCapacity = -1;
	
    public interface Callbacks {
    	/**
    	 * Callback for ImageView: can be used with the methods in this class
    	 */
    	public static Callbacks imageViewCallbacks  = new Callbacks() {

	        @Override
	        public DownloadedDrawable extractDownloadedDrawable(View vw) {
	            DownloadedDrawable dldDrawable = null;
	            if (vw instanceof ImageView) {
	                ImageView iv = (ImageView) vw;
	                Drawable imgDrawable = iv.getDrawable();
	                if (imgDrawable instanceof DownloadedDrawable) {
	                    dldDrawable = (DownloadedDrawable)imgDrawable;
	                }
	            }
	            return dldDrawable;
	        }

	        @Override
	        public void attachDownloadedDrawable(DownloadedDrawable dldDrawable, View vw) {
	            if (vw instanceof ImageView) {
	                ImageView iv = (ImageView) vw;
	                iv.setImageDrawable(dldDrawable);
	            }
	        }

	        @Override
	        public void bindImage(Bitmap bmp, View vw) {
	            if (vw instanceof ImageView) {
	                ImageView iv = (ImageView) vw;
	                iv.setImageBitmap(bmp);
	            }
	        }
	    };
	    
		/**
		 * CALLBACK for VIEWS that require the entire background
		 */
		public static Callbacks setBackgroundCallbacks = new Callbacks() {
			
			@Override
			public DownloadedDrawable extractDownloadedDrawable(View vw) {
				
				DownloadedDrawable dldDrawable = null;
				
				Drawable bg = vw.getBackground();
				if (bg instanceof DownloadedDrawable) {
					dldDrawable = (DownloadedDrawable)bg;
				}
				
				return dldDrawable;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void bindImage(Bitmap bmp, View vw) {
				vw.setBackgroundDrawable(new BitmapDrawable(vw.getContext().getResources(), bmp));
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void attachDownloadedDrawable(DownloadedDrawable dldDrawable,
					View vw) {
				vw.setBackgroundDrawable(dldDrawable);
			}
		};
		
		/**
		 * Callback used when the View supplied is either a
		 * View or an {@link ImageView}
		 */
		public static Callbacks sViewAndImageViewCallback = new Callbacks() {
			
			@Override
			public DownloadedDrawable extractDownloadedDrawable(View vw) {
				DownloadedDrawable resDrawable = null;
				Drawable drawable = null;
				
				if (vw instanceof ImageView) {
					ImageView iv = (ImageView) vw;
					drawable = iv.getDrawable();
				} else if (vw instanceof View) {
					drawable = vw.getBackground();
				}
				
				if (drawable instanceof DownloadedDrawable) {
					resDrawable = (DownloadedDrawable)drawable;
				}
				
				return resDrawable;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void bindImage(Bitmap bmp, View vw) {
				if (vw instanceof ImageView) {
					ImageView iv = (ImageView) vw;
					iv.setImageBitmap(bmp);
				} else if (vw instanceof View) {
					vw.setBackgroundDrawable(new BitmapDrawable(vw.getResources(), bmp));
				}
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void attachDownloadedDrawable(DownloadedDrawable dldDrawable,
					View vw) {
				if (vw instanceof ImageView) {
					ImageView iv = (ImageView)vw;
					iv.setImageDrawable(dldDrawable);
				} else if (vw instanceof View) {
					vw.setBackgroundDrawable(dldDrawable);
				}
			}
		};
		
		/**
		 * Callback which can be used for {@link TextView} instances.
		 * It handles displaying of a downloaded image in any of the
		 * {@link TextView#setCompoundDrawables(Drawable, Drawable, Drawable, Drawable)}
		 * positions
		 */
		public static class CompoundInTextViewCallbacks implements Callbacks {
			
			/**
			 * Compound position where a downloaded drawable
			 * would be apposed to a {@link TextView} instance
			 */
			public enum CompoundLocation {LEFT, RIGHT, TOP, BOTTOM};
			
			private CompoundLocation mLocation;
			
			/**
			 * Width of the {@link Bitmap} installed in the {@link TextView}
			 */
			private int mWidth = 0;
			
			/**
			 * Height of the {@link Bitmap} installed in the {@link TextView}
			 */
			private int mHeight = 0;
			
			/**
			 * Create base callback which just set the location of the image
			 * @param loc Location (compound position) of the image within the
			 * 			  {@link TextView}
			 */
			public CompoundInTextViewCallbacks(CompoundLocation loc) {
				this.mLocation = loc;
			}
			
			/**
			 * Create callback which set the location of the image within
			 * the {@link TextView} and also the width and height of the
			 * images.
			 * @param loc	 Location (compound position) of the image within
			 * 				 the {@link TextView}
			 * @param width  Width of the image
			 * @param height Height of the image
			 */
			public CompoundInTextViewCallbacks(CompoundLocation loc, int width, int height) {
				this.mLocation = loc;
				this.mWidth = width;
				this.mHeight = height;
			}
			
			@Override
			public DownloadedDrawable extractDownloadedDrawable(View vw) {
				TextView textView = null;
				
				if (vw instanceof TextView) {
					textView = (TextView) vw;
				} else if (vw instanceof ViewSwitcher){
					// The current child of a ViewSwitcher must be a TextView, or the cast throws
					// ClassCastException.
					textView = (TextView)((ViewSwitcher)vw).getCurrentView();
				}
				
				if (textView != null) {
					Drawable[] compounds = textView.getCompoundDrawables();
					if (compounds != null) {
						int index = 0;
						
						// getCompoundDrawables() returns left, top, right, bottom in that order.
						switch (mLocation) {
							case LEFT : index = 0; break;
							case TOP : index = 1; break;
							case RIGHT : index = 2; break;
							case BOTTOM : index = 3; break;
						}
						
						Drawable drawable = compounds[index];
						if (drawable instanceof DownloadedDrawable) {
							return (DownloadedDrawable)drawable;
						}
					}
				}
				
				return null;
			}
			
			@Override
			public void bindImage(Bitmap bmp, View vw) {
				TextView textView = null;
				
				if (vw instanceof TextView) {
					textView = (TextView) vw;
				} else if (vw instanceof ViewSwitcher){
					textView = (TextView)((ViewSwitcher)vw).getCurrentView();
				}
				
				if (textView != null) {
		        	// FIXME: find a better way to pass parameters for the bounds
		        	Drawable bmpDrawable = new BitmapDrawable(bmp);
		        	attachDrawableInner(bmpDrawable, textView);
		        	
		        }
			}
			
			@Override
			public void attachDownloadedDrawable(DownloadedDrawable dldDrawable,
					View vw) {
				TextView textView = null;
				
				if (vw instanceof TextView) {
					textView = (TextView) vw;
				} else if (vw instanceof ViewSwitcher){
					textView = (TextView)((ViewSwitcher)vw).getCurrentView();
				}
				
				if (textView != null) {
					attachDrawableInner(dldDrawable, textView);
				}
			}
			
			/**
			 * Places the drawable in the configured compound position of the {@link TextView}
			 */
			protected void attachDrawableInner(Drawable drawable, TextView textView) {
				/**
				 * When both dimensions are positive (or both negative) the bounds are set
				 * explicitly and {@link TextView#setCompoundDrawables(Drawable, Drawable, Drawable, Drawable)}
				 * is used; otherwise
				 * {@link TextView#setCompoundDrawablesWithIntrinsicBounds(Drawable, Drawable, Drawable, Drawable)}
				 * uses the intrinsic bounds of the drawable
				 */
				if (mWidth < 0 && mHeight < 0 ||
					mWidth > 0 && mHeight > 0) {
					// When both dimensions are negative, the drawable keeps whatever bounds it
					// already has, or takes its intrinsic size when it has none.
					if (mWidth > 0) {
						drawable.setBounds(0, 0, mWidth, mHeight);
					} else if (drawable.getBounds().isEmpty()) {
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					}
					
					// Each call replaces all four compound positions, clearing the other three.
					switch (mLocation) {
						case LEFT : {
							textView.setCompoundDrawables(drawable, null, null, null);
						} break;
						
						case TOP : {
							textView.setCompoundDrawables(null, drawable, null, null);
						} break;
						
						case RIGHT : {
							textView.setCompoundDrawables(null, null, drawable, null);
						} break;
						
						case BOTTOM :  {
							textView.setCompoundDrawables(null, null, null, drawable);
						} break;
					}
				} else {
					switch (mLocation) {
						case LEFT : {
							textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
						} break;
					
						case TOP : {
							textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
						} break;
					
						case RIGHT : {
							textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
						} break;
					
						case BOTTOM :  {
							textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
						} break;
					}
				}
			}
		};
		
	    /**
	     * Attaching a {@link DownloadedDrawable} to the specified drawee.
	     * The method {@link #extractDownloadedDrawable(View)} must return
	     * the {@link DownloadedDrawable} just attached. 
	     * 
	     * @param dldDrawable
	     * @param vw
	     */
	    void attachDownloadedDrawable(DownloadedDrawable dldDrawable, View vw);
	    
	    /**
	     * Extract a previously attached {@link DownloadedDrawable} from the 
	     * drawee. It is used internally to check which
	     * {@link BitmapRetrieverTask} is associated with the drawee.
	     * @param view
	     * @return
	     */
	    DownloadedDrawable extractDownloadedDrawable(View view);
	    
	    /**
	     * Bind a {@link Bitmap} to the specified drawee. 
	     * @param bmp
	     * @param view
	     */
	    void bindImage(Bitmap bmp, View view);
    }
	
	// the BitmapFactory.Options for current instance
	private BitmapFactory.Options mBmpOpts;
	
	// the loading bitmap
	private Bitmap mLoadingBitmap;
	
	// the not available bitmap
	private Bitmap mNotAvailBitmap;
	
	/*****************************************
	 *********** STATIC METHODS **************
	 *****************************************/
	
	/**
	 * Set the global memory limit for the bitmap caches
	 * @param limit 	Global memory limit for bitmaps caches
	 * 					(both soft and hard) in bytes
	 */
	public static void setGlobalMemoryLimit(int limit) {
		
		// The caches are static and shared by every instance, so only the first call sets the
		// capacity; later calls, including those from later constructors, only log.
		if (sMemCacheCapacity != -1) {
			Log.e(TAG, "Memory cache capacity already set to: " +
						sMemCacheCapacity + "[bytes]");
		} else {
			// Values under 1000 are taken as an entry count rather than bytes and replaced by the
			// 10 MB default.
			if (limit < 1000) {
				Log.e(TAG, "Trying to initialize with entries capacity, fall-back" +
						   " on: " + DEFAULT_HARD_MEM_CACHE_CAPACITY + "[bytes]");
				sMemCacheCapacity = DEFAULT_HARD_MEM_CACHE_CAPACITY;
			} else {
				sMemCacheCapacity = limit;
			}
			
			// The soft cache is built first; the hard cache's eviction listener writes into it.
			sSoftMemBitmapCache =
				new ConcurrentLinkedHashMap.Builder<UrlWithDecParamsHolder, SoftReference<Bitmap>>()
				.maximumWeightedCapacity(sMemCacheCapacity / 2)
				.listener(new EvictionListener<UrlWithDecParamsHolder, SoftReference<Bitmap>>() {

					@Override
					public void onEviction(UrlWithDecParamsHolder key,
							SoftReference<Bitmap> val) {
						// Leaving the soft cache also drops the url's shared key instance from
						// UrlWithDecParamsHolder.sCached.
						UrlWithDecParamsHolder.sCached.remove(key.url);
					}
				})
				.weigher(new EntryWeigher<UrlWithDecParamsHolder, SoftReference<Bitmap>>() {
					
					@Override
					public int weightOf(UrlWithDecParamsHolder key, SoftReference<Bitmap> val) {
						int keySize = key.url.length();
						Bitmap bmp;
						int bmpSize = 0;
						
						// The referent may already be cleared when the weight is taken; the entry
						// then weighs only its url length.
						bmp = val.get();
						if (bmp != null) {
							// Weight is url length plus bitmap bytes. For example, a 100x100
							// ARGB_8888 bitmap has 400 row bytes, so 40000 bytes, and with a
							// 30-character url the entry weighs 40030.
							bmpSize = bmp.getHeight() * bmp.getRowBytes();
						}
						
						return keySize + bmpSize;
					}
				})
				.build();	
			
			sHardMemBitmapCache =
				    new ConcurrentLinkedHashMap.Builder<UrlWithDecParamsHolder, Bitmap>()
				    .maximumWeightedCapacity(sMemCacheCapacity)
				    .listener(new EvictionListener<UrlWithDecParamsHolder, Bitmap>() {

				    	@Override
				    	public void onEviction(UrlWithDecParamsHolder key, Bitmap val) {
				    		// Eviction from the hard cache is a demotion: the bitmap moves to the
				    		// soft cache, where the garbage collector may still reclaim it.
				    		sSoftMemBitmapCache.put(key, new SoftReference<Bitmap>(val));
				    	}
				    })
				    .weigher(new EntryWeigher<UrlWithDecParamsHolder, Bitmap>() {
				    	
				    	@Override
				    	public int weightOf(UrlWithDecParamsHolder key, Bitmap value) {
				    		int keySize = key.url.length();
				    		int bmpSize = value.getHeight() * value.getRowBytes();
				    		
				    		return bmpSize + keySize;
				    	}
				    })
				    .build();
		}
	}
	
	/*****************************************
	 * END OF GLOBAL STATIC INITIALIZATION
	 *****************************************/
	private boolean mFastScrolling = false;
	/**
	 * Weak keys let views that are discarded during fast scrolling be collected along with their
	 * pending parameters.
	 */
	private WeakHashMap<View, AsyncLoadingParams> mFastScrolledViews = new WeakHashMap<View, AsyncLoadingParams>();
	
	private static class AsyncLoadingParams {
		String url;
		BitmapFactory.Options bmpOpts;
		Bitmap loadingBmp;
		Bitmap notAvailBmp;
	}
	
	/**
	 * Callbacks to be called to interact on the supplied view for display.
	 */
	private Callbacks mCBs;
	
	/**
	 * Context of the current Activity
	 */
	private Context mContext;
	
	/**
	 * Persistent caching mechanism
	 */
	private PersistentImageCache mPersistentImageCache;
	
	/**
	 * Check whether the persistent cache is enabled
	 */
	private boolean mPersistentCacheEnabled;
	
	/**
	 * Convenience base constructor which provides all possibile entry-points of
	 * initialization. The user can created a completely self-made {@link BitmapFactory.Options}
	 * object which is used during the downloading/decoding of the Bitmap; this can have
	 * different configurations other than the default like scaling, re-sampling and such.
	 * 
	 * @param context		Context of the current Activity
	 * @param memCacheCap	Memory capacity of the internal caches
	 * @param loadingBmp	Bitmap to be shown in case an image
	 * 						is missing or is loading
	 * @param notAvailBmp	Bitmap displayed in case of 
	 * 						non-recoverable errors or
	 * 						image unavailable
	 * @param bmpOpts		Self-made {@link BitmapFactory.Options} object
	 * 						to be used for download/decoding of the
	 * 						Bitmaps in this instance
	 * 	@param cbs			Callbacks to be used for display
	 * @param cacheInfo		Object encapsulating persistent cache information: if null
	 * 						the persistent cache is not enabled.
	 * @throws IllegalArgumentException
	 */
	public ImageDownloaderBinder(Context context, int memCacheCap,
			Bitmap loadingBmp, Bitmap notAvailBmp,
			BitmapFactory.Options bmpOpts, Callbacks cbs, PersistentImageCache.CacheParams cacheInfo)
					throws IllegalArgumentException {
		
		initImageDownloaderBinderCommon(
				context, bmpOpts,
				loadingBmp, notAvailBmp, memCacheCap,
				cbs);
		
		if (cacheInfo != null) {
			try {
				this.mPersistentImageCache = PersistentImageCache.createPersistentImageCache(context, cacheInfo);
				this.mPersistentCacheEnabled = true;
			} catch (IOException ioe) {
				handlePersistentImageCacheCreationError(ioe);
			} catch (IllegalArgumentException iae) {
				handlePersistentImageCacheCreationError(iae);
			} catch (Exception e) {
				Log.e(TAG, "!!ERROR!! !!ERROR!! UNEXPECTED EXCEPTION !!ERROR!! !!ERROR!!");
				handlePersistentImageCacheCreationError(e);
			}
		}
	}
	
	public ImageDownloaderBinder(Context context, int memCacheCap,
			Bitmap loadingBmp, Bitmap notAvailBmp,
			Callbacks cbs, PersistentImageCache.CacheParams cacheInfo)
					throws IllegalArgumentException {
		
		initImageDownloaderBinderCommon(
				context, null,
				loadingBmp, notAvailBmp, memCacheCap,
				cbs);
		
		if (cacheInfo != null) {
			try {
				this.mPersistentImageCache = PersistentImageCache.createPersistentImageCache(context, cacheInfo);
				this.mPersistentCacheEnabled = true;
			} catch (IOException ioe) {
				handlePersistentImageCacheCreationError(ioe);
			} catch (IllegalArgumentException iae) {
				handlePersistentImageCacheCreationError(iae);
			} catch (Exception e) {
				Log.e(TAG, "!!ERROR!! !!ERROR!! UNEXPECTED EXCEPTION !!ERROR!! !!ERROR!!");
				handlePersistentImageCacheCreationError(e);
			}
		}
	}
	
	
	/**
	 * Attempts to use the default memory cache capacity (see attribute
	 * {@link ImageDownloaderBinder#DEFAULT_HARD_MEM_CACHE_CAPACITY})
	 * @param context
	 * @param loadingBmp 	Bitmap to be displayed during loading from
	 * 					 	network
	 * @param cbs		Callbacks for showing images and such
	 * @throws IllegalArgumentException
	 */
	public ImageDownloaderBinder(Context context, Bitmap loadingBmp, Callbacks cbs)
		throws IllegalArgumentException {
		
		initImageDownloaderBinderCommon(context, null, loadingBmp, null,
				DEFAULT_HARD_MEM_CACHE_CAPACITY, cbs);
		// This constructor never enables the persistent cache.
		this.mPersistentCacheEnabled = false;
	}
	
	/**
	 * Attempts to use the default memory cache capacity (see attribute
	 * {@link ImageDownloaderBinder#DEFAULT_HARD_MEM_CACHE_CAPACITY})
	 * A non-null cache parameter enables the persistent image cache
	 * @param context
	 * @param loadingBmp 	Bitmap to be displayed during loading from
	 * 					 	network
	 * @param cbs		Callbacks for showing images and such
	 * @param cacheParams Object encapsulating persistent cache information: if null
	 * 						the persistent cache is not enabled.
	 * @throws IllegalArgumentException
	 */
	public ImageDownloaderBinder(Context context, Bitmap loadingBmp, Callbacks cbs, PersistentImageCache.CacheParams cacheParams)
			throws IllegalArgumentException {
		initImageDownloaderBinderCommon(context, null, loadingBmp, null,
				DEFAULT_HARD_MEM_CACHE_CAPACITY, cbs);
		
		if (cacheParams != null) {
			try {
				this.mPersistentImageCache = PersistentImageCache.createPersistentImageCache(context, cacheParams);
				this.mPersistentCacheEnabled = true;
			} catch (IOException ioe) {
				handlePersistentImageCacheCreationError(ioe);
			} catch (IllegalArgumentException iae) {
				handlePersistentImageCacheCreationError(iae);
			} catch (Exception e) {
				Log.e(TAG, "!!ERROR!! !!ERROR!! UNEXPECTED EXCEPTION !!ERROR!! !!ERROR!!");
				handlePersistentImageCacheCreationError(e);
			}
		}
	}
	
	/**
	 * Attempts to use the default memory cache capacity (see attribute
	 * {@link ImageDownloaderBinder#DEFAULT_HARD_MEM_CACHE_CAPACITY})
	 * @param context
	 * @param loadingBmp 	Bitmap to be displayed during loading from
	 * 					 	network
	 * @param cbs		Callbacks for showing images and such
	 * @param enablePersistentCache Flag which determines if the persistent image
	 * 								cache should be enabled for the class instance.
	 * 								A cache is created with default parameters
	 * 								@see {@link PersistentImageCache#createPersistentImageCache(Context, PersistentImageCache.CacheParams)}
	 * @throws IllegalArgumentException
	 */
	public ImageDownloaderBinder(Context context, Bitmap loadingBmp, Callbacks cbs, boolean enablePersistentCache)
			throws IllegalArgumentException {
		initImageDownloaderBinderCommon(context, null, loadingBmp, null,
				DEFAULT_HARD_MEM_CACHE_CAPACITY, cbs);
		
		// The flag is set before the creation attempt; a failed creation resets it in
		// handlePersistentImageCacheCreationError().
		this.mPersistentCacheEnabled = enablePersistentCache;
		if (this.mPersistentCacheEnabled) {
			try {
				this.mPersistentImageCache = PersistentImageCache.createPersistentImageCache(context, null);
			} catch (IOException ioe) {
				handlePersistentImageCacheCreationError(ioe);
			} catch (IllegalArgumentException iae) {
				handlePersistentImageCacheCreationError(iae);
			} catch (Exception e) {
				Log.e(TAG, "!!ERROR!! !!ERROR!! UNEXPECTED EXCEPTION !!ERROR!! !!ERROR!!");
				handlePersistentImageCacheCreationError(e);
			}
		}
	}
	
	/**
	 * Initialize the common elements of the class
	 * @param context
	 * @param bmpOpts
	 * @param loadingBmp
	 * @param notAvailBmp
	 * @param memCacheCap
	 * @param cbs
	 * @throws IllegalArgumentException
	 */
	private void initImageDownloaderBinderCommon(Context context, BitmapFactory.Options bmpOpts,
			Bitmap loadingBmp, Bitmap notAvailBmp, int memCacheCap, Callbacks cbs)
					throws IllegalArgumentException {
		
		if (cbs == null) {
			throw new IllegalArgumentException("ImageDownloaderBinder.Callbacks must be supplied");
		}
		
		this.mContext = context;
		
		// Every constructor passes through here, so the static caches exist before any download or
		// cache lookup.
		setGlobalMemoryLimit(memCacheCap);
		
		/**
		 * If a notAvailable drawable is not specified we use
		 * the loading drawable as "None Available" image in
		 * case of errors
		 */
		this.mLoadingBitmap = loadingBmp;
		
		if (notAvailBmp != null) {
			// A null not-available bitmap falls back to the loading bitmap.
			this.mNotAvailBitmap = notAvailBmp;
		} else {
			this.mNotAvailBitmap = loadingBmp;
		}
		
		/**
		 * Define default settings if none supplied
		 */
		if (bmpOpts == null) {
			// Default options decode to ARGB_8888 without dithering.
			this.mBmpOpts = new BitmapFactory.Options();
			this.mBmpOpts.inDither = false;
			this.mBmpOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else {
			this.mBmpOpts = bmpOpts;
		}
		
		this.mCBs = cbs;
	}
	
	/**
	 * Clears both fields together, so mPersistentCacheEnabled is never true with a null
	 * mPersistentImageCache once construction ends.
	 */
	private void handlePersistentImageCacheCreationError(Exception e) {
		Log.e(TAG, "Error while creating persistent image cache!" + e +
				"," + Log.getStackTraceString(e));
		this.mPersistentImageCache = null;
		this.mPersistentCacheEnabled = false;
	}
	
	/**
	 * Preload the persistent cache of the instance from a zip container.
	 * The zip must be preloaded on a non-UI thread, as it can consume
	 * time and there is no callback to get informed of the state.
	 * @param zis	Stream for containing the zip file of the cache
	 * 				recreation
	 * @return		The success of the extraction; false if the persistent
	 * 				cache is not enabled
	 * @throws RuntimeException Thrown if an attempt to preload the persistent cache
	 * 							from the UI thread is detected
	 */
	public boolean preloadPersistentCache(ZipInputStream zis) {
		
		// Looper.myLooper() is null on threads without a looper; those are allowed.
		if (Looper.myLooper() != null &&
			Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("Don't run preloadCache() on" +
					" main thread");
		}
		
		boolean result = false;
		
		// The enabled flag guarantees a non-null persistent cache here.
		if (this.mPersistentCacheEnabled) {
			result = this.mPersistentImageCache.preloadCache(zis);
		} else {
			Log.e(TAG, "Persistent cache not enabled for current instance");
		}
		
		return result;
	}
	
	/**
	 * Load into the memory cache a set of {@link Bitmap} urls which are in the
	 * persistent cache, so that later
	 * {@link ImageDownloaderBinder#download(String, View, BitmapFactory.Options, Bitmap, Bitmap)}
	 * calls can display them quicker.
	 * 
	 * @param urls Array of URL {@link String}s for the {@link Bitmap}s
	 * 			   to pre-load
	 */
	public void loadFromPersistentToMemCache(String[] urls) {
		if (this.mPersistentCacheEnabled) {
			// A null array throws NullPointerException when the persistent cache is enabled.
			for (String url : urls) {
				PersistentImageCache.CacheResponse cacheResp = this.mPersistentImageCache.get(url, this.mBmpOpts);
				if (cacheResp.res == PersistentImageCache.CacheResponse.CacheResult.HIT) {
					// Only hits are copied into memory; misses and errors are ignored.
					addBitmapToMemCache(UrlWithDecParamsHolder.getInstance(url, this.mBmpOpts),
										cacheResp.bmp);
				}
			}
		}
	}
	
    /**
     * Download an image url asynchronously in a separated task thread
     * and bind to the specified view, using the default
     * {@link BitmapFactory.Options} and bitmaps of this instance.
     *
     * @param imageUrl
     * @param view
     */
	public void download(String imageUrl, View view) {
		download(imageUrl, view, mBmpOpts, mLoadingBitmap, mNotAvailBitmap);
	}

    /**
     * Download an image url asynchronously in a separated task thread
     * and bind to the specified view, using the specified
     * {@link BitmapFactory.Options}.
     * Images found in the memory cache are bound immediately.
     * While in fast scrolling mode the loading bitmap is bound and the
     * download is deferred until fast scrolling ends.
     *
     * @param imageUrl
     * @param view
     * @param bmpOpts			Override default decoding options for this view
     * @param forcedLoadingBmp	Override default LoadingBitmap for this view
     * @param forcedNotAvailBmp Override default NotAvailBitmap for this view
     */
	public void download(String imageUrl, View view, BitmapFactory.Options bmpOpts,
			Bitmap forcedLoadingBmp, Bitmap forcedNotAvailBmp) {
		
		if (forcedLoadingBmp == null) {
			forcedLoadingBmp = mLoadingBitmap;
		}
		
		if (forcedNotAvailBmp == null) {
			forcedNotAvailBmp = mNotAvailBitmap;
		}
		
		if (bmpOpts == null) {
			bmpOpts = mBmpOpts;
		}
		
		// A null url only shows the loading bitmap; nothing is fetched.
		if (imageUrl == null) {
            mCBs.bindImage(forcedLoadingBmp, view);
		} else if (this.mFastScrolling){
			AsyncLoadingParams loadingParams = new AsyncLoadingParams();
			loadingParams.url = imageUrl;
			loadingParams.loadingBmp = forcedLoadingBmp;
			loadingParams.notAvailBmp = forcedNotAvailBmp;
			loadingParams.bmpOpts = bmpOpts;
			// One pending entry per view: a later download() for the same view during fast
			// scrolling replaces the earlier url and options.
			this.mFastScrolledViews.put(view, loadingParams);
			mCBs.bindImage(forcedLoadingBmp, view);
		} else {
				Bitmap bitmap = getBitmapFromMemCache(UrlWithDecParamsHolder.getInstance(
						imageUrl, bmpOpts));
				
				if (bitmap == null) { // Not found in memory cache
					forceDownload(imageUrl, view, bmpOpts,
							forcedLoadingBmp, forcedNotAvailBmp);
				} else {
					// Stops a pending task for a different url. The bitmap bound next replaces its
					// DownloadedDrawable, so that task's result would no longer bind anyway.
					cancelPotentialDownload(imageUrl, view);
		            mCBs.bindImage(bitmap, view);
				}
		}
	}
	
	private void forceDownload(String imageUrl, View view, BitmapFactory.Options bmpOpts,
			Bitmap loadingBmp, Bitmap notAvailBmp) {
		if (imageUrl == null) {
            mCBs.bindImage(loadingBmp, view);
		} else 	if (cancelPotentialDownload(imageUrl, view)) {
				BitmapRetrieverTask task = new BitmapRetrieverTask(view, bmpOpts, notAvailBmp);		
            	// The DownloadedDrawable shows the loading bitmap and holds only a weak reference
            	// to the task. It is attached before the task starts, so onPostExecute() finds
            	// this task on the view.
            	DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task, loadingBmp);
		    	mCBs.attachDownloadedDrawable(downloadedDrawable, view);
		    	try {
					// Tasks run in parallel on the shared pool. On rejection the view keeps
					// showing the loading bitmap until download() is called again for it.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
				} catch (RejectedExecutionException e) {
				    // prevents crashes when the AsyncTask pool is full
				}
    	}
	}
	
	public void setInFastScroll(boolean fastScrolling) {
		this.mFastScrolling = fastScrolling;
		
		// mFastScrolling is already false here, so each replayed download() goes through the
		// memory cache or starts a task and never puts into mFastScrolledViews during this loop;
		// adding to the map while iterating it would throw ConcurrentModificationException.
		if (!this.mFastScrolling) {
			for (Map.Entry<View, AsyncLoadingParams> loadingEntry : mFastScrolledViews.entrySet()) {
				final View v = loadingEntry.getKey();
				final AsyncLoadingParams params = loadingEntry.getValue();
				
				download(params.url, v, params.bmpOpts, params.loadingBmp, params.notAvailBmp);
			}
			// Cleared only after every deferred view has been replayed; views that were
			// garbage-collected meanwhile have already dropped out of the WeakHashMap and are
			// skipped.
			mFastScrolledViews.clear();
		}
	}
	
    /**
     * Returns true if the current download has been canceled or if there was no download in
     * progress on this image view.
     * Returns false if the download in progress deals with the same url. The download is not
     * stopped in that case.
     */
    private boolean cancelPotentialDownload(String url, View views) {
        BitmapRetrieverTask bitmapDownloaderTask = null;
    	DownloadedDrawable dldDrawable = null;
    	boolean result = true;
    	
    	/* Extract the reference to the weak drawable: the drawable attached
    	 * to the View holds the reference to the task of its last
    	 * associated download.
    	 */
        dldDrawable = mCBs.extractDownloadedDrawable(views);
        if (dldDrawable != null) {
            bitmapDownloaderTask = dldDrawable.getBitmapDownloaderTask();
        }

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.urlStr;
            // A task's urlStr is set only once doInBackground starts, so a queued task that has
            // not run yet is cancelled even when it was asked for the same url.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.forceCancel();
            } else {
                // The same URL is already being downloaded.
            	result = false;
            }
        }
        
        return result;
    }
	
    /**
     * A fake Drawable that will be attached to the views whilst the download is in progress.
     */
    public class DownloadedDrawable extends BitmapDrawable {
        /**
         * Weak, so a view that keeps its drawable does not keep a finished or cancelled task
         * alive; the reference may read null afterwards.
         */
        private final WeakReference<BitmapRetrieverTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapRetrieverTask bitmapDownloaderTask, Bitmap bmp) {
            super(bmp);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapRetrieverTask>(bitmapDownloaderTask);
        }

        public BitmapRetrieverTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }
    
    private void addBitmapToMemCache(UrlWithDecParamsHolder urlWithDecParams, Bitmap bitmap) {
        if (bitmap != null) {
        	// Add to memory cache
            sHardMemBitmapCache.put(urlWithDecParams, bitmap);
        }
    }
    
    
    private Bitmap getBitmapFromMemCache(UrlWithDecParamsHolder urlWithDecParams) {
    	
    	//Makes sense this being with no lock, READ ON CONCURRENT LINKED HASH MAP
    	
    	// Can return null as the key can be not in.
    	if (urlWithDecParams != null) {
    		// First try with the strong references...
    		Bitmap bitmap = sHardMemBitmapCache.get(urlWithDecParams);
    		if (bitmap != null) {
    			return bitmap;
    		}
    		// ... Then with the soft one
    		Object val = sSoftMemBitmapCache.remove(urlWithDecParams);
            if (val != null) {
            	@SuppressWarnings("unchecked")
        		SoftReference<Bitmap> bmpRef = (SoftReference<Bitmap>)val;
            	
            	bitmap = bmpRef.get();
            	if (bitmap != null) {
            		// re-add it to the main "hard" LRU cache
            		sHardMemBitmapCache.put(urlWithDecParams, bitmap);
            		return bitmap;
            	}
            }
    	}
    	
        return null;
    }
    
    /**
     * Moves part of the hard cache entries to the soft cache,
     * then empties the hard cache
     */
    public synchronized void clearCache() {
    	// Demotes the most recently used entries, inserting the most recent last, so the bitmaps
    	// seen most recently stay findable until the soft cache evicts them or the collector
    	// clears them.
    	Map<UrlWithDecParamsHolder, Bitmap> descMap =
    			sHardMemBitmapCache.descendingMapWithLimit(sMemCacheCapacity / 2);
    	List<Map.Entry<UrlWithDecParamsHolder, Bitmap>> entries =
    			new ArrayList<Map.Entry<UrlWithDecParamsHolder, Bitmap>>(descMap.entrySet());
    	for (int i = entries.size() - 1; i >= 0; i--) {
    		Map.Entry<UrlWithDecParamsHolder, Bitmap> entry = entries.get(i);
    		sSoftMemBitmapCache.put(entry.getKey(), new SoftReference<Bitmap>(entry.getValue()));
    	}
    	// After this every lookup misses the hard cache and falls back to the soft cache.
    	sHardMemBitmapCache.clear();
    }
	
	/**
	 * ***************************************************
	 ******************************************************
	 *									MEMORY INTENSIVE PART
	 * 										
	 * The inner task used to download the bmp from network
	 * asynchronously on a separated task.
	 * ***************************************************
	 ******************************************************
	 *
	 * The task only keeps a weak reference to the View, so
	 * that the View can still be collected.
	 * 
	 */
	class BitmapRetrieverTask extends LegacyAsyncTask<String, Void, Bitmap> {
		
		// We don't want to tie the view to the memory consuming AsyncTask object
		private final WeakReference<View> mViewReference;
		
		private String urlStr;
		
		private URL url;
		
		/**
		 * Also read and closed by forceCancel() from another thread.
		 */
		private InputStream mActiveStream = null;
		
		private Bitmap mNotAvailBmp;
		
		private BitmapFactory.Options mRetrieverBmpOpts;
		
		/**
		 * Constructor for asynchronous bitmap Retriever
		 * 
		 * @param view	The view which the task is belonging to
		 * @param bmpOpts	BMP Options for this task
		 * @param notAvailBmp	The bitmap to load when errors occur 
		 * 						(or resource unavailable)
		 */
		BitmapRetrieverTask(View view, BitmapFactory.Options bmpOpts,
				Bitmap notAvailBmp) {
			
			// Weak, so a pending download does not keep a discarded view alive.
			mViewReference = new WeakReference<View>(view);
			mNotAvailBmp = notAvailBmp;
			mRetrieverBmpOpts = bmpOpts;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap retBmp = null;
			
			android.os.Process.setThreadPriority(1);
			
			if (! isCancelled()) {
				urlStr = params[0];
				
				try {
					url = new URL(urlStr);
				} catch (MalformedURLException e) {
					Log.e(TAG, "Error! can't parse URL: " + urlStr);
					return retBmp;
				}
				
				if (mPersistentCacheEnabled) {
					final PersistentImageCache.CacheResponse resp = mPersistentImageCache.get(urlStr, mRetrieverBmpOpts);
					switch (resp.res) {
						// ERROR falls through to MISS, so a failed persistent read is retried from
						// the network.
						case HIT : retBmp = resp.bmp; break;
						case ERROR : // FIXME: IT WOULD BE GOOD HERE TO SYNC WITH OTHER
							// AsyncTask and insert a guard
						case MISS : {
							retBmp = downloadBitmap();
							if (retBmp != null) {
								// Only successful downloads are recorded in the persistent cache.
								mPersistentImageCache.put(url);
							}
						} break;
						
						default : retBmp = null;
					}
				} else {
					retBmp = downloadBitmap();
				}
				
				// Stored under the url plus this task's own decode options, the same key
				// download() looks up.
				if (retBmp != null) {
					addBitmapToMemCache(UrlWithDecParamsHolder.getInstance(urlStr, mRetrieverBmpOpts),
										retBmp);
				}
				
				android.os.Process.setThreadPriority(
						android.os.Process.THREAD_PRIORITY_BACKGROUND);
			}
			
			return retBmp;
		}
		
	    @Override
		protected void onPostExecute(Bitmap bmp) {
			// A cancelled task's bitmap is treated like a failure and is never bound.
			if (isCancelled()) {
				bmp = null;
			}
			
			if (mViewReference != null) {
				View view = mViewReference.get();
				
				if (view != null) {
					if (bmp!= null) {
                        final DownloadedDrawable dldDrawable = 
                        		mCBs.extractDownloadedDrawable(view);
                        if (dldDrawable != null) {
                            final BitmapRetrieverTask assocRetriever = dldDrawable.getBitmapDownloaderTask();
                            // Binds only if this task is still the one whose DownloadedDrawable
                            // sits on the view, so a recycled view that now shows another url is
                            // not overwritten by a stale result.
                            if (this == assocRetriever) {
                                mCBs.bindImage(bmp, view);
                            }
                        }
					} else {
		                // Failures and cancellations bind the not-available bitmap, which defaults
		                // to the loading bitmap, only while this task is still associated.
		                final DownloadedDrawable curDrawable = mCBs.extractDownloadedDrawable(view);
		                if (curDrawable != null && this == curDrawable.getBitmapDownloaderTask()) {
		                    mCBs.bindImage(mNotAvailBmp, view);
		                }
					}
				}
			}
		}
	    
	    /**
	     * Download and decode bitmap from specified URL inside this instance.
	     * @return The downloaded bitmap or null
	     */
	    private Bitmap downloadBitmap() {
	    	Bitmap retBmp = null;
	    	
			try {
				URLConnection connection = url.openConnection();
				// Each timeout is 2000 ms: one bounds connecting, the other bounds each blocking
				// read rather than the whole transfer.
				connection.setConnectTimeout(NET_TIMEOUT_MILLIS);
				connection.setReadTimeout(NET_TIMEOUT_MILLIS);
				mActiveStream = connection.getInputStream();
				
				retBmp = 
						BitmapFactory.decodeStream(mActiveStream, null, mRetrieverBmpOpts);
				// The stream is closed only after a decode that did not throw.
				mActiveStream.close();
			} catch (IOException e) {
				// download failed, null is returned
				retBmp = null;
			} catch (NullPointerException e) {
				Log.e(TAG, "downloadBitmap(): Invalid URL: " + url);
				retBmp = null;
			}
			
			return retBmp;
	    }
	    
	    private boolean forceCancel() {
	    	// url is still null before doInBackground has parsed it, and then there is no stream
	    	// or persistent fetch to interrupt.
	    	if (url != null) {
	    		if (mActiveStream != null) {
	    			try {
						// Closing the stream from this thread makes a blocking read in
						// downloadBitmap() fail with IOException, which ends that download with
						// null.
						mActiveStream.close();
					} catch (IOException e) {
						mActiveStream = null;
					}
	    		}
	    		
	    		if (mPersistentCacheEnabled) {
	    			mPersistentImageCache.interruptURL(url);
	    		}
	    	}
	    	
	    	// Cancelling with true also interrupts the worker thread.
	    	return super.cancel(true);
	    }
	}
	
	/**
	 * Key of the memory caches: it holds the source url together
	 * with the decoding params, since the decoding params affect
	 * the final decoded {@link Bitmap}. For this reason
	 * {@link java.lang.Object#equals(Object)} and
	 * {@link java.lang.Object#hashCode()} are redefined.
	 */
	private static class UrlWithDecParamsHolder {
        
        /**
         * If set to a value > 1, requests the decoder to subsample the original
         * image, returning a smaller image to save memory. The sample size is
         * the number of pixels in either dimension that correspond to a single
         * pixel in the decoded bitmap. For example, inSampleSize == 4 returns
         * an image that is 1/4 the width/height of the original, and 1/16 the
         * number of pixels. Any value <= 1 is treated the same as 1. Note: the
         * decoder uses a final value based on powers of 2, any other value will
         * be rounded down to the nearest power of 2.
         */
        int inSampleSize;
        
        /**
         * If this is non-null, the decoder will try to decode into this
         * internal configuration. If it is null, or the request cannot be met,
         * the decoder will try to pick the best matching config based on the
         * system's screen depth, and characteristics of the original image such
         * as if it has per-pixel alpha (requiring a config that also does).
         * 
         * Image are loaded with the {@link Bitmap.Config#ARGB_8888} config by
         * default.
         */
        Bitmap.Config inPreferredConfig;
        
        /**
         * To see attribute javadoc: @see BitmapFactory.Options
         */
        int inDensity;
        boolean inScaled;
        int inTargetDensity;
        boolean inDither;
        
        boolean inPreferQualityOverSpeed;
        int inScreenDensity;
        
        String url;
        
        /**
         * Holds one key instance per url through soft references, so unused keys can still be
         * collected.
         */
        private static ConcurrentHashMap<String, SoftReference<UrlWithDecParamsHolder>> sCached =
        		new ConcurrentHashMap<String, SoftReference<UrlWithDecParamsHolder>>();
        
        /**
         * Returns the cached instance for the url, creating it if
         * necessary
         * @param url 	URL of the bitmap to decode
         * @param bmpOpts	BMP options used for decoding the image
         * @return		The correct instance of the object for usage
         */
        static UrlWithDecParamsHolder getInstance(String url, BitmapFactory.Options bmpOpts) {
        	// Builds a new key when the url has no entry, its soft reference was cleared or the
        	// cached key holds other decoding options; the new instance then replaces the old entry.
        	UrlWithDecParamsHolder result;
        	SoftReference<UrlWithDecParamsHolder> softRef;
        	final UrlWithDecParamsHolder requested = new UrlWithDecParamsHolder(url, bmpOpts);
        	
			softRef = sCached.get(url);
        	if (softRef != null) {
        		result = softRef.get();
        		if (result != null && result.equals(requested)) {
        			return result;
        		}
        	}
        	
        	result = requested;
        	sCached.put(url, new SoftReference<UrlWithDecParamsHolder>(result));
        	return result;
        }
        
        UrlWithDecParamsHolder(String url, BitmapFactory.Options bmpOpts) {
        	// Option values are copied, so later changes to the caller's BitmapFactory.Options
        	// object do not alter an existing key.
        	this.url = url;
        	
        	// Only the fields copied here distinguish cache entries; a field added here must also
        	// be added to hashCode() and equals().
        	this.inDensity = bmpOpts.inDensity;
        	this.inDither = bmpOpts.inDither;
        	this.inPreferQualityOverSpeed = bmpOpts.inPreferQualityOverSpeed;
        	this.inPreferredConfig = bmpOpts.inPreferredConfig;
        	this.inSampleSize = bmpOpts.inSampleSize;
        	this.inScaled = bmpOpts.inScaled;
        	this.inScreenDensity = bmpOpts.inScreenDensity;
        	this.inTargetDensity = bmpOpts.inTargetDensity; 
        }
        
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result =
					prime
							* result
							+ this.inDensity;
			
			// 1231 and 1237 are the values Boolean.hashCode() returns for true and false.
			result =
					prime
							* result
							+ (this.inDither ? 1231 : 1237);
			
			result =
					prime
							* result
							+ (this.inPreferQualityOverSpeed ? 1231 : 1237);
			
			result =
					prime
							* result
							+ ((this.inPreferredConfig == null) ? 0 : this.inPreferredConfig.hashCode());
			
			result =
					prime
							* result
							+ this.inSampleSize;
			
			result =
					prime
							* result
							+ (!this.inScaled ? 1237 : 1231);
			
			result =
					prime
							* result
							+ this.inScreenDensity;
			
			result =
					prime
							* result
							+ this.inTargetDensity;
			
			result =
					prime
							* result
							+ ((this.url != null) ? this.url.hashCode() : 0);
			
			return result;
		}
		
		/**
		 * Used as a hash map key, so equals() must also be implemented
		 * to define uniqueness of an object
		 */
		@Override
		public boolean equals(Object obj) {
			boolean result = true;
			
			if (this == obj) {
				result = true;
			} else if (obj == null) {
				result = false;
			} else if (getClass() != obj.getClass()) {
				result = false;
			} else {
				final UrlWithDecParamsHolder other = (UrlWithDecParamsHolder)obj;
				
				if (this.inDensity != other.inDensity) {
					result = false;
				} else if (this.inDither != other.inDither) {
					result = false;
				} else if (this.inPreferQualityOverSpeed != other.inPreferQualityOverSpeed) {
					result = false;
				} else if (this.inPreferredConfig != other.inPreferredConfig) {
					result = false;
				} else if (this.inSampleSize != other.inSampleSize) {
					result = false;
				} else if (this.inScaled != other.inScaled) {
					result = false;
				} else if (this.inScreenDensity != other.inScreenDensity) {
					result = false;
				} else if (this.inTargetDensity != other.inTargetDensity) {
					result = false;
				} else if (this.url == null) {
					if (other.url != null) {
						result = false;
					}
				} else if (!this.url.equals(other.url)) {
					result = false;
				}
			}
			
			return result;
		}
	}

}
