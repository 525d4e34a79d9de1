/*
 * Stores and reads a screen position and size (left, top, width, height) in system properties,
 * keyed by the current display output mode. The mode is read from ubootenv.var.outputmode and
 * mapped through OutputMode to a size prefix; the four values then live under keys built as prefix
 * plus mode prefix plus suffix. The public setters and getters reach android.os.SystemProperties
 * by reflection, while the resolution methods go through PropUtils. Negative values are written as
 * empty strings, which clear a key; reading it back then gives -1.
 */
package com.evravan.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ScreenSizeUtil {
    private static final String TAG = "comigo.util.ScreenSizeUtil";

    private static final String PROP_PREFIX =               "ubootenv.var.";
    private static final String PROP_POSTFIX_OUTPUT_X =     "outputx";
    private static final String PROP_POSTFIX_OUTPUT_Y =     "outputy";
    private static final String PROP_POSTFIX_OUTPUT_WIDTH =     "outputwidth";
    private static final String PROP_POSTFIX_OUTPUT_HEIGHT =    "outputheight";
    private static final String PROP_OUTPUTMODE =           "ubootenv.var.outputmode";
    private static final String PROP_OUTPUTMODE_FORCE =     "ubootenv.var.outputmode.force";
    private static final String DEFAULT_OUTPUTMODE =        "720p";

    private static final String SETTINGS_DISPLAY_OUTPUT_STRING = "display_output";

    private static final String SETTINGS_DISPLAY_OUTPUT_STRING_DELIM = ":";

    public static final String SETTINGS_SCREENSIZE = "settings.screensize";

    public static final int SETTINGS_NULL = 0;

    public static final int SETTINGS_USER_INITIATED =       1;
    public static final int SETTINGS_TV_SCREEN_CHANGED =    2;

    public static final int SCREEN_PROPS_LEFT = 0;
    public static final int SCREEN_PROPS_TOP = 1;
    public static final int SCREEN_PROPS_WIDTH = 2;
    public static final int SCREEN_PROPS_HEIGHT = 3;
    public static final int SCREEN_PROPS_SIZE = 4;



    private ScreenSizeUtil() {
    }

    /**
     * Maps each output mode string to the prefix under which its screen size is kept, so
     * refresh-rate variants share one set of size keys; for example, "1080p50hz", "1080p24",
     * "1080p25" and "1080p30" all use the "1080p" keys.
     */
    public static enum OutputMode {
        // Enum name          outputmode   screen size prefix for ubootenv.var
        MODE_480p       ("480p",        "480p"),
        MODE_480i       ("480i",        "480i"),
        MODE_576p       ("576p",        "576p"),
        MODE_576i       ("576i",        "576i"),

        MODE_720p       ("720p",        "720p"),
        MODE_1080p      ("1080p",       "1080p"),
        MODE_1080i      ("1080i",		"1080i"),

        MODE_720p50hz   ("720p50hz",    "720p"),
        MODE_1080p50hz  ("1080p50hz",   "1080p"),
        MODE_1080i50hz  ("1080i50hz",   "1080i"),

        MODE_1080p24hz  ("1080p24",     "1080p"),
        MODE_1080p25hz  ("1080p25",     "1080p"),
        MODE_1080p30hz  ("1080p30",     "1080p");

        private final String mode;
        private final String sizePrefix;

        OutputMode(String mode, String sizePrefix) {
            this.mode = mode;
            this.sizePrefix = sizePrefix;
        }

        /**
         * @return the output mode string
         */
        public String getOutputMode() {
            return mode;
        }

        /**
         * @return the screen size prefix string
         */
        public String getScreenSizePrefix() {
            return sizePrefix;
        }

        /**
         * Filled once when the enum is initialized and keyed by the mode string, not the enum
         * name; lookups are exact and case-sensitive.
         */
        private final static Map<String, OutputMode> outputModeMap =
                new HashMap<String, OutputMode>();

        // Static initializer
        static {
            for (OutputMode outputMode : OutputMode.values()) {
                outputModeMap.put(outputMode.getOutputMode(), outputMode);
            }
        }

        /**
         * Returns null for any string that is not a listed mode, including null and the empty
         * string; callers check for this and fall back.
         */
        public static OutputMode getOutputMode(String outputMode) {
            return outputModeMap.get(outputMode);
        }
    }

    /**
     * Yields null for an unknown mode, and the private setter then writes nothing.
     */
    private static String getScreenSizePrefix(String outputMode) {
        String screenSizePrefix = null;

        OutputMode currentOutputMode = OutputMode.getOutputMode(outputMode);
        if (null != currentOutputMode) {
            screenSizePrefix = currentOutputMode.getScreenSizePrefix();
        }

        return screenSizePrefix;
    }

    /**
     * Writes the four values under the given prefix; with prefix "720p" and left 12, the key
     * ubootenv.var.720poutputx gets "12". Each negative value writes "" instead of a number. A
     * null or empty prefix skips all writes, and any reflection failure is only printed, so the
     * call reports no error.
     */
    private static void setScreenSizeProps(int left, int top, int width, int height,
            String screenSizePrefix) {

        try{
            if ((null != screenSizePrefix) && (!screenSizePrefix.isEmpty())) {

                Class<?> c = Class.forName("android.os.SystemProperties");
                Class[] setParams = new Class[2];
                setParams[0] = String.class;
                setParams[1] = String.class;
                Method setMethod = c.getDeclaredMethod("set", setParams);

                Object[] setArgs = new Object[2];

                setArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_X;
                if (left < 0) {
                    setArgs[1] = "";
                } else {
                    setArgs[1] = String.valueOf(left);
                }
                setMethod.invoke(null, setArgs);

                setArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_Y;
                if (top < 0) {
                    setArgs[1] = "";
                } else {
                    setArgs[1] =  String.valueOf(top);
                }
                setMethod.invoke(null, setArgs);

                setArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_WIDTH;
                if (width < 0) {
                    setArgs[1] = "";
                } else {
                    setArgs[1] = String.valueOf(width);
                }
                setMethod.invoke(null, setArgs);

                setArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_HEIGHT;
                if (height < 0) {
                    setArgs[1] = "";
                } else {
                    setArgs[1] = String.valueOf(height);
                }
                setMethod.invoke(null, setArgs);

            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the prefix from the current output mode and then writes the four values under it.
     */
    public static void setScreenSizeProps(int left, int top, int width, int height) {

        String outputMode = null;

        try{
            Class<?> c = Class.forName("android.os.SystemProperties");
            Class[] setParams = new Class[2];
            setParams[0] = String.class;
            setParams[1] = String.class;
            Class[] getParams = {String.class};
            Method setMethod = c.getDeclaredMethod("set", setParams);
            Method getMethod = c.getDeclaredMethod("get", getParams);

            Object[] setArgs = new Object[2];
            Object[] getArgs = new Object[1];

            getArgs[0] = PROP_OUTPUTMODE;
            outputMode = (String) getMethod.invoke(null, getArgs);

            // If no mode is set, it stores "720p" back as the mode, so later reads of the property
            // agree with the prefix used here.
            if ((null == outputMode) || (outputMode.isEmpty())) {
                outputMode = DEFAULT_OUTPUTMODE;
                setArgs[0] = PROP_OUTPUTMODE;
                setArgs[1] = outputMode;
                setMethod.invoke(null, setArgs);
            }

            Log.d(TAG, "Output mode is " + outputMode);

        }catch(Exception e) {
            e.printStackTrace();
        }

        setScreenSizeProps(left, top, width, height, getScreenSizePrefix(outputMode));
    }

    /**
     * Returns the values in the order left, top, width, height, indexed by the SCREEN_PROPS_*
     * constants. Each missing or non-numeric value becomes -1, since parsing an empty or null
     * string throws NumberFormatException. If the reflective lookup itself fails, the entries not
     * yet filled keep the array's initial 0.
     */
    public static int[] getScreenSizeProps() {

        int[] props = new int[SCREEN_PROPS_SIZE];

        try{
            Class<?> c = Class.forName("android.os.SystemProperties");
            Class[] getParams = {String.class};
            Method getMethod = c.getDeclaredMethod("get", getParams);

            Object[] getArgs = new Object[1];

            getArgs[0] = PROP_OUTPUTMODE;
            String outputMode = (String) getMethod.invoke(null, getArgs);

            Log.d(TAG, "Output mode is " + outputMode);

            // Unlike the setter, it falls back to "720p" here without writing the default to the
            // property.
            if ((null == outputMode) || (outputMode.isEmpty())) {
                outputMode = DEFAULT_OUTPUTMODE;
            }

            String screenSizePrefix = getScreenSizePrefix(outputMode);


            getArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_X;
            try {
                props[SCREEN_PROPS_LEFT] = Integer.parseInt((String)getMethod.invoke(null, getArgs));
            } catch (NumberFormatException ex) {
                props[SCREEN_PROPS_LEFT] = -1;
            }

            getArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_Y;
            try {
                props[SCREEN_PROPS_TOP] = Integer.parseInt((String)getMethod.invoke(null, getArgs));
            } catch (NumberFormatException ex) {
                props[SCREEN_PROPS_TOP] = -1;
            }

            getArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_WIDTH;
            try {
                props[SCREEN_PROPS_WIDTH] = Integer.parseInt((String)getMethod.invoke(null, getArgs));
            } catch (NumberFormatException ex) {
                props[SCREEN_PROPS_WIDTH] = -1;
            }

            getArgs[0] = PROP_PREFIX + screenSizePrefix + PROP_POSTFIX_OUTPUT_HEIGHT;
            try {
                props[SCREEN_PROPS_HEIGHT] = Integer.parseInt((String)getMethod.invoke(null, getArgs));
            } catch (NumberFormatException ex) {
                props[SCREEN_PROPS_HEIGHT] = -1;
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return props;
    }

    /**
     * Copies the current mode and size into the secure setting "display_output" as five
     * colon-separated fields, for example "720p:0:0:1280:720", or "720p:-1:-1:-1:-1" when no size
     * is stored. The mode comes from getScreenResolution, so an unknown mode is recorded as 720p.
     */
    public static void setScreenDimensionsSettings(Context context) {
        String outputMode = getScreenResolution().getOutputMode();
        int[] screenSizeProps = getScreenSizeProps();

        String outputString = outputMode + SETTINGS_DISPLAY_OUTPUT_STRING_DELIM
            + screenSizeProps[SCREEN_PROPS_LEFT] + SETTINGS_DISPLAY_OUTPUT_STRING_DELIM
            + screenSizeProps[SCREEN_PROPS_TOP] + SETTINGS_DISPLAY_OUTPUT_STRING_DELIM
            + screenSizeProps[SCREEN_PROPS_WIDTH] + SETTINGS_DISPLAY_OUTPUT_STRING_DELIM
            + screenSizeProps[SCREEN_PROPS_HEIGHT];

        Settings.Secure.putString (context.getContentResolver(),
                SETTINGS_DISPLAY_OUTPUT_STRING, outputString);
    }

    /**
     * Counts the size as set when any one of the four values reads 0 or more; only all four at -1
     * gives false.
     */
    public static boolean isScreenSizeSet() {
        boolean isScreenSizeSet = false;

        int[] screenProps = getScreenSizeProps();

        if ((screenProps[SCREEN_PROPS_TOP] >= 0)
                || (screenProps[SCREEN_PROPS_LEFT] >= 0)
                || (screenProps[SCREEN_PROPS_WIDTH] >= 0)
                || (screenProps[SCREEN_PROPS_HEIGHT] >= 0)) {
            isScreenSizeSet = true;
        }
        return isScreenSizeSet;
    }

    public static void resetScreenSizeProps() {
        //-1 or any other negative number will reset the value
        setScreenSizeProps(-1, -1, -1, -1);
    }

    /**
     * Clears the size keys of every prefix instead of only the current one; shared prefixes such
     * as "1080p" are cleared more than once, which changes nothing. It then writes "0" to the
     * outputmode.force property.
     */
    public static void resetAllScreenSizeProps() {
        for (OutputMode outputMode : OutputMode.values()) {
            setScreenSizeProps(-1, -1, -1, -1, outputMode.getScreenSizePrefix());
        }

        PropUtils.setProp(PROP_OUTPUTMODE_FORCE, "0");
    }

    /**
     * The mode must be written before the reset, because resetScreenSizeProps reads the mode again
     * and so clears the keys of the new mode's prefix.
     */
    public static void setScreenResolution(OutputMode mode) {

        PropUtils.setProp(PROP_OUTPUTMODE, mode.getOutputMode());
        resetScreenSizeProps();

    }

    /**
     * Falls back to MODE_720p when the property is empty or names no listed mode, so the result is
     * never null.
     */
    public static OutputMode getScreenResolution() {
        OutputMode resolution = OutputMode.getOutputMode(PropUtils.getProp(PROP_OUTPUTMODE));
        if (null == resolution) {
            resolution = OutputMode.getOutputMode(DEFAULT_OUTPUTMODE);
        }

        return resolution;
    }

}
