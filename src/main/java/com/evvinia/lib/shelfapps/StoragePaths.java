/*
 * Collects the candidate storage roots in a fixed order into a duplicate-free list of absolute
 * paths, each ending with a separator.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots the app may keep its folders in: the shared external storage first, then the
 * app's own folders on each external volume, then its internal files folder.
 */
public class StoragePaths {
    public final List<String> roots = new ArrayList<String>();

    public static StoragePaths create(Context context) {
        StoragePaths paths = new StoragePaths();
        paths.add(Environment.getExternalStorageDirectory());
        // Entries of this array can be null, and add skips them.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) paths.add(dir);
        }
        paths.add(context.getFilesDir());
        return paths;
    }

    private void add(File dir) {
        if (dir == null) return;
        String path = dir.getAbsolutePath();
        // The trailing separator makes "/x" and "/x/" the same entry for the duplicate check.
        if (!path.endsWith(File.separator)) path += File.separator;
        if (!roots.contains(path)) roots.add(path);
    }
}
