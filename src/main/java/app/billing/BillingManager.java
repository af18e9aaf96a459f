package app.billing;

import android.content.Context;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

// This class is used to simulate the API response
class BillingManager extends BillingStore {

    /**
     * Created by registerListener; every request method dereferences it, so calling one before setup
     * throws a NullPointerException even if registered is already true.
     */
    ResponseHandler responder = null;
    /**
     * Purchases recorded during this session, oldest first; PurchaseHistory reads the last element
     * as the most recent purchase.
     */
    private ArrayList<Purchase> purchases = new ArrayList<>();
    /**
     * One shared instance is handed to every simulated result, so updateUser always receives two
     * empty strings.
     */
    private Pair blankPair = new Pair("", "");

    public BillingManager() {

        // Fixed arguments for the base store; this class passes no other configuration.
        super(3, "TST", false);

    }

    /**
     * Returns the current time and takes nothing from any user; PurchaseResult uses it as the
     * purchase date.
     */
    private Date applyUserId() {

        return new Date();

    }

    // Simulate method to query past purchases
    @Override
    protected boolean requestReceipts(boolean ioCallBack) {

        // Without registration nothing is dispatched and no finished callback fires, so the caller
        // must handle the false result itself.
        if (!registered)
            return false;

        // Get past purchases
        PurchaseHistory purchases = new PurchaseHistory(false);

        // The handler runs synchronously on the calling thread, so onReceiptsFinished has already
        // fired when this method returns true.
        responder.handlePurchaseHistory(purchases);

        // Return true if the purchase updates process has started
        return true;

    }

    // Simulate method to purchase a product
    @Override
    protected boolean makePurchase(String skuCode) {

        // Check if this is a valid product code
        if (findSku(skuCode) == null)
            return false;

        // Make purchase and get purchase data
        PurchaseResult purchaseResult = new PurchaseResult(skuCode);

        // A known SKU always yields "SUCCESSFUL", so only the first case of handlePurchase is
        // reached from here.
        responder.handlePurchase(purchaseResult);

        return true;

    }

    /**
     * Once registered, a second call keeps the existing handler rather than replacing it.
     */
    @Override
    protected void registerListener(Context context) {

        // The context argument is not used by this simulated setup.
        if (registered)
            return;

        // Create the simulated response handler
        responder = new ResponseHandler();

    }

    // Simulate method to request a user object
    @Override
    protected boolean requestUserData(boolean ioCallBack) {

        // As in the other request methods, nothing is dispatched while unregistered, so
        // onInitialised does not fire.
        if (!registered)
            return false;

        // Make update at API
        Response response = new Response();

        // Always succeeds here, so onInitialised(true) is called before this method returns.
        responder.handleResponse(response);

        // Return true if the user data process has started
        return true;

    }

    // Simulate method to query a list of products
    @Override
    protected boolean requestProducts(boolean ioCallBack) {

        // When unregistered, onSkuUpdatesFinished is never called.
        if (!registered)
            return false;

        // Get product information
        Inventory inventory = new Inventory();

        // The inventory lists only products that hasSku reports as known to the base store.
        responder.handleInventory(inventory);

        // Return true if the product updates process has started
        return true;

    }

    // Method to mark a purchase in inventory as failed
    private void forgetPurchase(Purchase purchase) {

        // Convert to strings
        String expiryDate = AdManager.formatDate(purchase.expiryDate);

        // A null or empty formatted expiry falls back to the purchase date, so a purchase with no
        // expiry is still marked with a date.
        if (expiryDate == null || expiryDate.isEmpty())
            expiryDate = AdManager.formatDate(purchase.purchaseDate);

        // Now update the record to indicate failure
        super.markReceiptFailed(purchase.id, expiryDate);

    }

    // Method to add a valid purchase to inventory and update data state
    private void recordPurchase(Purchase purchase) {

        // Now store the purchase
        super.addReceipt(purchase.id, purchase.sku, AdManager.formatDate(purchase.purchaseDate), purchase.autoRenewing,
                AdManager.formatDate(purchase.expiryDate), "");

        // Remember the purchase locally

        if (!purchases.contains(purchase))
            purchases.add(purchase);

    }

    // Pair class: Simple class for storing a pair of user values
    private class Pair {

        /**
         * Both values are passed in this order as the two arguments of updateUser.
         */
        public String first;
        public String second;

