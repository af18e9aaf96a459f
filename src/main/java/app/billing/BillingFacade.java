/*
 * Static entry point that picks one billing store and forwards queries, purchases and receipt
 * persistence to it. The first call to initialiseAndSetup builds the store list once and selects
 * the enabled store whose storeId equals AdIdentity.mode. That call can come from setup,
 * loadProductsAsync, refreshProducts or purchaseAsync. Three flags gate the other methods:
 * initialised after selection, active when a store was found, and fullLoaded once a full load has
 * started. Until those flags hold, most readers return 0, false, "" or an empty list. Store work
 * runs on new threads and reports back through Runnable callbacks.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingFacade {
    /**
     * Filled once by initialise; list order decides which store findStore and findActiveStore
     * return when several match.
     */
    private static ArrayList<BillingStore> helpers = new ArrayList<>();
    public static boolean registered = false;
    public static boolean ready = false;
    static boolean receiptsSaved = false;

    private static boolean initialised = false;
    private static boolean fullLoaded = false;
    private static boolean active = false;
    private static BillingStore currentStore = null;
    private static SharedPreferences preferences = null;

    /**
     * Case-insensitive match on storeName; the first match in list order wins, and null means none
     * matched.
     */
    private static BillingStore findStore(String storeName) {
        for (int n = 0; n < helpers.size(); n++) {
            BillingStore store = helpers.get(n);
            if (store.storeName.equalsIgnoreCase(storeName)) {
                return store;
            }
        }

        return null;
    }

    public static int checkFeature(int featureId) {
        if (!initialised) return 0;
        if (!active) return 0;
        if (!fullLoaded) return 0;

        return checkFeatureState(featureId);
    }

    /**
     * Checks only active, so it can serialize before a full load has started; returns "" when no
     * store is active.
     */
    public static String serializeReceipts() {
        if (!active) return "";
        return currentStore.serializeReceipts();
    }

    /**
     * Returns a new list holding the store's receipts, so callers can add or remove entries
     * without changing the store's own list.
     */
    public static List<Product2> getReceipts() {
        ArrayList<Product2> result = new ArrayList<Product2>();
        if (!initialised) return result;
        if (!active) return result;
        if (!fullLoaded) return result;
        result.addAll(currentStore.receipts);
        return result;
    }

    /**
     * Until a full load has started, this defers entirely to loadProductsAsync, so the first
     * refresh performs the full load instead of a receipt refresh.
     */
    public static void refreshProducts(final Context context, final Runnable callback, final boolean asyncLoad) {
        if (!fullLoaded) {
            loadProductsAsync(context, callback, asyncLoad);
            return;
        }
        if (!initialised) {
            // Context context, boolean load, Runnable success, Runnable failure
            initialiseAndSetup(context,false,null,null);
        }

        if (!active) {
            runCallback(callback);
            return;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                currentStore.refreshReceipts(context, callback, asyncLoad);
            }
        }).start();
    }

    public static String getStoreId() {
        if (!active) return "";
        return currentStore.userId;
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setup(Context context) {
        loadProductsAsync(context, null, true);
    }

    /**
     * Reads the string that saveReceipts writes under the same key; when nothing was saved, the
     * store receives an empty string.
     */
    public static void restoreReceipts() {
        if (!active) return;
        if (preferences == null) return;
        log("restore pref iap receipts");
        String savedReceipts = preferences.getString("pref_i_p_s_v", "");
        restoreReceiptsFrom(savedReceipts);
    }

    public static void restoreReceiptsFrom(String savedReceipts) {
        if (!active) return;
        currentStore.restoreReceipts(savedReceipts);
        log("restored saved iap receipts");
    }

    /**
     * Asks the store's hasSku, while this class's own hasSku asks the store's hasEntitlement.
     */
    public static boolean isPurchased(String identifier) {
        if (!initialised) return false;
        if (!active) return false;
        if (!fullLoaded) return false;

        return currentStore.hasSku(identifier);
    }

    public static boolean hasSku(String identifier) {
        if (!initialised) return false;
        if (!active) return false;
        if (!fullLoaded) return false;

        return currentStore.hasEntitlement(identifier);
    }

    /**
     * An uninitialised facade is initialised with load=true, so the store's initialise runs on
     * this thread before the purchase thread starts; with no active store, only failure runs.
     */
    public static void purchaseAsync(final Context context, final String sku, final Runnable success, final Runnable failure) {
        if (!initialised) {
            initialiseAndSetup(context,true,null,null);
        }

        if (!active) {
            runCallback(failure);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                currentStore.purchaseSku(context, sku, success, failure);
            }
        }).start();

    }

    /**
     * On first use, callback doubles as the failure handler of initialisation. fullLoaded is set
     * before loadAll starts on its thread, so the gated readers may see partial data until the
     * store finishes. A repeat call with asyncLoad false only runs the callback; with true, it
     * starts another loadAll.
     */
    public static void loadProductsAsync(final Context context, final Runnable callback, final boolean asyncLoad) {
        if (!initialised) {
            initialiseAndSetup(context,true,null,callback);
        }

        if (!active) {
            runCallback(callback);
            return;
        }

        log ("iap helper - load all " + asyncLoad);
        if (fullLoaded && !asyncLoad) {
            runCallback(callback);
            return;
        }

        fullLoaded = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                currentStore.loadAll(context, callback, true);
            }
        }).start();
    }

    public static List<Product2> getProducts() {
        ArrayList<Product2> result = new ArrayList<Product2>();
        if (!initialised) return result;
        if (!active) return result;
        if (!fullLoaded) return result;
        result.addAll(currentStore.skus);
        return result;
    }

    /**
     * Feature 1 gives 1 or 0 for promo mode, 2 gives the coin balance itself, and 3 gives 1 or 0
     * for adverts; any other id gives 0.
     */
    private static int checkFeatureState(int featureId) {
        if (!initialised) return 0;
        if (!active) return 0;
        if (!fullLoaded) return 0;

        if (featureId == 1) {
            return currentStore.hasPromoMode() ? 1 : 0;
        } else if (featureId == 2) {
            return currentStore.getCoinBalance();
        } else if (featureId == 3) {
            return currentStore.hasAdverts() ? 1 : 0;
        }

        return 0;
    }

    /**
     * Synchronized so that concurrent first calls select a store only once. Returns true whenever
     * already initialised, even with no active store; otherwise it returns whether a store was
     * found. With load false, the store's initialise runs on a new thread; with load true, it runs
     * before this returns. Either way, the store receives the application context.
     */
    public static synchronized boolean initialiseAndSetup(Context context, boolean load, final Runnable success, final Runnable failure) {
        if (!initialised) {
            active = false;
            fullLoaded = false;
            currentStore = null;

            initialise(context);
            log("iap initialising");

            currentStore = findActiveStore();
            active = (currentStore != null);
            initialised = true;

            final Context c = context.getApplicationContext();

            if (!load) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            currentStore.initialise(c, success,failure);
                        }
                    }
                }).start();
            } else {
                if (active) {
                    currentStore.initialise(c, success,failure);
                }
            }
        } else return true;

        return active;
    }

    /**
     * Test mode enables logging through registered and forces mode 3, so findActiveStore then
     * looks for a store whose storeId is 3. Preferences are reloaded on every call.
     */
    public static synchronized void initialise(Context context) {
        AdIdentity.setup(context);

        if (AdIdentity.testMode) {
            registered = true;
            AdIdentity.mode = 3;
        }

        if (helpers.size() == 0) {
            helpers.add(new BillingManager());
            helpers.add(new AmazonBillingStore());
            helpers.add(new GooglePlayHelper());
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static BillingStore findActiveStore() {
        for (int n = 0; n < helpers.size(); n++) {
            BillingStore store = helpers.get(n);
            if ((store.storeId == AdIdentity.mode) && store.isEnabled()) {
                return store;
            }
        }

        return null;
    }

    /**
     * Forwards to the store's onResume when a store is active.
     */
    public static void disposeStore() {
        if (!active) return;
        currentStore.onResume();
    }

    /**
     * commit writes synchronously, so the value is stored when this returns; receiptsSaved stays
     * true afterwards.
     */
    public static void saveReceipts() {
        if (!active) return;
        if (preferences == null) return;
        String savedReceipts = currentStore.serializeReceipts();

        // save
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_i_p_s_v", savedReceipts);
        editor.commit();
        receiptsSaved = true;

        log("updated pref iap receipts " + savedReceipts);
    }

    /**
     * Silent unless registered is true, which this class sets only in test mode.
     */
    public static void log(String note) {
        if (registered) {
            Log.d("iap", note);
        }
    }

    public static void consumeReceipt(String orderId) {
        if (!active) return;
        currentStore.assignDeviceUser(orderId);
    }

    /**
     * Null is skipped. An Exception from the callback is logged and dropped so that it cannot end
     * the calling thread; Errors still propagate.
     */
    static void runCallback(Runnable callback) {
        if (callback != null) {
            try {
                callback.run();
            } catch (Exception e) {
                log("iap callback error:" + e.getMessage());
            }
        }
    }

    /**
     * Needs at least three non-empty "##" fields: a store name, a "!"-joined pair, and a comma
     * list of ids. Example: data "GG##t1!o9##abc,def" with storeName "abc" finds store "GG" and
     * calls updateSku("o9", "t1"). Any extra fields are ignored.
     */
    static boolean applyGrant(String data, String storeName) {
        String[] parts = data.split("##");
        if (parts.length < 3) return false;
        if (parts[0].length() == 0) return false;
        if (parts[1].length() == 0) return false;
        if (parts[2].length() == 0) return false;

        return applyGrantForStore(parts[2], parts[1], parts[0], storeName);
    }

    private static boolean applyGrantForStore(
            String accountIds, String orderId, String token, String identifier) {

        // Wrapping both sides in commas makes only whole entries match: "ab" fails against
        // ",abc,def," while "abc" matches, and an entry "*" matches any identifier.
        String sourceList = "," + accountIds.toLowerCase() + ",";
        String matchList = "," + identifier.toLowerCase() + ",";
        if (sourceList.contains(matchList) || sourceList.contains(",*,") || sourceList.equalsIgnoreCase(",,")) {
            BillingStore store = findStore(token);
            if (store == null) {
                return false;
            }

            // Only the first two "!" parts are used, and fewer than two rejects the grant.
            String[] tiers = orderId.split("!");
            if (tiers.length < 2) return false;
            orderId = tiers[1];
            token = tiers[0];

            store.updateSku(orderId, token);

            return true;
        }

        return false;
    }
}
