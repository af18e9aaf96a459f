// Stand-in for the StartApp SDK, for this project's code to run.
// Full-screen ads. The stand-in has none to give: showAd returns false.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public final class StartAppAd {
    private StartAppAd() {
    }

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    public static boolean showAd(Context context) {
        return false;
    }
}
