// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Product details query: m.d() gives a builder; a(List) skus, a(String) type, a() builds.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class m {
    final List<String> skus = new ArrayList<>();

    public static a_2 d() {
        return new a_2();
    }

    public static class a_2 {
        private final m params = new m();

        public a_2 a(List<String> skus) {
            params.skus.addAll(skus);
            return this;
        }

        public a_2 a(String type) {
            // The type is dropped in this stub; the library queries products of that type only.
            return this;
        }

        public m a() {
            return params;
        }
    }
}
