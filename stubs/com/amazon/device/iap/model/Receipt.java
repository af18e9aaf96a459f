// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// A receipt is cancelled when it has a cancel date.
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String receiptId, sku;
    private final Date purchaseDate, cancelDate;

    public Receipt(String receiptId, String sku, Date purchaseDate, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }
}
