// Stand-in for the InMobi SDK, for this project's code to run.
// SDK set-up, nothing to do here.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {
    /**
     * Lacks the ERROR level that InMobi's LogLevel also has.
     */
    public enum LogLevel { NONE, DEBUG }

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId) {
    }

    public static void init(Context context, String accountId, JSONObject consent) {
    }

    public static void setAge(int age) {
    }

    public static void setLogLevel(LogLevel level) {
    }
}
