// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// Text checks used by the vendored handlers: a(s) is true when s is null or blank.
package com.amazon.device.iap.internal.util;

public final class d {
    private d() {
    }

    public static boolean a(String s) {
        return s == null || s.trim().isEmpty();
    }
}
