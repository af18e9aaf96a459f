// Stand-in for the InMobi SDK, for this project's code to run.
// A full-screen ad. The stand-in has none to give: it never becomes ready and show() does nothing.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {
    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
    }

    /**
     * Never calls the listener given to the constructor, which InMobi's load reports success or
     * failure to.
     */
    public void load() {
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
