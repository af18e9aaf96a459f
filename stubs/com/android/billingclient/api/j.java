// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// A purchase: a() account ids, b() profile id, d() state (1 purchased), e() time, f() token, h() sku,
// i() acknowledged. j.a_2 is the answer to a purchases query: a() result, b() purchases, c() code.
package com.android.billingclient.api;

import java.util.List;

public class j {
    private final String sku, token;
    private final long time;
    boolean acknowledged;

    j(String sku, String token, long time) {
        this.sku = sku;
        this.token = token;
        this.time = time;
    }

    public com.android.billingclient.api.a_2 a() {
        return null;
    }

    public String b() {
        return null;
    }

    public int d() {
        // Always 1 in this stub, while Play Billing can also report a pending purchase.
        return 1;
    }

    public long e() {
        return time;
    }

    public String f() {
        return token;
    }

    public String h() {
        return sku;
    }

    public boolean i() {
        return acknowledged;
    }

    public static class a_2 {
        private final f result;
        private final List<j> purchases;

        a_2(f result, List<j> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public f a() {
            return result;
        }

        public List<j> b() {
            return purchases;
        }

        public int c() {
            return result.a();
        }
    }
}
