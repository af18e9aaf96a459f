package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import java.util.HashMap;

/**
 * Holds global, static theme selection plus an in-memory state map keyed by activity class name.
 * All state is process-wide and unsynchronized, so it is meant for the main thread.
 */
public class ThemeManager {

    /**
     * Key is the activity class name, so two live instances of one activity class share one slot.
     * Entries survive only while the process does.
     */
    private static HashMap<String, Object> savedStates = new HashMap<>();


    /**
     * themeNames, themeStyles, authThemeStyles and themeDarkFlags are parallel arrays indexed by
     * currentTheme. Adding a theme means extending all of them in the same order.
     */
    public static final String[] themeNames =
            {"Light", "Dark", "Monochrome Light", "Monochrome Dark"};

    private static final int[] themeStyles = {
            StyleIds.MyTheme_Light,
            StyleIds.MyTheme_Dark,
            StyleIds.MyTheme_Mono_Light,
            StyleIds.MyTheme_Mono_Dark
    };

    private static final int[] authThemeStyles = {
            StyleIds.MyTheme_AuthTheme_Light,
            StyleIds.MyTheme_AuthTheme_Dark,
            StyleIds.MyTheme_AuthTheme_Mono_Light,
            StyleIds.MyTheme_AuthTheme_Mono_Dark
    };

    // Indicates if each theme is dark or light
    private static final boolean[] themeDarkFlags = {
            false, // Light
            true,  // Dark
            false, // Monochrome Light
            true   // Monochrome Dark
    };


    /** Current selected theme (index into themeStyles). */
    public static int currentTheme = 0;

    /** Name of the currently selected theme. */
    public static String currentThemeName = themeNames[0];


    /** Returns the authentication theme style for the current theme. */
    public static int getAuthThemeStyle() {
        // Guards only against too-large indexes; a negative currentTheme still throws
        // ArrayIndexOutOfBoundsException.
        if (currentTheme >= authThemeStyles.length) return authThemeStyles[0];

        return authThemeStyles[currentTheme];
    }

    /** Returns the main theme style for the current theme. */
    public static int getThemeStyle() {
        // An out-of-range index falls back to the first style, Light, rather than failing.
        if (currentTheme >= themeStyles.length) return themeStyles[0];

        return themeStyles[currentTheme];
    }

    /** Restarts the given activity (no extra data). */
    public static void restartActivity(Activity activity) {
        relaunchActivity(activity, null);
    }

    /**
     * Looks up a resource id from the current theme attribute.
     * Returns def if the attribute is missing or an error occurs.
     */
    public static int getThemeResourceId(Context context, int attr, int def) {
        return getThemeResourceId(context.getTheme(), attr, def);
    }

    /**
     * Finds the index of the theme name in themeNames, ignoring case.
     * Returns 0 if no match is found.
     */
    public static int indexOfThemeName(String themeName) {
        // A null themeName matches nothing, since equalsIgnoreCase returns false for null, and so
        // yields 0.
        for (int i = 0; i < themeNames.length; i++) {
            if (themeNames[i].equalsIgnoreCase(themeName)) return i;
        }

        return 0; // default
    }


    /** Selects theme by index and updates currentTheme/currentThemeName. */
    public static void setTheme(int index) {
        // The name is looked up before currentTheme is changed, so an invalid index throws and
        // leaves both fields as they were.
        currentThemeName = themeNames[index];
        currentTheme = index;
        DrawerActivity.logDebug("Theme", "set theme: " + currentThemeName);
    }

    /**
     * Reads a resource id from theme attribute.
     * Returns def if the attribute is not found or an error occurs.
     */
    public static int getThemeResourceId(Resources.Theme theme,
            int attr, int def) {
        TypedArray ta = null;
        int resId = def;

        try {
            // A one-element attribute array, so the value is always read back at index 0.
            ta = theme.obtainStyledAttributes(new int[] { attr });
            // Returns def when the attribute is absent or is not a resource reference.
            resId = ta.getResourceId(0, def);

        } catch (Exception e) {
            DrawerActivity.logDebug("get draw error", e.getMessage());
            e.printStackTrace();

        } finally {
            // TypedArray must be recycled after use; finally ensures this on both the normal and
            // exception paths.
            if (ta != null) ta.recycle();
        }

        return resId;
    }

    /**
     * Applies the current theme if it changed since last time.
     * Returns true if theme was applied, false if no change.
     */
    public static boolean applyThemeIfChanged(
            ContextThemeWrapper activity, ThemeTracker tracker) {
        // Compares indexes only, so re-selecting the same theme does not trigger a re-apply.
        if (tracker.appliedTheme != currentTheme) {
            applyTheme(activity, tracker);
            DrawerActivity.logDebug("Theme", "theme change detected");
            return true;

        } else {
            return false;
        }
    }

    /** Applies the current theme to the activity and records the applied theme. */
    public static void applyTheme(ContextThemeWrapper activity, ThemeTracker tracker) {
        // The tracker is updated even when activity is null, so a later call sees no change.
        tracker.appliedTheme = currentTheme;

        if (activity != null) {
            // Takes effect only for views inflated afterward, so callers apply it before
            // setContentView.
            activity.setTheme(ThemeManager.getThemeStyle());
        }
    }

