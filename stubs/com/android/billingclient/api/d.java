// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Connection listener: a(f) when set up, a() when the connection is lost.
package com.android.billingclient.api;

public interface d {
    void a(f result);

    void a();
}
