/*
 * Forwards page-text loads to WebClient.loadWebString; the context is not kept, and
 * fetchViaWebView loads the same way as loadText.
 */
package com.evvinia.lib.utility;

import android.content.Context;

/**
 * Loads web text for lookups and cloud calls on behalf of a screen; throttled asks long transfers
 * to pause between parts.
 */
public class ActivityCallback {

    public boolean throttled = false;

    public ActivityCallback(Context context) {
    }

    public String loadText(String url, boolean wait, String charset) {
        return WebClient.loadWebString(url, wait, charset);
    }

    /** Page text of url; loaded over plain HTTP like loadText. */
    public String fetchViaWebView(String url, boolean wait, String charset) {
        return loadText(url, wait, charset);
    }
}
