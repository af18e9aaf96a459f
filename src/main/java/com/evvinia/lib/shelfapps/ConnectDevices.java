/*
 * Drives the link through ConnectManager.stage, whose values this screen reads as: 0 closed, 1 no
 * method chosen, 2 method chosen and idle, 3 scanning, 4 waiting, 5 connecting, 6 echo, 10 linked
 * and idle, 11 action running. Clicks either change the stage or queue RemoteSync actions, mostly
 * after dialogs whose callbacks check selection and then chain into askOptions. Every RemoteSync
 * event reaches onLinkEvent through linkHandler. Every click or event ends in refreshView, which
 * derives all visibility, status, progress and log text from ConnectManager and RemoteSync state
 * instead of keeping its own.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.ConnectManager;
import app.bluetooth.Defaults;
import app.bluetooth.Device;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;

/**
 * Links this device with another one running the app, over Wi-Fi (extra "method" 1) or Bluetooth
 * (2). One device waits, the other scans (or is given the address) and connects; after both have
 * confirmed the link either side can run an action: send a backup, send it and restore it on the
 * other device, restore from the backup kept on the other device, copy shelves, or sync items.
 */
public class ConnectDevices extends ShelfBaseActivity {
    /**
     * Default-preferences key for the last address typed in askScanAddress; it fills that dialog
     * the next time.
     */
    private static final String PREF_ADDRESS = "connect_address";

    /**
     * 1 means Wi-Fi, 2 Bluetooth and 0 not chosen yet; chooseMethod keeps
     * ConnectManager.connectionMethod equal to it.
     */
    private int method = 0;
    // a scan was started from this screen; its end shows the devices found
    private boolean scanning = false;
    private ProgressBar progressBar;
    private TextView statusText, logText, syncText, progressText, myAddress, otherAddress;

    /**
     * Rows shown by stage: method choice up to stage 2, the ready buttons at stage 2 only, and the
     * actions at stage 10. show() toggles each view's parent.
     */
    private static final int[] METHOD_VIEWS = {ViewIds.btn_connect_wifi, ViewIds.btn_connect_bluetooth};
    private static final int[] READY_VIEWS = {ViewIds.btn_connect_wait, ViewIds.btn_connect_ping, ViewIds.btn_connect_address};
    private static final int[] ACTION_VIEWS = {R.id.btn_connect_backup, R.id.btn_connect_copy_all, R.id.btn_connect_restore,
            R.id.btn_connect_copy_shelf, R.id.btn_connect_copy_sync};

    @SuppressLint("HandlerLeak")
    private final Handler linkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries an ActionRequest; onLinkEvent skips a null one.
            onLinkEvent((ActionRequest) msg.obj);
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        this.screenId = "screen-connect-devices";
        super.onCreate(icicle);
        setTitle(ResourceText.getString(this, StringResourceIds.menu_connect));
        setContentView(LayoutIds.connect_devices);
        progressBar = (ProgressBar) findViewById(ViewIds.prg_sync);
        statusText = (TextView) findViewById(ViewIds.status_view);
        logText = (TextView) findViewById(ViewIds.log);
        syncText = (TextView) findViewById(ViewIds.txt_sync);
        progressText = (TextView) findViewById(ViewIds.progress_text);
        myAddress = (TextView) findViewById(ViewIds.txt_my_ip);
        otherAddress = (TextView) findViewById(ViewIds.txt_other_ip);

