/*
 * Routes tagged log messages according to their level. Each public entry point fixes a level:
 * error 0, info 1, warn 5, verbose 10. log() first filters any message above level 0 through the
 * category flags, chosen by the lowercased type's prefix. It then writes to logcat if the level
 * passes logLevel, hands the message to logCallback, and appends it to a per-day file when
 * logToFile is set. All settings are public static fields shared by every caller, and nothing here
 * synchronizes access to them.
 */
package com.evvinia.lib.utility;

import android.util.Log;

import java.util.Calendar;

public class AppLog {

    /**
     * Category switches that log() checks only for messages above level 0, so errors are never
     * filtered by them.
     */
    public static boolean logResolve = false;
    public static boolean logSync = false;
    public static boolean logCloud = false;
    public static boolean logNetwork = false;
    public static boolean logImage = false;
    public static boolean logFile = false;
    public static boolean logMove = false;
    public static boolean logParser = false;

    /**
     * Besides turning on file output, this flag forces the sync, file and move categories through
     * even when their own flags are false.
     */
    public static boolean logToFile = false;

    /**
     * For example, with logLevel 5, warn (5) and info (1) reach logcat but verbose (10) does not;
     * the callback and file output still receive it.
     */
    public static int logLevel = 99;    // 99/0 = debug / error

    /**
     * One shared object: log() overwrites its level and message fields on every call before
     * dispatch, and any exception it throws is caught and reported to logcat.
     */
    public static ActionRequest logCallback = null;

    public AppLog() {

    }

    public static void info(String type, String text) {
        log(type, text, 1, false);
    }

    public static void verbose(String type, String text) {
        log(type, text, 10, false);
    }

    /**
     * Same level as verbose, but it passes noCloudLog true, so the message never goes to the log
     * file.
     */
    public static void verboseNoFile(String type, String text) {
        log(type, text, 10, true);
    }

    public static void error(String type, String text) {
        log(type, text, 0, false);
    }

    public static void warn(String type, String text) {
        log(type, text, 5, false);
    }

    private static void logToLogcat(String type, String text) {
        try {
            // The tag is AppInfo.appCode, and any exception from logcat is swallowed so that
            // logging never throws.
            Log.d(AppInfo.appCode, type.toLowerCase() + " - " + text);
        } catch (Exception ex) {}
    }

    private static void logToFile(String type, String text) {
        // With no appCode set, nothing is written to the file.
        if (AppInfo.appCode == null) return;
        try {
            Calendar cal = Calendar.getInstance();
            String sdate = "" + DateUtils.formatDate(cal);
            String stime = "" + DateUtils.formatTime(cal);

            String s = AppInfo.appCode.toLowerCase();
            s = s.replace(" ", "");
            // The file name is the formatted date plus ".txt" under FileHelper.logsDir, giving one
            // file per day; each line is time, type and text, separated by tabs.
            FileHelper.appendText(FileHelper.logsDir + sdate + ".txt", stime + "\t" + type.toLowerCase() + "\t" + text + "\n");
        } catch (Exception ex) {}
    }

    private static void log(String type, String text, int level, boolean noCloudLog) {

        String ltype = type.toLowerCase();

        if (level > 0) {

            // Later checks overwrite earlier ones: type "sync-parser" first takes logSync but then
            // contains "parser", so only logParser decides. Types with no known prefix stay
            // enabled.
            boolean ok = true;
            if (ltype.startsWith("resolve")) ok = logResolve;
            if (ltype.startsWith("sync")) ok = logSync || logToFile;
            if (ltype.startsWith("cloud")) ok = logCloud;
            if (ltype.startsWith("network")) ok = logCloud || logNetwork;
            if (ltype.startsWith("image")) ok = logImage;
            if (ltype.startsWith("file")) ok = logFile || logToFile;
            if (ltype.startsWith("move")) ok = logMove || logToFile;

            if (ltype.contains("parser")) ok = logParser;
            if (!ok) return;

        }

        if (level <= logLevel) {
            logToLogcat(ltype, text);
        }

        // Log and dispatch to callback
        try {
            // The callback runs regardless of logLevel, but only for messages that passed the
            // category filter.
            if (logCallback != null) {
                logCallback.level = level;
                logCallback.message = ltype.toLowerCase() + " - " + text;
                logCallback.dispatch();
            }
        } catch (Exception ex) {
            logToLogcat("logging", "log callback error: " + ex.getMessage());
        }

        // File output ignores logLevel; it depends only on logToFile and the noCloudLog argument.
        if (logToFile && (!noCloudLog)) logToFile(ltype, text);

    }

}
