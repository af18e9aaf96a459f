/*
 * Connects the shared billing logic to the Amazon in-app purchasing service. Each request method
 * sends an asynchronous PurchasingService call, and the nested observer later receives the
 * matching response and feeds it into the base class's sku and receipt lists. The observer is
 * created once in the constructor and handed to registerListener, so all responses arrive at that
 * one object. Each handler ends in a base completion hook (onSkuUpdatesFinished, onInitialised,
 * onReceiptsFinished, onPurchaseFinished), and those hooks release the queued callbacks.
 */
package app.billing;

import android.content.Context;
import android.support.v4.util.ArraySet;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

class AmazonBillingStore extends BillingStore {
    /**
     * Single listener instance, created in the constructor and registered with the service in
     * registerListener.
     */
    PurchasingObserver observer;

    // internal classes

    public class PurchasingObserver implements PurchasingListener {

        /**
         * Reply to requestProducts: every returned product is merged into the sku list through
         * validateSku, which also re-enables it, and every sku reported unavailable is marked
         * consumed by disableSku. Any status other than SUCCESSFUL falls through the switch and
         * reports failure; the sku list is still re-sorted by the hook.
         */
        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            BillingFacade.log(logTag + " sku products response " + status.toString());
            boolean success = false;

            switch (status) {
                case SUCCESSFUL:
                    final Map<String, Product> products = response.getProductData();
                    final Set<String> keys = products.keySet();
                    BillingFacade.log(logTag + " sku products skus * " + keys.size());
                    for (final String key : keys) {
                        final Product product = products.get(key);
                        // No extra object exists for this store, so the last argument is null and
                        // validateSku leaves the existing source field untouched.
                        validateSku(product.getSku(), product.getTitle(), product.getDescription(),
                                product.getPrice(), product.getSmallIconUrl(), null);
                    }
                    final Set<String> values = response.getUnavailableSkus();
                    BillingFacade.log(logTag + " sku products unavailable * " + values.size());
                    for (final String value : values) {
                        disableSku(value);
                    }
                    success = true;
                    break;
            }
            onSkuUpdatesFinished(success);
        }

        /**
         * Reply to requestUserData: on success the id becomes userId and is stamped onto receipts
         * lacking an owner. Then onInitialised fires the init callback with the outcome; any
         * status but SUCCESSFUL counts as false.
         */
        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            BillingFacade.log(logTag + " user info response " + status.toString());
            boolean success = false;

