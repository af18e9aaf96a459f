/*
 * Background job started by CloudSync.startIapLoad: it consumes the device receipt, then sets up
 * billing with a receipt callback and a first-load callback that both hold this task, so each can
 * later reach its context and follow-up runnable.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

import app.billing.BillingFacade;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

final class IapLoadTask implements Runnable {
  final Context context;
  final Runnable runnable;

  IapLoadTask(Context context, Runnable runnable) {
    this.context = context;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    AppLog.verbose("iap",
        "get latest iap - "
            + (BillingFacade.isInitialised() ? "refresh" : "init"));

    BillingFacade.consumeReceipt(AppInfo.deviceId);
    boolean ok = BillingFacade.initialiseAndSetup(context, false,
        new IapReceiptCallback(this), new IapFirstLoadCallback(this));

    // Products are refreshed only when setup reports success, and the same follow-up runnable is
    // passed on to that refresh.
    if (ok) {
      BillingFacade.refreshProducts(context, runnable, false);
    }
  } // run

}
