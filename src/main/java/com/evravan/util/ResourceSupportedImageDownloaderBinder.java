/*
 * Extends ImageDownloaderBinder so that an image "URL" made only of digits is treated as a
 * drawable resource id and decoded locally instead of being downloaded. Each constructor keeps its
 * own reference to the callbacks, because download needs bindImage on them.
 */
package com.evravan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

public class ResourceSupportedImageDownloaderBinder extends
ImageDownloaderBinder {

    private Callbacks mCallbacks;

    public ResourceSupportedImageDownloaderBinder(Context context,
            Bitmap emptyBitmap, Callbacks cbs, PersistentImageCache.CacheParams params)
            throws IllegalArgumentException {
        super(context, emptyBitmap, cbs, params);
        mCallbacks = cbs;
    }

    public ResourceSupportedImageDownloaderBinder(Context context,
            Bitmap emptyBitmap, Callbacks cbs, boolean enablePersistentCache)
            throws IllegalArgumentException {
        super(context, emptyBitmap, cbs, enablePersistentCache);
        mCallbacks = cbs;
    }

    public ResourceSupportedImageDownloaderBinder(Context context,
            Bitmap emptyBitmap, Callbacks cbs) throws IllegalArgumentException {
        super(context, emptyBitmap, cbs);
        mCallbacks = cbs;
    }

    public ResourceSupportedImageDownloaderBinder(Context context,
            int memCacheInit, Bitmap emptyBitmap, Bitmap notAvailBitmap,
            Callbacks cbs, PersistentImageCache.CacheParams params) throws IllegalArgumentException {
        super(context, memCacheInit, emptyBitmap, notAvailBitmap, cbs, params);
        mCallbacks = cbs;
    }

    @Override
    public void download(String imageUrl, View imageView) {
        // For example, "2131230720" is parsed to an int, decoded with the view's Resources and
        // handed to bindImage; empty strings or strings with any non-digit go to the parent's
        // download. decodeResource returns null when the id is not a decodable bitmap.
        if (!TextUtils.isEmpty(imageUrl) && TextUtils.isDigitsOnly(imageUrl))
            mCallbacks.bindImage(BitmapFactory.decodeResource(
                    imageView.getResources(), Integer.valueOf(imageUrl)),
                    imageView);
        else
            super.download(imageUrl, imageView);
    }
}
