// Stand-in for the Google Mobile Ads SDK (the shortened names AdMobAdProvider calls), for this project's code to run.
// A full-screen ad. The stand-in has none to give: a() (loaded) stays false and b() (show) does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(AdListener listener) {
    }

    public void a(AdRequest request) {
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
