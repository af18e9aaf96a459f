// Stand-in for the Firebase Authentication / FirebaseUI sign-in SDK (the shortened names AuthHelper calls), for this
// project's code to run. No network: one local sign-in screen takes an email and a name, and the signed-in user
// stays on the device (SharedPreferences) until sign-out or deletion.
// The outcome of a sign-in that did not succeed: null when the user backed out, else getError().
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final Exception error;

    private IdpResponse(Exception error) {
        this.error = error;
    }

    /**
     * A successful sign-in also gives null in this stub, while FirebaseUI returns a response
     * carrying the signed-in user's details.
     */
    public static IdpResponse fromResultIntent(Intent data) {
        String error = data == null ? null : data.getStringExtra("error");
        return error == null ? null : new IdpResponse(new Exception(error));
    }

    public Exception getError() {
        return error;
    }
}
