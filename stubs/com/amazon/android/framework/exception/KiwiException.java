// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// The store-command failure that the vendored handlers in iap/internal/b/e may throw.
package com.amazon.android.framework.exception;

public class KiwiException extends Exception {
    public KiwiException(String message) {
        super(message);
    }
}
