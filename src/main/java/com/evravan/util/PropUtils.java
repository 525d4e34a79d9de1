/*
 * Reads and writes Android system properties by reflection on the hidden
 * android.os.SystemProperties class, with no instances allowed.
 */
package com.evravan.util;

import java.lang.reflect.Method;

public class PropUtils {
    
    private PropUtils() {       
    }
    
    public static String getProp(String property) {
        String ret = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Class<?>[] getParams = new Class[]{String.class};
            Method get = c.getDeclaredMethod("get", getParams);
            // Any reflective failure is printed, and get then returns the empty-string default.
            ret = (String) get.invoke(null, property);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }
    
    public static void setProp(String key, String prop) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Class<?>[] setParams = new Class[]{String.class, String.class};
            Method set = c.getDeclaredMethod("set", setParams);
            // A failed set is printed and otherwise ignored, so the caller gets no sign that it
            // did not take effect.
            set.invoke(null, key, prop);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
}
