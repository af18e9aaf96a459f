/*
 * Holds the store-independent side of billing: a sku catalogue and a receipt list (both Product2
 * records), the user id that owns them, and a five-slot table of pending callbacks. Public entry
 * points (initialise, loadAll, refreshReceipts, purchaseSku) queue callbacks, then run work on the
 * UI thread through abstract request methods that a concrete store implements. The store's
 * asynchronous replies return through validateSku, addReceipt, updateUser and the on...Finished
 * hooks, which sort, save and fire the queued callbacks. serializeReceipts and restoreReceipts
 * round-trip receipts to a string so entitlements and coin balance can be rebuilt.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import com.evvinia.lib.utility.TextCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

abstract class BillingStore {
    // general

    public final int storeId;
    public final String storeName;
    public final String logTag;
    /**
     * Returned by isEnabled unless BillingSettings.enabledOverride is set.
     */
    private final boolean defaultEnabled;
    /**
     * Set to true only in initialiseSync.
     */
    protected boolean registered;
    /**
     * True after a loadData whose three requests were all sent. While false, refreshReceipts
     * reroutes to loadAll and loadData asks for a full receipt reset.
     */
    protected boolean initialised;
    protected List<Product2> skus;
    protected List<Product2> receipts;
    /**
     * Empty until a store or device id arrives. updateUser never stores "z" here, and
     * serializeReceipts writes "z" where no id exists.
     */
    public String userId;

    /**
     * Entries without a category come first; otherwise the order is ascending by category, then
     * descending by description, e.g. descriptions "b" and "a" within one category sort as "b",
     * "a".
     */
    Comparator<Product2> skuComparator = new Comparator<Product2>() {
        @Override
        public int compare(final Product2 first, final Product2 second) {
            if (first.hasCategory() && !second.hasCategory()) {
                return 1;
            }
            if (second.hasCategory() && !first.hasCategory()) {
                return -1;
            }
            int value = first.category.compareTo(second.category);
            if (value == 0) {
                value = second.description.compareTo(first.description);
            }
            return value;
        }
    };

    /**
     * Each request returns true when the call was sent and its result comes back later through the
     * hooks. False makes loadData or refreshReceipts report failure at once.
     */
    abstract protected boolean requestUserData(boolean reset);

    abstract protected boolean requestProducts(boolean reset);

    abstract protected boolean requestReceipts(boolean reset);

    abstract protected boolean makePurchase(String sku);

    public void onResume() {
    }

    /**
     * Applied to a receipt's token (its owner id) in hasEntitlement and getCoinBalance; a subclass
     * returning false hides that receipt.
     */
    protected boolean isSkuValid(String sku) {
        return true;
    }

    // subclass

    protected BillingStore(final int id, final String name, final boolean defaultOn) {
        registered = false;
        initialised = false;
        receipts = new ArrayList<>();
        skus = new ArrayList<>();
        userId = "";

        storeId = id;
        storeName = name;
        defaultEnabled = defaultOn;
        // E.g. name "AA" gives "iap-aa:".
        logTag = "iap-" + storeName.toLowerCase() + ":";
    }

    protected void sortSkus() {
        Collections.sort(skus, skuComparator);
    }

    protected void sortReceipts() {
        Collections.sort(receipts, skuComparator);
    }

    protected void onSkuUpdatesFinished(final boolean success) {
        // No callback slot is used here; loadData's waiters are released by onReceiptsFinished or
        // by its own failure path.
        sortSkus();
        BillingFacade.log(logTag + " sku updates finished " + success);
    }

    protected void onReceiptsFinished(final boolean success) {
        // Receipts go to BillingFacade.saveReceipts only on success. The update pair fires, so the
        // refresh callback in updateFailSlot runs on failure, or on success when updateSlot is
        // empty.
        sortReceipts();
        BillingFacade.log(logTag + " receipts updates finished " + success);

        if (success) {
            BillingFacade.saveReceipts();
        }
        runCallbacks(success, updateSlot, updateFailSlot);
    }

    protected void onPurchaseFinished(final boolean success) {
        sortReceipts();
        BillingFacade.log(logTag + " purchase finished " + success);
        if (success) {
            BillingFacade.saveReceipts();
        }
        runCallbacks(success, purchaseSlot, purchaseFailSlot);
    }

    protected void onInitialised(final boolean success) {
        BillingFacade.log(logTag + " initialisation finished " + success);
        // initSlot is passed as both slots, so the single init callback runs whatever the outcome.
        runCallbacks(success, initSlot, initSlot);
    }

    protected void prepareContext(final Context context) {
    }

    protected abstract void registerListener(final Context context);

    // public

    public boolean isEnabled() {
        if (BillingSettings.enabledOverride) {
            return true;
        }
        return defaultEnabled;
    }

