package com.evvinia.lib.shelfapps;

/**
 * Runs on the UI thread after the bulk loop has finished.
 */
class NotifyAdapterTask implements Runnable {

    final BulkUpdateTask task;

    NotifyAdapterTask(BulkUpdateTask bulkUpdateTask) {
        this.task = bulkUpdateTask;
    }

    @Override
    public void run() {
        // final update on the UI thread, then refresh the list
        ShelfUiHelper.updateItemValue(task.items.activity, 0, task.type, task.field, task.value, task.tempStrId, true);
        task.items.cursorAdapter.notifyDataSetChanged();
    }
}
