/*
 * Billing receipt callback: passes its task's context and runnable to CloudSync.onIapInitFinished,
 * which starts the receipt load.
 */
package com.evvinia.lib.shelfapps;

class IapReceiptCallback
    implements
      Runnable {
  final IapLoadTask task;

  IapReceiptCallback(final IapLoadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    CloudSync.onIapInitFinished(task.context, task.runnable);
  }
}
