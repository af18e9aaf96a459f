/*
 * Provides an adapter that never shows anything: createBannerView returns null, so createBanner
 * logs "no adverts coded" and stops before attaching or requesting a banner.
 */
package app.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Empty ad implementation
 */

public class NullAdAdapter extends BaseAdAdapter {

  public NullAdAdapter() {
    this.networkTag = "EA";
  }

  @Override
  protected void initSdk(Activity activity) {
    return;
  }

  @Override
  protected View createBannerView(Activity activity, ViewGroup holder) {
    return null;
  }

  @Override
  protected void requestBannerAd() {
    if (bannerView == null) {
      return;
    }
  }
}
