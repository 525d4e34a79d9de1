package com.selnolix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    /**
     * Draws the drawable with the given saturation: 0 is grey, 1 the original colours.
     */
    public static void setDrawableSaturation(Resources res, Drawable drawable, float sat) {
        if (drawable != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(sat);
            drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
    }

    /**
     * Makes the drawable draw the given bitmap in place of its own.
     */
    public static void injectBitmapToDrawable(BitmapDrawable drawable, Bitmap bitmap) {
        drawable.setBitmap(bitmap);
    }
}
