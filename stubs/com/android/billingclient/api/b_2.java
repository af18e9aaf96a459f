// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// The client. Nothing is paid here: product queries list the skus asked for (title = sku, no price), every
// purchase flow ends as cancelled by the user, and the only owned items are those a test grants with
// grantForTest. Answers come on the main thread, as from the real store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static final List<j> granted = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final k listener;

    private b_2(k listener) {
        this.listener = listener;
    }

    /** For tests only: the store reports sku as bought (token "test-" + sku). */
    public static synchronized void grantForTest(String sku) {
        granted.add(new j(sku, "test-" + sku, System.currentTimeMillis()));
    }

    /** For tests only: drops every grant. */
    public static synchronized void revokeTestGrants() {
        granted.clear();
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    /** Connects; the listener hears OK. */
    public void a(final d connection) {
        main.post(() -> connection.a(new f(0)));
    }

    /** Ends the connection. */
    public void a() {
    }

    /** Owned purchases of a type. */
    public j.a_2 a(String type) {
        synchronized (b_2.class) {
            // The type argument is ignored, so every granted purchase comes back whatever type is
            // asked for; Play Billing returns only purchases of that type.
            return new j.a_2(new f(0), new ArrayList<>(granted));
        }
    }

    public void a(m params, final n details) {
        final List<l> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new l(sku, sku, "", "n/a"));
        }
        main.post(() -> details.b(new f(0), list));
    }

    /** Consumes: the granted purchase stays owned and counts as acknowledged. */
    public void a(final g params, final h consumed) {
        synchronized (b_2.class) {
            // Play Billing drops a consumed purchase from later purchase queries; here it stays in
            // the granted list and is only marked acknowledged.
            for (j purchase : granted) {
                if (purchase.f().equals(params.token)) purchase.acknowledged = true;
            }
        }
        main.post(() -> consumed.a(new f(0), params.token));
    }

    /** Starts a purchase flow, which the stand-in declines (code 1, no purchases). */
    public f a(Activity activity, e params) {
        main.post(() -> listener.a(new f(1), null));
        return new f(0);
    }

    public static class a_2 {
        private k listener;

        public a_2 b() {
            return this;
        }

        public a_2 a(k listener) {
            this.listener = listener;
            return this;
        }

        public b_2 a() {
            return new b_2(listener);
        }
    }
}
