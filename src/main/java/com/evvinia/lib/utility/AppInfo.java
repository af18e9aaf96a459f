/*
 * Keeps app-wide facts such as names, version, debug flag, log settings and a device id in static
 * fields, and fills them in on first use. initialize runs only while appSlug is still empty. It
 * runs the bootstrap, reads the debuggable flag, builds the device id, sets the log levels, then
 * loads names and version and initializes FileHelper. ensureAppInfo calls initialize when needed
 * and retries the version lookup whenever the version name is empty. getBuildTimestamp works on
 * its own and reads times from the installed package file.
 */
package com.evvinia.lib.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.init.AppBootstrap;
import app.saf.StorageFile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppInfo {
    public static int appVersionCode = 0;
    public static String appVersionName = "";
    /**
     * Replaced by appSlug once loadAppNames runs.
     */
    public static String appCode = "dah";
    public static String packageName = "";
    public static String appLabel = "";
    /**
     * An empty value means the app info is not yet initialized, for both initialize and
     * ensureAppInfo.
     */
    public static String appSlug = "";
    public static boolean debugMode = false;
    /**
     * Set by initialize to 100 in debuggable builds and 0 otherwise.
     */
    public static int logThreshold = 0;
    /**
     * Stays empty when no Android ID could be read.
     */
    public static String deviceId = "";


    public static SharedPreferences getPreferencesWithDefaults(Context context, int resId) {
        try {
            // With readAgain false, the defaults from resId are written only if they have not been
            // applied before. A failure is logged, and the shared preferences are still returned.
            PreferenceManager.setDefaultValues(context, resId, false);
        } catch (Exception e) {
            AppLog.verbose("Pref","Failed to set pref defaults: " + e.getMessage());
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void ensureAppInfo(Context context) {
        if (appSlug.length() == 0) {
            initialize(context);
        }
        if (appVersionName == null || appVersionName.length() == 0) {
            loadAppVersion(context);
        }
    }

    /** Device ID derived from the Android ID, prefixed with D- */
    @SuppressLint("HardwareIds")
    private static String buildDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
                // The Android ID is hashed and upper-cased, then given the D- prefix. A null or
                // empty ID, or any exception, gives an empty string.
                return "D-" + FileHelper.hashString(androidId).toUpperCase();
            }
        } catch (Exception ignored) {}
        return "";
    }


    private static void loadAppNames(Context context) {
        context.getResources().getInteger(R.integer.test_version);
        packageName = AppBootstrap.initLogTag(context);

        appLabel = AppBootstrap.deriveAppName(context, false);
        // The false flag gives the display label and the true flag gives the slug.
        appSlug = AppBootstrap.deriveAppName(context, true);
        appCode = appSlug;
        AppLog.warn("pub","App Names: " + packageName + "," + appLabel + "," + appSlug);
    }

    private static void loadAppVersion(Context context) {
        try {
            String packageName = AppBootstrap.initLogTag(context);
            // On failure the earlier version values stay and the error is logged.
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            appVersionCode = pInfo.versionCode;
            appVersionName = pInfo.versionName;
        } catch (Exception e) {
            AppLog.warn("pub","failed to get app info: " + e.getMessage());
        }
        // versionName can be null, so it is set to empty, which lets ensureAppInfo retry the
        // lookup on a later call.
        if (appVersionName == null) {
            appVersionName = "";
        }
        AppLog.warn("pub","App Version: " + appVersionCode + "," + appVersionName);
    }

    public static String getBuildTimestamp(Context context) {
        ZipFile zipFile = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // The result is the latest of three times: the package file's last-modified time and
            // the entry times of MANIFEST.MF and classes.dex. For example, times of 1000, 2000 and
            // 1500 give 2000. If all are zero, the result is an empty string.
            long time = 0;
            long slvTime = 0;
            StorageFile slvFile = FileHelper.getFile(ai.sourceDir);
            if (slvFile != null && slvFile.exists()) {
                slvTime = slvFile.lastModified();
            }
            zipFile = new ZipFile(ai.sourceDir);
            ZipEntry ze = zipFile.getEntry("META-INF/MANIFEST.MF");
            if (ze != null) {
                time = ze.getTime();
            }
            if (time > slvTime) {
                slvTime = time;
            }
            ze = zipFile.getEntry("classes.dex");
            if (ze != null) {
                time = ze.getTime();
            }
            if (time > slvTime) {
                slvTime = time;
            }
            if (slvTime > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(slvTime));
                return CommonUtils.formatCalendarKey(cal, ".");
            }
        } catch (Exception e) {
            return "";
        } finally {
            // Closed in finally so the zip handle is released on both the return path and the
            // exception path.
            if (zipFile != null) {
                try { zipFile.close(); } catch (IOException e) { }
            }
        }
        return "";
    }

    public static SharedPreferences getPreferences(Context context) {
        return getPreferencesWithDefaults(context, XmlRes.preferences);
    }

    public static void initialize(Context context) {
        if (appSlug.length() > 0) {
            return;
        }
        AppBootstrap.initAll(context);
        detectDebugMode(context);
        deviceId = buildDeviceId(context);

        // Debuggable builds log at level 15. Other builds take their level from the log_level
        // integer resource.
        logThreshold = debugMode ? 100 : 0;
        AppLog.logLevel = debugMode ? 15 : context.getResources().getInteger(R.integer.log_level);
        AppLog.logToFile = false;

        // Names and version are read after initAll, because both use AppBootstrap.
        loadAppNames(context);
        loadAppVersion(context);
        FileHelper.initialize(context);


        AppLog.warn("start", "DEBUG = " + debugMode);
    }

    public static boolean detectDebugMode(Context context) {
        // The flag comes from the manifest's debuggable attribute, read through FLAG_DEBUGGABLE.
        boolean isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        debugMode = isDebug;
        return isDebug;
    }

    /**
     * Works the same as the Context overload.
     */
    public static void ensureAppInfo(Activity activity) {
        if (appSlug.length() == 0) {
            initialize(activity);
        }
        if (appVersionName == null || appVersionName.length() == 0) {
            loadAppVersion(activity);
        }
    }

}
