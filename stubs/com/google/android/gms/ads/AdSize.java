// Stand-in for the Google Mobile Ads SDK (the shortened names AdMobAdProvider calls), for this project's code to run.
// Banner size in dp; j is the full-width automatic-height size (-1 full width, -2 automatic height).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize j = new AdSize(-1, -2);

    /**
     * Width and height are dropped in this stub; the Mobile Ads SDK's AdSize keeps them and
     * returns them from getWidth and getHeight.
     */
    public AdSize(int width, int height) {
    }
}
