// Stand-in for the Google Mobile Ads SDK (the shortened names AdMobAdProvider calls), for this project's code to run.
// An ad request; the stand-in reads nothing from it. Builder: b(test device), a(adapter, extras), a(birthday),
// a() builds.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Date;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder b(String testDevice) {
            return this;
        }

        public Builder a(Class<?> adapter, Bundle extras) {
            return this;
        }

        public Builder a(Date birthday) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
