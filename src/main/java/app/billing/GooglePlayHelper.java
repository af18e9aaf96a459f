/*
 * Billing store built on the com.android.billingclient library. It creates the client, tracks a
 * connection flag, queries product details and existing receipts, launches purchases and sends
 * unconsumed receipts back by token. PurchaseListener receives the asynchronous results and turns
 * them into store updates through validateSku, addReceipt and markReceiptFailed, plus the
 * on...Finished hooks. Every request first passes applyUserId, which reconnects when the flag is
 * down; a lost connection triggers retries every five seconds. User ids are encoded with AdIdCodec
 * when a purchase starts and decoded again when receipts arrive.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class GooglePlayHelper extends BillingStore {
    /**
     * A single listener instance serves all four callback interfaces, so every result for this
     * store arrives here.
     */
    public class PurchaseListener implements com.android.billingclient.api.k, com.android.billingclient.api.n,
            com.android.billingclient.api.d, com.android.billingclient.api.h {
        public PurchaseListener() {
        }

        /**
         * A zero code marks the connection as up; while the store is not yet initialised, that
         * connection also requests products and receipts.
         */
        @Override
        public void a(com.android.billingclient.api.f fVar) {
            if (fVar.a() == 0) {
                connected = true;
                if (!initialised) {
                    requestProducts(true);
                    requestReceipts(true);
                }
            }
        }

        /**
         * Not a client callback: requestReceipts calls it with its own query result. Receipts are
         * processed only on code 0, but onReceiptsFinished always runs with the outcome.
         */
        public void onReceiptsResponse(com.android.billingclient.api.f fVar, List<com.android.billingclient.api.j> list) {
            int c = fVar.a();
            BillingFacade.log(logTag + " receipts response " + c);
            boolean ok = c == 0;
            if (ok && list != null) {
                BillingFacade.log(logTag + " receipts * " + list.size());
                for (com.android.billingclient.api.j purchase : list) {
                    processPurchase(purchase);
                }
            }

            onReceiptsFinished(ok);
        }

        /**
         * Code 0 records each returned purchase, and code 1 marks each returned purchase failed by
         * token; any other code records nothing. onPurchaseFinished reports success only for code
         * 0.
         */
        @Override
        public void a(com.android.billingclient.api.f fVar, List<com.android.billingclient.api.j> list) {
            int c = fVar.a();
            BillingFacade.log(logTag + " purchases response " + c);
            boolean ok = false;
            if (c == 0) {
                ok = true;
                if (list != null) {
                    BillingFacade.log(logTag + " purchases * " + list.size());
                    for (com.android.billingclient.api.j purchase : list) {
                        processPurchase(purchase);
                    }
                }
            } else if (c == 1 && list != null) {
                BillingFacade.log(logTag + " failed purchases * " + list.size());
                for (com.android.billingclient.api.j purchase : list) {
                    onFailedPurchase(purchase);
                }
            }

            onPurchaseFinished(ok);
        }

        /**
         * Each detail goes to validateSku with the detail object itself as the last argument;
         * startPurchase later casts Product2.source back to this type.
         */
        @Override
        public void b(com.android.billingclient.api.f fVar, List<com.android.billingclient.api.l> list) {
            int c = fVar.a();
            BillingFacade.log(logTag + " sku products response " + c);
            boolean ok = false;
            if (c == 0) {
                ok = true;
                if (list != null) {
                    BillingFacade.log(logTag + " sku products skus * " + list.size());
                    for (com.android.billingclient.api.l detail : list) {
                        String price = detail.d();
                        String sku = detail.c();
                        validateSku(sku, detail.a(), detail.b(), price, "", detail);
                    }
                }
            }

            onSkuUpdatesFinished(ok);
        }

        /**
         * Result of fulfillPurchase: on code 0, the receipt with this token gets consumed=false,
         * and an unknown token is ignored.
         */
        @Override
        public void a(com.android.billingclient.api.f fVar, String outToken) {
            int c = fVar.a();
            BillingFacade.log(logTag + " consume result " + c + "," + outToken);
            if (c == 0) {
                Product2 p = findReceipt(outToken);
                if (p != null) {
                    p.consumed = false;
                }
            }
        }

        /**
         * Clearing the flag makes the next request reconnect; meanwhile the timed retry starts.
         */
        @Override
        public void a() {
            BillingFacade.log(logTag + " lost connection");
            connected = false;
            scheduleReconnect();
        }
    }

    private com.android.billingclient.api.b_2 billingClient = null;
    private PurchaseListener purchaseListener = new PurchaseListener();
    /**
     * Becomes true as soon as a connect call returns without throwing, before any callback
     * confirms it; it becomes false on a lost connection.
     */
    private boolean connected = false;

    public GooglePlayHelper() {
        super(2, "GG", true);
    }

    /**
     * Marks the receipt with this token as failed, stamped with the purchase's time value
     * formatted by AdManager.formatDate.
     */
    private void onFailedPurchase(com.android.billingclient.api.j purchase) {
        long n = purchase.e();
        Date updated = new Date(n);
        String dt = AdManager.formatDate(updated);
        String token = purchase.f();
        markReceiptFailed(token, dt);
    }

    /**
     * Only ensures a connection. It returns at once while connected; otherwise it issues a connect
     * call with the listener and treats a call that does not throw as connected. If the call
     * throws, a retry is scheduled and the method returns false, so the caller aborts its request.
     */
    private boolean applyUserId() {
        if (connected) return true;
        try {
            billingClient.a(purchaseListener);
            connected = true;
            return true;
        } catch (Exception e) {
            BillingFacade.log(logTag + " connection failed: " + e.getMessage());
            scheduleReconnect();
        }

        return false;
    }

    /**
     * Sends the token together with the current userId. true means only that the call was issued;
     * the outcome arrives in the listener's a(f, String).
     */
    private boolean fulfillPurchase(String token) {
        try {
            BillingFacade.log(logTag + " calling fulfill");
            com.android.billingclient.api.g.a_2 builder = com.android.billingclient.api.g.c();
            builder.b(token);
            builder.a(userId);
            com.android.billingclient.api.g params = builder.a();
            billingClient.a(params, purchaseListener);

            return true;
        } catch (Exception e) {
            BillingFacade.log(logTag + " fulfill purchase call error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Distinct sku strings in first-seen order, e.g. skus "a", "b", "a" give ["a", "b"].
     */
    private List<String> skuList() {
        List<String> skuList = new ArrayList<>();

        for (int n = 0; n < skus.size(); n++) {
            Product2 p = skus.get(n);
            if (!skuList.contains(p.sku)) {
                skuList.add(p.sku);
            }
        }

        return skuList;
    }

    /**
     * Calls the client's a() before the base class's onResume.
     */
    @Override
    public void onResume() {
        billingClient.a();
        super.onResume();
    }

    /**
     * Decodes the first non-empty of the two account identifiers with AdIdCodec. When neither is
     * set, it returns purchase.b() without decoding. The log shows "null" when the purchase has no
     * identifiers.
     */
    private String getUserId(com.android.billingclient.api.j purchase) {
        String extra = "null";
        com.android.billingclient.api.a_2 accountIdentifiers = purchase.a();
        if (accountIdentifiers != null) {
            extra = accountIdentifiers.a() + "," + accountIdentifiers.b();
        }
        BillingFacade.log(logTag + " get user " + extra);

        if (accountIdentifiers != null) {
            String obfuscatedAccountId = accountIdentifiers.a();
            if ((obfuscatedAccountId != null) && !obfuscatedAccountId.isEmpty()) {
                return AdIdCodec.decode(obfuscatedAccountId);
            }

            obfuscatedAccountId = accountIdentifiers.b();
            if ((obfuscatedAccountId != null) && !obfuscatedAccountId.isEmpty()) {
                return AdIdCodec.decode(obfuscatedAccountId);
            }
        }

        String obfuscatedProfileId = purchase.b();
        return obfuscatedProfileId;
    }

    /**
     * ignoreTime only changes the log text. The query is synchronous and its result goes straight
     * to onReceiptsResponse; a null result or a non-zero c() returns false without notifying
     * anyone.
     */
    @Override
    protected boolean requestReceipts(boolean ignoreTime) {
        try {
            if (!registered) throw new Exception("not registered");
            if (!applyUserId()) {
                throw new Exception("not connected");
            }

            String force = "";
            if (ignoreTime) force = " forced";

            BillingFacade.log(logTag + " calling get receipts " + force);
            com.android.billingclient.api.j.a_2 receipts = billingClient.a("inapp");
            if (receipts != null && receipts.c() == 0) {
                purchaseListener.onReceiptsResponse(receipts.a(), receipts.b());
                return true;
            }
        } catch (Exception e) {
            BillingFacade.log(logTag + " get receipts call error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Does nothing once registered is true. Clearing initialised makes the first successful
     * connection callback request products and receipts.
     */
    @Override
    protected void registerListener(Context context) {
        try {
            if (registered) return;
            connected = false;

            com.android.billingclient.api.b_2.a_2 builder = com.android.billingclient.api.b_2.a(context);
            builder.b();
            builder.a(purchaseListener);
            billingClient = builder.a();
            applyUserId();

            initialised = false;
            BillingFacade.log(logTag + " registered");
        } catch (Exception e) {
            BillingFacade.log(logTag + " register failed: " + e.getMessage());
        }
    }

    /**
     * Each attempt waits five seconds on its own thread. Because applyUserId schedules another
     * retry when it fails, attempts repeat until a connect call stops throwing. An interrupt
     * silently ends that attempt.
     */
    private void scheduleReconnect() {
        final GooglePlayHelper helper = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    helper.applyUserId();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Returns false without querying when no skus are known yet, because the query lists the
     * products by name; the result arrives in the listener's b(...).
     */
    @Override
    protected boolean requestProducts(boolean ignoreTime) {
        try {
            if (!registered) throw new Exception("not registered");
            if (!applyUserId()) {
                throw new Exception("not connected");
            }

            List<String> skuList = skuList();
            if (skuList.isEmpty()) {
                BillingFacade.log(logTag + " no skus present to get products");
                return false;
            }

            BillingFacade.log(logTag + " calling get skus");

            com.android.billingclient.api.m.a_2 builder = com.android.billingclient.api.m.d();
            builder.a(skuList);
            builder.a("inapp");

            com.android.billingclient.api.m params = builder.a();
            billingClient.a(params, purchaseListener);

            return true;
        } catch (Exception e) {
            BillingFacade.log(logTag + " get skus call error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Needs registration, an Activity context, a connection, a user id and a known sku with a
     * non-null source. The user id is encoded into both purchase parameters, and getUserId decodes
     * it from the receipt later. true means the flow was launched; the result arrives in the
     * listener's a(f, List).
     */
    @Override
    protected boolean startPurchase(Context context, String sku) {
        try {
            if (!registered) throw new Exception("not registered");

            if (context == null) throw new Exception("not called from activity");
            if (!(context instanceof Activity)) throw new Exception("not called from activity");
            if (!applyUserId()) {
                throw new Exception("not connected");
            }
            if (!hasUserId()) {
                throw new Exception("user not set");
            }

            Product2 p = findSku(sku);
            if (p == null) return false;

            if (p.source == null) {
                return false;
            }

            BillingFacade.log(logTag + " calling purchase " + sku + " for " + userId);

            com.android.billingclient.api.e.a_2 builder = com.android.billingclient.api.e.l();
            builder.a((com.android.billingclient.api.l) p.source);
            builder.a(AdIdCodec.encode(userId));
            builder.b(AdIdCodec.encode(userId));

            com.android.billingclient.api.e params = builder.a();
            billingClient.a((Activity) context, params);

            return true;
        } catch (Exception e) {
            BillingFacade.log(logTag + " make purchase call error: " + e.getMessage());
        }

        return false;
    }

    private void processPurchase(com.android.billingclient.api.j purchase) {
        long n = purchase.e();
        Date updated = new Date(n);
        String dt = AdManager.formatDate(updated);

        // A purchase state d() of 1 gives consumed=false, and any other value gives true. A
        // receipt with consumed=false whose i() is false is then sent to fulfillPurchase.
        boolean consumed = (purchase.d() == 1 ? false : true);
        String sku = purchase.h();
        String token = purchase.f();
        String user = getUserId(purchase);

        Product2 p = addReceipt(token, sku, dt, consumed, "", user);

        if (!consumed && !purchase.i()) {
            // consume the purchase
            fulfillPurchase(token);
            if (AdIdentity.testMode && p != null) {
                // prefix the order id of test receipts with the current time
                if (p.sku.contains("android.test.")) {
                    // Example: order id "abc" becomes "<millis>-abc", where millis is the current
                    // epoch time.
                    p.orderId = (new Date()).getTime() + "-" + p.orderId;
                }
            }
        }
    }

    /**
     * No user query is made; initialisation is reported as complete at once.
     */
    @Override
    protected boolean requestUserData(boolean ignoreTime) {
        onInitialised(true);
        return true;
    }

    /**
     * Always declines; this store launches purchases in startPurchase instead.
     */
    @Override
    protected boolean makePurchase(String sku) {
        return false;
    }
}
