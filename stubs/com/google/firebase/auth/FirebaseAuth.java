// Stand-in for the Firebase Authentication / FirebaseUI sign-in SDK (the shortened names AuthHelper calls), for this
// project's code to run. No network: one local sign-in screen takes an email and a name, and the signed-in user
// stays on the device (SharedPreferences) until sign-out or deletion.
// getCurrentUser(), c() signs out, d(email) would send a password reset, which the local sign-in has no
// password or mail for, so it fails. signIn is what the stand-in sign-in screen calls.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import b.c.b.b.f.h;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    /**
     * Never throws in this stub, and gives no user until an application context is available,
     * while Firebase throws IllegalStateException when the default FirebaseApp is not initialized.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs == null ? null : prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(prefs, uid);
    }

    public void c() {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().clear().apply();
    }

    public h<Void> d(String email) {
        return new h<>(new Exception("Password reset is not available with the local sign-in"));
    }

    /** Signs in locally; the user id is made from the email, so the same email gets the same id again. */
    public void signIn(String email, String name) {
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        prefs().edit().putString("uid", uid).putString("email", email).putString("name", name).apply();
    }

    static SharedPreferences prefs() {
        Context app = b.c.c.c.applicationContext();
        return app == null ? null : app.getSharedPreferences("auth_stand_in", Context.MODE_PRIVATE);
    }
}
