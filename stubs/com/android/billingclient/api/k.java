// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Purchases-updated listener, told the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface k {
    void a(f result, List<j> purchases);
}
