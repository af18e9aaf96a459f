// Stand-in for the StartApp SDK, for this project's code to run.
package com.startapp.android.publish.adsCommon;

public class SDKAdPreferences {
    public SDKAdPreferences setAge(int age) {
        return this;
    }
}
