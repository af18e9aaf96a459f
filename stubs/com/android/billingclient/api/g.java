// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Consume query: g.c() gives a builder; b(token), a(payload), a() builds.
package com.android.billingclient.api;

public class g {
    String token;

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private final g params = new g();

        public a_2 b(String token) {
            params.token = token;
            return this;
        }

        public a_2 a(String payload) {
            // The payload is dropped in this stub; the library's builder keeps it.
            return this;
        }

        public g a() {
            return params;
        }
    }
}
