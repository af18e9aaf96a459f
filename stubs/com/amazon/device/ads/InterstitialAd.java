// Stand-in for the Amazon Mobile Ads SDK, for this project's code to run.
// A full-screen ad. The stand-in has none to give: loadAd is refused and nothing is ever ready.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) {
    }

    public boolean loadAd(AdTargetingOptions options) {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
