/*
 * Billing first-load callback: passes its task's context and follow-up runnable to
 * CloudSync.onIapFirstLoadFinished, which runs that runnable when it is set.
 */
package com.evvinia.lib.shelfapps;

class IapFirstLoadCallback
    implements
      Runnable {
  final IapLoadTask task;

  IapFirstLoadCallback(final IapLoadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    CloudSync.onIapFirstLoadFinished(task.context, task.runnable);
  }
}
