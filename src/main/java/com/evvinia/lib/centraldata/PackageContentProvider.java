/*
 * Keeps content-provider identifiers in shared static fields, with placeholder defaults until
 * initAuthority rewrites them from the app's package name. The data methods return null or 0.
 * onCreate only initializes AppInfo and does not derive the authority.
 */
package com.evvinia.lib.centraldata;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

public class PackageContentProvider extends ContentProvider {

    // content provider identifiers, derived from the app package on first use
    public static String appBase = "";

    public static String authority = "com.dah.package." + "provider";
    public static String mimeType = "vnd.com.dah.package";
    public static Uri baseUri = Uri.parse("content://" + authority);
    public static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected boolean initAuthority() {
        if (appBase.length() > 0)
            return true;

        AppInfo.initialize(getContext());
        String packageName = AppInfo.packageName;
        if (packageName == null || packageName.length() == 0) {
            AppLog.verbose("ContentProvider", "no app base to init authority from");
            return false;
        }

        appBase = packageName.toLowerCase();
        int endIndex = appBase.indexOf('.');
        authority = appBase + ".provider";
        // Drops everything up to the first dot; with no dot, indexOf gives -1 and the whole base
        // is kept.
        mimeType = "vnd." + appBase.substring(endIndex + 1);
        baseUri = Uri.parse("content://" + authority);

        AppLog.verbose("ContentProvider", "base authority from " + appBase + " , " + authority + " , " + mimeType + " , " + baseUri.toString());
        return true;
    }

    protected void initUris() {
    }

    @Override
    public boolean onCreate() {
        AppInfo.initialize(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