        public Pair(String first, String second) {

            this.first = first;
            this.second = second;

        }
    }

    // Purchase class: Simple class for storing purchase information
    private class Purchase {

        /**
         * Decimal string made from a random number, so two purchases can share an id.
         */
        public String id;
        public String sku;
        public Date purchaseDate;
        public boolean autoRenewing;
        public Date expiryDate;

        /**
         * A null expiryDate means no expiry; forgetPurchase then falls back to purchaseDate.
         */
        public Purchase(String sku, Date purchaseDate, boolean autoRenewing, Date expiryDate) {

            // Use a random 4 digit number for the ID
            id = "" + (1000 + new Random().nextInt(5000));

            this.sku = sku;
            this.purchaseDate = purchaseDate;
            this.autoRenewing = autoRenewing;
            this.expiryDate = expiryDate;

        }
    }

    // SkuDetails class: Simple class for storing a products information
    private class SkuDetails {

        public String sku;
        public String title;
        public String description;
        public String price;
        public String trialPeriod;

        public SkuDetails(String sku, String title, String description, String price, String trialPeriod) {

            this.sku = sku;
            this.title = title;
            this.description = description;
            this.price = price;
            this.trialPeriod = trialPeriod;

        }
    }

    // PurchaseResult class: Result of a purchase request
    private class PurchaseResult {

        /**
         * Always the shared blank pair.
         */
        public Pair pair;
        public String status;
        public Purchase purchase;

        public PurchaseResult(String sku) {

            pair = blankPair;
            status = "SUCCESSFUL";

            // Not auto-renewing and with a null expiry, so the purchase is recorded with no expiry
            // date.
            purchase = new Purchase(sku, applyUserId(), false, null);


        }
    }

    // PurchaseHistory class: Simple class for storing a collection of purchases
    private class PurchaseHistory {

        public Pair pair;
        public String status;
        public Purchase[] purchases;

        /**
         * False returns at most the latest purchase; true copies the whole session list.
         */
        public PurchaseHistory(boolean allPurchases) {

            pair = blankPair;
            status = "SUCCESSFUL";

            // Filter purchases

            if (BillingManager.this.purchases.size() == 0) {

                // No purchases recorded
                purchases = new Purchase[0];

            } else if (allPurchases) {

                // All purchases
                purchases = new Purchase[BillingManager.this.purchases.size()];
                // The array is pre-sized, so toArray fills it in place in list order.
                BillingManager.this.purchases.toArray(purchases);

            } else {

                // Only last entry in list
                purchases = new Purchase[1];
                // Example: with three recorded purchases this returns only the element at index 2.
                purchases[0] = BillingManager.this.purchases.get(BillingManager.this.purchases.size() - 1);

            }
        }
    }

    // Inventory class: Simple class for storing products and purchases information
    private class Inventory {

        /**
         * Each handler switches on this string, and only "SUCCESSFUL" counts as success.
         */
        public String status;
        /**
         * Always left empty, so handleInventory never disables a SKU from it.
         */
        public Set<String> skus;
        public Map<String, SkuDetails> details;

        public Inventory() {

            status = "SUCCESSFUL";
            skus = new ArraySet<>();

            // Build a map of mock inventory information to be retrieved
            details = new HashMap<>();

            // The hasSku keys are short codes, while each entry is stored under its full product
            // id.
            if (hasSku("ADVERTS"))
                details.put("com.dah.test.adverts", new SkuDetails("com.dah.test.adverts", "No Adverts", "Remove Adverts", "£2.50", null));

            if (hasSku("PROMODE"))
                details.put("com.dah.test.promode", new SkuDetails("com.dah.test.promode", "Pro Mode", "Remove Adverts, maximum cloud storage", "£9.99", null));

            if (hasSku("C0100"))
                details.put("com.dah.test.cloud.c0100", new SkuDetails("com.dah.test.cloud.c0100", "Cloud Storage * 100", "Increase cloud storage by 100", "£0.99", null));

            if (hasSku("C0500"))
                details.put("com.dah.test.cloud.c0500", new SkuDetails("com.dah.test.cloud.c0500", "Cloud Storage * 500", "Increase cloud storage by 500", "£2.99", null));

            if (hasSku("C1000"))
                details.put("com.dah.test.cloud.c1000", new SkuDetails("com.dah.test.cloud.c1000", "Cloud Storage * 1000", "Increase cloud storage by 1000", "£4.99", null));

            if (hasSku("C5000"))
                details.put("com.dah.test.cloud.c5000", new SkuDetails("com.dah.test.cloud.c5000", "Cloud Storage * 5000", "Increase cloud storage by 5000", "£8.99", null));

        }
    }

