/*
 * Runs the app's start-up sequence as a step machine, then hands over to the home screen. Static
 * state (startStep, the init flags, currentDialog and finalSyncStarted) survives activity
 * recreation. Each resume calls initDatabase, which does one-time setup and then calls
 * advanceStep. advanceStep runs the step for the current startStep and increments it. Each step
 * either calls advanceStep again at once or waits for a dialog, permission answer, activity result
 * or ActionRequest message, whose handler then calls advanceStep; the steps are password,
 * permissions, background init with consent, two upgrade prompts, a restore offer and finally
 * launching ShelfAppHome.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import app.billing.BillingFacade;
import app.drawer.DrawerListActivity;
import app.drawer.DummyRetainedFragment;
import app.init.AppBootstrap;
import app.saf.SafStorage;
import com.evvinia.lib.centraldata.BookshelfTestHooks;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

public class ShelfAppStart extends Activity {
    /**
     * Captures the activity so anonymous listeners and runnables can pass it as a Context.
     */
    private Activity activity = this;
    /**
     * Set on the first initDatabase call and never cleared here, so database creation and upgrade
     * run once per process.
     */
    private static boolean databaseInitDone;
    /**
     * Set before initCommon does any work, so a second call, or a failure partway through, never
     * reruns it in this process.
     */
    private static boolean commonInitDone;
    /**
     * The start-up dialog now on screen, or null. Button handlers null it before moving on, which
     * tells the dismiss listeners that the step has already been handled.
     */
    private static AlertDialog currentDialog;
    /**
     * Once true, advanceStep only finishes the activity.
     */
    private static boolean finalSyncStarted;
    /**
     * Index of the next step advanceStep will run. 0 means nothing has started, and initDatabase
     * rewinds any higher value to 1.
     */
    private static int startStep;

    //region === HELPERS

    private void advanceStep() {
        // After the final step has begun, a late callback must not rerun any step, so it just
        // closes this screen.
        if (finalSyncStarted) {
            finish();
            return;
        }
        AppLog.verbose("start", "check action " + startStep);
        // The switch sees the old value while startStep already holds the next one, so a nested
        // advanceStep call inside a case runs the following step. For example, with startStep 2,
        // case 2 runs and startStep becomes 3; if no consent dialog is shown, startSyncCheck's
        // advanceStep then runs case 3.
        switch (startStep++) {
            case 0:
                // With a password set, the password screen opens and its result (request 10179)
                // advances the step; otherwise step 1 runs at once.
                if (!CommonUtils.isNullOrBlank(AppSettings.password)) {
                    ShelfUiHelper.openAppPassword(ShelfAppStart.this);
                } else {
                    advanceStep();
                }
                break;
            case 1:
                checkPermission(0);
                break;
            case 2:
                // Common init runs on its own thread and does not hold up the sequence; only the
                // consent check decides when step 3 runs.
                initCommonInBackground();
                startSyncCheck();
                break;
            // Cases are listed out of order but match by value: step 3 is the action bar prompt,
            // step 4 the compact views prompt and step 5 the restore offer.
            case 4:
                showCompactDialog();
                break;
            case 3:
                showUpgradeDialog();
                break;
            case 5:
                showProBackupDialog();
                break;
            default:
                // Set before the thread starts, so any advanceStep that arrives meanwhile finishes
                // the activity instead of launching the home screen again.
                finalSyncStarted = true;
                AppLog.verbose("start", "final sync");
                AppSettings.loadGdprConsent(AppSettings.getPreferences(this));
                // launchHome runs off the UI thread.
                new Thread(new Runnable() {
                    @Override public void run() {
                        launchHome();
                    }
                }).start();
        }
    }

    /**
     * Walks the permission list from index step. Each entry is skipped if blank, passed at once
     * when requestPermission returns true, or else left waiting for onRequestPermissionsResult,
     * which resumes at the request code, that is step + 1.
     */
    private void checkPermission(int step) {
        String[] permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                FileHelper.isXferWritable() && FileHelper.hasFile(FileHelper.getImagesBackupFile()) ? "" : Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED
        };
        // Past the last of the five entries, for example at step 5, permission checking is over
        // and step 2 runs.
        if (step >= permissions.length) {
            advanceStep();
            return;
        }
        AppLog.verbose("start", "check permission " + step + " " + permissions[step]);
        // the request code is the index of the next permission to check
        if (CommonUtils.isNullOrBlank((permissions[step])) || ShelfUiHelper.requestPermission(ShelfAppStart.this, step + 1, permissions[step])) {
            checkPermission(step + 1);
        }
    }

    //endregion

    //region === EVENT HANDLERS

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Messages may arrive from another thread, so the ActionRequest they carry is handled
            // on the UI thread.
            ShelfAppStart.this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    ActionRequest request = ((ActionRequest) msg.obj);
                    handleTaskResult(request);
                }
            });
        }
    };

    /**
     * Runs on first show and on each return from a permission prompt, dialog or child activity. A
     * dialog still set from before is dismissed and dropped, and initDatabase then continues the
     * sequence.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (startStep==0) {
            AppLog.verbose("start", "resume - begin");
        } else if (currentDialog != null) {
            AppLog.verbose("start", "resume - from popup");
            currentDialog.dismiss();
            currentDialog = null;
        } else {
            AppLog.verbose("start", "resume - from somewhere else #"+startStep);
        }
        initDatabase();
    }

    /**
     * Step 5 offers to restore a backup, but only when the item count is exactly 0. A count that
     * cannot be read becomes -1 and, like any non-zero count, skips the step.
     */
    private void showProBackupDialog() {
        long productCount;
        ItemRepository itemRepo = new ItemRepository(this);
        try {
            productCount = itemRepo.countItems();
        } catch (Exception ex) {
            productCount=-1;
        } finally {
            // The repository is closed whether counting succeeded or failed.
            itemRepo.close();
        }
        if (productCount!=0) {
            advanceStep();
            return;
        }
        String backupTime = BackupManager.getLocalDbTimeText(this);
        // With no local backup time text, signed-in users are offered a cloud restore instead, and
        // others move on.
        if (CommonUtils.isNullOrBlank(backupTime)) {
            if (AuthHelper.isSignedIn()) showCloudRestoreDialog();
            else advanceStep();
            return;
        }
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                currentDialog = null;
                runWhenDialogClosed();
            }
        };

        // Both the open button and the auto-restore button start ShelfPreferencesBackup under
        // request 10230, whose result in onActivityResult advances the step.
        DialogInterface.OnClickListener openListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                currentDialog = null;
                Intent intent = new Intent(activity, ShelfPreferencesBackup.class);
                startActivityForResult(intent, 10230);
            }
        };

        DialogInterface.OnClickListener autoRestoreListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                currentDialog = null;
                Intent intent = new Intent(activity, ShelfPreferencesBackup.class);
                intent.putExtra("AutoRestoreLatest", "1");
                startActivityForResult(intent, 10230);
            }
        };

        String message = ResourceText.getString(this, StringResourceIds.dlg_pro_backup_msg);
        // The {def} placeholder in the message is filled with the backup time.
        message = message.replace("{def}", backupTime);
        // Buttons in order: yes auto-restores the latest backup, the middle one opens the backup
        // screen, and no moves on.
        currentDialog = UiHelper.showAlertDialog(this, ResourceText.getString(this, StringResourceIds.dlg_pro_backup_title), message, 0, ResourceText.getString(this, StringResourceIds.yes), ResourceText.getString(this, StringResourceIds.dlg_pro_backup_btn), ResourceText.getString(this, StringResourceIds.no), autoRestoreListener, openListener, cancelListener);
        // Fires the next step only when the dialog closes without a button having already cleared
        // currentDialog.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface arg0) { if (currentDialog!=null) { currentDialog=null; runWhenDialogClosed(); } }});
        currentDialog.setCancelable(false);
    }

    /**
     * Offered from step 5 when there is no local backup and the user is signed in. Yes starts
     * cloud setup and no moves on.
     */
    private void showCloudRestoreDialog() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                currentDialog = null;
                runWhenDialogClosed();
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                currentDialog = null;
                startCloudSetup();
            }
        };

        String message = ResourceText.getString(this, StringResourceIds.dlg_pro_cloud_restore_msg);
        // The middle button and its listener are null, which gives a two-button dialog.
        currentDialog = UiHelper.showAlertDialog(this, ResourceText.getString(this, StringResourceIds.dlg_pro_cloud_restore_title), message, 0, ResourceText.getString(this, StringResourceIds.yes), null, ResourceText.getString(this, StringResourceIds.no), okListener, null, cancelListener);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface arg0) { if (currentDialog!=null) { currentDialog=null; runWhenDialogClosed(); }}});
        currentDialog.setCancelable(false);
    }

    /**
     * Shown only when AppSettings.actionBarUpgrade is set. Each button clears currentDialog and
     * calls runWhenDialogClosed itself, so the dismiss listener moves on only when the dialog is
     * closed some other way.
     */
    private void showUpgradeDialog() {
        currentDialog = null;
        if (!AppSettings.actionBarUpgrade) {
            advanceStep();
            return;
        }

        // check upgrade to action bar
        final DialogInterface.OnClickListener onSetActionBar = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                currentDialog = null;
                AppSettings.setActionBar(activity, true);
                runWhenDialogClosed();
            }
        };
        final DialogInterface.OnClickListener onSetNormalBar = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                currentDialog = null;
                AppSettings.setActionBar(activity, false);
                runWhenDialogClosed();
            }
        };
        String msg_upgrade_action_info = ResourceText.getString(this, StringResourceIds.dlg_upgrade_action_info);
        // The negative button keeps the normal bar and the positive one turns on the action bar;
        // either choice is saved through AppSettings before the step advances.
        currentDialog = UiHelper.showAlertDialog(this, ResourceText.getString(this, StringResourceIds.dlg_upgrade_action_title), msg_upgrade_action_info, 0, ResourceText.getString(this, StringResourceIds.dlg_no), ResourceText.getString(this, StringResourceIds.dlg_yes), onSetNormalBar, onSetActionBar);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                if (currentDialog!=null) {
                    currentDialog = null;
                    runWhenDialogClosed();
                }
            }
        });
        currentDialog.setCancelable(false);
    }

    /**
     * Step 4 has the same shape as the action bar prompt. It is shown only when
     * compactViewsUpgrade is set, and each answer is saved with setCompactViews before the step
     * advances.
     */
    private void showCompactDialog() {
        currentDialog = null;
        if (!AppSettings.compactViewsUpgrade) {
            advanceStep();
            return;
        }

        // check upgrade to compact views
        final DialogInterface.OnClickListener onSetCompact = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                currentDialog = null;
                AppSettings.setCompactViews(activity, true);
                runWhenDialogClosed();
            }
        };
        final DialogInterface.OnClickListener onSetNormal = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                currentDialog = null;
                AppSettings.setCompactViews(activity, false);
                runWhenDialogClosed();
            }
        };
        String msg_upgrade_compact_info = ResourceText.getString(this, StringResourceIds.dlg_upgrade_compact_info);
        currentDialog = UiHelper.showAlertDialog(this, ResourceText.getString(this, StringResourceIds.dlg_upgrade_compact_title), msg_upgrade_compact_info, 0, ResourceText.getString(this, StringResourceIds.dlg_no), ResourceText.getString(this, StringResourceIds.dlg_yes), onSetNormal, onSetCompact);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                if (currentDialog!=null) {
                    currentDialog = null;
                    runWhenDialogClosed();
                }
            }
        });
        currentDialog.setCancelable(false);
    }

    /**
     * Step 2 waits on the consent dialog. A null return means no dialog is needed and step 3 runs
     * now; otherwise the sequence waits for a request through messageHandler.
     */
    private void startSyncCheck() {
        currentDialog = GdprConsent.showConsentDialog(this, messageHandler, false, false);
        if (currentDialog==null) {
            advanceStep();
        }
    }

    /**
     * Moves on from a dialog by building an ActionRequest with action 10098 and messageHandler,
     * which handleTaskResult turns into advanceStep. If a dialog is still set, its dismiss
     * listener is replaced so the request starts only after the dialog closes.
     */
    private void runWhenDialogClosed() {
        final ActionRequest request = new ActionRequest(startStep, 10098, "", messageHandler);
        request.step = startStep;
        if (currentDialog == null) {
            request.start();
        } else {
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface arg0) {
                    request.start();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is the index to resume from, so the chain continues with the next
        // permission whatever the user answered.
        checkPermission(requestCode);
    }

    /**
     * Each request code maps a returning child activity back into the sequence. All of them
     * continue it except 10219 and a cancelled password, and 10300 (sign-in) goes through
     * restoreFromCloud first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10179: {
                // Cancelling the password screen closes the app start rather than skipping the
                // check.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                    return;
                }
                AppLog.verbose("INIT APP", "password accepted");
                advanceStep();
                break;
            }
            case 10219: {
                finish();
                break;
            }
            case 10230: {
                currentDialog = null;
                advanceStep();
                break;
            }
            case 10282: {
                // The three storage results go to the provider with index 0, 1 or 2. A failure
                // shows a toast, but the sequence still advances.
                if (!SafStorage.provider.handleActivityResult(this, resultCode, data, 0)) {
                    UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_storage));
                }
                advanceStep();
                break;
            }
            case 10300: {
                restoreFromCloud();
                break;
            }
            case 10312: {
                if (!SafStorage.provider.handleActivityResult(this, resultCode, data, 1)) {
                    UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_storage));
                }
                advanceStep();
                break;
            }
            case 10316: {
                if (!SafStorage.provider.handleActivityResult(this, resultCode, data, 2)) {
                    UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_storage));
                }
                advanceStep();
                break;
            }
        }
    }

    //endregion

    //region === WORKERS

    private void initCommon() {
        // Runs on a worker thread from step 2. Any exception is only logged, and because the flag
        // is set first, a failed run is not retried.
        try {
            if (commonInitDone) return;
            commonInitDone = true;
            FileHelper.deleteTempImages();
            AppLog.verbose("start", "initialise common - iap");
            com.evvinia.lib.shelfapps.CloudSync.startIapLoad(this, null);
            AppLog.verbose("start", "initialise common - ads");
            com.evvinia.lib.centraldata.CloudSync.refreshAdverts(this);
            com.evvinia.lib.shelfapps.CloudSync.startCloudCheckInBackground(this);
            AppLog.verbose("start", "initialise common - cloud");
            // Sets the sign-in up before the background cloud sync starts.
            AuthHelper.setUpAndReloadUser(this);
            CloudSync.syncCloudInBackground(this, new ActivityCallback(this), null);
            AppLog.verbose("start", "initialise common - no media");
            // Last, FileHelper is initialised and no-media markers are written.
            initHelpers();
            AppLog.verbose("start", "initialise common finished");
        } catch (Exception ex) {
            AppLog.verbose("start", "initialise common error " + ex.getMessage());
        }
    }

    /**
     * Reached after sign-in or from the cloud restore dialog; without a signed-in user it just
     * moves on. Otherwise it refreshes purchase data and opens ConnectCloud set to restore the
     * latest backup, whose result (10230) advances the step.
     */
    private void restoreFromCloud() {
        if (!AuthHelper.isSignedIn()) {
            advanceStep();
            return;
        }
        BillingFacade.consumeReceipt(AppInfo.deviceId);
        com.evvinia.lib.centraldata.CloudSync.loadIapReceiptsAsync(this, null, false);
        com.evvinia.lib.shelfapps.CloudSync.startIapLoad(this, null);
        Intent intent = new Intent(activity, ConnectCloud.class);
        intent.putExtra("AutoRestoreLatest", "1");
        startActivityForResult(intent, 10230);
    }

    /**
     * A signed-in user restores straight away; others first go through sign-in, whose result
     * (10300) calls restoreFromCloud.
     */
    private void startCloudSetup() {
        if (AuthHelper.isSignedIn()) {
            restoreFromCloud();
        } else {
            Intent signInIntent = AuthHelper.createSignInIntent();
            startActivityForResult(signInIntent, 10300);
        }
    }

    /**
     * Codes 10098, 10179 and 10293 all advance the sequence, and any other action is ignored. An
     * exception while advancing is caught and shown as an error toast.
     */
    private void handleTaskResult(ActionRequest request) {
        try {
            int result = request.action;
            switch (result) {
                case 10098: {
                    advanceStep();
                    break;
                }
                case 10179: {
                    advanceStep();
                    break;
                }
                case 10293: {
                    advanceStep();
                    break;
                }
            }
        } catch (Exception ex) {
            UiHelper.showToastResource((Context) this, StringResourceIds.error_dialog_setvalue);
        }
    }

    //endregion

    //region === INITIALISATION

    private void initCommonInBackground() {
        new Thread(new Runnable() {
            public void run() {
                initCommon();
            }
        }).start();
    }

    /**
     * Called from every onResume. The one-time setup reloads settings, detects debug mode and
     * creates or upgrades the database; an upgrade error is logged with its version code and shown
     * as a toast.
     */
    private void initDatabase() {
        AppLog.info("start", "main init - db");
        if (!databaseInitDone) {
            databaseInitDone = true;
            AppSettings.reinitSettings(this);
            AppInfo.detectDebugMode(this);
            ShelfDatabase.createDatabase(this);
            if (DbUpgrader.upgradeResult.error != null) {
                AppLog.error("start", "upgrade error:" + DbUpgrader.upgradeResult.error.getMessage() + " from version " + DbUpgrader.upgradeResult.code);
                UiHelper.showToastResource((Context) this, StringResourceIds.msg_upgrade_failed);
            }
        }
        if (startStep > 0) startStep=1; // -- a resumed start continues from the permission checks
        advanceStep();
    }

    private void initHelpers() {
        com.evvinia.lib.utility.FileHelper.initialize(this);
        FileHelper.writeAllNomedia();
    }

    /**
     * Runs on the worker thread from the final step. It sets ShelfAppHome as the drawer target and
     * starts it with firstCall and FLAG_ACTIVITY_CLEAR_TOP; finishAffinity then finishes this
     * activity and the ones below it in the task that share its affinity.
     */
    private void launchHome() {
        currentDialog = null;
        AppLog.verbose("start", "launch");
        DrawerListActivity.targetActivity = ShelfAppHome.class;
        Intent intent = new Intent(this, ShelfAppHome.class);
        intent.putExtra("firstCall", "1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        BookshelfTestHooks.instance.onActivityCreate(this);
        this.setResult(0);
        this.finishAffinity();
    }

    /**
     * The hooks, bootstrap and AppInfo are set up before super.onCreate, while the steps
     * themselves start from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ShelfAppHooks.init(this);
        AppBootstrap.initAsync(this);
        com.evvinia.lib.utility.AppInfo.initialize(this);
        super.onCreate(savedInstanceState);
        AppLog.info("INIT APP", "start create");
        // The screen is kept on while start-up runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getLastNonConfigurationInstance();

        BookshelfTestHooks.instance.onActivityDestroy(this);
    }

    @Override protected void onDestroy() {
        if (isFinishing()) {
            // Cleared only when truly finishing so a new launch in the same process runs the
            // whole sequence again; a configuration change keeps them set.
            finalSyncStarted=false;
            startStep=0;
        }
        super.onDestroy();
    }

    /**
     * A showing dialog is closed and forgotten when the activity pauses, and errors from
     * dismissing it are ignored.
     */
    @Override protected void onPause() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
                // -- do nothing
            }
        }

        super.onPause();
    }

    /**
     * Returns a new DummyRetainedFragment on each configuration change; onCreate reads it back but
     * does not use the value.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        final DummyRetainedFragment retainFragment = new DummyRetainedFragment();
        return retainFragment;
    }

    //endregion
}
