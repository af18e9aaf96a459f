package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This state object is used to track the advertising process.
 */

public class AdState {

  // count of ad requests
  public int requestCount = 0;

  // the current ad used by this activity instance
  public BaseAdAdapter currentAd = null;
  public SharedPreferences prefs = null;

  public AdState () { }

  /**
   * Clears the request count and the current ad on every context reset.
   */
  public void resetContext(Context data) {
    resetState(true);
    AdManager.log("context reset");

    // Preferences are obtained only once; if that throws, prefs stays null and the click limits
    // are neither loaded nor saved.
    if (prefs == null) {
      try {
        prefs = PreferenceManager.getDefaultSharedPreferences(data);
        AdManager.log("pref available");
      } catch (Exception ex) {
      }
    }
  }

  public void resetState(boolean to) {
    if (to) requestCount = 0;
    currentAd = null;
  }
}
