// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Product details: a() title, b() description, c() sku, d() price.
package com.android.billingclient.api;

public class l {
    private final String sku, title, description, price;

    l(String sku, String title, String description, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String a() {
        return title;
    }

    public String b() {
        return description;
    }

    public String c() {
        return sku;
    }

    public String d() {
        return price;
    }
}
