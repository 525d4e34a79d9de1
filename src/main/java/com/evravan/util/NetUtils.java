package com.evravan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NetUtils {

    private static final String TAG = NetUtils.class.getSimpleName();

    /**
     * Downloads the image at the given address and decodes it; null when either fails.
     */
    public static Bitmap getBitmapFromWeb(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "getBitmapFromWeb(" + url + ") failed: " + e);
            return null;
        }
    }
}
