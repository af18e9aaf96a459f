// Stand-in for the InMobi SDK, for this project's code to run.
// The log used by the vendored ads/rendering/CloseClickListener: log(level, tag, message).
package com.inmobi.media;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(int level, String tag, String message) {
        Log.println(level < Log.VERBOSE ? Log.DEBUG : level, tag, message);
    }
}
