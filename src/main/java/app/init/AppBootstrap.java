/*
 * Prepares the app process at startup: initAll sets the log tag, starts an empty background task,
 * then loosens StrictMode. The log tag is a shared static field that every logDebug call reads.
 * deriveAppName turns the package name into a short name in three steps: it removes the configured
 * suffixes, optionally swaps the result through an alias table of name pairs, and keeps the text
 * after the last dot. The startup steps catch their own exceptions and report them through
 * logDebug instead of throwing.
 */
package app.init;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.evvinia.lib.utility.CommonUtils;

import java.lang.reflect.Method;

public class AppBootstrap {

	private static String logTag = "applog";
    /**
     * Each of these is removed from the package name wherever it occurs, in this order, before
     * aliasing.
     */
    public static String[] packageSuffixes = new String[]{".paid", ".r2", ".pro"};
    /**
     * A flat list of pairs read two at a time: an even index holds a name to match, ignoring case,
     * and the next index holds its replacement. An odd trailing entry is never read, because the
     * loop stops at length - 1.
     */
    public static String[] packageAliases = new String[]{};

    private static void relaxStrictMode() {
        if (CommonUtils.isSdkAtLeast(24)) {
            //disable strict mode restrictions on SDK 24 and later
            try {
                // Each StrictMode step sits in its own try, so a failure in one still lets the
                // later steps run.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            } catch (Exception e) {
            }
            try {
                StrictMode.allowThreadDiskReads();
            } catch (Exception e) {
            }
            try {
                StrictMode.allowThreadDiskWrites();
            } catch (Exception e) {
            }
            try {
                // The method is looked up reflectively and invoked with a null receiver as a
                // static call; if getMethod cannot find it, the exception is caught and only a
                // debug line is logged.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                if (m != null) {
                    m.invoke(null);
                    logDebug("Enabled file URI access");
                }
            } catch (Exception e) {
                logDebug("Failed to enable file URI access: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the package name, or null when it is empty. The tag is derived only while logTag is
     * still null, so an existing tag is kept.
     */
    public static String initLogTag(Context context) {
		String pkg = context.getPackageName();
		if (pkg == null || pkg.length() == 0)
			return null;
		if (logTag == null)
			logTag = deriveAppName(context, true);
		return pkg;
	}

	public static void initAll(Context context) {
		initLogTag(context);
		initAsync(context);
        relaxStrictMode();
	}

	public static void logDebug(String message) {
        try {
            Log.d(logTag, message);
        } catch (Exception e) {
        }
    }

    /**
     * Example with the default suffixes: "com.example.notes.pro" becomes "com.example.notes", and
     * with no alias match the text after the last dot gives "notes". Aliases are compared against
     * the whole stripped package name, before the dot split.
     */
    public static String deriveAppName(Context context, boolean alias) {
		String pkg = context.getPackageName();
		if (pkg == null || pkg.length() == 0)
			return null;
		String appName = pkg;
        for (String s : packageSuffixes) {
            appName = appName.replace(s, "");
        }
        if (alias) {
            //swap aliases if needed
            for (int i = 0; i < packageAliases.length - 1; i += 2) {
                if (appName.equalsIgnoreCase(packageAliases[i]))
                    appName = packageAliases[i + 1];
            }
        }
        int pkgSep = appName.lastIndexOf(".");
        if (pkgSep >= 0)
            appName = appName.substring(pkgSep + 1);
        return appName;
    }

	/**
	 * Sets the calling thread's context class loader, calls deriveAppName, and executes an empty
	 * AsyncTask. Any exception becomes a single log message after the try.
	 */
	public static void initAsync(Context context) {
		String message = "";
        try {
            Thread.currentThread().setContextClassLoader(context.getClass().getClassLoader());
            deriveAppName(context, true);
            EmptyTask t = new EmptyTask();
            t.execute("");
            logDebug("initialised async processing");
        } catch (Exception e) {
            message = "Unable to initialise async processing";
        }
        if (message.length() > 0)
            logDebug(message);
	}

    /**
     * Same steps as initAsync, but the task is created and executed inside runOnUiThread. When
     * this is called off the main thread, the runnable is posted, so exceptions thrown inside it
     * escape this try.
     */
    public static void initAsyncOnUi(final Activity activity) {
        try {
            Thread.currentThread().setContextClassLoader(activity.getClass().getClassLoader());
            deriveAppName(activity, true);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EmptyTask t = new EmptyTask();
                    t.execute("");
                    logDebug("initialised async processing (ui)");
                }
            });
        } catch (Exception e) {
            logDebug("Unable to initialise async processing");
        }
    }
}
