package com.evravan.util;

import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads and writes the video layer settings exposed under /sys/class/video.
 */
public class ScreenUtils {

    private static final String TAG = ScreenUtils.class.getSimpleName();
    /**
     * Read once when the class loads, so a log level changed later takes effect only after a
     * restart.
     */
    private static final boolean SPEW = Log.isLoggable(TAG, Log.DEBUG);

    private static final String VID_FILE_BRIGHTNESS = "/sys/class/video/brightness";
    private static final String VID_FILE_CONTRAST = "/sys/class/video/contrast";
    private static final String VID_FILE_SATURATION = "/sys/class/video/saturation";
    private static final String VID_FILE_SCREEN_MODE = "/sys/class/video/screen_mode";

    public static enum ScreenResolution{
        RES_480P,
        RES_720P,
        RES_1080P,
        RES_LVDS1080P,
        PANEL;
    }

    public static enum VideoLayoutState{
        ENABLE,
        DISABLE;
    }

    public static enum ScreenTheme{
        Soft,
        Bright,
        Night,
        Day,
        Nostalgia,
        User;
    }

    /**
     * Sets the &lt;ScreenTheme&gt; applied to both the activity window layout and the
     * app-wide video layer.
     * @param windowLayoutParams a &lt;WindowLayoutParams&gt; of the current activity.
     * @param theme a &lt;ScreenTheme&gt; enum value to apply.
     * @return true upon success, false otherwise.
     */
    public static boolean setScreenTheme(WindowManager.LayoutParams windowLayoutParams, ScreenTheme theme) {
        if (SPEW) Log.d(TAG, "setScreenTheme()");

        int f_saturation = 0;
        int f_brightness = 0;
        int f_contrast = 0;
        boolean ret = false;

        switch(theme){

            case Soft:
                windowLayoutParams.screenBrightness = 0.2f;
                f_saturation = 100;
                f_brightness = 10;
                f_contrast = 0;
                break;
                
            case Bright:
                windowLayoutParams.screenBrightness = 0.5f;
                f_saturation = 90;
                f_brightness = 25;
                f_contrast = 25;
                break;
                
            case Night:
                windowLayoutParams.screenBrightness = 0.7f;
                f_saturation = 128;
                f_brightness = 60;
                f_contrast = 50;
                break;

            case Day:
                windowLayoutParams.screenBrightness = 1.0f;
                windowLayoutParams.screenBrightness = 0.7f;
                f_saturation = 60;
                f_brightness = 0;
                f_contrast = 10;
                break;

            case Nostalgia:
                windowLayoutParams.screenBrightness = 1.0f;
                windowLayoutParams.screenBrightness = 0.7f;
                f_saturation = 80;
                f_brightness = 0;
                f_contrast = 10;
                break;

            case User:
                windowLayoutParams.screenBrightness = 1.0f;
                windowLayoutParams.screenBrightness = 0.7f;
                f_saturation = 128;
                f_brightness = 0;
                f_contrast = 10;
                break;
                
            default:
                break;
        }
        
        // All three writes are attempted even if an earlier one fails. The result is true only
        // when every write succeeded.
        boolean bMode = setBrightness(f_brightness);
        boolean sMode = setSaturation(f_saturation);
        boolean cMode = setContrast(f_contrast);
        ret = bMode && sMode && cMode;
        
        return ret;
    }
    

    /**
     * Sets the contrast of the video layer.
     * @param contrast an &lt;int&gt; to set the contrast.
     * @return true upon success, false otherwise.
     */
    public static boolean setContrast(int contrast) {
        if (SPEW) Log.d(TAG, "setContrast()");

        return setNewState(VID_FILE_CONTRAST, String.valueOf(contrast));
    }

    /**
     * Gets the contrast of the video layer.
     * @return an &lt;int&gt; representing the contrast, -1 if unavailable.
     */
    public static int getCurrentContrast() {
        if (SPEW) Log.d(TAG, "getCurrentContrast()");

        return getCurrentStateInt(VID_FILE_CONTRAST);
    }

    /**
     * Sets the saturation of the video layer.
     * @param saturation an &lt;int&gt; to set the saturation.
     * @return true upon success, false otherwise.
     */
    public static boolean setSaturation(int saturation) {
        if (SPEW) Log.d(TAG, "setSaturation()");

        return setNewState(VID_FILE_SATURATION, String.valueOf(saturation));
    }

