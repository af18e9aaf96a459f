/*
 * Adapts Amazon's ad SDK under tag "AA". Banners are AdLayout views sized 320x50 or auto, with a
 * 30-second timeout. initSdk writes IAB consent preferences to the default SharedPreferences, then
 * sets the app key and registers. Banners load only while attached, and the banner listener shows
 * each ad once it loads. An interstitial is stored only when loadAd reports the load started.
 */
package app.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

public class AmazonAdProvider extends BaseAdAdapter {

    public AmazonAdProvider() {
        networkTag = "AA";
        // Sizes match the fixed 320x50 format; fixedSize false makes createBannerView use
        // SIZE_AUTO instead.
        adWidth = 320;
        adHeight = 50;
        fixedSize = false;
    }

    private AmazonBannerListener bannerListener = new AmazonBannerListener();
    private AmazonInterstitialListener interstitialListener = new AmazonInterstitialListener();

    @Override
    protected View createBannerView(Activity activity,ViewGroup holder){
        AdLayout adLayout = null;
        if(fixedSize){
            adLayout = new AdLayout(activity, AdSize.SIZE_320x50);
        } else {
            adLayout = new AdLayout(activity, AdSize.SIZE_AUTO);
        }
        adLayout.setListener(bannerListener);
        adLayout.enableAutoShow();
        // Timeout is in milliseconds, here 30 seconds.
        adLayout.setTimeout(30 * 1000);
        return adLayout;
    }

    @Override
    public void initSdk(Activity activity){
        if(AdManager.testMode){
            AdRegistration.enableLogging(true);
            AdRegistration.enableTesting(true);
        }
        AdManager.log(networkTag + " gdpr: " + AdManager.gdprConsent);
        // commit writes synchronously, so the values are stored before registerApp runs. The
        // subject flag and consent string are fixed, and only the publisher preference follows
        // gdprConsent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("IABConsent_SubjectToGDPR", "1");
        edit.putString("IABConsent_ConsentString", "BOWcMx00WcMx0AsAFAFRBy-AAAAXAAOQRZiKROACONYBWAADAK4AAAQAAAALQGAQAYCAEIAAAAAAAAg");
        edit.putString("aps_gdpr_pub_pref_li", AdManager.gdprConsent?"1":"0");
        edit.commit();
        AdRegistration.setAppKey(getBannerAppId());
        AdRegistration.registerApp(activity);
    }

    @Override
    protected boolean showInterstitialAd(Activity activity){
        if(interstitialAd == null){
            return false;
        }
        if(!initialised)return false;
        if(AdManager.adsPaused)return false;
        InterstitialAd advert = (InterstitialAd) interstitialAd;
        if(advert.isReady()) {
            return advert.showAd();
        }
        return false;
    }

    @Override
    public void requestBannerAd(){
        if(bannerView == null){
            return;
        }
        // Skips the load while the view is not attached to a window.
        if(!isBannerAttached())return;
        AdTargetingOptions adOptions = new AdTargetingOptions();
        AdLayout adLayout = (AdLayout) bannerView;
        adLayout.loadAd(adOptions);

    }

    @Override
    protected Object createInterstitialAd(Activity activity){
        if(!initialised)return null;
        if(AdManager.adsPaused)return null;
        if(getInterstitialPlaceId().isEmpty())return null;
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setListener(interstitialListener);
        AdTargetingOptions adOptions = new AdTargetingOptions();
        // loadAd returning true means the load started; only then is the ad kept in interstitialAd
        // and returned.
        boolean r = ad.loadAd(adOptions);
        if(r){
            interstitialAd = ad;
        }
        AdManager.log(networkTag + " new interstitial load " + r);
        return r?ad:null;
    }

    /**
     * Shows the banner as soon as it loads, and ignores exceptions from that call. Failures pass
     * the SDK message to onBannerLoadFailed, and an expand counts as a click.
     */
    class AmazonBannerListener implements AdListener {

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            AdManager.log(networkTag + " advert loaded");
            try {
                if (bannerView == null) {
                    return;
                }
                AdLayout adLayout = (AdLayout) bannerView;
                adLayout.showAd();
                AdManager.log(networkTag + " advert shown");
            } catch (Exception ee) {
            }

        }


        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            onBannerLoadFailed(null,adError.getMessage());
        }

        @Override
        public void onAdExpanded(Ad ad) {
            onBannerClicked();
        }

        @Override
        public void onAdCollapsed(Ad ad) {

        }

        @Override
        public void onAdDismissed(Ad ad) {

        }
    }

    /**
     * Only a load failure acts: it passes the SDK message to onInterstitialLoadFailed.
     */
    class AmazonInterstitialListener implements AdListener {

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            AdManager.log(networkTag + " inter loaded");
        }


        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            onInterstitialLoadFailed(adError.getMessage());
        }

        @Override
        public void onAdExpanded(Ad ad) {

        }

        @Override
        public void onAdCollapsed(Ad ad) {

        }

        @Override
        public void onAdDismissed(Ad ad) {

        }
    }

}
