/*
 * Holds overridable hooks, all empty here, and a check that is true only with AppInfo.debugMode on
 * and the app slug "testbookshelf", ignoring case.
 */
package com.evvinia.lib.centraldata;

import android.app.Activity;
import android.content.Context;

import com.evvinia.lib.utility.AppInfo;

public class BookshelfTestHooks {

    /**
     * Public and non-final, so it can be replaced by a subclass that fills in the hooks.
     */
    public static BookshelfTestHooks instance = new BookshelfTestHooks();

    public boolean isTestBookshelf() {
        if (!AppInfo.debugMode)
            return false;

        if (!AppInfo.appSlug.equalsIgnoreCase("testbookshelf"))
            return false;

        return true;
    }

    public void onAttach(Context context) {
    }

    public void onStop() {
    }

    public void onStart() {
    }

    public void onActivityCreate(Activity activity) {
    }

    public void onActivityDestroy(Activity activity) {
    }

    public void onDestroy() {
    }
}
