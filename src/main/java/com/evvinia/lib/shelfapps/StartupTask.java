/*
 * Runs the app's startup work as one ActionHandler. Hooks and ad identity come first, then a
 * settings reload, CloudSync.startIapLoad, sign-in setup and the scheduled backup. When allowed,
 * settings sync and cloud sync follow. It always returns true.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

import app.bluetooth.ConnectManager;
import app.billing.AdIdentity;
import com.evvinia.lib.centraldata.ActionHandler;
import com.evvinia.lib.centraldata.BookshelfTestHooks;
import com.evvinia.lib.utility.AppLog;

public class StartupTask implements ActionHandler {

    @Override
    public boolean handle(Context context) {
        ShelfAppHooks.init(context);
        AdIdentity.initialize(context);

        AppSettings.reinitSettings(context);
        // The test hooks are called in the order onDestroy, onStop, onStart around the sync steps.
        BookshelfTestHooks.instance.onDestroy();

        AppLog.verbose("start", "backup service starting");
        ConnectManager.setSubFolder("");
        CloudSync.startIapLoad(context, null);
        // The sign-in is set up on every start before any sync runs.
        AuthHelper.setUpAndReloadUser(context);
        AppLog.verbose("start", "check backup (service)");
        BackupManager.runScheduledBackup(context);
        AppLog.verbose("start", "check settings (service)");
        // Central settings sync runs when either background search or cloud sync is allowed;
        // autoSync below needs cloud sync itself.
        if (AppSettings.isBackgroundSearchAllowed(context) || AppSettings.isCloudSyncAllowed(context)) {
            CloudSync.syncCentralSettings(AppSettings.getPreferences(context), context);
        }
        BookshelfTestHooks.instance.onStop();
        if (AppSettings.isCloudSyncAllowed(context)) {
            AppLog.verbose("start", "check cloud sync (service)");
            CloudSync.autoSync(context);
        }
        BookshelfTestHooks.instance.onStart();
        return true;
    }

}
