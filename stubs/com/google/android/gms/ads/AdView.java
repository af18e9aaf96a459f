// Stand-in for the Google Mobile Ads SDK (the shortened names AdMobAdProvider calls), for this project's code to run.
// A banner: a plain "Ad" placeholder. a(request) loads, which here changes nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Checks nothing in this stub, while the Mobile Ads SDK throws IllegalStateException when the
     * size or ad unit id was not set first.
     */
    public void a(AdRequest request) {
    }
}
