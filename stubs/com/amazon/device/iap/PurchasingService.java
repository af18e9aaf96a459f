// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// Nothing is paid here: product data lists the skus asked for (title = sku, no price), a purchase is declined
// (FAILED, with a cancelled receipt), and the only receipts are those a test grants with grantForTest.
// Answers come on the main thread to the registered listener.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, Receipt> granted = new LinkedHashMap<>();
    private static final UserData user = new UserDataBuilder().setUserId("local").setMarketplace("").build();
    private static PurchasingListener listener;
    private static int requests;

    private PurchasingService() {
    }

    /** For tests only: the store reports sku as bought (receipt id "test-" + sku). */
    public static synchronized void grantForTest(String sku) {
        granted.put(sku, new Receipt("test-" + sku, sku, new Date(), null));
    }

    /** For tests only: drops every grant. */
    public static synchronized void revokeTestGrants() {
        granted.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        final UserDataResponse response = new UserDataResponseBuilder().setRequestId(nextId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build();
        main.post(() -> listener.onUserDataResponse(response));
    }

    public static void getProductData(Set<String> skus) {
        final Map<String, Product> products = new LinkedHashMap<>();
        for (String sku : skus) {
            // Every sku asked for comes back as a product, so the unavailable set is always empty;
            // the SDK lists unknown skus there.
            products.put(sku, new Product(sku, sku, "", "n/a", ""));
        }
        final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                products, new HashSet<String>());
        main.post(() -> listener.onProductDataResponse(response));
    }

    /**
     * reset is ignored here and every grant comes back on each call; the SDK, with reset false,
     * returns only receipts since the last call.
     */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, new ArrayList<>(granted.values()));
        main.post(() -> listener.onPurchaseUpdatesResponse(response));
    }

    public static synchronized void purchase(String sku) {
        Receipt owned = granted.get(sku);
        final PurchaseResponse response = owned != null
                ? new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, user, owned)
                : new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, user,
                        new Receipt(nextId(), sku, new Date(), new Date()));
        main.post(() -> listener.onPurchaseResponse(response));
    }

    /**
     * Does nothing here; the SDK passes the fulfillment result to the store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static synchronized String nextId() {
        return "request-" + (++requests);
    }
}
