/*
 * Drives barcode scanning: launchScanner picks a scan mode from the shelf type and settings, and
 * handleScanResult validates the code that comes back. Validation yields 0 when no rule rejects
 * the code, 1 for a rejection shown by toast, or 2 when an extra code part must be typed in a
 * dialog; resolveScanResult then joins that part on and rechecks the code. addMultiScanItem and
 * addItem insert an item through the content provider, skip duplicates or give them a suffix
 * according to scanDuplicates, and may queue a background update job. Every decision reads static
 * settings, so results follow their current values.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.lang.ref.WeakReference;

public class ScanHelper {

    /**
     * The prompt text is built only while the static field is empty, and later calls reuse it.
     * Shelf type 1 starts an EAN scan that can force ISBN; types 2, 3 and 5 start a product scan
     * whose variant depends on detectScan00; type 4 limits a one-dimensional scan to the listed
     * formats; any other type uses a general one-dimensional scan.
     */
    public static void launchScanner(Activity activity, int requestCode) {
        if (BarcodeScanner.promptMessage.length() == 0) {
            BarcodeScanner.promptMessage = ResourceText.getString(activity, StringResourceIds.scan_message);
            if (activity.getResources().getInteger(IntResourceIds.test_version) != 0) {
                BarcodeScanner.promptMessage += " {format}";
            }
        }
        // The setting is used as an index into the thresholds table, so it must stay within the
        // table's bounds.
        BarcodeScanner.autoFocusDelayMs = ShelfConstants.thresholds[AppSettings.autofocusDelay];
        if (PreferenceStore.shelfType == 1) {
            BarcodeScanner.startEanScan(activity, requestCode, AppSettings.twoPartCodes, AppSettings.forceIsbn);
        } else if (PreferenceStore.shelfType == 2 || PreferenceStore.shelfType == 5 || PreferenceStore.shelfType == 3) {
            if (AppSettings.detectScan00) {
                BarcodeScanner.startProductScan(activity, requestCode, AppSettings.twoPartCodes);
            } else {
                BarcodeScanner.startProductScanWithUpcA(activity, requestCode, AppSettings.twoPartCodes);
            }
        } else if (PreferenceStore.shelfType == 4) {
            BarcodeScanner.startScanWithIntent(activity, requestCode, AppSettings.twoPartCodes, "ONE_D_MODE", "EAN_13,UPC_EAN_EXTENSION,EAN_8,UPC_A", null);
        } else {
            BarcodeScanner.startOneDScan(activity, requestCode, AppSettings.twoPartCodes);
        }
    }

    // is batch mode ?
    public static boolean isBatchMode() {
        // Shelf types 2, 3, 4 and 5 count as batch mode.
        return (PreferenceStore.shelfType == 2 || PreferenceStore.shelfType == 3 || PreferenceStore.shelfType == 5 || PreferenceStore.shelfType == 4);
    }

    public static boolean isRestrictedFormat() {
        // True for twoPartCodes values 1, 2 and 5; validateCode then requires a valid add-on for
        // these.
        return (AppSettings.twoPartCodes == 2 || AppSettings.twoPartCodes == 5) || AppSettings.twoPartCodes == 1;
    }

    public static boolean isIsbnMode() {
        // Shelf type 4 is both an ISBN mode and a batch mode.
        return PreferenceStore.shelfType == 1 || PreferenceStore.shelfType == 4;
    }

    // handle result
    public static ActionRequest handleScanResult(Activity activity, Handler handler, int requestCode, int resultCode, Intent intent) {
        // Returns the request only when a two-part dialog was started for it; otherwise the
        // request is sent at once and null returned.
        String content = BarcodeScanner.getScanResult(resultCode, intent, TitleParser.isEnabled(), AppSettings.detectScan00);
        // A null or empty scan result does nothing and leads to a null return.
        if (content != null && content.length() > 0) {
            AppLog.verbose("Scanned", content);
            if (AppSettings.scanToClip) {
                UiHelper.copyTextToClipboard(activity, content);
            }
            ActionRequest scanRequest = new ActionRequest(requestCode, 10172, content, handler);
            // Validated with upc_extra_scanned false, so a missing add-on can yield 2 and open the
            // dialog instead of being rejected.
            scanRequest.status = ScanHelper.validateCode(activity, content, false);
            scanRequest.data = content;
            if (ScanHelper.showLookupDialog(activity, handler, scanRequest) != null) {
                return scanRequest;
            }
            // Codes with status 0 or 1 are sent at once with that status set.
            scanRequest.send();
        }
        return null;
    }

    // asks for the extra code part when the scan needs one
    public static ActionRequest showLookupDialog(final Activity host, final Handler handler, final ActionRequest request) {
        // A null request returns null, the same as a request that needs no dialog.
        if (request == null) {
            return null;
        }
        // Only status 2 opens the dialog. The text is cleared so the typed part starts empty, and
        // the handler is held weakly. The dialog and toast are posted to the UI thread, so the
        // method returns before the user answers.
        if (request.status == 2) {
            request.text = "";
            request.handlerRef = new WeakReference<Handler>(handler);
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiHelper.showInputDialog(host, 1, false,
                                                          ResourceText.getString(host, StringResourceIds.dlg_type_2part_title),
                                                          ResourceText.getString(host, StringResourceIds.dlg_type_2part_msg), request);
                    UiHelper.showToastResource((Context)host, StringResourceIds.dlg_type_2part_msg);
                }
            });
            return request;
        }
        return null;
    }
    
    /**
     * Only status 2 is rebuilt: the text becomes the scanned data plus the typed value, so data
     * "123" and value "45" give "12345", and a null value leaves only the data. The joined code is
     * revalidated with ensureValid passed as upc_extra_scanned, so true turns a still-missing
     * add-on into status 1 instead of another prompt. Any other status is returned unchanged.
     */
    public static int resolveScanResult(Context context, ActionRequest scanRequest, boolean ensureValid) {
        int codeType = scanRequest.status;
        if (codeType == 2) {
            scanRequest.text = scanRequest.data.toString();
            if (scanRequest.value != null) {
                scanRequest.text += scanRequest.value;
            }
            if (AppSettings.scanToClip) {
                UiHelper.copyTextToClipboard(context, scanRequest.text);
            }
            codeType = ScanHelper.validateCode(context, scanRequest.text, ensureValid);
            scanRequest.status = codeType;
        }
        return codeType;
    }

    /**
     * Rules are tried in order and the first match wins: a restricted format without a valid
     * add-on, then forced ISBN in ISBN mode for codes that are neither a valid ISBN nor accepted
     * by isIssn13, then forced UPC in batch mode for valid ISBNs. Only the first rule can return
     * 2, and only when typeUpcExtra is on and no extra part has been entered.
     */
    private static int validateCode(Context ctx, String code, boolean upc_extra_scanned) {
        if (ScanHelper.isRestrictedFormat() && !BookCodes.isValidAddOn(code, AppSettings.twoPartCodes)) {
            if (AppSettings.typeUpcExtra && !upc_extra_scanned) {
                return 2;
            } else {
                UiHelper.showShortToast(ctx, StringResourceIds.msg_upc_extra_not_scanned);
                return 1;
            }
        } else if (AppSettings.forceIsbn && ScanHelper.isIsbnMode() && !ScanHelper.isRestrictedFormat() && !BookCodes.isValidIsbn(code) && !BookCodes.isIssn13(code)) {
            UiHelper.showShortToast(ctx, StringResourceIds.msg_isbn_not_scanned);
            return 1;
        } else if (AppSettings.forceUpc && ScanHelper.isBatchMode() && BookCodes.isValidIsbn(code)) {
            UiHelper.showShortToast(ctx, StringResourceIds.msg_invalid_code_scanned);
            return 1;
        }
        return 0;
    }

    // add ONE item and queue an update job
    public static void addMultiScanItem(UpdateQueue updateQueue, Activity activity, ImageLoader request, int index, String code, String remote) {
        // add into shelf if not exists
        ContentResolver cr = activity.getContentResolver();
        // A found item stops the method with a toast unless scanDuplicates is 1, in which case the
        // item is added again.
        AppLog.verbose("MULTI-SCAN", "Request " + code + " on " + remote);
        int exist = ShelfUiHelper.lookupItemId(cr, code, true, AppSettings.scanDuplicates, remote);
        if (exist != 0 && AppSettings.scanDuplicates != 1) {
            AppLog.warn("MULTI-SCAN", "Exists " + code);
            UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.dlg_multi_scan_exists).replace("{index}", index + "").replace("{code}", code));
            return;
        }
        UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.msg_code_saving) + " " + code);
        String clean = code;
        // A positive lookup result is appended as a suffix, so code "12345" with result 3 is
        // stored as "12345.3". A code that already contains a dot keeps its text, and the raw code
        // is stored as a separate value as well.
        if (exist > 0 && !clean.contains(".") && clean.length() > 0) {
            clean += "." + exist;
        }
        ContentValues values = new ContentValues();
        values.put(ShelfSql.numberedResultAlias(11, 1), clean);
        values.put(ShelfSql.numberedResultAlias(2, 1), code);
        // Each default is added only when its setting is on or non-empty, and remote is added only
        // when non-empty.
        if (AppSettings.setWanted) {
            values.put(ShelfSql.numberedResultAlias(9, 1), 1);
        }
        if (AppSettings.setOwned) {
            values.put(ShelfSql.numberedResultAlias(7, 1), 1);
        }
        if (AppSettings.setViewed) {
            values.put(ShelfSql.numberedResultAlias(8, 1), 1);
        }
        if (AppSettings.defaultFormat.length() > 0) {
            values.put(ShelfSql.numberedResultAlias(13, 1), AppSettings.defaultFormat);
        }
        if (remote != null && remote.length() > 0) {
            values.put(ShelfSql.numberedResultAlias(1, 1), remote);
        }
        Uri addr = cr.insert(ShelfContentProvider.itemUri, values);
        // Both a null URI and a parsed id of zero or less count as failure, and the method stops
        // before any job is queued.
        if (addr == null) {
            UiHelper.showShortToast(activity, ResourceText.getString(activity, StringResourceIds.dlg_multi_scan_add_failed).replace("{code}", code));
            return;
        }
        long id = ContentUris.parseId(addr);
        if (id <= 0) {
            UiHelper.showShortToast(activity, ResourceText.getString(activity, StringResourceIds.dlg_multi_scan_add_failed).replace("{code}", code));
            return;
        }
        AppLog.warn("MULTI-SCAN", "Added " + index + ": " + id);
        // The update job is queued only when background search is allowed; otherwise the item
        // stays as inserted.
        if (AppSettings.isBackgroundSearchAllowed(activity)) {
            ScanHelper.forwardAdd(updateQueue, activity, request, id, code, null, addr, false, " " + code, ResourceText.getString(activity, StringResourceIds.dlg_multi_scan_add).replace("{code}", code), false);
        }
    }

    /**
     * Passes null and false for the two queueUpdateJob arguments that callers do not supply.
     */
    private static void forwardAdd(UpdateQueue updateQueue, Context context, ImageLoader action, long id, String code, String item, Uri action_uri, boolean suppress_never_found, String item_info, String starter_msg, boolean overwrite) {
        updateQueue.queueUpdateJob(context, action, id, code, item, action_uri, suppress_never_found, item_info, starter_msg, null, overwrite, false);
    }
    
    /** add ONE item to shelf if not exists **/
    public static long addItem(UpdateQueue updateQueue, Context context, ImageLoader action, String typed, String remote) {
        // Returns the new row id, or 0 for null or blank input, a duplicate that is not allowed,
        // or a failed insert.
        if (typed == null) {
            return 0;
        }
        typed = typed.trim();
        if (typed.length() == 0 ) {
            return 0;
        }
        // add into shelf if not exists
        ContentResolver cr = context.getContentResolver();
        int exist = 0;
        String code = "";
        // Only input made entirely of ISBN characters is treated as a code, which means it is
        // checked for duplicates and stored as a code. Any other text skips the lookup and is
        // stored only as the typed value.
        if (BookCodes.isIsbnCharset(typed)) {
            exist = ShelfUiHelper.lookupItemId(context.getContentResolver(), typed, true, AppSettings.scanDuplicates, remote);
            if (exist != 0 && AppSettings.scanDuplicates != 1) {
                AppLog.warn("ADD ITEM", "Exists " + typed);
                UiHelper.showShortToast(context, ResourceText.getString(context, StringResourceIds.dlg_add_item_type_exists) + " " + typed);
                return 0;
            }
            code = typed;
        }
        String clean = code;
        if (exist > 0 && !code.contains(".") && code.length() > 0) {
            clean = code + "." + exist;
        }
        ContentValues values = new ContentValues();
        if (clean.length() > 0) {
            values.put(ShelfSql.numberedResultAlias(11, 1), clean);
        }
        values.put(ShelfSql.numberedResultAlias(2, 1), typed);
        if (AppSettings.setWanted) {
            values.put(ShelfSql.numberedResultAlias(9, 1), 1);
        }
        if (AppSettings.setOwned) {
            values.put(ShelfSql.numberedResultAlias(7, 1), 1);
        }
        if (AppSettings.setViewed) {
            values.put(ShelfSql.numberedResultAlias(8, 1), 1);
        }
        if (AppSettings.defaultFormat.length() > 0) {
            values.put(ShelfSql.numberedResultAlias(13, 1), AppSettings.defaultFormat);
        }
        if (remote != null && remote.length() > 0) {
            values.put(ShelfSql.numberedResultAlias(1, 1), remote);
        }
        Uri addr = cr.insert(ShelfContentProvider.itemUri, values);
        if (addr == null) {
            UiHelper.showShortToast(context, ResourceText.getString(context, StringResourceIds.dlg_add_item_type_failed) + " " + typed);
            return 0;
        }
        long id = ContentUris.parseId(addr);
        if (id <= 0) {
            UiHelper.showShortToast(context, ResourceText.getString(context, StringResourceIds.dlg_add_item_type_failed) + " " + typed);
            return 0;
        }
        AppLog.warn("ADD ITEM", "Added " + typed);
        String msg = ResourceText.getString(context, StringResourceIds.dlg_add_item_type_done) + " " + typed;
        UiHelper.showShortToast(context, msg);
        // Observers are notified before any background job is queued.
        ShelfContentProvider.notifyAllChanged(cr); // ensure new item appears in list
        // A code is required here, so text that is not a code never starts a background search.
        if (code.length() > 0 && AppSettings.isBackgroundSearchAllowed(context)) {
            ScanHelper.forwardAdd(updateQueue, context, action, id, code, null, addr, false, " " + typed, msg, false);
        }
        return id;
    }

}
