// Stand-in for the Google Mobile Ads SDK (the shortened names AdMobAdProvider calls), for this project's code to run.
// Only named as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
