// Stand-in for the Firebase Authentication / FirebaseUI sign-in SDK (the shortened names AuthHelper calls), for this
// project's code to run. No network: one local sign-in screen takes an email and a name, and the signed-in user
// stays on the device (SharedPreferences) until sign-out or deletion.
// m() email, v() user id, l() display name; a(email) changes the email, b(password) fails (the local sign-in
// keeps no password), A() reloads, k() deletes the user, updateProfile sets the display name. A user that has
// since signed out fails every call.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import android.util.Patterns;

import b.c.b.b.f.h;

public class FirebaseUser {
    private final SharedPreferences prefs;
    private final String uid;

    FirebaseUser(SharedPreferences prefs, String uid) {
        this.prefs = prefs;
        this.uid = uid;
    }

    /**
     * A missing email or name reads as an empty string in this stub, where Firebase gives null.
     */
    public String m() {
        return prefs.getString("email", "");
    }

    public String v() {
        return uid;
    }

    public String l() {
        return prefs.getString("name", "");
    }

    public h<Void> a(String email) {
        // Only the format is checked here; Firebase can also reject an email already in use or ask
        // for a recent sign-in.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new h<>(new Exception("The email address is badly formatted"));
        }
        return update("email", email);
    }

    public h<Void> b(String password) {
        return new h<>(new Exception("The local sign-in keeps no password"));
    }

    public h<Void> A() {
        return update(null, null);
    }

    public h<Void> k() {
        h<Void> task = update(null, null);
        if (task.e()) prefs.edit().clear().apply();
        return task;
    }

    public h<Void> updateProfile(UserProfileChangeRequest request) {
        return update("name", request.getDisplayName());
    }

    private h<Void> update(String key, String value) {
        if (!uid.equals(prefs.getString("uid", null))) return new h<>(new Exception("The user is signed out"));
        if (key != null) prefs.edit().putString(key, value).apply();
        return new h<>(null);
    }
}