    /**
     * Gets the saturation of the video layer.
     * @return an &lt;int&gt; representing the saturation, -1 if unavailable.
     */
    public static int getCurrentSaturation() {
        if (SPEW) Log.d(TAG, "getCurrentSaturation()");

        return getCurrentStateInt(VID_FILE_SATURATION);
    }

    /**
     * Sets the brightness of the video layer.
     * @param brightness an &lt;int&gt; to set the brightness.
     * @return true upon success, false otherwise.
     */
    public static boolean setBrightness(int brightness) {
        if (SPEW) Log.d(TAG, "setBrightness()");

        return setNewState(VID_FILE_BRIGHTNESS, String.valueOf(brightness));
    }

    /**
     * Gets the brightness of the video layer.
     * @return an &lt;int&gt; representing the brightness, -1 if unavailable.
     */
    public static int getCurrentBrightness() {
        if (SPEW) Log.d(TAG, "getCurrentBrightness()");

        return getCurrentStateInt(VID_FILE_BRIGHTNESS);
    }

    /**
     * Gets the screen mode of the video layer.
     * @return an &lt;int&gt; representing the screen mode, -1 if unavailable.
     */
    public static int getCurrentScreenMode() {
        if (SPEW) Log.d(TAG, "getCurrentScreenMode()");

        return getCurrentStateInt(VID_FILE_SCREEN_MODE);
    }

    /**
     * Returns only the first line of the file. Returns null if the file is missing, is empty, or
     * the read fails.
     */
    private static String getCurrentStateString(String filePath) {
        String ret = null;
        File file = new File(filePath);
        if (file.exists()) {
            BufferedReader in;
            try {
                in = new BufferedReader(new FileReader(filePath),
                            32);
                try {
                    ret = in.readLine();
                    if (SPEW) Log.d(TAG, "current state for " + filePath + " is: " + ret);

                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException in getCurrentStateString", e);
            }
        }
        return ret;
    }
    
    /**
     * Returns -1 when the file is missing or empty.
     */
    private static int getCurrentStateInt(String filePath){
        if (SPEW) Log.d(TAG, "getCurrentStateInt()");
        
        int ret = -1;
        
        String mode = getCurrentStateString(filePath);
        
        if (!TextUtils.isEmpty(mode)) {
            
            // keep only the leading number when the value is followed by text
            if(!TextUtils.isDigitsOnly(mode)) {
                int trimEndIdx = 0;
                // The value is cut at the first ':' and only then at ','. For example, "3:normal"
                // gives 3 and "1,fit" gives 1.
                if (mode.contains(":")) {
                    trimEndIdx = mode.indexOf(":");
                } else if (mode.contains(",")) {
                    trimEndIdx = mode.indexOf(",");
                } else {
                    Log.w(TAG, "unknown separator between integer and text: " + mode);
                    trimEndIdx = mode.length();
                }

                mode = mode.substring(0, trimEndIdx);
                if (SPEW) Log.d(TAG, "current state after substring is :" + mode);

            }

            try {
                ret = Integer.parseInt(mode);
            } catch (NumberFormatException e) {
                Log.e(TAG, "unable to parse state of " + filePath + ": " + mode, e);
            }
            if (SPEW) Log.d(TAG, "after parseInt is :" + ret);

        } else {
            Log.e(TAG, "getCurrentStateString() for " + filePath + " retrieved null");
        }
        
        return ret;
    }

    /**
     * The exists check keeps FileWriter from creating a new regular file when the node is absent.
     * In that case the result is false. The value is written without a trailing newline.
     */
    private static boolean setNewState(String filePath, String newState) {
        boolean result = false;

        File file = new File(filePath);
        if (file.exists()) {
            BufferedWriter out;
            try {
                out = new BufferedWriter(new FileWriter(filePath), 32);
                
                try {
                    out.write(newState);
                    if (SPEW) Log.d(TAG, "set state of " + filePath + " to: " + newState);
                } finally {
                    out.close();
                }
                result = true;
                
            } catch (IOException e) {
                Log.e(TAG, "IOException in setNewState", e);
            }
        }
        return result;
    }

}
