// Stand-in for the StartApp SDK, for this project's code to run.
// A banner: a plain "Ad" placeholder.
package com.startapp.android.publish.ads.banner.bannerstandard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.startapp.android.publish.ads.banner.BannerListener;

public class BannerStandard extends TextView {
    protected BannerListener listener;

    public BannerStandard(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }
}
