// Stand-in for the Firebase Authentication / FirebaseUI sign-in SDK (the shortened names AuthHelper calls), for this
// project's code to run. No network: one local sign-in screen takes an email and a name, and the signed-in user
// stays on the device (SharedPreferences) until sign-out or deletion.
// The sign-in intent opens SignInActivity whatever providers are chosen. Builder: a(logo), b(theme).
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private IdpConfig() {
        }

        public static class c {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class d {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        private int logo, theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder a(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder b(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * Both links are ignored in this stub, while FirebaseUI shows them on its sign-in screen.
         */
        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyUrl) {
            return this;
        }

        /** Needs the SDK set up (b.c.c.c.a(context)). */
        public Intent build() {
            Context app = b.c.c.c.applicationContext();
            if (app == null) throw new IllegalStateException("sign-in is not set up");
            return new Intent(app, SignInActivity.class).putExtra("logo", logo).putExtra("theme", theme);
        }
    }
}
