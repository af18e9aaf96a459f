/*
 * Connects the InMobi SDK to the base adapter. The SDK is initialised with the app ID part of
 * bannerId, and banners are InMobiBanner views that requestBannerAd loads once the base class
 * attaches them. Interstitials are created and loaded ahead of time, then shown only when the SDK
 * reports them ready. Two listeners pass clicks and load failures back to the base class, except
 * failures reported as internal SDK errors.
 */
package app.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import org.json.JSONObject;

public class InMobiAdapter extends BaseAdAdapter {

  public InMobiAdapter() {
    networkTag = "IM";
  }

  protected @Nullable View createBannerView(Activity activity, ViewGroup viewGroup) {
    AdManager.log(networkTag + " create ad:" + getBannerPlaceNumber());
    // The place ID must parse as a long, otherwise getBannerPlaceNumber returns 0; for a bannerId
    // such as "abc!123" it returns 123.
    InMobiBanner contents = new InMobiBanner(activity, getBannerPlaceNumber());
    contents.setEnableAutoRefresh(true);
    // With auto refresh on, the SDK reloads the banner itself at the set interval, without further
    // requestBannerAd calls.
    contents.setRefreshInterval(60);
    contents.setBannerSize(adWidth, adHeight);
    contents.setListener(bannerListener);
    return contents;
  }

  public void initSdk(Activity activity) {
    // the GDPR initialisation is used when consent has not been given
    boolean useGdprInit = !AdManager.gdprConsent;
    InMobiSdk.setAge(16);

    // When consent is missing, init receives a consent object with gdpr "1" and
    // gdpr_consent_available false; if that throws, useGdprInit is cleared so the plain init below
    // runs instead.
    if (useGdprInit) {
      try {
        JSONObject consent = new JSONObject();
        consent.put("gdpr_consent_available", AdManager.gdprConsent);
        consent.put("gdpr", "1");

        InMobiSdk.init(activity, getBannerAppId(), consent);
        AdManager.log(networkTag + " initialised (gdpr) with:" + getBannerAppId() + " " + AdManager.gdprConsent);
      } catch (Exception es) {
        AdManager.log(networkTag + " gdpr failed: " + es.getMessage());
        // fall back to the plain initialisation below
        useGdprInit = false;
      }
    }

    if (!useGdprInit) {
      InMobiSdk.init(activity, getBannerAppId());
      AdManager.log(networkTag + " initialised with:" + getBannerAppId());
    }

    InMobiSdk.setAge(16);
    if (AdManager.loggingEnabled) {
      InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
    }
  }

  protected boolean showInterstitialAd(Activity activity) {
    if (interstitialAd == null) {
      return false;
    }
    if (!initialised) {
      return false;
    }
    // test for locked interstitial
    if (AdManager.adsPaused) {
      return false;
    }

    // The cast holds because createInterstitialAd is the only method here that sets
    // interstitialAd, and it always stores an InMobiInterstitial.
    InMobiInterstitial newInter = (InMobiInterstitial) interstitialAd;

    // If the SDK does not report the ad ready yet, false is returned and tryShowInterstitial keeps
    // the stored object for a later attempt.
    if (!newInter.isReady()) {
      return false;
    }
    newInter.show();
    return true;
  }

  public void requestBannerAd() {
    if (bannerView == null) {
      return;
    }
    ((InMobiBanner) bannerView).load();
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

    // A missing or non-numeric interstitial ID gives 0, so no interstitial is created.
    long placeNumber = getInterstitialPlaceNumber();
    if (placeNumber == 0) {
      return null;
    }

    boolean success = false;
    try {
      InMobiInterstitial newInter = new InMobiInterstitial(activity, placeNumber, interstitialListener);
      newInter.load();
      interstitialAd = newInter;
      success = true;
    } catch (Exception ex) {
      AdManager.log(networkTag + " interstitial load error " + ex.getMessage());
    }
    AdManager.log(networkTag + " new interstitial load " + success);
    if (success) {
      return interstitialAd;
    }
    return null;
  }

  // internal SDK errors are not treated as load failures
  private class InMobiBannerListener extends BannerAdEventListener {

    @Override
    public void onAdClicked(InMobiBanner ad, java.util.Map<Object, Object> params) {
      onBannerClicked();
      super.onAdClicked(ad, params);
    }

    @Override
    public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
      String msg = status.getMessage();
      // Failures whose message contains the internal-error text are dropped with no log or
      // fallback, so the banner stays in place and the provider is not switched.
      if (!msg.contains("The InMobi SDK encountered an internal error")) {
        super.onAdLoadFailed(ad, status);
        onBannerLoadFailed(ad, msg);
      }
    }

    @Override
      public void onAdLoadSucceeded(InMobiBanner ad) {
        AdManager.log(networkTag + " advert loaded");
        super.onAdLoadSucceeded(ad);
      }
  }

  // internal SDK errors are not treated as load failures
  private class InMobiInterstitialListener extends InterstitialAdEventListener {

    @Override
    public void onAdClicked(InMobiInterstitial ad, java.util.Map<Object, Object> params) {
      // Interstitial clicks go through the banner click path, so they count toward the same
      // per-network limits and may move an attached banner to the next provider.
      onBannerClicked();
      super.onAdClicked(ad, params);
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
      String msg = status.getMessage();
      if (!msg.contains("The InMobi SDK encountered an internal error")) {
        super.onAdLoadFailed(ad, status);
        // Dropping the stored object lets the next prepareInterstitial create a fresh one.
        onInterstitialLoadFailed(msg);
      }
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial ad) {
      AdManager.log(networkTag + " inter advert loaded");
      super.onAdLoadSucceeded(ad);
    }
  }

  private InMobiInterstitialListener interstitialListener = new InMobiInterstitialListener();
  private InMobiBannerListener bannerListener = new InMobiBannerListener();
}