//
// store SKU
//

    public void assignDeviceUser(final String deviceId) {
        // A device id is only a fallback: it is ignored once a real user id (non-empty, not "z")
        // is present.
        if ((deviceId == null) || deviceId.isEmpty() || hasUserId()) {
            return;
        }
        updateUser(deviceId, "device");
    }

    public boolean updateSku(final String sku, final String type) {
        // Registers or recategorises a sku, upper-casing the type: ("gold", "c0050") stores
        // category "C0050". findSku matches case-insensitively, so the same sku in different case
        // updates the existing entry.
        if ((sku == null) || (type == null) || sku.isEmpty() || type.isEmpty()) {
            return false;
        }
        final String category = type.toUpperCase();
        final Product2 current = findSku(sku);

        if (current != null) {
            current.category = category;
            BillingFacade.log(logTag + " sku updated " + category + " , " + sku);
        } else {
            final Product2 product = new Product2();
            product.sku = sku;
            product.category = category;
            skus.add(product);
            BillingFacade.log(logTag + " sku added " + category + " , " + sku);
        }
        return true;
    }

    protected String getSkuType(final String sku) {
        // A stored non-empty category wins; otherwise Product2.categoryFor derives one from the
        // sku string.
        final Product2 product = findSku(sku);

        if (product != null) {
            final String existing = product.category;
            if ((existing != null) && !existing.isEmpty()) {
                return product.category;
            }
        }
        return Product2.categoryFor(sku);
    }

    public Product2 findSku(final String sku) {
        // Linear, case-insensitive search; null or empty input returns null without scanning.
        if ((sku == null) || sku.isEmpty()) {
            return null;
        }

        for (int index = 0; index < skus.size(); index++) {
            final Product2 product = skus.get(index);
            if (product.sku.equalsIgnoreCase(sku)) {
                return product;
            }
        }
        return null;
    }

