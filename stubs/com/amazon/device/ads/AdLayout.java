// Stand-in for the Amazon Mobile Ads SDK, for this project's code to run.
// A banner: a plain "Ad" placeholder. loadAd reports it loaded on the main thread.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdLayout extends TextView implements Ad {
    private AdListener listener;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void enableAutoShow() {
    }

    /**
     * Ignored here, so no load ever times out; the SDK fails a request that outlasts it.
     */
    public void setTimeout(int millis) {
    }

    public boolean loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded(this, new AdProperties());
        });
        return true;
    }

    public boolean showAd() {
        return true;
    }
}
