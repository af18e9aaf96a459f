// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Account identifiers of a purchase: a() account id, b() profile id.
package com.android.billingclient.api;

public class a_2 {
    private final String account, profile;

    public a_2(String account, String profile) {
        this.account = account;
        this.profile = profile;
    }

    public String a() {
        return account;
    }

    public String b() {
        return profile;
    }
}
