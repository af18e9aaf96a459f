package app.billing;

import android.content.Context;
import android.os.Build;

import com.evvinia.lib.shelfapps.IntResourceIds;

/**
 * Which store sells the in-app products (mode) and which audience the adverts address, both taken
 * from the app store that installed the app: Amazon's store gives mode 1 and audience 1 (A), Google
 * Play mode 2 and audience 2 (G); any other installer keeps the Google store with audience 0 (N).
 * A test build (test_version resource) sets testMode and mode 3, the purchase simulator.
 */
public class AdIdentity {
    public static boolean testMode = false;
    public static int mode = 2;
    public static int audience = 0;
    private static boolean detected = false;

    public static void initialize(Context context) {
        resetIdentity(context);
    }

    /** Detects once; later calls keep what is known. */
    public static void setup(Context context) {
        if (!detected) {
            resetIdentity(context);
        }
    }

    public static void resetIdentity(Context context) {
        String installer = null;
        try {
            testMode = context.getResources().getInteger(IntResourceIds.test_version) != 0;
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            AdManager.log("identity: " + e.getMessage());
        }
        if (installer == null) installer = "";
        boolean amazon = installer.startsWith("com.amazon") || "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
        audience = installer.startsWith("com.amazon") ? 1 : (installer.equals("com.android.vending") ? 2 : 0);
        mode = testMode ? 3 : (amazon ? 1 : 2);
        detected = true;
    }

    /** The network tag that config rule lists name: the active store's name in lower case (aa, gg, tst). */
    public static String getIdentity(Context context, boolean detect) {
        if (detect) {
            setup(context);
        }
        return mode == 1 ? "aa" : (mode == 3 ? "tst" : "gg");
    }
}