        // The device id is handed to the link layer before ConnectManager is initialized.
        Defaults.clientInfo = AppInfo.deviceId;
        ConnectManager.initialize(this, 0);
        ConnectManager.loadStrings(this);
        // RemoteSync gets this screen's handler and any earlier action state is cleared before the
        // stage is reset to 0.
        RemoteSync.initialize(this);
        RemoteSync.setMessageHandler(linkHandler);
        RemoteSync.resetActionState();
        ConnectManager.changeStage(0, true);
        method = getIntent().getIntExtra("method", 0);
        // A method given in the intent skips the choice and goes straight to stage 2; otherwise
        // stage 1 asks for one.
        if (method != 0) chooseMethod(method);
        else ConnectManager.changeStage(1, true);
        setResult(RESULT_OK);
        refreshView();
    }

    @Override
    protected void onDestroy() {
        // Leaving while an action runs (stage 11, not ended) cancels it, and stage 0 then closes
        // the link.
        if (ConnectManager.stage == 11 && !RemoteSync.isActionEnded()) RemoteSync.cancelAction(true);
        ConnectManager.changeStage(0, true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_connect, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_connect_ip) {
            // this device's own address, when the one found is not the one to use
            final ActionRequest r = new ActionRequest(0, 1, "", null);
            // The field starts with the custom address, or empty if there is none; selection 1 is
            // OK.
            r.initialText = ConnectManager.customAddress == null ? "" : ConnectManager.customAddress;
            r.callback = new Runnable() {
                public void run() {
                    if (r.selection != 1) return;
                    // Blank input resets the custom address to null; anything else is stored
                    // trimmed.
                    ConnectManager.customAddress = (r.value == null || r.value.trim().length() == 0) ? null : r.value.trim();
                    refreshView();
                }
            };
            dialog = UiHelper.showInputDialog(this, InputType.TYPE_CLASS_TEXT, false,
                    ResourceText.getString(this, StringResourceIds.menu_connect_ip), ConnectManager.getAddress(), r);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // LINK ----------------------------------------------------------------------------------------//

    private void chooseMethod(int m) {
        method = m;
        ConnectManager.connectionMethod = m;
        ConnectManager.changeStage(2, true);
    }

    public void onMethodClick(View v) {
        // Any view other than the Bluetooth button picks Wi-Fi.
        chooseMethod(v.getId() == ViewIds.btn_connect_bluetooth ? 2 : 1);
        refreshView();
    }

    public void onLinkClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_connect_wait) {
            // Stage 4 waits for the other device to connect.
            ConnectManager.changeStage(4, true);
        } else if (id == ViewIds.btn_connect_ping) {
            // A null target scans all nearby devices.
            startScan(null);
        } else if (id == ViewIds.btn_connect_address) {
            askScanAddress();
        } else if (id == ViewIds.btn_conn_stop) {
            RemoteSync.cancelAction(true);
        } else if (id == ViewIds.btn_connect_new_action) {
            // The ended state is cleared first. If the link dropped in the meantime, the screen
            // returns to stage 2 instead of 10.
            RemoteSync.resetActionState();
            if (ConnectManager.isConnected()) ConnectManager.changeStage(10, true);
            else ConnectManager.changeStage(2, true);
        } else if (id == ViewIds.btn_disconnect) {
            // A running action is cancelled before the link is left.
            if (ConnectManager.stage == 11) RemoteSync.cancelAction(true);
            ConnectManager.changeStage(2, true);
        }
        refreshView();
    }

    /** Scans for waiting devices: the given address ("host:port", or Bluetooth "AA.BB..:name"), else all nearby. */
    public void startScan(String target) {
        ConnectManager.scanTarget = target;
        // Marks the scan as started here, so only its end (14016 back at stage 2) opens the result
        // list.
        scanning = true;
        ConnectManager.changeStage(3, true);
    }

    private void askScanAddress() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final ActionRequest r = new ActionRequest(0, 1, "", null);
        r.initialText = prefs.getString(PREF_ADDRESS, "");
        r.callback = new Runnable() {
            public void run() {
                if (r.selection != 1) return;
                String text = r.value == null ? "" : r.value.trim();
                // The entry is saved even when empty, which clears the remembered address; an
                // empty entry scans all nearby devices.
                prefs.edit().putString(PREF_ADDRESS, text).apply();
                startScan(text.length() == 0 ? null : text);
                refreshView();
            }
        };
        dialog = UiHelper.showInputDialog(this, InputType.TYPE_CLASS_TEXT, false,
                ResourceText.getString(this, StringResourceIds.dlg_connect_address),
                ResourceText.getString(this, StringResourceIds.dlg_connect_address_info), r);
    }

    /** Connects to a device found by the scan. */
    public void connectTo(Device device) {
        ConnectManager.remoteDevice = device;
        ConnectManager.changeStage(5, true);
        refreshView();
    }

    private void showScanResults() {
        final ArrayList<Device> found;
        // The shared list is copied under its lock, and both the dialog and its callback index
        // this snapshot.
        synchronized (ConnectManager.devices) {
            found = new ArrayList<>(ConnectManager.devices);
        }
        if (found.size() == 0) {
            // When there is an error the status line already shows it, so the "none" toast appears
            // only for a scan that simply found nothing.
            if (ConnectManager.lastException == null)
                UiHelper.showShortToast(this, StringResourceIds.txt_none);
            return;
        }
        CharSequence[] names = new CharSequence[found.size()];
        for (int i = 0; i < names.length; i++) names[i] = found.get(i).toString();
        final ActionRequest r = new ActionRequest(0, 1, "", null);
        r.callback = new Runnable() {
            public void run() {
                // A negative selection means cancelled; otherwise it indexes the snapshot.
                if (r.selection >= 0) connectTo(found.get(r.selection));
            }
        };
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, method == 2
                ? StringResourceIds.dlg_connect_results_title_bluetooth : StringResourceIds.dlg_connect_results_title_wifi), names, r);
    }

    private void onLinkEvent(ActionRequest r) {
        if (r == null) return;
        switch (r.action) {
            case 14016:
                // Handled once: scanning is cleared before the list opens, so a later 14016 does
                // nothing.
                if (scanning && ConnectManager.stage == 2) {
                    scanning = false;
                    showScanResults();
                }
                break;
            case 14008:
                // a link or transfer error: kept as the link's error, shown when it comes back as 14015
                if (r.text != null && r.text.length() > 0) ConnectManager.reportError(r.text);
                break;
            case 14015:
                if (r.text != null && r.text.length() > 0) UiHelper.showShortToast(this, r.text);
                break;
            case 10242:
                // The finished toast shows only during an action (stage 11) whose sub-action is 2.
                if (ConnectManager.stage == 11 && RemoteSync.subAction == 2)
                    UiHelper.showShortToast(this, StringResourceIds.dlg_connect_actions_finished);
                break;
        }
        refreshView();
    }

    // ACTIONS -------------------------------------------------------------------------------------//

    public void onActionClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_connect_backup) {
            askOptions(StringResourceIds.btn_connect_backup, StringResourceIds.dlg_connect_new_backup,
                    StringResourceIds.dlg_connect_backup_images, new Options() {
                        // Sends a backup only; the two flags are the dialog's choices, new backup
                        // and images.
                        void run(boolean a, boolean b) { RemoteSync.queueSend(false, a, b); }
                    });
        } else if (id == R.id.btn_connect_copy_all) {
            askOptions(StringResourceIds.dlg_connect_confirm_transfer, StringResourceIds.dlg_connect_new_backup,
                    StringResourceIds.dlg_connect_backup_images, new Options() {
                        // The same send, but with true so the other device also restores it.
                        void run(boolean a, boolean b) { RemoteSync.queueSend(true, a, b); }
                    });
        } else if (id == R.id.btn_connect_restore) {
            askOptions(StringResourceIds.dlg_connect_confirm_restore, StringResourceIds.dlg_connect_restore_db,
                    StringResourceIds.dlg_connect_restore_images, new Options() {
                        // Restores this device from the backup kept on the other one, with data
                        // and images as ticked.
                        void run(boolean a, boolean b) { RemoteSync.queueRestore(a, b); }
                    });
        } else if (id == R.id.btn_connect_copy_shelf) {
            askShelves();
        } else if (id == R.id.btn_connect_copy_sync) {
            askSync();
        } else if (id == ViewIds.btn_connect_restore_other) {
            askRestoreFolder();
        }
    }

    /**
     * Callback for askOptions, given the two boxes as they stand when OK is pressed.
     */
    private abstract static class Options {
        abstract void run(boolean first, boolean second);
    }

    // two yes/no options, both set at first
    private void askOptions(int titleId, int firstId, int secondId, final Options then) {
        final ActionRequest r = new ActionRequest(0, 1, "", null);
        // Both boxes start ticked. The dialog writes into this array, and the callback reads it
        // only on selection 1.
        final boolean[] selected = {true, true};
        r.callback = new Runnable() {
            public void run() {
                if (r.selection == 1) then.run(selected[0], selected[1]);
            }
        };
        dialog = UiHelper.showMultiChoiceDialog(this, ResourceText.getString(this, titleId), new CharSequence[]{
                ResourceText.getString(this, firstId), ResourceText.getString(this, secondId)}, selected, r);
    }

    private void askShelves() {
        final ArrayList<String> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        // Shelves come from the content provider, reading its _id and shelf columns.
        Cursor c = getContentResolver().query(ShelfContentProvider.shelfUri, null, null, null, null);
        if (c != null) {
            try {
                for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
                    ids.add(c.getString(c.getColumnIndex("_id")));
                    names.add(c.getString(c.getColumnIndex("shelf")));
                }
            } finally {
                c.close();
            }
        }
        // With no shelves there is no dialog and no message.
        if (ids.size() == 0) return;
        final boolean[] selected = new boolean[ids.size()];
        final ActionRequest r = new ActionRequest(0, 1, "", null);
        r.callback = new Runnable() {
            public void run() {
                if (r.selection != 1) return;
                String list = "";
                for (int i = 0; i < selected.length; i++)
                    if (selected[i]) list += (list.length() == 0 ? "" : ",") + ids.get(i) + "," + names.get(i).replace(",", " ");
                // If nothing is ticked, stops before the options dialog.
                if (list.length() == 0) return;
                final String shelves = list;
                askOptions(StringResourceIds.dlg_connect_copy_shelf, StringResourceIds.dlg_connect_copy_all_add_dedupe,
                        StringResourceIds.dlg_connect_transfer_images_info, new Options() {
                            void run(boolean dedupe, boolean images) { RemoteSync.queueCopyShelf(shelves, dedupe, images); }
                        });
            }
        };
        dialog = UiHelper.showMultiChoiceDialog(this, ResourceText.getString(this, StringResourceIds.btn_connect_copy_shelf),
                names.toArray(new CharSequence[0]), selected, r);
    }

    // which side is updated (both, this device, the other device), then whether images go too
    private void askSync() {
        final ActionRequest r = new ActionRequest(0, 1, "", null);
        r.callback = new Runnable() {
            public void run() {
                // Only the three listed rows go on; a cancel or any other value stops here.
                if (r.selection < 0 || r.selection > 2) return;
                // Row 0 (both) gives 3, row 1 (this device) gives 2, row 2 (other device) gives 1.
                final int target = new int[]{3, 2, 1}[r.selection];
                askOptions(StringResourceIds.dlg_connect_sync_changes, StringResourceIds.dlg_connect_sync_images,
                        StringResourceIds.dlg_connect_sync_flags_both_update, new Options() {
                            // 0x20 adds items missing on a side, 0x10 applies newer changes
                            void run(boolean images, boolean update) { RemoteSync.queueSyncItems(target | 0x20 | (update ? 0x10 : 0), images); }
                        });
            }
        };
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.btn_connect_copy_sync), new CharSequence[]{
                ResourceText.getString(this, StringResourceIds.dlg_connect_sync_target_update_both),
                ResourceText.getString(this, StringResourceIds.dlg_connect_sync_target_update_local),
                ResourceText.getString(this, StringResourceIds.dlg_connect_sync_target_update_remote)}, r);
    }

    // restores from a backup another device has sent to this one (a folder in the sync folder)
    private void askRestoreFolder() {
        final ArrayList<String> folders = new ArrayList<>();
        // A folder counts only if it holds remotebackup_main.db directly.
        for (String name : FileHelper.listFileNames(FileHelper.syncDir))
            if (FileHelper.fileExists(FileHelper.joinPath(FileHelper.syncDir, name), "remotebackup_main.db")) folders.add(name);
        if (folders.size() == 0) {
            UiHelper.showShortToast(this, StringResourceIds.dlg_connect_restore_other_none);
            return;
        }
        final ActionRequest r = new ActionRequest(0, 1, "", null);
        r.callback = new Runnable() {
            public void run() {
                // A negative selection is a cancel.
                if (r.selection < 0) return;
                final String folder = folders.get(r.selection);
                askOptions(StringResourceIds.dlg_connect_confirm_restore, StringResourceIds.dlg_connect_restore_db,
                        StringResourceIds.dlg_connect_restore_images, new Options() {
                            void run(boolean data, boolean images) { RemoteSync.queueRestoreShelf(data, images, folder); }
                        });
            }
        };
        dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.dlg_connect_restore_other_path),
                folders.toArray(new CharSequence[0]), r);
    }

    // VIEW ----------------------------------------------------------------------------------------//

    private void show(int[] ids, boolean visible) {
        for (int id : ids) show(id, visible);
    }

    private void show(int id, boolean visible) {
        View v = findViewById(id);
        // Toggles the parent, not the view, so the whole row hides; an id missing from the layout
        // is skipped.
        if (v != null) ((View) v.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshView() {
        int stage = ConnectManager.stage;
        boolean ended = RemoteSync.isActionEnded();
        // Method buttons show only up to stage 2, so a linked device cannot switch method;
        // disconnect shows from stage 3 on.
        show(METHOD_VIEWS, stage <= 2);
        show(READY_VIEWS, stage == 2);
        show(ACTION_VIEWS, stage == 10);
        // Restoring from a received backup is offered when not linked, or when linked and idle.
        show(ViewIds.btn_connect_restore_other, stage <= 2 || stage == 10);
        // During an action stop shows until it ends, and then new action takes its place.
        show(ViewIds.btn_conn_stop, stage == 11 && !ended);
        show(ViewIds.btn_connect_new_action, stage == 11 && ended);
        show(ViewIds.btn_disconnect, stage >= 3);
        show(ViewIds.txt_my_ip, ConnectManager.connectionMethod != 0);
        show(ViewIds.txt_other_ip, stage >= 10);
        myAddress.setText(ConnectManager.getLocalName() + " : " + ConnectManager.getConnectionId());
        // remoteDevice must be set even before a link exists, because toString is called on it at
        // every redraw.
        otherAddress.setText(ConnectManager.remoteDevice.toString());
        int titleId = 0;
        // Stages 3 to 6 and 11 have a title; stages 0, 1, 2 and 10 show none.
        if (stage == 3) titleId = method == 2 ? StringResourceIds.dlg_connect_scan_title_bluetooth : StringResourceIds.dlg_connect_scan_title_wifi;
        else if (stage == 4) titleId = StringResourceIds.dlg_connect_server_running;
        else if (stage == 5) titleId = StringResourceIds.dlg_connect_client_running;
        else if (stage == 6) titleId = StringResourceIds.dlg_connect_echo_running;
        else if (stage == 11) titleId = ended ? StringResourceIds.dlg_connect_actions_finished : StringResourceIds.dlg_connect_actions_running_title;
        String status = titleId == 0 ? "" : ResourceText.getString(this, titleId);
        // The last link error goes under the title, and trim drops the leading line break when
        // there is no title.
        if (ConnectManager.lastException != null) status += "\n" + ConnectManager.lastException.getMessage();
        statusText.setText(status.trim());
        syncText.setText(RemoteSync.currentFile);
        // The bar shows only when a total is known; for example, 30 of 120 gives 25.
        progressBar.setVisibility(ConnectManager.progressTotal > 0 ? View.VISIBLE : View.GONE);
        if (ConnectManager.progressTotal > 0)
            progressBar.setProgress((int) (ConnectManager.progressCurrent * 100 / ConnectManager.progressTotal));
        progressText.setText(ConnectManager.progressText);
        logText.setText(ConnectManager.getLog());
    }
}
