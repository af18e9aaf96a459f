/*
 * Plain product and receipt record shared by the stores. It also holds the rules that derive a
 * category from a sku and that fill display fields from a catalogue list. categoryFor assigns
 * category strings, isValidCategory and isCloudPlan classify them, and mergeFrom matches on them
 * before falling back to sku.
 */
package app.billing;

import java.util.List;

public class Product2 {
    public String sku = "";
    public String category = "";
    public String orderId = "";
    public String token = "";
    public String description = "";
    public boolean consumed = false;
    public String currency = "";
    public String title = "";
    public String priceText = "";
    public String extraInfo = "";
    public String region = "";
    /**
     * Store-specific object; GooglePlayHelper casts it to its product detail type when starting a
     * purchase.
     */
    public Object source = null;

    /**
     * Case-insensitive, and the first match wins, so "advert" beats "promode" and larger cloud
     * sizes are tested first. Example: "Cloud_Storage_1000" contains "cloud" and "1000" but not
     * 5000, 2500, 2000 or 1500, so it gives "C1000". A cloud sku of unlisted size, or any other
     * sku, gives "".
     */
    public static String categoryFor(String sku) {
        String category = "";
        String simpleTitle = sku.toLowerCase();

        if (simpleTitle.contains("advert")) {
            category = "ADVERTS";
        } else if (simpleTitle.contains("promode")) {
            category = "PROMODE";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("5000")) {
            category = "C5000";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("2500")) {
            category = "C2500";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("2000")) {
            category = "C2000";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("1500")) {
            category = "C1500";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("1000")) {
            category = "C1000";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("0750")) {
            category = "C0750";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("0500")) {
            category = "C0500";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("0250")) {
            category = "C0250";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("0200")) {
            category = "C0200";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("0100")) {
            category = "C0100";
        } else if (simpleTitle.contains("cloud") && simpleTitle.contains("0050")) {
            category = "C0050";
        }
        return category;
    }

    public boolean hasCategory() {
        return isValidCategory(category);
    }

    /**
     * Any non-empty category other than PROMODE and ADVERTS counts, including values that
     * categoryFor never produces.
     */
    public static boolean isValidCategory(String category) {
        if ((category == null) || category.isEmpty()) return false;

        if (category.equals("PROMODE")) return false;
        if (category.equals("ADVERTS")) return false;
        if (category.equals("")) return false;

        return true;
    }

    /**
     * Known cloud categories return true. Otherwise, any sku containing "cloud" in any case does,
     * so "cloud_9999" with an empty category still counts.
     */
    public boolean isCloudPlan() {
        if (category.equals("ADVERTS")) return false;
        if (category.equals("PROMODE")) return false;

        if (category.equals("C0050")) return true;
        if (category.equals("C0100")) return true;
        if (category.equals("C0200")) return true;
        if (category.equals("C0250")) return true;
        if (category.equals("C0500")) return true;
        if (category.equals("C0750")) return true;
        if (category.equals("C1000")) return true;
        if (category.equals("C1500")) return true;
        if (category.equals("C2000")) return true;
        if (category.equals("C2500")) return true;
        if (category.equals("C5000")) return true;

        if (sku.toLowerCase().contains("cloud")) return true;

        return false;
    }

    /**
     * A source with a non-empty category matches on category, case-insensitively; otherwise, or on
     * a mismatch, it matches on sku. Only empty fields are filled, so for each field the first
     * matching source with text wins.
     */
    public void mergeFrom(List<Product2> skus) {
        for (int n = 0;n < skus.size();n++) {
            Product2 source = skus.get(n);

            boolean match = false;
            if ((source.category != null) && !source.category.isEmpty()) {
                match = source.category.equalsIgnoreCase(category);
            }

            if (!match && (source.sku != null)) {
                match = source.sku.equalsIgnoreCase(sku);
            }

            if (match) {
                if (title.isEmpty() && !source.title.isEmpty()) {
                    title = source.title;
                }

                if (priceText.isEmpty() && !source.priceText.isEmpty()) {
                    priceText = source.priceText;
                }

                if (extraInfo.isEmpty() && !source.extraInfo.isEmpty()) {
                    extraInfo = source.extraInfo;
                }

                if (region.isEmpty() && !source.region.isEmpty()) {
                    region = source.region;
                }
            }
        }
    }
}
