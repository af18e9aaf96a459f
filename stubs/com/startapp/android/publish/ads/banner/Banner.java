// Stand-in for the StartApp SDK, for this project's code to run.
// The banner the app creates; loadAd reports it received on the main thread.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.ads.banner.bannerstandard.BannerStandard;

public class Banner extends BannerStandard {
    public Banner(Activity activity) {
        super(activity);
    }

    public void setFirstLoad(boolean firstLoad) {
    }

    /**
     * Always calls onReceiveAd and never onFailedToReceiveAd, unlike StartApp's banner, which
     * fetches an ad and can fail.
     */
    public void loadAd(int widthPx, int heightPx) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onReceiveAd(this);
        });
    }
}
