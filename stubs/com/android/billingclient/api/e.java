// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Purchase flow query: e.l() gives a builder; a(l) product, a(String)/b(String) account ids, a() builds.
package com.android.billingclient.api;

public class e {

    public static a_2 l() {
        return new a_2();
    }

    public static class a_2 {
        private final e params = new e();

        /**
         * Dropped in this stub, as are both ids, while the library's builder keeps them for the
         * flow.
         */
        public a_2 a(l product) {
            return this;
        }

        public a_2 a(String accountId) {
            return this;
        }

        public a_2 b(String profileId) {
            return this;
        }

        public e a() {
            return params;
        }
    }
}
