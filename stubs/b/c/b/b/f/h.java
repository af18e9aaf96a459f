// Stand-in for the Firebase Authentication / FirebaseUI sign-in SDK (the shortened names AuthHelper calls), for this
// project's code to run. No network: one local sign-in screen takes an email and a name, and the signed-in user
// stays on the device (SharedPreferences) until sign-out or deletion.
// A finished task: a(listener) tells the listener on the main thread, e() is success, a() the failure.
package b.c.b.b.f;

import android.os.Handler;
import android.os.Looper;

public class h<T> {
    private final Exception failure;

    /** A task that succeeded (failure null) or failed with failure. */
    public h(Exception failure) {
        this.failure = failure;
    }

    public h<T> a(final c<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(this));
        return this;
    }

    public boolean e() {
        return failure == null;
    }

    public Exception a() {
        return failure;
    }
}
