/*
 * Schedules and receives a repeating alarm. start runs the test hook, then registers an inexact
 * repeating broadcast to this receiver, first after shortIntervalMs and then about every
 * longIntervalMs. Each delivery initializes AppInfo and calls CloudSync.scheduleAlarm(context,
 * false). stop cancels by rebuilding a PendingIntent with the same target class and request code
 * 10100.
 */
package com.evvinia.lib.centraldata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

// Broadcast Receiver that will process AlarmManager
// alarm broadcasts.

public class AlarmBroadcastReceiver  extends BroadcastReceiver {

    /**
     * These fields are public and non-final, so they can be changed before start. 1*15*1000*60 =
     * 900,000 ms and 1*60*1000*60 = 3,600,000 ms, both well within int range.
     */
    public static long shortIntervalMs = 1 * 15 * 1000 * 60 ;//15 minutes
    public static long longIntervalMs = 1 * 60 * 1000 * 60; // 1 hour

    private static PendingIntent createPendingIntent(Context context, int flags) {
        final Intent alarmIntent =
                new Intent(context, AlarmBroadcastReceiver.class);
        AppLog.verbose("ALARM", "alarm intent set");

        //Getting a pending intent
        PendingIntent pendingIntent =

                PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        10100,
                        alarmIntent,
                        flags);
        return pendingIntent;
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any live PendingIntent with the same intent and request code, so
     * each call returns a new one with the same target.
     */
    private static PendingIntent getExistingPendingIntent(Context context) {
        return createPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void start(Context context) {
        BookshelfTestHooks.instance.onAttach(context);

        AppLog.verbose("ALARM", "alarm started " + shortIntervalMs + " @ " + longIntervalMs);
        scheduleRepeating(context, shortIntervalMs,longIntervalMs);
    }

    public static void stop(Context context) {
        AppLog.verbose("ALARM", "alarm stopped");
        PendingIntent pendingIntent = getExistingPendingIntent(context);
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.verbose("ALARM", "Broadcast Received");
        AppInfo.initialize(context);
        CloudSync.scheduleAlarm(context, false);
    }

    private static AlarmManager getAlarmManager(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    protected static void scheduleRepeating(Context context, long delay, long interval) {
        long triggerAtTime = SystemClock.elapsedRealtime() + delay;

        PendingIntent pendingIntent = getExistingPendingIntent(context);
        AlarmManager alarmManager = getAlarmManager(context);

        // ELAPSED_REALTIME does not wake the device, so a due alarm fires when it next wakes; the
        // inexact form lets the system shift deliveries to batch them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, interval, pendingIntent);
    }
}