            switch (status) {
                case SUCCESSFUL:
                    updateUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                    success = true;
                    break;
                case FAILED:
                    break;
            }
            onInitialised(success);
        }

        /**
         * Reply to requestReceipts. Results arrive in pages: when hasMore() is set, another
         * request is sent with reset false so the service continues after this page, and this
         * handler returns without finishing, so the completion hook runs only on the final page.
         * If that follow-up cannot be sent, the receipts recorded so far still count and the
         * refresh reports success.
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            BillingFacade.log(logTag + " receipts response " + status.toString());
            boolean success = false;

            switch (status) {
                case SUCCESSFUL:
                    updateUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                    final List<Receipt> receipts = response.getReceipts();
                    BillingFacade.log(logTag + " receipts * " + receipts.size());
                    for (final Receipt receipt : receipts) {
                        recordReceipt(receipt);
                    }
                    if (response.hasMore()) {
                        BillingFacade.log(logTag + " more receipts");
                        if (requestReceipts(false)) {
                            return;
                        }
                    }
                    success = true;
                    break;
                case FAILED:
                    break;
            }
            onReceiptsFinished(success);
        }

        /**
         * Reply to makePurchase. On SUCCESSFUL the receipt is recorded and reported as fulfilled,
         * and success means only that the fulfillment call was sent. ALREADY_PURCHASED records the
         * receipt and counts as success whatever fulfillment returns, restoring the entitlement
         * locally. INVALID_SKU disables the sku so hasSku stops offering it.
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            final Receipt receipt = response.getReceipt();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            BillingFacade.log(logTag + " make purchase response " + status.toString());
            boolean success = false;

            switch (status) {
                case SUCCESSFUL:
                    updateUser(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                    recordReceipt(receipt);
                    success = fulfillReceipt(receipt.getReceiptId());
                    break;
                case NOT_SUPPORTED:
                case FAILED:
                    // markReceiptFailed changes only a receipt already in the list; for an order
                    // id it has never seen, it does nothing.
                    cancelReceipt(receipt);
                    break;
                case INVALID_SKU:
                    disableSku(receipt.getSku());
                    break;
                case ALREADY_PURCHASED:
                    recordReceipt(receipt);
                    fulfillReceipt(receipt.getReceiptId());
                    success = true;
                    break;

            }
            onPurchaseFinished(success);
        }
    }

    // constructors & lifecycle

    public AmazonBillingStore() {
        // Store id 1, name "AA" (log tag "iap-aa:"), enabled by default.
        super(1, "AA", true);
        observer = new PurchasingObserver();
    }

    // implement superclass

    @Override
    protected void registerListener(final Context context) {
        // initialiseSync calls this and sets registered afterwards. Exceptions are only logged, so
        // the store is still marked registered when this throws inside.
        try {
            if (registered) {
                return;
            }
            PurchasingService.registerListener(context, observer);
            // Cleared so the next loadData asks for a full receipt reset, because it passes reset
            // || !initialised.
            initialised = false;

            BillingFacade.log(logTag + " created 2.0.76.4 " + PurchasingService.IS_SANDBOX_MODE);
        } catch (Exception ex) {
            BillingFacade.log(logTag + " create failed: " + ex.getMessage());
        }
    }

    /**
     * Returns true once getUserData is queued; the answer arrives in onUserDataResponse. While
     * userId is empty and forced is false, nothing is sent and false is returned, which makes
     * loadData report failure.
     */
    @Override
    protected boolean requestUserData(final boolean forced) {
        try {
            if (!registered) {
                throw new Exception("not registered");
            }
            BillingFacade.log(logTag + " calling user info");
            if (userId.isEmpty() && !forced) {
                return false;
            }
            PurchasingService.getUserData();
            return true;
        } catch (Exception ex) {
            BillingFacade.log(logTag + " get user data call error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Asks for details of every distinct known sku. With an empty sku list there is nothing to
     * query, so it returns false.
     */
    @Override
    protected boolean requestProducts(final boolean forced) {
        try {
            if (!registered) {
                throw new Exception("not registered");
            }
            final Set<String> skuValues = collectSkus();
            if (!skuValues.isEmpty()) {
                BillingFacade.log(logTag + " calling get skus");
                PurchasingService.getProductData(skuValues);
                return true;
            } else {
                BillingFacade.log(logTag + " no skus present to get products");
            }
        } catch (Exception ex) {
            BillingFacade.log(logTag + " get skus call error: " + ex.getMessage());
        }
        return false;
    }

    /**
     * With reset true the service returns the whole purchase history. With false it continues from
     * the last response, which is how onPurchaseUpdatesResponse pages through results.
     */
    @Override
    protected boolean requestReceipts(final boolean reset) {
        try {
            if (!registered) {
                throw new Exception("not registered");
            }
            BillingFacade.log(logTag + " calling get receipts" + (reset ? " forced" : ""));
            PurchasingService.getPurchaseUpdates(reset);
            return true;
        } catch (Exception ex) {
            BillingFacade.log(logTag + " get receipts call error: " + ex.getMessage());
        }
        return false;
    }

    @Override
    protected boolean makePurchase(final String sku) {
        try {
            if (!registered) {
                throw new Exception("not registered");
            }
            // Only skus added through updateSku or validateSku can be bought; a disabled
            // (consumed) sku is still found and allowed.
            final Product2 product = findSku(sku);
            if (product == null) {
                return false;
            }
            PurchasingService.purchase(sku);
            return true;
        } catch (Exception ex) {
            BillingFacade.log(logTag + " make purchase call error: " + ex.getMessage());
        }
        return false;
    }

    @Override
    protected boolean isSkuValid(final String sku) {
        // Every receipt token is accepted, so hasEntitlement and getCoinBalance count every
        // non-consumed receipt.
        return true;
    }

    // private

    private boolean fulfillReceipt(final String receiptId) {
        // True means only that notifyFulfillment was sent without throwing; the listener has no
        // callback that answers it.
        try {
            BillingFacade.log(logTag + " calling fulfill");
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            return true;
        } catch (Exception ex) {
            BillingFacade.log(logTag + " fulfill purchase call error: " + ex.getMessage());
        }
        return false;
    }

    private void cancelReceipt(final Receipt receipt) {
        // The reason stored on the failed receipt is its cancel date, or its purchase date when
        // the cancel date gives no text.
        String status = AdManager.formatDate(receipt.getCancelDate());
        if ((status == null) || status.isEmpty()) {
            status = AdManager.formatDate(receipt.getPurchaseDate());
        }
        markReceiptFailed(receipt.getReceiptId(), status);
    }

    private void recordReceipt(final Receipt receipt) {
        // The receipt id serves as the order id. The empty last argument makes addReceipt fall
        // back to the current userId as owner, and isCanceled maps to consumed, so a cancelled
        // receipt grants nothing.
        final String orderId = receipt.getReceiptId();
        addReceipt(orderId, receipt.getSku(), AdManager.formatDate(receipt.getPurchaseDate()), receipt.isCanceled(),
                AdManager.formatDate(receipt.getCancelDate()), "");
    }

    private Set<String> collectSkus() {
        // Builds the request set for getProductData; the membership check drops repeated sku
        // strings.
        final Set<String> skuTypes = new ArraySet<>();
        for (int index = 0; index < skus.size(); index++) {
            final Product2 product = skus.get(index);
            if (skuTypes.contains(product.sku)) {
                continue;
            }
            skuTypes.add(product.sku);
        }
        return skuTypes;
    }

}
