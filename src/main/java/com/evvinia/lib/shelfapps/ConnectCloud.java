/*
 * Runs every cloud action from one screen and sends all results through syncHandler into
 * onSyncEvent, which updates the texts and progress bar and then redraws through refreshView. The
 * running flag acts as the shared lock. A sync, delete or settings restore sets it, only that
 * action's final event clears it, and while it is set the action buttons are disabled and their
 * clicks ignored. Confirmations, deletes and restores reuse the same handler, telling a confirmed
 * request (selection 1) from a finished one (selection 2). After an action ends, refreshState
 * reloads the counts and then asks CloudSync2 whether a sync is needed.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

/**
 * The cloud sync screen: the signed-in account, the cloud's item count against its capacity, the
 * last sync and what calls for one. Sync both ways, make the cloud like the device, make the
 * device like the cloud, or delete the cloud data. A sync runs on CloudSync2's thread and reports
 * through its handler events: 14006 status (data "[*[stp]*]" on stop), 14008 error, 14016
 * prepared, 14017 sending a file (name, size), 14018 progress (long[]{done, total} of a file, or
 * null for the next item), 10241 state "major/minor" (501 start, 502 items, 2 done, 3 error),
 * 10242 finished. With extra AutoRestoreLatest "1" the cloud's items and settings are fetched at
 * once and the screen closes when that ends.
 */
public class ConnectCloud extends ShelfBaseActivity {
    // own events on the same handler: the state refresh and the cloud delete have finished
    private static final int STATE_REFRESHED = 10245, CLOUD_DELETED = 10246, SETTINGS_RESTORED = 10247;
    /**
     * Buttons that start an action. refreshView enables them only while no action runs and an
     * account is signed in; the stop button is handled apart, since it must work exactly when
     * these are off.
     */
    private static final int[] ACTION_VIEWS = {ViewIds.copy_sync_cloud, ViewIds.copy_sync_to_cloud,
            ViewIds.copy_sync_from_cloud, ViewIds.delete_sync_cloud, ViewIds.btn_iap_cloud};

    /**
     * Created in onCreate and set to null in onDestroy. onSyncEvent reads its fields itemTotal,
     * progress, majorState, minorState and syncReason to draw the screen.
     */
    private CloudSync2 cloudSync;
    /**
     * running blocks new actions until the current one reports its end. autoRestore comes from the
     * intent and makes the screen close after the first finished sync.
     */
    private boolean running = false, autoRestore = false;
    private ProgressBar progressBar;
    private TextView syncText, statusText;

    @SuppressLint("HandlerLeak")
    private final Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Events posted after onDestroy find cloudSync null and are dropped, so they never
            // reach the views of a destroyed screen; msg.obj must always be an ActionRequest.
            if (cloudSync != null) onSyncEvent((ActionRequest) msg.obj);
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        this.screenId = "screen-connect-cloud";
        super.onCreate(icicle);
        setTitle(ResourceText.getString(this, StringResourceIds.txt_cloud_sync));
        setContentView(LayoutIds.connect_cloud);
        progressBar = (ProgressBar) findViewById(ViewIds.prg_sync);
        syncText = (TextView) findViewById(ViewIds.txt_sync);
        statusText = (TextView) findViewById(ViewIds.status_view);

