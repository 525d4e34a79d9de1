package com.selnolix.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * Scales the bitmap to fill the target size, keeping its aspect ratio, and crops the centre.
     * A smaller bitmap is scaled up only when scaleUp is set; recycle frees the source once a new
     * bitmap is made.
     */
    public static Bitmap transform(Bitmap source, int targetWidth, int targetHeight, boolean scaleUp,
            boolean recycle) {
        float scale = Math.max((float) targetWidth / source.getWidth(),
                (float) targetHeight / source.getHeight());
        if (scale > 1f && !scaleUp) {
            scale = 1f;
        }
        int width = Math.min(targetWidth, Math.round(source.getWidth() * scale));
        int height = Math.min(targetHeight, Math.round(source.getHeight() * scale));
        int srcWidth = Math.round(width / scale);
        int srcHeight = Math.round(height / scale);
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - srcWidth) / 2,
                (source.getHeight() - srcHeight) / 2, srcWidth, srcHeight);
        Bitmap result = Bitmap.createScaledBitmap(cropped, width, height, true);
        if (cropped != source && cropped != result) {
            cropped.recycle();
        }
        if (recycle && result != source) {
            source.recycle();
        }
        return result;
    }
}
