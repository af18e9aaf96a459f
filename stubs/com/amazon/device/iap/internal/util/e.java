// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// Debug log used by the vendored handlers: a(tag, message).
package com.amazon.device.iap.internal.util;

import android.util.Log;

public final class e {
    private e() {
    }

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}
