// Stand-in for the StartApp SDK, for this project's code to run.
// SDK set-up, nothing to do here.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, SDKAdPreferences prefs, boolean returnAds) {
    }

    public static void init(Activity activity, String accountId, String appId, SDKAdPreferences prefs,
            boolean returnAds) {
    }

    public static void setUserConsent(Context context, String type, long time, boolean consented) {
    }

    public static void enableReturnAds(boolean on) {
    }
}
