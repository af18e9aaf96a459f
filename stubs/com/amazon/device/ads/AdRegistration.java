// Stand-in for the Amazon Mobile Ads SDK, for this project's code to run.
// SDK set-up, nothing to do here.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private AdRegistration() {
    }

    public static void enableLogging(boolean on) {
    }

    public static void enableTesting(boolean on) {
    }

    public static void setAppKey(String appKey) {
    }

    public static void registerApp(Context context) {
    }
}
