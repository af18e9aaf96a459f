/*
 * Applies one value to one field of every item id in list on the calling thread, via
 * ShelfUiHelper.updateItemValue with the final flag false. It then posts a NotifyAdapterTask,
 * which makes one more call with id 0 and flag true on the UI thread and refreshes the adapter.
 * response.complete() runs after the loop or after a caught exception, so completion can be
 * signalled before that UI-thread refresh has run.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;

import java.util.List;

class BulkUpdateTask implements Runnable {

    final ShelfItems items;
    final List list;
    final int field;
    final String value;
    final int type;
    final String tempStrId;
    final ActionRequest response;

    BulkUpdateTask(ShelfItems shelfItems, List list, int field, String value, int type, String tempStrId, ActionRequest response) {
        this.items = shelfItems;
        this.list = list;
        this.field = field;
        this.value = value;
        this.type = type;
        this.tempStrId = tempStrId;
        this.response = response;
    }


    @Override
    public void run() {
        try {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                // Each element must be a Long because of the cast below; any other type throws,
                // the rest of the list is skipped, and the message lands in response.errorText.
                AppLog.verbose("BULK UPDATE", "update #" + list.get(i) + "  " + field + "=" + value);
                // update on worker thread
                ShelfUiHelper.updateItemValue(items.activity, (Long) list.get(i), type, field, value, tempStrId, false);
            }
            // notifyDataSetChanged on UI thread
            items.runOnUiThread(new NotifyAdapterTask(this));
        } catch (Exception ex) {
            response.errorText = ex.getMessage();
        }
        // signal completion
        response.complete();
    }
}