//
// store receipt
//

    public void restoreReceipts(final String receiptCode) {
        // Parses serializeReceipts output. Records split on "$@R$", each is TextCodec-decoded and
        // split on "[!]" into sku, date, owner id and order id. Records with a wrong field count
        // or an empty field are skipped, and known order ids are not re-added. New receipts start
        // non-consumed, and applyUserId then stamps the current user on any still lacking an
        // owner.
        if ((receiptCode == null) || receiptCode.isEmpty()) {
            return;
        }
        // Pattern.quote is needed because "$" and "[!]" are regex syntax and would not split on
        // the literal separator otherwise.
        final String[] codes = receiptCode.split(Pattern.quote("$@R$"));

        for (int index = 0; index < codes.length; index++) {
            final String encodedData = codes[index];
            final String decodedData = TextCodec.decode(encodedData);
            final String[] tokens = decodedData.split(Pattern.quote("[!]"));

            if ((tokens.length != 4) || tokens[0].isEmpty() || tokens[1].isEmpty() || tokens[2].isEmpty()
                    || tokens[3].isEmpty()) {
                continue;
            }
            final Product2 duplicate = findReceipt(tokens[3]);
            if (duplicate == null) {
                BillingFacade.log(logTag + " restore receipt " + decodedData);
                addReceipt(tokens[3], tokens[0], tokens[1], false, "", tokens[2]);
            } else {
                BillingFacade.log(logTag + " receipt already restored " + decodedData);
            }
        }
        applyUserId();
    }

    public String serializeReceipts() {
        // Consumed receipts and those without an order id are left out, so cancelled or failed
        // purchases are not kept. An ownerless receipt is given the current userId as a side
        // effect. Example: sku "gold", description "d", order "o1", no user id gives
        // "gold[!]d[!]z[!]o1" plus "$@R$"; on restore, addReceipt will not take "z" as an owner.
        final StringBuilder builder = new StringBuilder();

        for (int index = 0; index < receipts.size(); index++) {
            final Product2 receipt = receipts.get(index);
            if (receipt.consumed) {
                continue;
            }
            if (receipt.token.isEmpty()) {
                receipt.token = userId;
            }
            if (receipt.orderId.isEmpty()) {
                continue;
            }
            String actualId = receipt.token;
            if (actualId.isEmpty()) {
                actualId = userId;
            }
            if (actualId.isEmpty()) {
                actualId = "z";
            }
            builder.append(TextCodec.encode(receipt.sku + "[!]" + receipt.description + "[!]" + actualId + "[!]" + receipt.orderId));
            builder.append("$@R$");
        }
        return builder.toString();
    }

    public Product2 findReceipt(final String orderId) {
        // Exact, case-sensitive order id match, unlike findSku.
        if ((orderId == null) || orderId.isEmpty()) {
            return null;
        }

        for (int index = 0; index < receipts.size(); index++) {
            final Product2 receipt = receipts.get(index);
            if (receipt.orderId.equals(orderId)) {
                return receipt;
            }
        }
        return null;
    }

    public boolean hasSku(final String category) {

        // Checks the catalogue, not purchases: true if an enabled sku has this category, or, for
        // "C####", if any enabled sku is a cloud plan per Product2.isCloudPlan.
        for (int index = 0; index < skus.size(); index++) {
            final Product2 product = skus.get(index);
            if (product.consumed) {
                continue;
            }
            if (product.category.equals(category)) {
                return true;
            }
            if (category.equals("C####") && product.isCloudPlan()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEntitlement(final String category) {

        // Same test as hasSku but over owned receipts, skipping consumed ones and those whose
        // token isSkuValid rejects.
        for (int index = 0; index < receipts.size(); index++) {
            final Product2 receipt = receipts.get(index);
            if (receipt.consumed) {
                continue;
            }
            if (!isSkuValid(receipt.token)) {
                continue;
            }
            if (receipt.category.equals(category)) {
                return true;
            }
            if (category.equals("C####") && receipt.isCloudPlan()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPromoMode() {
        return hasEntitlement(PROMODE);
    }

    public boolean hasAdverts() {
        return hasEntitlement("ADVERTS");
    }

    public int getCoinBalance() {
        // Adds a fixed amount for each receipt whose category names a coin pack; e.g. one "C0100"
        // and two "C0050" receipts give 200. Other categories, consumed receipts and rejected
        // receipts add nothing.
        int coinBalance = 0;

        for (int index = 0; index < receipts.size(); index++) {
            final Product2 receipt = receipts.get(index);
            if (receipt.consumed) {
                continue;
            }
            if (!isSkuValid(receipt.token)) {
                continue;
            }
            if (receipt.category.equals("C0050")) {
                coinBalance += 50;
            }
            if (receipt.category.equals("C0100")) {
                coinBalance += 100;
            }
            if (receipt.category.equals("C0200")) {
                coinBalance += 200;
            }
            if (receipt.category.equals("C0250")) {
                coinBalance += 250;
            }
            if (receipt.category.equals("C0500")) {
                coinBalance += 500;
            }
            if (receipt.category.equals("C0750")) {
                coinBalance += 750;
            }
            if (receipt.category.equals("C1000")) {
                coinBalance += 1000;
            }
            if (receipt.category.equals("C1500")) {
                coinBalance += 1500;
            }
            if (receipt.category.equals("C2000")) {
                coinBalance += 2000;
            }
            if (receipt.category.equals("C2500")) {
                coinBalance += 2500;
            }
            if (receipt.category.equals("C5000")) {
                coinBalance += 5000;
            }
        }
        return coinBalance;
    }

//
// interact
//

    private void applyUserId() {
        // Fills the owner only where none is set, so restored receipts keep the id they came with.
        // Does nothing while userId is empty.
        if (userId.isEmpty()) {
            return;
        }
        for (int index = 0; index < receipts.size(); index++) {
            final Product2 receipt = receipts.get(index);
            if (!receipt.token.isEmpty()) {
                continue;
            }
            receipt.token = userId;
        }
    }

//
// IAP activity
//

    private void queueCallbacks(final Runnable initialisationSuccess, final Runnable initialisationFail,
                                final Runnable updateFail, final Runnable purchaseSuccess, final Runnable purchaseFail) {

        // The first two slots are kept when already filled, so the earliest waiter wins; the last
        // three are overwritten by each new call. The second argument lands in updateSlot, which
        // onReceiptsFinished and loadData's failure path fire.
        synchronized (runnableLock) {
            if ((initialisationSuccess != null) && (callbacks[initSlot] == null)) {
                callbacks[initSlot] = initialisationSuccess;
            }
            if ((initialisationFail != null) && (callbacks[updateSlot] == null)) {
                callbacks[updateSlot] = initialisationFail;
            }
            if (updateFail != null) {
                callbacks[updateFailSlot] = updateFail;
            }
            if (purchaseSuccess != null) {
                callbacks[purchaseSlot] = purchaseSuccess;
            }
            if (purchaseFail != null) {
                callbacks[purchaseFailSlot] = purchaseFail;
            }
        }
    }

    private void runCallbacks(final boolean success, final int goodSlot, final int badSlot) {
        Runnable onSuccess;
        Runnable onFail;

        // Both slots are read and cleared under the lock, so each queued Runnable fires at most
        // once. If the matching callback is missing, the other runs instead: success with only a
        // fail callback still runs it.
        synchronized (runnableLock) {
            onSuccess = callbacks[goodSlot];
            onFail = callbacks[badSlot];
            callbacks[goodSlot] = null;
            callbacks[badSlot] = null;
        }
        if (success) {
            BillingFacade.runCallback((onSuccess != null) ? onSuccess : onFail);
        } else {
            BillingFacade.runCallback((onFail != null) ? onFail : onSuccess);
        }
    }

    private void runOnUiThread2(final Context context, final Runnable runnable) {
        // With an Activity the work goes to its UI thread; any other Context, or null, runs it on
        // the calling thread.
        if ((context != null) && (context instanceof Activity)) {
            final Activity activity = (Activity) context;

            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    public synchronized void loadAll(final Context context, final Runnable whenInitialised, final boolean reset) {
        // The callback goes into updateSlot, so it fires when receipts finish loading or when
        // loadData fails.
        prepareContext(context);
        queueCallbacks(null, whenInitialised, null, null, null);
        BillingFacade.log(logTag + " load all " + reset);
        runOnUiThread2(context, new Runnable() {
            @Override
            public void run() {
                loadData(context, reset);
            }
        });
    }


    public synchronized void initialise(final Context context, final Runnable whenInitSuccess, final Runnable whenInitFail) {
        // Once registered this returns without queueing, so callbacks passed then never run;
        // otherwise it registers and loads with a full reset.
        prepareContext(context);

        if (registered) {
            return;
        }
        queueCallbacks(whenInitSuccess, whenInitFail, null, null, null);
        runOnUiThread2(context, new Runnable() {
            @Override
            public void run() {
                initialiseSync(context);
                loadData(context, true);
            }
        });
    }

    public synchronized void purchaseSku(final Context context, final String sku, final Runnable whenPurchaseSuccess, final Runnable whenPurchaseFail) {
        // Callbacks are queued before validation, so an empty sku still reports through the fail
        // path. A purchase that cannot be sent is reported at once; otherwise onPurchaseFinished
        // runs from the store's reply.
        prepareContext(context);
        queueCallbacks(null, null, null, whenPurchaseSuccess, whenPurchaseFail);
        BillingFacade.log(logTag + " make purchase " + sku);

        if ((sku == null) || sku.isEmpty()) {
            onPurchaseFinished(false);
            return;
        }

        runOnUiThread2(context, new Runnable() {
            public void run() {
                if (!startPurchase(context, sku)) {
                    onPurchaseFinished(false);
                }
            }
        });
    }

    public synchronized void refreshReceipts(final Context context, final Runnable whenRefreshSuccess, final boolean reset) {
        // Before a full load has succeeded, this becomes a loadAll. The callback sits in
        // updateFailSlot, and if the request cannot be sent that slot is fired alone as failure.
        if (!initialised) {
            loadAll(context, whenRefreshSuccess, reset);
            return;
        }
        prepareContext(context);
        queueCallbacks(null, null, whenRefreshSuccess, null, null);
        BillingFacade.log(logTag + " refresh receipts " + reset);
        runOnUiThread2(context, new Runnable() {
            @Override
            public void run() {
                if (!requestReceipts(reset)) {
                    runCallbacks(false, updateFailSlot, updateFailSlot);
                }
            }
        });
    }

//
// internal
//

    protected boolean hasUserId() {
        // "z" counts as no user, matching the placeholder serializeReceipts writes.
        return ((userId != null) && !userId.isEmpty() && !userId.equalsIgnoreCase("z"));
    }

    private synchronized boolean initialiseSync(final Context context) {
        // registered is set even if registerListener caught an exception. initialised is reset so
        // the following loadData asks for a full receipt reset, and saved receipts are then
        // requested through BillingFacade.
        try {
            if (registered) {
                return false;
            }
            if (context == null) {
                throw new Exception("not called with context");
            }
            prepareContext(context);
            registerListener(context);
            registered = true;
            initialised = false;

            BillingFacade.restoreReceipts();
            return true;
        } catch (Exception ex) {
            BillingFacade.log(logTag + " create (sync) failed: " + ex.getMessage());
            return false;
        }
    }

    private synchronized void loadData(final Context context, final boolean reset) {
        // All three requests are attempted even after one fails, and initialised becomes true only
        // if all were sent. On failure the update slot fires at once; on success the callbacks
        // wait for the store's replies.
        boolean success = true;

        prepareContext(context);

        if (!registered) {
            success = initialiseSync(context);
        }
        if (success) {
            if (!requestUserData(reset)) {
                success = false;
            }
            if (!requestProducts(reset)) {
                success = false;
            }
            if (!requestReceipts(reset || !initialised)) {
                success = false;
            }
            initialised = success;
        }
        if (!success) {
            runCallbacks(false, updateSlot, updateSlot);
        }
    }

    protected boolean startPurchase(final Context context, final String sku) {
        // Overridable step between purchaseSku and makePurchase.
        return makePurchase(sku);
    }

    protected synchronized boolean markReceiptFailed(final String orderId, final String reason) {
        // Marking it consumed removes it from entitlements, coin balance and serialization. The
        // reason text is kept in currency.
        if ((orderId == null) || orderId.isEmpty()) {
            return false;
        }
        final Product2 current = findReceipt(orderId);
        if (current == null) {
            return false;
        }
        current.consumed = true;
        current.currency = reason;
        BillingFacade.log(logTag + " purchase failed " + current.category + " , " + current.sku + " , " + current.extraInfo + " , " + current.title);
        return true;
    }

    protected synchronized void disableSku(final String value) {
        // Consumed means disabled here: hasSku skips the sku until validateSku clears the flag.
        final Product2 current = findSku(value);
        if (current != null) {
            BillingFacade.log(logTag + " disabled sku " + value);
            current.consumed = true;
        }
    }

    protected synchronized void validateSku(final String sku, final String item, final String description, final String price,
                                            final String image, final Object more) {
        // Creates the sku if unknown, with its category from getSkuType, and always re-enables it.
        // Null arguments leave fields unchanged, and description goes to priceText, price to
        // extraInfo and image to region. Parenthesised parts are stripped from the title, e.g.
        // "Gold Pack (My App)" becomes "Gold Pack".
        if ((sku == null) || sku.isEmpty()) {
            return;
        }
        Product2 current = findSku(sku);

        if (current == null) {
            current = new Product2();
            current.sku = sku;
            current.category = getSkuType(sku);
            skus.add(current);
        }
        if (item != null) {
            current.title = item.replaceAll("[(][^)]*[)]", "").trim();
        }
        if (description != null) {
            current.priceText = description;
        }
        if (price != null) {
            current.extraInfo = price;
        }
        if (image != null) {
            current.region = image;
        }
        if (more != null) {
            current.source = more;
        }
        current.consumed = false;

        BillingFacade.log(logTag + " validated sku " + current.category + " , " + sku + " , " + price + " , " + item);
        return;
    }

    protected synchronized void updateUser(final String actualId, final String actualType) {
        // Empty ids and "z" never replace userId, so an empty reply does not clear a known user.
        if ((actualId != null) && !actualId.isEmpty() && !actualId.equalsIgnoreCase("z")) {
            userId = actualId;
        }
        if (actualType == null) {
            actualType.isEmpty();
        }
        applyUserId();
        BillingFacade.log(logTag + " user info " + actualId + "/" + actualType);
    }

    protected synchronized Product2 addReceipt(final String orderId, final String skuValue, final String dateInfo, final boolean consumed,
                                               final String dateInfo2, final String receiptUserId) {
        // Updates or inserts by order id. The owner is set once and never to "z", falling back to
        // userId when none is given; description keeps the first date seen, defaulting to now.
        // consumed and the cancel text in currency are overwritten on every call, so a later
        // update can cancel or revive a receipt before it is merged with the sku list.
        if ((skuValue == null) || skuValue.isEmpty() || (orderId == null) || orderId.isEmpty()) {
            return null;
        }
        String actualId = receiptUserId;
        String status = "updated";

        if ((actualId == null) || actualId.isEmpty()) {
            actualId = userId;
        }
        String actualDate = dateInfo;
        if ((actualDate == null) || actualDate.isEmpty()) {
            actualDate = AdManager.formatDate(new Date());
        }

        Product2 current = findReceipt(orderId);
        if (current == null) {
            current = new Product2();
            current.orderId = orderId;
            current.sku = skuValue;
            current.category = getSkuType(skuValue);
            receipts.add(current);
            status = "added";
        }
        if (current.token.isEmpty() && (actualId != null) && !actualId.isEmpty() && !actualId.equalsIgnoreCase("z")) {
            current.token = actualId;
        }
        if (current.description.isEmpty()) {
            current.description = actualDate;
        }
        current.consumed = consumed;
        current.currency = dateInfo2;
        current.mergeFrom(skus);

        BillingFacade.log(logTag + " " + status + " receipt " + current.category + " , " + (consumed ? "cancelled" : "valid") + " , " + skuValue + " , " + actualDate + " , " + current.orderId + " , " + current.extraInfo + " , " + current.title + "," + current.token);
        // Cleared on every add or update, even when no field changed.
        BillingFacade.receiptsSaved = false;
        return current;
    }

    /**
     * Static, so all store instances share one lock for their callback tables.
     */
    protected final static Object runnableLock = new Object();

    private final static String PROMODE = "PROMODE";
    /**
     * Fixed indices into callbacks: initSlot and updateSlot keep the first callback queued, the
     * others the latest.
     */
    private int initSlot, updateSlot, updateFailSlot, purchaseSlot, purchaseFailSlot;
    private Runnable[] callbacks;

    {
        // Instance initializer, run before the constructor body, so the callback table exists
        // before any store code uses it.
        registered = false;
        initialised = false;
        initSlot = 0;
        updateSlot = 1;
        updateFailSlot = 2;
        purchaseSlot = 3;
        purchaseFailSlot = 4;
        callbacks = new Runnable[5];
        userId = "";
    }

}
