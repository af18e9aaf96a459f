// Stand-in for the Google Mobile Ads SDK (the shortened names AdMobAdProvider calls), for this project's code to run.
// Ad events, all empty here: a(int) load failed, e()/k() opened or clicked, a()/c()/d() other events.
package com.google.android.gms.ads;

public class AdListener {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void k() {
    }
}
