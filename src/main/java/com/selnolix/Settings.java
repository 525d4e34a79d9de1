package com.selnolix;

/**
 * Contains Comigo-specific Settings.Secure / System and so on related stuff.
 */
public final class Settings {
    
    /**
     * Names of keys in the platform's secure settings table. The stored key is the string value,
     * which can differ from the field name.
     */
    public static final class Secure {
        
        /**
         * Should we show Network tab.
         * Value is 1 for show and 0 for hide.
         */
        public static final String NETWORK_TAB_VISIBLE = "network_activity_visible";
        
        /**
         * Operator bitrate.
         */
        public static final String OPERATOR_BITRATE = "operator_bitrate";
        
        /**
         * Operator Time-shift period.
         */
        public static final String OPERATOR_TIMESHIFT = "operator_timeshift";
        
        /**
         * Current build number.
         */
        public static final String CURRENT_BUILD_NUMBER = "current_build_number";
        
        private Secure() {
        }
    }
    
    /**
     * Inside Settings, a bare System refers to this class, so java.lang.System must be written out
     * in full.
     */
    public static final class System {
        
        /**
         * Defines period for long power save.
         */
        public static final String SYSTEM_INACTIVITY_TIMEOUT = "inactivity_long_timeout";

        private System() {
        }
    }

    /**
     * Holds only nested constant classes.
     */
    private Settings() {
    }

}
