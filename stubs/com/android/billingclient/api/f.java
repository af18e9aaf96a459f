// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Result of a billing call: a() is the response code (0 OK, 1 cancelled by the user).
package com.android.billingclient.api;

public class f {
    private final int code;

    public f(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
