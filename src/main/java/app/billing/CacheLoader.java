package app.billing;

import android.content.Context;

/**
 * The product catalogue carried by the advert config ("I:S:" rules, STORE##TYPE!SKU##networks):
 * each entry for this network adds the sku to the named store, so the store can ask for its details.
 */
class CacheLoader {
    private static int added = 0;

    /** The stores must exist before entries can reach them. */
    static void loadCache(Context context) {
        BillingFacade.initialise(context);
        added = 0;
    }

    static void addCacheEntry(String data, String network) {
        if (BillingFacade.applyGrant(data, network)) {
            added++;
        }
    }

    /** New entries after billing started: load the products once if that has not happened yet. */
    static void saveCache(Context context) {
        BillingFacade.log("catalogue entries " + added);
        if (added > 0 && BillingFacade.isInitialised()) {
            BillingFacade.loadProductsAsync(context, null, false);
        }
    }
}
