// Stand-in for the Google consent SDK, for this project's code to run.
// Keeps the user's ad consent choice on the device (UNKNOWN until one is set).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps only the stored status; the consent SDK also fetches consent information over the network
 * and tells whether the user is in the EEA.
 */
public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ads_consent_stand_in", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }
}