        // The logged-in uid is stored as the shelf name before CloudSync2 is built, and
        // deleteCloudData stores it again just before its own request.
        PreferenceStore.shelfName = AuthHelper.getLoggedInUid();
        cloudSync = new CloudSync2(this);
        cloudSync.setHandler(syncHandler);
        autoRestore = "1".equals(getIntent().getStringExtra("AutoRestoreLatest"));
        setResult(RESULT_OK);
        // Auto restore needs a signed-in account; without one the screen falls back to showing the
        // state, as on a normal open. Mode 2 with restore and forceEqual makes the device like the
        // cloud, settings included.
        if (autoRestore && AuthHelper.isSignedIn()) {
            startSync(2, true, true, StringResourceIds.msg_connect_restore_cloud);
        } else {
            refreshState();
        }
        refreshView();
    }

    @Override
    protected void onDestroy() {
        // Shuts down first, then clears the field so that late handler messages are ignored.
        if (cloudSync != null) cloudSync.shutdown();
        cloudSync = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_cloud, menu);
        ShelfUiHelper.localizeMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_cloud_restore) {
            // Ignored while an action runs. A yes comes back as SETTINGS_RESTORED with selection
            // 1, which starts restoreSettings.
            if (!running) confirm(SETTINGS_RESTORED, StringResourceIds.pref_action_restore_cloud_title,
                    StringResourceIds.pref_action_restore_cloud_confirm);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ACTIONS -------------------------------------------------------------------------------------//

    public void onActionClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_conn_stop) {
            // Stop only has an effect while running, and the early return below makes every other
            // button do nothing while running.
            if (running) cloudSync.stopSync(false);
        } else if (running) {
            return;
        } else if (id == ViewIds.copy_sync_cloud) {
            startSync(3, false, false, StringResourceIds.btn_connect_copy_sync_cloud);
        } else if (id == ViewIds.copy_sync_to_cloud) {
            startSync(1, false, false, StringResourceIds.btn_connect_copy_all_cloud);
        } else if (id == ViewIds.copy_sync_from_cloud) {
            startSync(2, true, false, StringResourceIds.btn_connect_copy_all_from_cloud);
        } else if (id == ViewIds.delete_sync_cloud) {
            confirm(CLOUD_DELETED, StringResourceIds.btn_connect_delete_sync_cloud, StringResourceIds.btn_connect_delete_sync_info_cloud);
        } else if (id == ViewIds.btn_iap_cloud) {
            openIapPreferences(true);
        }
    }

    /** mode: 1 device to cloud, 2 cloud to device, 3 both ways; restore also takes the cloud's settings. */
    private void startSync(int mode, boolean restore, boolean forceEqual, int messageId) {
        // When not signed in only a hint is shown: running stays false and no thread starts.
        if (!AuthHelper.isSignedIn()) {
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.pref_signin_info));
            return;
        }
        // running is set before the thread starts and only its 10242 event clears it. The previous
        // error text is wiped so it does not carry over into the new run.
        running = true;
        statusText.setText("");
        cloudSync.startThread(mode, true, forceEqual, restore, messageId);
        refreshView();
    }

    /** Asks first; a yes comes back to the sync handler under action. */
    private void confirm(int action, int titleId, int messageId) {
        // Selection 0 marks a question still open; onSyncEvent acts only on 1 (confirmed) and 2
        // (finished).
        ActionRequest request = new ActionRequest(0, action, "", syncHandler);
        request.selection = 0;
        dialog = UiHelper.showConfirmDialog(this, ResourceText.getString(this, titleId),
                ResourceText.getString(this, messageId), request);
    }

    private void deleteCloudData() {
        running = true;
        UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.deleting_cloud_data));
        // Selection 2 sends the delete's outcome into the finished branch of CLOUD_DELETED, where
        // status 1 means success and otherwise message holds the reason.
        ActionRequest request = new ActionRequest(0, CLOUD_DELETED, "", syncHandler);
        request.selection = 2;
        PreferenceStore.shelfName = AuthHelper.getLoggedInUid();
        // Fully qualified because the unqualified CloudSync used in refreshState resolves to this
        // package's class, not the centraldata one.
        com.evvinia.lib.centraldata.CloudSync.deleteCloudDataAsync(request, 0, new ActivityCallback(this));
        refreshView();
    }

    private void restoreSettings() {
        running = true;
        refreshView();
        // The thread keeps its own reference, so it can finish even after onDestroy nulls the
        // field; its result is then dropped by the handler's null check.
        final CloudSync2 sync = cloudSync;
        new Thread(new Runnable() {
            public void run() {
                ActionRequest request = new ActionRequest(0, SETTINGS_RESTORED, "", syncHandler);
                request.selection = 2;
                // The message is empty on success, so the toast gets no suffix. An exception sets
                // ": " plus its message and leaves status unset by this code.
                request.message = "";
                try {
                    // Fetches the remote settings and applies them; status becomes 1 only when the
                    // restore returns true.
                    request.status = sync.restoreRemoteSettings(sync.fetchRemoteSettings(), true) ? 1 : 0;
                } catch (Exception e) {
                    request.message = ": " + e.getMessage();
                }
                // The finished request is handled in onSyncEvent under SETTINGS_RESTORED with
                // selection 2, which clears running.
                request.post();
            }
        }).start();
    }

    /** Local counts and times, then the cloud's, in the background; ends in STATE_REFRESHED. */
    private void refreshState() {
        CloudSync.syncCloudInBackground(this, new ActivityCallback(this),
                new ActionRequest(0, STATE_REFRESHED, "", syncHandler));
    }

    // EVENTS --------------------------------------------------------------------------------------//

    private void onSyncEvent(ActionRequest r) {
        // Every case ends in the refreshView below, except a finished auto restore, which closes
        // the screen first.
        switch (r.action) {
            case STATE_REFRESHED:
                // Skipped while running, since refreshView hides the reason then and a fresh
                // refresh follows the action's end.
                if (!running) cloudSync.checkSyncNeeded();
                break;
            case CLOUD_DELETED:
                // Selection 1 means the user confirmed, so the delete starts; selection 2 means
                // the delete ended, so the result is reported and the counts reloaded.
                if (r.selection == 1) {
                    deleteCloudData();
                } else if (r.selection == 2) {
                    running = false;
                    UiHelper.showShortToast(this, r.status == 1 ? ResourceText.getString(this, StringResourceIds.deleting_cloud_data_done)
                            : ResourceText.getString(this, StringResourceIds.deleting_cloud_data_failed) + ": " + r.message);
                    refreshState();
                }
                break;
            case SETTINGS_RESTORED:
                if (r.selection == 1) {
                    restoreSettings();
                } else if (r.selection == 2) {
                    running = false;
                    UiHelper.showShortToast(this, r.status == 1 ? ResourceText.getString(this, StringResourceIds.pref_action_restore_done)
                            : ResourceText.getString(this, StringResourceIds.pref_action_restore_failed) + r.message);
                }
                break;
            case 14006:
                // The stop marker is appended rather than replacing the status, so an error
                // already shown stays visible.
                if ("[*[stp]*]".equals(r.data)) statusText.append(" " + ResourceText.getString(this, StringResourceIds.btn_stop_sync));
                else if (r.text != null) syncText.setText(r.text);
                break;
            case 14008:
                statusText.setText(r.text);
                break;
            case 14016:
                progressBar.setProgress(0);
                break;
            case 14017:
                syncText.setText(r.text + " (" + r.data + ")");
                break;
            case 14018:
                long[] part = (long[]) r.data;
                // With byte counts the bar shows the file's share, e.g. 512 of 2048 gives 25; the
                // long multiply keeps large sizes from overflowing. With null data it shows items
                // done, e.g. 3 of 12 gives 25. A zero total leaves the bar unchanged.
                if (part != null && part[1] > 0) progressBar.setProgress((int) (part[0] * 100 / part[1]));
                else if (part == null && cloudSync.itemTotal > 0) progressBar.setProgress(cloudSync.progress * 100 / cloudSync.itemTotal);
                break;
            case 10241:
                // Only the start (501) and items (502) states show text, and majorState is read as
                // a string resource id.
                if (cloudSync.minorState == 501 || cloudSync.minorState == 502)
                    syncText.setText(ResourceText.getString(this, cloudSync.majorState));
                break;
            case 10242:
                running = false;
                // Only a clean end (minor 2) fills the bar and shows the finished text; an error
                // leaves the last progress and the 14008 text in place.
                if (cloudSync.minorState == 2) {
                    progressBar.setProgress(100);
                    statusText.setText(ResourceText.getString(this, StringResourceIds.dlg_connect_actions_finished));
                }
                // The auto restore screen closes on any end, success or error, and the return
                // skips refreshView on a closing screen.
                if (autoRestore) {
                    finish();
                    return;
                }
                refreshState();
                break;
        }
        refreshView();
    }

    private void refreshView() {
        // An empty user name shows the sign-in hint instead.
        String user = AuthHelper.getLoggedInUser();
        ((TextView) findViewById(ViewIds.txt_cloud_info)).setText(ResourceText.getString(this, StringResourceIds.txt_cloud_info)
                + " " + (user.length() == 0 ? ResourceText.getString(this, StringResourceIds.pref_signin_info) : user));
        ((TextView) findViewById(ViewIds.txt_cloud_capacity)).setText(ResourceText.getString(this, StringResourceIds.txt_cloud_capacity)
                + ": " + PreferenceStore.pendingCount + " / " + PreferenceStore.maxRetries + " (" + PreferenceStore.shelfCount + ")");
        ((TextView) findViewById(ViewIds.txt_last_cloud_sync)).setText(ResourceText.getString(this, StringResourceIds.txt_last_cloud_sync)
                + ": " + (AppSettings.lastCloudSync.length() == 0 ? "-" : AppSettings.lastCloudSync));
        ((TextView) findViewById(ViewIds.txt_cloud_to_sync)).setText(running ? "" : cloudSync.syncReason);
        boolean signedIn = AuthHelper.isSignedIn();
        for (int id : ACTION_VIEWS) findViewById(id).setEnabled(!running && signedIn);
        findViewById(ViewIds.btn_conn_stop).setVisibility(running ? View.VISIBLE : View.GONE);
    }
}
