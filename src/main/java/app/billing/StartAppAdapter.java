/*
 * Connects the StartApp SDK to the base adapter. initSdk splits the app ID part of bannerId into
 * an account ID and an app ID, sets age and consent preferences, and turns off the SDK's own
 * splash, return and automatic interstitial ads. Banners are loaded at the configured size in
 * pixels, and the static firstLoad flag is passed only to the first request after initialisation.
 * Interstitials keep only a placeholder object and are shown through StartAppAd.showAd.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.ads.banner.bannerstandard.BannerStandard;
import com.startapp.android.publish.adsCommon.SDKAdPreferences;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class StartAppAdapter extends BaseAdAdapter {

  /**
   * Shared by all instances: initSdk sets it and the next requestBannerAd reads and clears it.
   */
  private static boolean firstLoad = false;
  /**
   * When true, age 16 is set in the SDK preferences even if consent was given.
   */
  public static boolean childDirected = true;

  public StartAppAdapter() {
    networkTag = "SA";
  }

  private StartAppBannerListener bannerListener = new StartAppBannerListener();
  /**
   * Kept so requestBannerAd, which has no activity parameter, can convert dp to pixels.
   */
  private Context context = null;

  protected @Nullable View createBannerView(Activity activity, ViewGroup viewGroup) {
    context = activity;

    BannerStandard contents = new Banner(activity);
    contents.setBannerListener(bannerListener);
    return contents;
  }

  public void onDestroy(Activity activity) {
    context = activity;
    super.onDestroy(activity);
    onResume();
  }

  public void initSdk(Activity activity) {
    context = activity;

    String bannerId2 = getBannerAppId();
    if (bannerId2 == null) {
      bannerId2 = "";
    }
    String aid = "";

    // Example: an app ID of "111-222" gives aid "111" and app ID "222"; without a "-", aid stays
    // empty and the init overload without an account ID is used.
    int pos = bannerId2.indexOf("-");
    if (pos >= 0) {
      aid = bannerId2.substring(0, pos);
      bannerId2 = bannerId2.substring(pos+1);
    }

    boolean concentKnown = AdManager.gdprConsent;

    SDKAdPreferences pref = new SDKAdPreferences();
    if (childDirected || !concentKnown) {
      pref = pref.setAge(16);
    }

    if (aid.length() == 0) {
      StartAppSDK.init(activity, bannerId2, pref, false);
      AdManager.log(networkTag + " initialised with: " + bannerId2 + " gdpr=" + concentKnown);
    } else {
      StartAppSDK.init(activity, aid, bannerId2, pref,false);
      AdManager.log(networkTag + " initialised with: " + bannerId2 + " (" + aid + ") + gdpr=" + concentKnown);
    }
    StartAppSDK.setUserConsent(activity.getApplicationContext(), "pas", System.currentTimeMillis(), concentKnown);

    StartAppSDK.enableReturnAds(false);
    StartAppAd.disableSplash();
    StartAppAd.disableAutoInterstitial();

    boolean testMode = AdManager.testMode;
    firstLoad = true;
  }

  protected boolean showInterstitialAd(Activity activity) {
    // test for initialisation
    if (!initialised) {
      return false;
    }
    // test for locked interstitial
    if (AdManager.adsPaused) {
      return false;
    }

    boolean success = StartAppAd.showAd(activity);
    AdManager.log(networkTag + " interstitial requested " + success);

    return success;
  }

  public void requestBannerAd() {
    View contents = bannerView;
    if (contents == null) {
      return;
    }

    ((Banner) contents).setFirstLoad(firstLoad);
    // Cleared after use, so only the first banner request after init is flagged, across all
    // instances.
    firstLoad = false;

    ((Banner) bannerView).loadAd(AdManager.dpToPx(context, this.adWidth), AdManager.dpToPx(context, this.adHeight));
    AdManager.log(networkTag + " advert requested");
  }

  protected Object createInterstitialAd(Activity activity) {
    // test for initialisation
    if (!initialised) {
      return null;
    }
    // test for locked interstitial
    if (AdManager.adsPaused) {
      return null;
    }

    String placeNumber = getInterstitialPlaceId();
    if (placeNumber == null || placeNumber.isEmpty()) {
      return null;
    }

    // No object is preloaded here; the plain Object only makes interstitialAd non-null so
    // tryShowInterstitial goes on to call showAd.
    return new Object();
  }

  private class StartAppBannerListener implements BannerListener {
    public void onClick(View view) {
      onBannerClicked();
    }

    public void onFailedToReceiveAd(View view) {
      // Passing null as the view makes isCurrentBanner treat any attached banner as current, so
      // the manager moves to the next provider.
      onBannerLoadFailed(null, "failed to receive ad");
    }

    @Override
    public void onReceiveAd(View view) {
      AdManager.log(networkTag + " loaded ad");
    }
  }

}
