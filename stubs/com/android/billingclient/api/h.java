// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Consume listener: result and purchase token.
package com.android.billingclient.api;

public interface h {
    void a(f result, String token);
}
