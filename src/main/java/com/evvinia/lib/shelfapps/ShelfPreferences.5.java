package com.evvinia.lib.shelfapps;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.NumberPicker;

import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.billing.BillingFacade;
import app.billing.Product2;
import app.drawer.ThemeManager;

/**
 * Settings screen that also receives the replies of its own dialogs and background tasks. Each
 * reply arrives as an ActionRequest, and onActionResult dispatches it by action code.
 */
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

  /**
   * This is static so the chosen filter survives the recreate() call in the 10323 branch. A new
   * instance reads the same value.
   */
  private static int actionFilter;

  protected ShelfPreferences activity = this;

  private int requestCode = 100;

  private ProgressDialog progressDialog = null;
  private AlertDialog alertDialog = null;
  private boolean busy = false;
  private boolean backupRunning = false;
  private HashMap<String, Product2> cache = new HashMap<String, Product2>();

  /**
   * Most confirm dialogs report result 1 for the positive button. Any other result leaves settings
   * untouched. List pickers report the chosen index, which is negative when nothing was chosen.
   */
  private void onActionResult(final ActionRequest request) {
    switch (request.action) {
    case 10107:
      if (request.result == 1) {
        // Each destructive reset ends with finish(). The preference screen is then never left
        // showing values from before the reset.
        AppSettings.resetSettings(this);
        dismissProgressDialog();
        finish();
      }
      break;
    case 10108:
      if (request.result == 1) {
        ItemStore item = new ItemStore(this);
        item.deleteAllItems();
        item.close();
        ShelfContentProvider.notifyContextChanged(this);
        // Items are deleted first and the database is compacted afterwards. Vacuuming before the
        // deletes would reclaim nothing.
        AppSettings.vacuumIfNeeded(null, this, true, false);
        dismissProgressDialog();
        finish();
      }
      break;
    case 10109:
      if (request.result == 1) {
        ItemRepository db = new ItemRepository(this);
        db.setupDatabase();
        db.close();
        AppSettings.resetSettings(this);
        ShelfContentProvider.notifyContextChanged(this);
        AppSettings.vacuumIfNeeded(null, this, true, false);
        dismissProgressDialog();
        finish();
      }
      break;
    case 10119: {
      WeakReference<View> ref = request.viewRef;
      if (ref != null) {
        NumberPicker np = (NumberPicker) ref.get();
        if (np != null && request.text.length() > 0) {
          String key = request.text;
          if (key == "pref_column_mincount_") {
            setColumnMinCount((int) request.position, np.getValue());
          } else if (key == "pref_column_count_") {
            setColumnCount((int) request.position, np.getValue());
          } else {
            savePrefInt(key, np.getValue());
            updateSummaries();
          }
        }
      }
      break;
    }
    case 10120:
      applyInputText(request.input);
      break;
    case 10121: {
      // The picked index selects from AppConstants.typeIds. The bounds check keeps a stale or
      // out-of-range index from throwing.
      int index = request.result;
      if (index >= 0) {
        int[] typeIds = AppConstants.typeIds;
        if (index < typeIds.length) {
          int typeId = typeIds[index];
          String[] typeNames = ResourceText.getArray(this, ArrayResources.array_type_names_by_id);
          addField(request.input, typeId, typeNames);
        }
      }
      break;
    }
    case 10122: {
      Object data = request.data;
      // The class check comes before the raw cast, so unexpected payload types are ignored rather
      // than throwing ClassCastException.
      if (data != null && data.getClass() == ArrayList.class) {
        ArrayList delTypeIds = (ArrayList) request.data;
        int index = request.result;
        if (index >= 0 && index < delTypeIds.size()) {
          deleteField(((Integer) delTypeIds.get(request.result)).intValue());
        }
      }
      break;
    }
    case 10132: {
      final SharedPreferences preferences = AppSettings.getPreferences(this);
      // Sync and vacuum run off the UI thread. Each step has its own try block, so a failed sync
      // still lets the vacuum run.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            CloudContentProvider.syncCentralSettings(preferences, activity);
          } catch (Exception e) {
          }
          try {
            AppSettings.vacuumIfNeeded(preferences, activity, false, true);
          } catch (Exception e) {
          }
        }
      }).start();
      break;
    }
    case 10150:
      closeDialogs();
      // The reply may arrive on a worker thread. Dialog work is therefore posted to the UI thread
      // after the open dialogs are closed.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onUpdateCheckDone(request.text, request.detail);
        }
      });
      break;
    case 10152:
      if (request.result == 1) {
        deleteColumn((int) request.position);
      }
      break;
    case 10153:
      if (request.result == 1) {
        clearLookups();
      }
      break;
    case 10157:
      if (request.result == 1) {
        removeUnusedImages();
      }
      break;
    case 10168:
      if (request.result == 1) {
        clearUnusedFields();
      }
      break;
    case 10169: {
      Object data = request.data;
      if (data != null && data.getClass() == ArrayList.class) {
        ArrayList values = (ArrayList) request.data;
        int index = request.result;
        if (index >= 0 && index < values.size()) {
          setDisplayShelfTotal(this, ((Integer) values.get(request.result)).intValue());
          updateSummaries();
        }
      }
      break;
    }
    case 10174:
      if (request.data != null) {
        int index = request.result;
        if (index >= 0) {
          // List position 0 is stored as grid size -1. For example, choosing the third entry
          // (index 2) stores 1.
          setGridSize(this, index - 1);
          updateSummaries();
        }
      }
      break;
    case 10179:
      if (request.action != 0) {
        applyListSelection(request.result);
      }
      break;
    case 10180:
      if (request.result == 1) {
        startRestore(true, true, true, request.mode, request.option == 1L, true);
      }
      break;
    case 10181:
      if (request.result == 1) {
        startRestore(true, false, false, request.mode, false, true);
      }
      break;
    case 10182:
      if (request.result == 1) {
        startRestore(false, true, false, request.mode, request.option == 1L, true);
      }
      break;
    case 10183: {
      AppLog.write("RESTORE", "Restore called back to Preferences");
      // The restore has finished, whether it succeeded or failed. busy is cleared before anything
      // else so the screen accepts new actions.
      busy = false;
      dismissProgressDialog();
      String error = request.text;
      // A non-empty text means the restore failed, and that text is appended to the failure toast.
      // Null or empty text counts as success.
      if (error != null && error.length() != 0) {
        UiHelper.showToast(this, ResourceText.get(this, StringResources.pref_action_restore_failed) + ": " + request.text);
      } else {
        UiHelper.showToastResource((Context) this, StringResources.pref_action_restore_done);
      }
      // A vacuum and a change notification follow either way, because a partial restore may still
      // have altered the data.
      AppSettings.vacuumIfNeeded(null, this, true, false);
      ShelfContentProvider.notifyContextChanged(this);
      finish();
      break;
    }
    case 10184:
      if (request.data != null) {
        int index = request.result;
        if (index >= 0) {
          setCurrencyFormat(this, index);
          updateSummaries();
        }
      }
      break;
    case 10185:
      if (request.result == 1) {
        CentralData.updateSetting(this, AppSettings.getPreferences(this), request.input);
        CentralData.refresh(this);
        updateSummaries();
      }
      break;
    case 10187:
      if (request.result >= 0) {
        int column = (int) request.position;
        boolean toolbox = (Boolean) request.extra;
        // In mode 1 the picked position indexes AppConstants.symbolCodes, and the stored value is
        // the symbol code rather than the position.
        if (request.mode == 1) {
          request.result = AppConstants.symbolCodes[request.result];
        }
        saveColumnIcon(column, toolbox, request.result);
        // After a toolbox icon is saved, the picker reopens in non-toolbox mode so the column's
        // other icon can be chosen next.
        if (toolbox) {
          showIconPicker(column, false);
        }
      }
      break;
    case 10189:
      if (request.data != null) {
        int index = request.result;
        if (index >= 0) {
          setDuplicateScan(this, index);
          updateSummaries();
        }
      }
      break;
    case 10190: {
      int index = request.result;
      if (index >= 0) {
        setDateFormat(this, index);
        updateSummaries();
      }
      break;
    }
    case 10191:
      if (request.data != null) {
        int index = request.result;
        if (index >= 0) {
          saveAutofocusDelay(this, index, request);
          updateSummaries();
        }
      }
      break;
    case 10198: {
      int index = request.result;
      if (index >= 0) {
        ArrayList fieldIds = (ArrayList) request.data;
        if (index >= 0 && index < fieldIds.size()) {
          recoverField(((Integer) fieldIds.get(request.result)).intValue());
        }
      }
      break;
    }
    case 10199:
      selectFolder(request.input);
      break;
    case 10201:
      if (request.data != null) {
        int index = request.result;
        if (index >= 0) {
          setScanOverride(this, index);
          updateSummaries();
        }
      }
      break;
    case 10211:
      if (request.result == 1) {
        resetLayout();
      }
      break;
    case 10222:
      ShelfUiHelper.applyDialogChoice(this, request.text, request.result);
      break;
    case 10225:
      if (request.result >= 0) {
        // The chosen value is stored first, and then the alarms are rescheduled so the new backup
        // interval takes effect at once.
        savePrefInt("pref_backup_interval", request.result);
        AppSettings.updateAlarms(this);
        updateSummaries();
      }
      break;
    case 10226:
      handleBackupRequest(request);
      break;
    case 10227:
      if (request.result >= 0) {
        savePrefInt("pref_backup_keep_history", request.result);
        updateSummaries();
      }
      break;
    case 10228:
      if (request.result >= 0) {
        savePrefInt("pref_network_background_search", request.result);
        updateSummaries();
      }
      break;
    case 10229:
      if (request.result >= 0) {
        savePrefInt("pref_network_action_search", request.result);
        updateSummaries();
      }
      break;
    case 10230:
      backupRunning = false;
      dismissProgressDialog();
      updateSummaries();
      break;
    case 10231:
      closeDialogs();
      if (request.result == 1) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            startConfirmedTask();
          }
        });
      }
      break;
    case 10235:
      if (request.result >= 0) {
        savePrefInt("pref_network_bulk_search", request.result);
        updateSummaries();
      }
      break;
    case 10243:
      if (request.result == 1) {
        ShelfUiHelper.clearDialogState(this);
      }
      break;
    case 10261:
      if (request.result == 1) {
        resetHints();
      }
      break;
    case 10263:
      if (request.result >= 0) {
        // The theme is applied and saved, and then the activity restarts, because the current
        // views were inflated with the old theme.
        ThemeManager.setTheme(request.result);
        setMainTheme(this, ThemeManager.currentThemeName);
        UiHelper.showToast(this, ResourceText.get(this, StringResources.dlg_theme_changed).replace("{theme}", ThemeManager.currentThemeName));
        updateSummaries();
        restartForTheme();
      }
      break;
    case 10266: {
      Object formats = request.data;
      if (formats != null && request.result >= 0) {
        try {
          setDefaultFormat(this, ((String[]) formats)[request.result]);
          updateSummaries();
        } catch (Exception e) {
        }
      }
      break;
    }
    case 10267:
      setStorageFolder(request.input);
      break;
    case 10268:
      if (request.result == 1) {
        moveBackup(request.text, true);
      } else if (request.result == 10114) {
        moveBackup(request.text, false);
      }
      break;
    case 10270:
      if (request.result == 1) {
        AppSettings.clearSettings(AppSettings.getPreferences(this));
      }
      break;
    case 10271:
      closeDialogs();
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          alertDialog = ShelfUiHelper.showAdvancedSettings(activity, dialogHandler, request, "screen-settings");
        }
      });
      break;
    case 10272: {
      Object data = request.data;
      if (data != null && data.getClass() == ArrayList.class) {
        ArrayList settingIds = (ArrayList) request.data;
        int index = request.result;
        if (index >= 0 && index < settingIds.size()) {
          showScreenSettings(((Integer) settingIds.get(request.result)).intValue());
        }
      }
      break;
    }
    case 10275:
      if (request.result >= 0) {
        //save sort state here
        int option = (Integer) ((List) request.extra).get(request.result);
        // Each menu choice maps to a fixed sort code. The custom choice opens the sort editor
        // instead of saving a code.
        if (option == StringResources.menu_sort_series) {
          AppSettings.setShelfSort(this, 10, -1L, "");
        } else if (option == StringResources.menu_sort_title) {
          AppSettings.setShelfSort(this, 2, -1L, "");
        } else if (option == StringResources.menu_sort_seriestitle) {
          AppSettings.setShelfSort(this, -99, -1L, "");
        } else if (option == StringResources.menu_sort_contributordate) {
          AppSettings.setShelfSort(this, -98, -1L, "");
        } else if (option == StringResources.menu_sort_contributor) {
          AppSettings.setShelfSort(this, 15, -1L, "");
        } else if (option == StringResources.menu_sort_released) {
          AppSettings.setShelfSort(this, 4, -1L, "");
        } else if (option == StringResources.menu_sort_custom) {
          openDefaultSort();
        }
      }
      // The summaries refresh even when the dialog was cancelled.
      updateSummaries();
      break;
    case 10276:
      closeDialogs();
      if (request.result == 1) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            checkForUpdatesAsync();
          }
        });
      }
      break;
    case 10277:
      closeDialogs();
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          loadLanguagePacks();
        }
      });
      break;
    case 10278:
      if (request.result >= 0) {
        selectListItem(request.result, (ArrayList) request.extra);
      }
      break;
    case 10279:
      handleListRequest(request);
      break;
    case 10280:
      if (request.result == 1) {
        moveStorage(request.text, true);
      } else if (request.result == 10114) {
        moveStorage(request.text, false);
      }
      break;
    case 10293:
      CentralData.refresh(this);
      updateSummaries();
      break;
    case 10295:
      if (request.result >= 0) {
        // The picked index is stored one higher, so index 0 is saved as 1. This leaves 0 free for
        // the logged-out value that saveLoginState(this, 0) writes.
        savePrefInt("pref_login_state", request.result + 1);
        updateSummaries();
      }
      break;
    case 10296:
      if (request.result == 1) {
        // The same request is handed to AuthHelper with its action switched to 10300. The
        // completion therefore comes back to the 10300 branch, carrying the success text set here
        // as its toast.
        request.action = 10300;
        request.text = ResourceText.get(this, StringResources.pref_sign_signout_done);
        AuthHelper.signOut(request);
      }
      break;
    case 10297:
      if (request.result == 1 && !CommonUtils.isNullOrBlank(request.input)) {
        request.action = 10300;
        request.text = ResourceText.get(this, StringResources.pref_sign_email_done);
        AuthHelper.changeEmail(request.input, request);
      }
      break;
    case 10298:
      if (request.result == 1 && !CommonUtils.isNullOrBlank(request.input)) {
        request.action = 10300;
        request.text = ResourceText.get(this, StringResources.pref_sign_email_password_done);
        AuthHelper.changePassword(request.input, request);
      }
      break;
    case 10299:
      if (request.result == 1 && !CommonUtils.isNullOrBlank(request.input)) {
        request.action = 10300;
        request.text = ResourceText.get(this, StringResources.pref_sign_name_done);
        AuthHelper.changeName(request.input, request);
      }
      break;
    case 10300:
      if (request.result == 1) {
        if (!CommonUtils.isNullOrBlank(request.text)) {
          UiHelper.showToast(this, request.text);
        }
        // Mode 10301 marks an account deletion. On success the stored shelf name is cleared and
        // the login state is reset to 0.
        if (request.mode == 10301) {
          PreferenceStore.shelfName = "";
          saveLoginState(this, 0);
        }
      } else {
        UiHelper.showToast(this, ResourceText.get(this, StringResources.dlg_lookup_list_error) + request.input);
      }
      updateSummaries();
      break;
    case 10301:
      if (request.result == 1) {
        UiHelper.showToast(this, ResourceText.get(this, StringResources.deleting_cloud_data));
        // Cloud data is deleted before the account itself. This request comes back as 10303, which
        // then deletes the account.
        ActionRequest deleteRequest = new ActionRequest(0L, 10303, "", dialogHandler);
        // Result starts at 0 and input starts at "cloud error". If the delete never sets them,
        // 10303 takes its failure branch and shows that text.
        deleteRequest.result = 0;
        deleteRequest.input = "cloud error";
        // The shelf name is set to the logged-in uid so the cloud delete targets that user's data.
        // The 10300 branch clears it again after the account is deleted.
        PreferenceStore.shelfName = AuthHelper.getLoggedInUid();
        CentralData.deleteCloudDataAsync(deleteRequest, 0, new ActivityCallback(this));
      }
      break;
    case 10302:
      if (request.result == 1 && !CommonUtils.isNullOrBlank(request.input)) {
        request.action = 10300;
        request.text = ResourceText.get(this, StringResources.pref_sign_email_reset_done);
        AuthHelper.sendPasswordReset(request.input, request);
      }
      break;
    case 10303:
      if (request.result == 1) {
        request.action = 10300;
        request.mode = 10301;
        request.text = ResourceText.get(this, StringResources.pref_sign_delete_done);
        AuthHelper.deleteAccount(request);
      } else {
        UiHelper.showToast(this, ResourceText.get(this, StringResources.dlg_lookup_list_error) + request.input);
      }
      break;
    case 10306:
      // The picked index is copied into option, which handleOptionRequest reads.
      request.option = request.result;
      handleOptionRequest(request);
      break;
    case 10307:
      if (request.result >= 0) {
        savePrefInt("pref_network_cloud_sync", request.result);
        updateSummaries();
      }
      break;
    case 10308:
    case 10309:
      reloadPurchases();
      updateSummaries();
      break;
    case 10310:
      if (request.result == 1) {
        beginPurchase(request.text);
      }
      break;
    case 10311: {
      // When the purchase load completes, this posts 10309, and the 10308/10309 branch reloads
      // purchases and summaries.
      Runnable loadMethod = new Runnable() {
        @Override
        public void run() {
          new ActionRequest(0L, 10309, "", dialogHandler).send();
        }
      };
      // The receipt is consumed and purchases are reloaded whether the purchase succeeded or
      // failed. Only the toast and the help index differ.
      BillingFacade.consumeReceipt(AppInfo.deviceId);
      CloudContentProvider.startIapLoad(this, loadMethod);
      if (request.result == 1) {
        CentralData.openHelpIndex(this);
        UiHelper.showToastResource((Context) this, StringResources.iap_purchase_success);
      } else {
        UiHelper.showToastResource((Context) this, StringResources.iap_purchase_failed);
      }
      break;
    }
    case 10314: {
      int index = request.result;
      if (index >= 0) {
        ArrayList fileIds = (ArrayList) request.data;
        if (index >= 0 && index < fileIds.size()) {
          pickImportFile(((Integer) fileIds.get(request.result)).intValue());
        }
      }
      break;
    }
    case 10315:
      if (request.result == 1) {
        startRestore(false, false, true, request.mode, false, true);
      }
      break;
    case 10317: {
      int index = request.result;
      if (index >= 0) {
        int[] options = (int[]) request.data;
        if (options != null && index < options.length) {
          int option = options[index];
          // -1 asks for the legacy storage permission instead of a folder choice
          if (option == -1) {
            // Initialisation and the pending move run only when the permission is already granted
            // at this point.
            if (ShelfUiHelper.requestPermission(this, 10317, "android.permission.WRITE_EXTERNAL_STORAGE")) {
              UiHelper.showToast(this, ResourceText.get(this, StringResources.storage_access_granted));
              AppSettings.initServices(this);
              ShelfStorageMigration.finishMove(this);
            }
          } else {
            showSafHint(this, option, false);
          }
        }
      }
      break;
    }
    case 10318:
      if (request.result == 1) {
        moveStoragePath(request.text, true);
      } else if (request.result == 10313) {
        moveStoragePath(request.text, false);
      }
      break;
    case 10322:
      if (request.result == 1) {
        resetWelcome();
      }
      break;
    case 10323: {
      Object data = request.data;
      if (data != null && data.getClass() == ArrayList.class) {
        ArrayList filters = (ArrayList) request.data;
        int index = request.result;
        if (index >= 0 && index < filters.size()) {
          actionFilter = (Integer) filters.get(request.result);
          // recreate() rebuilds the screen so the new filter chooses which preferences are shown.
          recreate();
        }
      }
      break;
    }
    case 10188:
    case 10239:
      // progress update for a running task
      if (request.total > 0L) {
        // Progress replies carry total, step and a running position. Nothing happens without a
        // positive total and step, or without an open progress dialog.
        int step = request.step;
        if (step > 0 && progressDialog != null) {
          int maxBA = 1;
          // The dialog's maximum is the number of steps, at least 1. For example, total 100 with
          // step 10 gives max 10, and total 5 with step 10 gives max 1.
          int steps = (int) request.total / step;
          if (steps >= 1) {
            maxBA = steps;
          }
          // The maximum only grows during a run. Position 0 marks a new run, which may reset it
          // lower.
          if (maxBA > progressDialog.getMax() || request.position == 0L) {
            progressDialog.setMax(maxBA);
          }
          // The position is advanced before the progress is drawn, so the first update already
          // shows one step. With max 10, total 100 and step 10, the first update shows 10 * 10 /
          // 100 = 1.
          request.position += (long) request.step;
          int valB = (int) ((double) progressDialog.getMax() * request.position / request.total);
          progressDialog.setProgress(valB);
        }
      }
      break;
    default:
      break;
    }
  }

}
