package com.evvinia.lib.centraldata;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

/**
 * Background work service that runs the registered alarm action handler.
 */
public class AppActionService extends JobIntentService {

    /**
     * Static and may be null, in which case alarm checks do nothing.
     */
    public static ActionHandler actionHandler;

    public static void enqueueWork(Context context, Intent work) {
        AppLog.warn("Alarm","alarm work queued");
        // Job id 1 must stay the same for every enqueue of this service.
        enqueueWork(context, AppActionService.class, 1, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {handleIntent(this, intent);}

    protected static void handleIntent(Context ctext, Intent intent) {

        AppInfo.initialize(ctext);
        String action = intent.getStringExtra("action");
        AppLog.verbose("ALARM", "Check Alarm: " + action);
        // Work queued without the "action" extra (boot) runs the alarm actions too; the check
        // ignores case.
        if (action == null || action.equalsIgnoreCase("alarm")) {
            checkAlarmActions(ctext);
        }
    }

    public static void checkAlarmActions(Context ctext) {
        AppLog.verbose("ALARM","Check Alarm Actions");

        if (actionHandler != null) {
            try {
                actionHandler.handle(ctext);
            } catch (Exception ex) {
                // handler failures are ignored
            }
        }
    }

}