    /**
     * Keeps the given object in memory for this activity class and restarts the
     * activity with the extras wrapped under the theme bundle key.
     */
    public static void restartWithState(Activity activity, Bundle extras, Object state) {
        Bundle bundle = new Bundle();
        // Extras are nested under one key so that resolveThemeBundle can separate them from the
        // intent's own extras.
        bundle.putBundle("theme_bundle_key", extras);
        // Saved before relaunching so that the new instance, which shares the class-name key, can
        // read it through getSavedState.
        saveState(activity, state);
        relaunchActivity(activity, bundle);
    }

    /** Returns the Java object previously saved for this activity class, or null. */
    public static Object getSavedState(Activity activity) {
        String key = activity.getClass().getName();

        if (savedStates.containsKey(key)) {
            return savedStates.get(key);
        }

        return null;
    }

    /**
     * Determines if the current theme should be treated as "dark" for UI purposes.
     * Uses explicit theme flags, and falls back to background color measurement
     * if the flag list is shorter.
     */
    public static boolean isDarkTheme(Context context) {
        // Themes beyond the flag list are judged from their background color; black is assumed
        // when that attribute is missing.
        if (currentTheme >= themeDarkFlags.length) {
            return isDarkColor(getThemeColor(context, android.R.attr.colorBackground,
                    Color.BLACK));
        }

        return themeDarkFlags[currentTheme];
    }

    /**
     * Relaunches the activity with its original intent, optionally adding the
     * given bundle to the intent extras.
     */
    public static void relaunchActivity(Activity activity, Bundle bundle) {
        // Reuses and mutates the current intent, so added extras persist on any later relaunch
        // too.
        Intent intent = activity.getIntent();
        if (bundle != null) intent.putExtras(bundle);

        // No transition animation
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    /**
     * Reads a Drawable from theme attribute.
     * On error, loads the def drawable resource, or returns null if def is 0.
     */
    public static Drawable getThemeDrawable(Context context,
            int attr, int def) {
        return getThemeDrawable(context.getTheme(), attr, def);
    }

    /**
     * Loads a Drawable from theme attribute.
     * Falls back to def if needed.
     */
    public static Drawable getThemeDrawable(Resources.Theme theme,
            int attr, int def) {
        TypedArray ta = null;

        try {
            ta = theme.obtainStyledAttributes(new int[] { attr });
            // Returns null, not def, when the attribute is present but holds no drawable; def is
            // used only when an exception is thrown.
            return ta.getDrawable(0);

        } catch (Exception e) {
            DrawerActivity.logDebug("get draw error", e.getMessage());
            e.printStackTrace();
            // A failing def load throws from inside the catch block; the finally block still
            // recycles ta.
            if (def != 0) return theme.getDrawable(def);

        } finally {
            if (ta != null) ta.recycle();
        }

        return null;
    }

    /**
     * Resolves theme bundle from incoming intent.
     * If bundle is missing but bundle key exists, it is extracted.
     */
    public static Bundle resolveThemeBundle(Intent intent, Bundle bundle) {
        // An explicit bundle, such as saved instance state, takes precedence over the one carried
        // in the intent.
        if (bundle == null && intent.hasExtra("theme_bundle_key")) {
            return intent.getBundleExtra("theme_bundle_key");
        }

        return bundle;
    }

    /**
     * Stores the object in memory for the activity class.
     * Clears old saved state for same activity first.
     */
    private static void saveState(Activity activity, Object state) {
        // The put below would overwrite the entry anyway, so this call does not change the result.
        clearSavedState(activity); // Clear things first
        String key = activity.getClass().getName();
        savedStates.put(key, state);
    }

    /**
     * Removes stored state for activity if present.
     */
    public static void clearSavedState(Activity activity) {
        String key = activity.getClass().getName();

        if (savedStates.containsKey(key)) {
            savedStates.remove(key);
        }
    }

    /** Returns true if the given color is dark. */
    private static boolean isDarkColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Any channel above 180 counts as light. For example, (200, 0, 0) is light even though its
        // average is 66.
        if (blue > 180 || red > 180 || green > 180) return false;

        // Example: (90, 100, 110) averages 100 and is dark; (101, 101, 101) is light.
        int avg = (red + green + blue) / 3;
        return avg <= 100;
    }

    /** Returns white if the theme is dark, black otherwise. */
    public static int getBackgroundColor(Context context) {
        // Returns a contrasting color rather than the actual background: white for dark themes and
        // black for light ones.
        return isDarkTheme(context) ? Color.WHITE : Color.BLACK;
    }

    /** Reads a color from theme attribute, returning def if not found. */
    public static int getThemeColor(Context context, int attr, int def) {
        return getThemeColor(context.getTheme(), attr, def);
    }

    /** Reads a color value from theme attribute, returning def if attribute is missing. */
    public static int getThemeColor(Resources.Theme theme, int attr, int def) {
        TypedArray ta = null;

        try {
            ta = theme.obtainStyledAttributes(new int[] { attr });
            // Returns def when the attribute is missing. Any exception is swallowed and also ends
            // in def.
            return ta.getColor(0, def);

        } catch (Exception e) {
            // Ignore

        } finally {
            if (ta != null) ta.recycle();
        }

        return def;
    }

}
