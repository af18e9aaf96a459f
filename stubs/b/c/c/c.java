// Stand-in for the Firebase Authentication / FirebaseUI sign-in SDK (the shortened names AuthHelper calls), for this
// project's code to run. No network: one local sign-in screen takes an email and a name, and the signed-in user
// stays on the device (SharedPreferences) until sign-out or deletion.
// a(context) sets the SDK up: it keeps the application context, where the signed-in user is stored. Until it
// has run, nobody counts as signed in.
package b.c.c;

import android.content.Context;

public final class c {
    private static Context app;

    private c() {
    }

    public static void a(Context context) {
        app = context.getApplicationContext();
    }

    /** The context given to a(context), or null before it ran. */
    public static Context applicationContext() {
        return app;
    }
}
