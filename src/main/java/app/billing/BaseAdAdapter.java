package app.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import java.util.Calendar;

/**
 *  This is the base class for an ad provider, determining some of the visual characteristics for the banner
 *  and providing methods implemented by subclasses to provide the advertiser-specific functions.
 *
 * Subclasses need to implement methods for
 *   initSdk - required to initialise advert engine
 *   createBannerView - used to construct the object which will render the banner content
 *   requestBannerAd - used to request that the banner is retrieved
 *
 *   And optionally
 *   onBannerCreated - called once the banner view is attached, requests the banner by default
 *   showInterstitialAd - required if createInterstitialAd is implemented
 *   createInterstitialAd - used to construct and request the object which will perform the interstitial
 */

public abstract class BaseAdAdapter {
  // dp settings for the banner view
  protected int adWidth = 320;
  protected int adHeight = 50;

  // the attached banner view
  protected View bannerView = null;

  // a container where the banner is rendered
  protected ViewGroup bannerHolder = null;

  // whether a banner should be fixed size or not
  protected boolean fixedSize = true;

  // use to distinguish log entries for different services
  public String networkTag = "";

  // holder for place or publisher ID used
  // for an advertising service
  public String bannerId = "";

  // holder for the interstitial place ID
  public String interstitialId = "";

  /**
   * The provider-specific interstitial object; non-null means one has been prepared and not yet
   * shown or cleared.
   */
  protected Object interstitialAd = null;

  protected BaseAdAdapter() { }

  protected Activity activity = null;

  /**
   * Only initialise sets this and only resetInitialised clears it, so the SDK is set up at most
   * once per reset.
   */
  protected boolean initialised = false;

  /**
   * Tidy up - release resources if necessary. Advertisers might not implement this.
   * @param activity the Activity whose context we are associated with
   */
  public void onDestroy(Activity activity) {
    removeBanner();
    removeInterstitial();
    this.activity = null;
  }

