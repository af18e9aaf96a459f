/*
 * Adapts the AdMob SDK to BaseAdAdapter by building AdView banners and InterstitialAd objects from
 * the ids the base class holds. Every load goes through the request built by recordClick. Banner
 * listener callbacks report failures and clicks back to the base class. The interstitial listener
 * reports load failures and treats k() as a click. An interstitial is shown only when the object
 * exists, the adapter is initialised, ads are not paused and a() reports it ready.
 */
package app.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

public class AdMobAdProvider extends BaseAdAdapter {


    public AdMobAdProvider() {
        // "AM" is the tag that config rules use to find this adapter.
        networkTag = "AM";
        fixedSize = false;
    }

    private AdMobBannerListener bannerListener = new AdMobBannerListener();
    private AdMobInterstitialListener interstitialListener = new AdMobInterstitialListener();

    /**
     * Builds every request. It adds npa=1 when there is no GDPR consent, a birth date of now minus
     * 17 years and 5 months, and a fixed string passed to b().
     */
    private AdRequest recordClick(){
        Bundle extras = new Bundle();

        if (!AdManager.gdprConsent) {
            extras.putString("npa", "1");
        }
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -17);
        birth.add(Calendar.MONTH,-5);
        AdRequest.Builder request = new AdRequest.Builder();
        request.b("B3EEABB8EE11C2BE770B684D95219ECB");
        request.a(AdMobAdapter.class, extras);
        request.a(birth.getTime());
        return request.a();
    }

    @Override
    protected View createBannerView(Activity activity,ViewGroup holder){
        // With no banner place id, no view is created and null is returned. If setting AdSize.j
        // throws, an AdSize of (-1,-2) is used instead.
        String id = getBannerPlaceId();
        if(id.isEmpty())return null;
        AdView mainView = new AdView(activity);
        try {
            mainView.setAdSize(AdSize.j);
        } catch (Exception ee){
            mainView.setAdSize(new AdSize(-1,-2));
        }
        if(AdManager.testMode) {
        }
        mainView.setAdUnitId(id);
        AdManager.log(networkTag + " created with: " + id);
        mainView.setAdListener(bannerListener);
        return mainView;
    }

    @Override
    public void initSdk(Activity activity){
        MobileAds.a(activity, getBannerAppId());
        AdManager.log(networkTag + " initialised with: " + getBannerAppId());
    }

    @Override
    protected boolean showInterstitialAd(Activity activity){
        // Shows through b() only after a() reports the ad ready; otherwise the caller moves on to
        // the next provider.
        if(interstitialAd == null){
            return false;
        }
        if(!initialised)return false;
        if(AdManager.adsPaused)return false;
        InterstitialAd advert = (InterstitialAd)interstitialAd;
        if(advert.a()) {
            advert.b();
            return true;
        }
        return false;
    }

    @Override
    public void requestBannerAd(){
        // A no-op until createBannerView has produced a view.
        if(bannerView == null){
            return;
        }
        AdRequest request = recordClick();
        AdView mainView = (AdView) bannerView;
        mainView.a(request);
        AdManager.log(networkTag + " advert requested");
    }

    @Override
    public Object createInterstitialAd(Activity activity){
        if(!initialised)return null;
        if(AdManager.adsPaused)return null;
        if(getInterstitialPlaceId().isEmpty())return null;
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        if(AdManager.testMode){
        }
        interstitialAd.a(getInterstitialPlaceId());
        AdManager.log(networkTag + " interstitial created with: " + getInterstitialPlaceId());
        AdRequest request = recordClick();
        interstitialAd.a(interstitialListener);
        interstitialAd.a(request);
        AdManager.log(networkTag + " interstitial load");
        return interstitialAd;
    }

    /**
     * The error code reaches onBannerLoadFailed as a decimal string, and both e() and k() count as
     * a banner click.
     */
    private class AdMobBannerListener extends AdListener {
        @Override
        public void a(int errValue){
            onBannerLoadFailed(null,""+errValue);
            super.a(errValue);
        }

        @Override
        public void e(){
            onBannerClicked();
            super.e();
        }

        @Override
        public void k(){
            onBannerClicked();
            super.k();
        }
    }

    /**
     * Only k() and a(int) act; the other callbacks just delegate to AdListener.
     */
    private class AdMobInterstitialListener extends AdListener {

        @Override
        public void a(){
            super.a();
        }

        @Override
        public void c(){
            super.c();
        }

        @Override
        public void d(){
            super.d();
        }

        @Override
        public void e(){
            super.e();
        }

        @Override
        public void k(){
            onBannerClicked();
            super.k();
        }

        @Override
        public void a(int errValue){
            onInterstitialLoadFailed(""+errValue);
            super.a(errValue);
        }
    }

}