    // Response class: Result of a user data request
    private class Response {

        public String status;
        public Pair pair;

        public Response() {

            status = "SUCCESSFUL";
            pair = blankPair;

        }
    }

    // Class to handle requests
    private class ResponseHandler {

        /**
         * Every path ends in exactly one onInitialised call.
         */
        public void handleResponse(Response response) {

            boolean success;

            switch (response.status) {

                case "SUCCESSFUL":

                    // Update the user data provided to allow responses to verification requests
                    success = true;

                    // Updating the user before the callback means listeners see the new user data.
                    updateUser(response.pair.first, response.pair.second);

                    break;

                default:
                    success = false;
                    break;

            }

            // Notify initialisation finished
            onInitialised(success);

        }

        public void handleInventory(Inventory inventory) {

            boolean success;

            switch (inventory.status) {

                case "SUCCESSFUL":

                    // Update the products provided
                    success = true;

                    // Add the inventory provided to the SKU list stored to allow responses to verification requests
                    Map<String, SkuDetails> details = inventory.details;

                    // Each SKU is passed to the base store before onSkuUpdatesFinished, so
                    // listeners see the full product list.
                    for (String key : details.keySet()) {

                        SkuDetails skuDetails = details.get(key);
                        validateSku(skuDetails.sku, skuDetails.title, skuDetails.description, skuDetails.price, skuDetails.trialPeriod, null);

                    }

                    // Remove any defunct product SKUs
                    Set<String> skus = inventory.skus;

                    // Runs after validation, so a SKU present in both collections ends up
                    // disabled.
                    for (String sku : skus)
                        disableSku(sku);

                    break;

                default:
                    success = false;
                    break;

            }

            // Notify product updates finished
            onSkuUpdatesFinished(success);

        }

        /**
         * Every path ends in exactly one onReceiptsFinished call.
         */
        public void handlePurchaseHistory(PurchaseHistory purchaseHistory) {

            boolean success;

            switch (purchaseHistory.status) {

                case "SUCCESSFUL":

                    // Update the user data provided to allow responses to verification requests
                    success = true;

                    // The user is updated before the purchases are recorded and before the
                    // callback fires.
                    updateUser(purchaseHistory.pair.first, purchaseHistory.pair.second);

                    // Add the purchases provided to the purchases list
                    for (Purchase purchase : purchaseHistory.purchases)
                        recordPurchase(purchase);

                    break;

                default:
                    success = false;
                    break;

            }

            // Notify receipt updates finished
            onReceiptsFinished(success);

        }

        /**
         * Every path ends in exactly one onPurchaseFinished call.
         */
        public void handlePurchase(PurchaseResult purchaseResult) {

            boolean success;
            // Read before the switch because every branch except default uses it.
            Purchase purchase = purchaseResult.purchase;

            switch (purchaseResult.status) {

                case "SUCCESSFUL":

                    // Update the user data provided to allow responses to verification requests
                    success = true;

                    // After the user update, the purchase is added to the base store and to the
                    // local list.
                    updateUser(purchaseResult.pair.first, purchaseResult.pair.second);

                    recordPurchase(purchase);

                    break;

                // Counts as success and records the purchase, but leaves the user data unchanged.
                case "ALREADY_PURCHASED":

                    // Record a purchase where the item has already been bought
                    success = true;

                    recordPurchase(purchase);

                    break;

                // Disables the SKU without recording a receipt.
                case "INVALID_SKU":

                    // Do not keep an entry for a SKU code that is no longer recognised

                    success = false;

                    // Disable product
                    disableSku(purchase.sku);

                    break;

                // Both statuses mark the receipt as failed in the base store; the purchase is not
                // added to the local list.
                case "NOT_SUPPORTED":
                case "FAILED":

                    // Mark this purchase as failed as a failure has occurred

                    success = false;
                    forgetPurchase(purchase);

                    break;

                // An unknown status changes nothing and reports failure.
                default:
                    success = false;
                    break;

            }

            // Notify completion
            onPurchaseFinished(success);

        }
    }
}