  /**
   * Initialises the advertiser ID and the SDK, logging the error if it can't be done
   * @param activity the Activity whose context we are associated with
   */
  @UiThread
  public final void initialise(Activity activity) {
    // IDs shorter than four characters are treated as absent, so an adapter with an empty ID never
    // initialises.
    if (bannerId.length() < 4) {
      AdManager.log(networkTag + " NOT initialising (no ID)");
      return;
    }
    if (initialised) {
      AdManager.log(networkTag + " NOT initialising (already done)");
      return;
    }
    AdManager.log(networkTag + " initialising: " + bannerId + "");
    try {
      // runOnUiThread runs the body at once when already on the UI thread and otherwise queues it.
      // The flag below is set once the body is handed over, which may be before initSdk has run.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          initSdk(activity);
          // Drops any interstitial created before this SDK setup.
          removeInterstitial();
        }
      });
    } catch (Exception ex) {
      AdManager.log(networkTag + " init failed: " + ex.getMessage());
      return;
    }
    initialised = true;
  }

  public void resetInitialised() { initialised = false; }

  /**
   * One off initialisation of the advertising engine, only required on first load (usually)
   * @param activity the Activity whose context we are associated with
   */
  @UiThread
  protected abstract void initSdk(Activity activity);

  /**
   * If the advertising ID contains a "!" marker, return the right hand side, otherwise the whole ID
   * @return the advertising place identifier
   */
  @NonNull
  protected String getBannerPlaceId() {
    // Splits "app!place" IDs, e.g. "abc!123" gives "123"; with no "!" the whole ID is the place.
    int pos = bannerId.indexOf("!");
    if (pos < 0) {
      return bannerId;
    }
    return bannerId.substring(pos+1);
  }

  /**
   * Returns the banner place identifier as a number, or zero if it isn't one
   * @return the advertising place identifier as a number
   */
  protected long getBannerPlaceNumber() {
    try {
      String code = getBannerPlaceId();
      if (code == null || code.isEmpty()) {
        return 0;
      }
      // A non-numeric or too-long place gives a NumberFormatException, which is caught and turns
      // into 0.
      return Long.parseLong(code);
    } catch (Exception ex) {
      AdManager.log("failed to get long place id: " + ex.getMessage());
      return 0;
    }
  }

  /**
   * If the advertising ID contains a "!" marker, return the left hand side, otherwise empty string
   * @return the advertising app identifier
   */
  @NonNull
  protected String getBannerAppId() {
    int pos = bannerId.indexOf("!");
    if (pos < 0) {
      return "";
    }
    // E.g. "abc!123" gives "abc". Uses the first "!", so with more than one marker everything
    // after the first stays in the place part.
    return bannerId.substring(0, pos);
  }

  /**
   * If the advertising ID contains a "!" marker, return the right hand side, otherwise the whole ID
   * @return the advertising place identifier
   */
  @NonNull
  protected String getInterstitialPlaceId() {
    // Unlike bannerId, interstitialId is checked for null here.
    String code = interstitialId;
    if (code == null || code.isEmpty()) {
      return "";
    }
    int pos = code.indexOf("!");
    if (pos < 0) {
      return code;
    }
    return code.substring(pos+1);
  }

  /**
   * Returns the interstitial place identifier as a number, or zero if it isn't one
   * @return the advertising place identifier as a number
   */
  protected long getInterstitialPlaceNumber() {
    try {
      String code = getInterstitialPlaceId();
      if (code == null || code.isEmpty()) {
        return 0;
      }
      return Long.parseLong(code);
    } catch (Exception ex) {
      AdManager.log("failed to get long place id inter: " + ex.getMessage());
      return 0;
    }
  }

  /**
   * Prepares to show the interstitial ad. If the provider is already in a state to show the
   * interstitial ad, this method will do nothing. Otherwise the interstitial is created on the
   * UI thread and this method returns whether it is already available.
   * @param activity   the Activity whose context we are associated with
   * @return true - ready to show the interstitial, false - needs preparation
   */
  public boolean prepareInterstitial(Activity activity) {
    // Reports ready without a new request while an interstitial is held.
    if (interstitialAd != null) {
      return true;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        createInterstitial(activity);
      }
    });
    // This is true only if createInterstitial already ran synchronously, which happens when called
    // on the UI thread; otherwise a later call sees the result.
    return interstitialAd != null;
  }

  /**
   * Shows the prepared interstitial advert, if one is available and the click limits allow it
   *
   * @param activity   the Activity whose context we are associated with
   * @return true - the advert was displayed, false - the advert was not available
   */
  public final boolean showInterstitial(Activity activity) {
    if (!tryShowInterstitial(activity)) {
      return false;
    }
    return true;
  }

  /**
   * Optional re-implementable method invoked when the activity is resumed in order to possibly refresh the banner.
   */
  public void onResume() { }

  /**
   * If the current ad has been loaded successfully and is visible.
   * @return true if the ad is presented in the host container
   */
  protected final boolean isBannerAttached() {
    // All three are set together at the end of createBanner; removeBanner clears the view and
    // holder and onDestroy clears the activity.
    return bannerView != null && bannerHolder != null && activity != null;
  }

  /**
   * Loads and ages the counters first, so clicks older than each window no longer block ads.
   * Limits are fewer than 15 per day, 3 per hour and 1 per minute.
   */
  private boolean withinClickLimit() {
    loadClickCounts();
    updateClickHistory(false);
    if (dayClicks >= 15 || hourClicks >= 3 || minuteClicks >= 1) {
      AdManager.log(networkTag + " no adverts, too many clicks = "
          + minuteClicks + "m "
          + hourClicks + "h "
          + dayClicks + "d");
      return false;
    }
    return true;
  }

  private void recordClick() {
    loadClickCounts();
    // Kept only so the log can show the previous click time next to the new one.
    long backupTime = lastClickTime;
    updateClickHistory(true);

    AdManager.log(networkTag + " click @ " + lastClickTime+ " vs " + backupTime +" = "
        + minuteClicks + "m "
        + hourClicks + "h "
        + dayClicks + "d");
  }

  /**
   * Resets each counter whose window has passed since the last click, then counts a click if
   * asked. Saves only when something changed. Returns whether a save was attempted.
   */
  private boolean updateClickHistory(boolean click) {
    boolean neededSave = false;
    Calendar cal = Calendar.getInstance();

    long now = cal.getTime().getTime();

    // The calendar moves back step by step: 24h back gives d24, then forward 23h gives now-1h
    // (h1), then forward 59m gives now-1min (m1). For example, with now at 12:00, d24 is 12:00 the
    // day before, h1 is 11:00 and m1 is 11:59.
    cal.add(Calendar.HOUR, -24);
    long d24 = cal.getTime().getTime();

    cal.add(Calendar.HOUR, +23);
    long h1 = cal.getTime().getTime();

    cal.add(Calendar.MINUTE, +59);
    long m1 = cal.getTime().getTime();

    // A single last-click time serves all windows. Any click inside a window keeps that whole
    // count, so counts only drop to zero, never partly.
    if (lastClickTime < d24 && dayClicks > 0) {
      dayClicks = 0;
      neededSave = true;
    }
    if (lastClickTime < h1 && hourClicks > 0) {
      hourClicks = 0;
      neededSave = true;
    }
    if (lastClickTime < m1 && minuteClicks > 0) {
      minuteClicks = 0;
      neededSave = true;
    }

    if (click) {
      dayClicks += 1;
      hourClicks += 1;
      minuteClicks += 1;

      lastClickTime = now;
      neededSave = true;
    }

    if (neededSave) {
      saveClickCounts();
    }

    return neededSave;
  }

  /**
   * -1 means the counts have not been loaded from preferences yet.
   */
  private long lastClickTime = -1L;
  private int minuteClicks = 0;
  private int hourClicks = 0;
  private int dayClicks = 0;

  private void loadClickCounts() {
    // Loads only on first use. A stored time defaults to 0, not -1, so after one load this never
    // reads again. If prefs is not available or the tag is empty, it stays -1 and is retried on
    // the next check.
    if (lastClickTime < 0 && AdManager.mainState.prefs != null && networkTag.length() > 0) {
      // The keys are tied to networkTag, so each adapter has its own counts, and renaming a tag
      // loses its history.
      String pref = "ad_" + networkTag;
      lastClickTime = AdManager.mainState.prefs.getLong(pref + "_t", 0L);
      minuteClicks = AdManager.mainState.prefs.getInt(pref + "_m", 0);
      hourClicks = AdManager.mainState.prefs.getInt(pref + "_h", 0);
      dayClicks = AdManager.mainState.prefs.getInt(pref + "_d", 0);

      // reset the limit if test mode is enabled
      if (AdManager.testMode) {
        // Only the in-memory copy is reset; stored values stay until the next save overwrites
        // them.
        minuteClicks = 0;
        hourClicks = 0;
        dayClicks = 0;
      }
    }
  }

  private void saveClickCounts() {
    if (AdManager.mainState.prefs != null && networkTag.length() > 0) {
      SharedPreferences.Editor editor = AdManager.mainState.prefs.edit();
      String pref = "ad_" + networkTag;
      editor.putLong(pref + "_t", lastClickTime);
      editor.putInt(pref + "_m", minuteClicks);
      editor.putInt(pref + "_h", hourClicks);
      editor.putInt(pref + "_d", dayClicks);
      // commit writes synchronously, so the counts persist before the caller goes on to show or
      // skip an ad.
      editor.commit();
    }
  }

  /**
   * Try to fall back onto the next advertiser after a failed load.
   */
  @UiThread
  final void onBannerLoadFailed(View source, String msg) {
    AdManager.log(networkTag + " advert load failed: " + msg);
    // A null source counts as current, because isCurrentBanner accepts null. That is how listeners
    // without a view reference trigger fallback.
    if (!isCurrentBanner(source)) {
      // if the failed load did not involve the current ad, assume that no replacement was in play
      AdManager.setPromptVisible(bannerHolder, true);
      return;
    }
    AdManager.moveToNextProvider(this.activity, bannerHolder);
  }

  final void onInterstitialLoadFailed(String msg) {
    AdManager.log(networkTag + " inter load failed: " + msg);
    removeInterstitial();
  }

  /**
   * True when a banner is attached and the given view is that banner, or is null.
   */
  protected final boolean isCurrentBanner(View holderPresent) {
    boolean inPlay = isBannerAttached();
    if (inPlay == false) {
      return false;
    }
    return holderPresent == null || holderPresent.equals(bannerView);
  }

  /**
   * Records the click and falls back onto the next advertiser, without clearly marking this as failed.
   */
  @UiThread
  final void onBannerClicked() {
    // Recorded even if the banner has been detached, so late click callbacks still count towards
    // the limits.
    recordClick();
    if (!isBannerAttached()) {
      return;
    }
    AdManager.moveToNextProvider(this.activity, bannerHolder);
  }

  @UiThread
  private void createBanner(Activity activity, ViewGroup holder) {
    AdManager.log(networkTag + " attempt create ad");

    // initially, just tag is present
    AdManager.setPromptVisible(holder, true);

    // Clears any previous banner before the checks below, so any early return leaves the holder
    // showing only the prompt.
    removeBanner();

    if (holder == null || activity == null) {
      AdManager.log(networkTag + " no holder for advert");
      return;
    }

    // if not already done
    initialise(activity);
    // initialise may return without setting the flag, for example when the ID is too short or
    // already failed. The flag is the only signal checked here.
    if (!initialised) {
      AdManager.log(networkTag + " not initialised sucessfully");
      return;
    }

    if (!withinClickLimit()) {
      AdManager.log(networkTag + " skip load - too many clicks");
      return;
    }

    if (bannerId.length() < 4) {
      AdManager.log(networkTag + " no publisher id");
      return;
    }

    View what;

    try {
      what = createBannerView(activity, holder);
    } catch (Exception ex) {
      AdManager.log(networkTag + " error creating advert: " + ex.getMessage());
      return;
    }

    if (what == null) {
      AdManager.log(networkTag + " no adverts coded");
      return;
    }
    // setForegroundGravity is only available from API 23 (M).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      what.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
    }
    if (what instanceof RelativeLayout) {
      RelativeLayout rl = (RelativeLayout) what;
      rl.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    // Fixed dp size by default; the MATCH_PARENT/WRAP_CONTENT variant replaces it when fixedSize
    // is false. Both are centred in the holder.
    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(AdManager.dpToPx(activity, adWidth), AdManager.dpToPx(activity, adHeight));
    if (!fixedSize) {
      adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }
    adParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    holder.addView(what, adParams);

    // These are set only after the view is added, so isBannerAttached stays false during every
    // failed path above.
    bannerView = what;
    this.bannerHolder = holder;
    this.activity = activity;

    what.setVisibility(View.VISIBLE);
    AdManager.setPromptVisible(holder, false);
    // Called after bannerView is set, because requestBannerAd implementations read bannerView and
    // return early when it is null.
    onBannerCreated();
  }

  public void removeBanner() {
    AdManager.log(networkTag + " remove ad request");

    if (bannerHolder != null && bannerView != null) {
      AdManager.log(networkTag + " remove ad from holder");
      bannerView.setVisibility(View.GONE);
      bannerHolder.removeView(bannerView);
    }

    // Called even when nothing was attached, so overrides must handle a null bannerView.
    onBannerRemoved();

    bannerView = null;
    bannerHolder = null;
  }

  @UiThread
  public final void loadBanner(final Activity activity, final ViewGroup holder) {
    // Always goes through runOnUiThread, which runs inline when already on the UI thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        createBanner(activity, holder);
      }
    });
  }

  /**
   * Override this - create and return the object that represents the rendered banner
   * Can return null if construction fails, however requestBannerAd won't be called in that case
   *
   * The holder should NOT be adorned with either attachment behaviour or a pointer to this ad,
   * these are handled by the caller
   * @param holder which will hold the rendered ad in due course
   * @return the view created from the advertising framework to render the banner - null if not available
   */
  @UiThread
  protected abstract View createBannerView(Activity parent, ViewGroup holder);

  /**
   * Implement this to request the provider to retrieve the rendered ad content for the ad created
   * by createBannerView
   */
  @UiThread
  protected abstract void requestBannerAd();

  /**
   * Called once the banner view has been attached to its holder; by default requests the banner content.
   */
  protected void onBannerCreated() {
    // By default the content is requested straight after attachment.
    requestBannerAd();
  }

  /**
   * Override this optionally to perform any clean up of request activity when the banner is removed
   */
  protected void onBannerRemoved() {}

  /**
   * Only invoked if createInterstitialAd is implemented - shows the interstitial object
   * @return true - the interstitial was displayed, false - probably not available yet
   */
  protected boolean showInterstitialAd(Activity activity) {
    return false;
  }

  /**
   * Only override if interstitial behaviour is required.
   * Creates the interstitial item and requests it, then returns the object representing the interstitial.
   * Return null if interstitial cannot be prepared.
   * @param activity   the Activity whose context we are associated with
   * @return the interstitial object that can be shown in due course, or null if not valid
   */
  protected Object createInterstitialAd(Activity activity) {
    return null;
  }

  @UiThread
  private void createInterstitial(Activity activity) {
    // One interstitial at a time; tryShowInterstitial clears it after it is shown.
    if (interstitialAd != null) {
      return;
    }

    if (!initialised || AdManager.adsPaused) {
      return;
    }

    // The same four-character minimum as bannerId, applied to the place part.
    if (getInterstitialPlaceId().length() < 4) {
      AdManager.log(networkTag + " no inter publisher id");
      return;
    }

    Object newInter;

    AdManager.log(networkTag + " attempt create inter ad");
    try {
      newInter = createInterstitialAd(activity);
    } catch (Exception ex) {
      AdManager.log(networkTag + " error creating inter advert: " + ex.getMessage());
      return;
    }

    if (newInter == null) {
      AdManager.log(networkTag + " no inter adverts coded");
      return;
    }
    interstitialAd = newInter;
    // Kept so onDestroy and fallback use the latest activity.
    this.activity = activity;
  }

  /**
   * Clear any existing pre-loaded interstitial ad from the in-memory store without showing it.
   */
  public void removeInterstitial() {
    AdManager.log(networkTag + " remove inter request");
    interstitialAd = null;
  }

  /**
   * Shows the prepared interstitial advert, unless ads are paused or disabled or there were too many clicks
   * @param activity   the Activity whose context we are associated with
   * @return true - the advert was displayed, false - the advert was not available
   */
  private boolean tryShowInterstitial(Activity activity) {
    // Pausing or disabling discards any held interstitial, so a stale one is not shown later.
    if (AdManager.adsPaused || !AdManager.adsEnabled) {
      removeInterstitial();
      return false;
    }
    if (interstitialAd == null) {
       return false;
    }

    // The interstitial shares the click counts with the banner.
    if (!withinClickLimit()) {
      AdManager.log(networkTag + " skip inter load - too many clicks");
      return false;
    }

    boolean shown = showInterstitialAd(activity);
    AdManager.log(networkTag + " inter shown: " + shown);
    if (shown) {
      // Cleared only when shown, so a not-yet-ready interstitial is retried on the next call.
      removeInterstitial();
    }

    return shown;
  }
}
