// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
package com.amazon.device.iap.model;

public final class Product {
    /**
     * No product type is kept here, though the SDK's Product also reports one through
     * getProductType.
     */
    private final String sku, title, description, price, smallIconUrl;

    public Product(String sku, String title, String description, String price, String smallIconUrl) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.smallIconUrl = smallIconUrl;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }
}
