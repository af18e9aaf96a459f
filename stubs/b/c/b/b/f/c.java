// Stand-in for the Firebase Authentication / FirebaseUI sign-in SDK (the shortened names AuthHelper calls), for this
// project's code to run. No network: one local sign-in screen takes an email and a name, and the signed-in user
// stays on the device (SharedPreferences) until sign-out or deletion.
// Completion listener of a task: a(task).
package b.c.b.b.f;

public interface c<T> {
    void a(h<T> task);
}
