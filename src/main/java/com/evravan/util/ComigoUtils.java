/*
 * Static helpers for an Android app: detecting right-to-left locales and forcing a locale,
 * checking provisioning, foreground and idle state through ActivityManager, listing launcher and
 * recent apps, identifying the device by build model, manufacturer and host package, resolving
 * storage paths from system properties, and producing a device name and a persistent device
 * serial. Several methods build on each other: getRecentApplicationsList tops up from
 * getAllApplicationsList, and getDeviceName and getDeviceSerialDescriptor branch on isComigoBox,
 * isComigoPhone and isComigoTablet. The only state kept between calls is a private app file that
 * getDeviceSerialDescriptor reads first and writes only when reading yields nothing.
 */
package com.evravan.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.sdk.R;
import com.selnolix.util.NetworkConnectivityHelper;
import com.evravan.provider.wrapper.UsersWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class ComigoUtils {

    private static final String TAG = ComigoUtils.class.getSimpleName();
    /**
     * Evaluated once at class load, so debug logging follows the log level set for TAG before this
     * class was first used; changing the level later has no effect until the process restarts.
     */
    private static final boolean SPEW = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Compared against lowercased locale languages; Java's Locale may report Hebrew under the
     * legacy code "iw", so both codes are listed, and every other language, including other
     * right-to-left ones, yields false.
     */
    private static final String[] HEBREW_LOCALE_LANGUAGES = new String[] {
            "iw", "he"
    };
    /**
     * Matched with case-sensitive equals against Build.MANUFACTURER in isComigoBox.
     */
    private static final String COMIGO_MANUFACTURER_NAME = "Comigo";
    /**
     * Matched as a substring of Build.MODEL, so any model string containing it counts.
     */
    private static final String COMIGO_DUO_MODEL_NAME = "Comigo Duo";
    /**
     * Compared ignoring case with the hosting app's package name, so this and the next constant
     * identify the running app, not the hardware.
     */
    private static final String COMIGO_TABLET_PACKAGE = "com.evravan.cloud";
    private static final String COMIGO_PHONE_PACKAGE = "com.selnolix";

    /**
     * System property keys read through PropUtils; an empty or missing value makes the getters
     * fall back to external storage.
     */
    private static final String COMIGO_DEMO_MEDIA_PATH_PROP = "ro.comigo.demo_media_path";
    private static final String COMIGO_MOUNT_PATH_PROP = "ro.comigo.base_mount_path";
    /**
     * Key under Settings.System holding the chosen device name; while it is absent getDeviceName
     * computes a default instead.
     */
    private static final String COMIGO_DEVICE_NAME_SETTING = "ComigoDeviceName";

    /**
     * Resolved once at class load; callers can register a ContentObserver on it to hear of name
     * changes.
     */
    public static final Uri COMIGO_DEVICE_NAME_SETTING_URI = Settings.System.getUriFor(COMIGO_DEVICE_NAME_SETTING);

    /**
     * Returns {@code true} if the language of {@link Locale#getDefault()} is
     * right-to-left; returns {@code false} otherwise.
     *
     * @see {@link #isRightToLeft(Context)}
     */
    public static boolean isRightToLeft() {
        // Uses the JVM default locale, which forceLocale changes, so the result can differ from a
        // Context's configuration locale.
        String language = Locale.getDefault().getLanguage().toString();
        return isRightToLeft(language);
    }

    /**
     * Returns {@code true} if the given {@link Context}'s locale is
     * right-to-left; returns {@code false} otherwise.
     *
     * @see {@link #isRightToLeft()}
     * @see {@link Context#getResources()}
     * @see {@link Resources#getConfiguration()}
     * @see {@link Configuration#locale}
     */
    public static boolean isRightToLeft(Context context) {
        // Reads the locale of this Context's resource configuration rather than
        // Locale.getDefault().
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return isRightToLeft(language);
    }

    /**
     * Returns {@code true} if the given locale language is right-to-left;
     * returns {@code false} otherwise.
     *
     * @see {@link #isRightToLeft()}
     * @see {@link #isRightToLeft(Context)}
     */
    public static boolean isRightToLeft(String lang) {
        // Null yields false; lowercasing with Locale.US keeps the comparison independent of the
        // current default locale, e.g. "HE" becomes "he" and matches, while "en" does not.
        return lang == null ? false : ArrayUtils.contains(HEBREW_LOCALE_LANGUAGES, lang.toLowerCase(Locale.US));
    }

    /**
     * Check if the device is done with provisioning - if the user has done
     * "SetupWizard" or not.
     *
     * @param context
     * @return <code>true</code> if the device "ready", <code>false</code> otherwise.
     */
    public static boolean isDeviceProvisioned(Context context) {
        // A missing setting defaults to 0, so only a stored value of exactly 1 counts as
        // provisioned.
        return (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0) == 1);
    }

    /**
     * Returns the first launcher activity the PackageManager reports for the package, or null when
     * the package has none or is not installed; with several launcher activities, the query's
     * order decides.
     */
    public static ResolveInfo getPackageInfo(Context context, String packageName) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        ResolveInfo info = null;
        if (pkgAppsList != null && pkgAppsList.size() > 0) {
            info = pkgAppsList.get(0);
        }
        return info;
    }

    public static boolean isForegroundApp(Context context) {
        // Delegates with the calling process's own pid.
        return isForegroundApp(context, Process.myPid());
    }

    /**
     * True only when a process with this pid has a uid in the application range and importance
     * exactly FOREGROUND; a merely VISIBLE process counts as not in the foreground here, and
     * system-uid processes never match.
     */
    public static boolean isForegroundApp(Context context, int pid) {
        boolean inForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : processes) {
            // Any user application...
            if (appProcess.uid >= android.os.Process.FIRST_APPLICATION_UID
                    && appProcess.uid <= android.os.Process.LAST_APPLICATION_UID) {
                // Is it us?
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.pid == pid) {
                    inForeground = true;
                    break;
                }
            }
        }
        return inForeground;
    }

    /**
     * Compares the top activity of the most recent running task with the exact runtime class name
     * of the given activity.
     */
    public static boolean isForegroundActivity(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        RunningTaskInfo runningTask = am.getRunningTasks(1).get(0);
        String topActivityName = runningTask.topActivity.getClassName();
        boolean result = topActivityName.equals(activity.getClass().getName());
        return result;
    }

    /**
     * Returns the own pid only when the calling process is the app's main process, the one whose
     * name equals the package name; called from a secondary process such as "pkg:remote", the main
     * process is found but its pid differs, so the result is -1.
     */
    public static int findPidOfMainAppProcess(Context context) {
        String appPkgName = context.getPackageName();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> i = l.iterator();
        while (i.hasNext()) {
            RunningAppProcessInfo info = i.next();

            // Any user application...
            if (info.uid >= android.os.Process.FIRST_APPLICATION_UID
                    && info.uid <= android.os.Process.LAST_APPLICATION_UID) {
                // Is it our package?
                if (info.processName.equals(appPkgName)) {

                    if (SPEW) {
                        Log.d(TAG, "findPidOfMainAppProcess(): Found main app process: name: " + info.processName + " pid: "
                                + info.pid + "");
                    }

                    // Is it us?
                    if (info.pid == android.os.Process.myPid()) {
                        return info.pid;
                    }
                }
            }
        }
        Log.e(TAG, "findPidOfMainAppProcess(): Didn't find our own app? Weird but not FATAL.");
        // -1 is the sentinel for not found; callers must check it before using the value as a pid.
        return -1;
    }

    /**
     * A screen that is off makes the app idle without scanning processes; with the screen on, the
     * matching process is idle unless its importance is FOREGROUND or VISIBLE, and a pid that is
     * not found leaves the result false.
     */
    public static boolean isAppIdle(int processId, ActivityManager appMgr, PowerManager powerMgr) {
        boolean isIdle = false;

        isIdle = !powerMgr.isScreenOn();
        if (!isIdle) {
            List<RunningAppProcessInfo> l = appMgr.getRunningAppProcesses();
            Iterator<RunningAppProcessInfo> i = l.iterator();
            while (i.hasNext()) {
                RunningAppProcessInfo info = i.next();

                // Any user application...
                if (info.uid >= android.os.Process.FIRST_APPLICATION_UID
                        && info.uid <= android.os.Process.LAST_APPLICATION_UID) {
                    // Is it us?
                    if (info.pid == processId) {
                        if (info.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && info.importance != RunningAppProcessInfo.IMPORTANCE_VISIBLE) {

                            isIdle = true;

                        } else {
                            isIdle = false;
                        }
                        // The first process with a matching pid decides; later entries are not
                        // examined.
                        break;
                    }
                }
            }
        }

        return isIdle;
    }

    /**
     * Lists every launcher activity across all packages and sorts the list in place with
     * SortUtils.ResolveInfoSort, which is given the PackageManager.
     */
    public static List<ResolveInfo> getAllApplicationsList(PackageManager pm) {
        List<ResolveInfo> pkgAppsList;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

        Collections.sort(pkgAppsList, new SortUtils.ResolveInfoSort(pm));

        return pkgAppsList;
    }

    /**
     * Builds at most maxItems activities: recent tasks first, in the order ActivityManager returns
     * them, then installed launcher apps whose packages have not been seen yet.
     */
    public static List<ActivityInfo> getRecentApplicationsList(Context context, int maxItems) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();

        // Tells the system to leave out recent tasks whose app is no longer available.
        int recentsFlags = ActivityManager.RECENT_IGNORE_UNAVAILABLE;
        List<RecentTaskInfo> recentTasksList = am.getRecentTasks(maxItems, recentsFlags);

        List<ActivityInfo> appsList = new ArrayList<ActivityInfo>();
        // Package names already taken; the recent-task loop adds to it but does not consult it, so
        // two recent tasks of one package can both be listed.
        Set<String> names = new HashSet<String>();
        ActivityInfo info;
        ComponentName comName;

        for (RecentTaskInfo recentTaskInfo : recentTasksList) {
            try {
                // Prefer the original activity; fall back on the base intent's component
                comName = recentTaskInfo.origActivity;
                if (comName == null) {
                    comName = recentTaskInfo.baseIntent.getComponent();
                }

                // Recorded before the lookup, so a package whose activity is excluded or cannot be
                // found is still kept out of the top-up below.
                names.add(comName.getPackageName());
                info = pm.getActivityInfo(comName, PackageManager.GET_META_DATA);
                // Activities flagged to stay out of recents are skipped even though they appear in
                // the task list.
                if ((info.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) == 0) {
                    appsList.add(info);
                }
            } catch (NameNotFoundException e) {
                // A component that no longer resolves is skipped and the loop goes on with the
                // next task.
                e.printStackTrace();
            }
        }

        // Fill up the rest with installed launcher apps not already listed
        if (appsList.size() < maxItems) {
            List<ResolveInfo> installedApps = ComigoUtils.getAllApplicationsList(pm);
            int installedAppsSize = installedApps.size();
            // Stops at maxItems or at the end of the installed list; e.g. with maxItems 5 and 3
            // recent apps, at most 2 launcher apps are added, skipping seen packages.
            for (int i = 0; appsList.size() < maxItems && i < installedAppsSize; i++) {
                ResolveInfo app = installedApps.get(i);
                if (names.contains(app.activityInfo.packageName)) {
                    continue;
                }
                if ((app.activityInfo.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) == 0) {
                    appsList.add(app.activityInfo);
                    // Recording the package keeps a second launcher activity of the same package
                    // from being added.
                    names.add(app.activityInfo.packageName);
                }
            }
        }
        return appsList;
    }

    public static void forceLocale(Context context, String languageCode) {
        // Builds a language-only Locale, e.g. "he" with no country part.
        Locale locale = new Locale(languageCode);
        forceLocale(context, locale);
    }

    public static void forceLocale(Context context, Locale locale) {
        // The context's application context must be an Application, otherwise this cast throws
        // ClassCastException.
        Application app = (Application) context.getApplicationContext();
        Context local_context = app.getBaseContext();
        Resources res = local_context.getResources();
        Configuration conf = res.getConfiguration();
        // Changes the JVM default, which the no-argument isRightToLeft reads, as well as the base
        // context's resource configuration.
        Locale.setDefault(locale);
        // The Configuration read from these Resources is changed in place and then passed back to
        // updateConfiguration.
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public static boolean isComigoTablet(Context context) {
        // An exact package match ignoring case; a package name with any suffix does not match.
        return (context.getPackageName().equalsIgnoreCase(ComigoUtils.COMIGO_TABLET_PACKAGE));
    }

    public static boolean isComigoPhone(Context context) {
        return (context.getPackageName().equalsIgnoreCase(ComigoUtils.COMIGO_PHONE_PACKAGE));
    }

    /**
     * Attempts to determine whether the current device is a Comigo box or not.
     *
     * @return <code>true</code> if the device is a Comigo box, <code>false</code> otherwise.
     */
    public static boolean isComigoBox() {
        // && binds tighter than ||, so either a non-empty model containing the model constant or
        // an exact manufacturer match is enough.
        return (!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.contains(COMIGO_DUO_MODEL_NAME)
                || COMIGO_MANUFACTURER_NAME.equals(Build.MANUFACTURER));
    }

    public static String getDemoMediaPath() {
        // An empty or unset property means the external storage directory's absolute path is
        // returned instead.
        String demoMediaPath = PropUtils.getProp(COMIGO_DEMO_MEDIA_PATH_PROP);
        if (TextUtils.isEmpty(demoMediaPath)) {
            // Running on a non-Comigo STB.
            demoMediaPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return demoMediaPath;
    }

    public static String getMountBasePath() {
        // Same fallback as getDemoMediaPath, keyed on the mount path property.
        String mountBasePath = PropUtils.getProp(COMIGO_MOUNT_PATH_PROP);
        if (TextUtils.isEmpty(mountBasePath)) {
            // Running on a non-Comigo STB.
            mountBasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return mountBasePath;
    }

    public static String getDeviceName(Context context) {
        // A stored value wins, even an empty string, since only null triggers the defaults below;
        // a computed default is returned but never written back to the setting.
        String deviceName = Settings.System.getString(context.getContentResolver(), COMIGO_DEVICE_NAME_SETTING);
        if (deviceName == null) {
            if (isComigoBox()) {
                // On the Comigo STB the default name is the Comigo label, with the IP address when known.
                String comigoIpAddress = NetworkConnectivityHelper.getHelper(context).getIpAddress();
                if (comigoIpAddress == null) {
                    // No known IP address, so the plain label is used; otherwise the label
                    // formatted with the address is used.
                    deviceName = context.getString(R.string.device_name_comigo);
                } else {
                    deviceName = context.getString(R.string.device_name_comigo_with_ip, comigoIpAddress);
                }
            } else {
                // Also handle the case of it running on a non-Comigo STB.
                if (isComigoPhone(context) || isComigoTablet(context)) {
                    // Uses the capitalized model alone when the model starts with the manufacturer
                    // (case-sensitive check), else capitalized manufacturer, a space and the
                    // model; e.g. manufacturer "abc" with model "X1" gives capitalize("abc") + "
                    // X1".
                    String defaultDeviceName = (Build.MODEL.startsWith(Build.MANUFACTURER)
                            ? com.selnolix.util.TextUtils.capitalize(Build.MODEL)
                            : com.selnolix.util.TextUtils.capitalize(Build.MANUFACTURER) + " " + Build.MODEL).toString();
                    // Only the first logged-in user's first name is used as a possessive prefix; a
                    // null or empty array gives the plain default.
                    ComigoFriend connectedUsers[] = UsersWrapper.getLoggedInUsers(context);
                    if (ArrayUtils.isEmpty(connectedUsers)) {
                        deviceName = defaultDeviceName;
                    } else {
                        // We have at least one user logged in - show it as: "John's Samsung Galaxy Tab"
                        deviceName = connectedUsers[0].firstName + "'s " + defaultDeviceName;
                    }
                } else {
                    // Not one of the Comigo apps.
                    deviceName = context.getString(R.string.device_name_non_comigo);
                }
            }
        }

        return deviceName;
    }

    public static boolean setDeviceName(Context context, String name) {
        // Returns whatever Settings.System.putString reports; writing system settings requires the
        // caller to hold the permission for it.
        return Settings.System.putString(context.getContentResolver(), COMIGO_DEVICE_NAME_SETTING, name);
    }

    /**
     * Immutable result of getDeviceSerialDescriptor: the device type constant, the serial string
     * and the constant telling where the serial came from.
     */
    public static class DeviceSerialDescriptor {

        /** Constants for {@link #type} field */
        public static final int DEV_TYPE_COMIGO_STB = 0;
        public static final int DEV_TYPE_ANDROID = 1;

        /** Constants for {@link #serialSrc} field */
        public static final int SER_SRC_SERIAL_NUM = 1;
        public static final int SER_SRC_MAC = 2;
        public static final int SER_SRC_UUID = 3;

        /**
         * Name of the file in the app's private files directory that keeps a generated serial
         * across launches.
         */
        static final String GENERATED_UUID_FILE_NAME = ".__gen_uuid";

        public final int type;
        public final int serialSrc;
        public final String serial;

        /**
         * The argument order (type, serial, serialSrc) differs from the field order above, so the
         * two ints must not be swapped at call sites.
         */
        public DeviceSerialDescriptor(int type, String serial, int serialSrc) {
            this.type = type;
            this.serial = serial;
            this.serialSrc = serialSrc;
        }
    }

    public static DeviceSerialDescriptor getDeviceSerialDescriptor(Context context) {
        int type;
        String serial;
        int serialSrc;

        // The box path needs a non-empty Build.SERIAL other than "unknown"; a box without one
        // falls into the generic branch and gets the Android type.
        if (isComigoBox() && !TextUtils.isEmpty(android.os.Build.SERIAL)
                && !android.os.Build.SERIAL.equals("unknown")) {
            // Running on a Comigo STB
            type = DeviceSerialDescriptor.DEV_TYPE_COMIGO_STB;
            serial = android.os.Build.SERIAL;
            serialSrc = DeviceSerialDescriptor.SER_SRC_SERIAL_NUM;
            if (SPEW)
                Log.d(TAG, "getDeviceSerialDescriptor(): Using Comigo's serial no.");

        } else {
            // Running on a non-Comigo STB.
            type = DeviceSerialDescriptor.DEV_TYPE_ANDROID;

            // A usable vendor serial still gives SER_SRC_SERIAL_NUM, while the type stays
            // DEV_TYPE_ANDROID.
            if (android.os.Build.SERIAL != null && !TextUtils.isEmpty(android.os.Build.SERIAL)
                    && !android.os.Build.SERIAL.equals("unknown")) {
                if (SPEW)
                    Log.d(TAG, "getDeviceSerialDescriptor(): Using Vendor's serial no.");
                serial = android.os.Build.SERIAL;
                serialSrc = DeviceSerialDescriptor.SER_SRC_SERIAL_NUM;
            } else {
                // From here the serial comes from the private file, or is generated and saved when
                // the file is missing or unreadable.
                serialSrc = DeviceSerialDescriptor.SER_SRC_UUID;

                // No valid serialno. - use UUID from file (and generate if needed)
                DataInputStream dis;
                try {
                    // A missing file raises FileNotFoundException, which is turned into null and
                    // leads to generating a new serial.
                    dis = new DataInputStream(context.openFileInput(DeviceSerialDescriptor.GENERATED_UUID_FILE_NAME));
                } catch (FileNotFoundException e) {
                    dis = null;
                }
                if (dis == null) {
                    // Need to generate and persist
                    serial = null;
                } else {
                    // Otherwise - read and return
                    try {
                        // Reads the string in the format writeUTF uses below; any read failure
                        // sets serial to null, so a new value is generated and overwrites the
                        // file.
                        serial = dis.readUTF();
                        dis.close();
                        if (SPEW)
                            Log.d(TAG, "getDeviceSerialDescriptor(): Using persisted UUID.");
                    } catch (IOException ioe) {
                        serial = null;
                        try {
                            dis.close();
                        } catch (IOException closeError) {
                            // Nothing more to do; a new id is generated below.
                        }
                    }
                }

                if (serial == null) {
                    // Generate and persist
                    serial = String.valueOf(new Random(System.nanoTime()).nextLong() ^ System.currentTimeMillis());
                    DataOutputStream dos = null;
                    try {
                        // MODE_PRIVATE replaces any earlier file contents, including an unreadable
                        // one.
                        dos = new DataOutputStream(context.openFileOutput(
                                DeviceSerialDescriptor.GENERATED_UUID_FILE_NAME, Context.MODE_PRIVATE));
                        dos.writeUTF(serial);
                        dos.close();
                        if (SPEW)
                            Log.d(TAG, "getDeviceSerialDescriptor(): Using generated UUID and persisted it.");
                    } catch (IOException ioe) {
                        // The generated value is still returned, but since nothing was saved the
                        // next call generates a different serial.
                        Log.e(TAG,
                                "!!! getDeviceSerialDescriptor(): Error, can't persist UUID, fallback on random !!!");
                        if (dos != null) {
                            try {
                                dos.close();
                            } catch (IOException closeError) {
                                // Nothing more to do; the generated id is still returned.
                            }
                        }
                    }
                }
            }
        }

        return new DeviceSerialDescriptor(type, serial, serialSrc);
    }
}
