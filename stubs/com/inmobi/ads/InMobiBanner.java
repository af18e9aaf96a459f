// Stand-in for the InMobi SDK, for this project's code to run.
// A banner: a plain "Ad" placeholder. load() reports it loaded on the main thread.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends TextView {
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setEnableAutoRefresh(boolean on) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setBannerSize(int widthDp, int heightDp) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports success and never calls onAdLoadFailed, unlike the InMobi banner, which
     * fetches over the network and can fail.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadSucceeded(this);
        });
    }
}
