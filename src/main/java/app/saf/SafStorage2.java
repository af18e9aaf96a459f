package app.saf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the Storage Access Framework: the folder trees the user granted, each registered under
 * the file path (or the tree uri text) it stands for, kept in the preferences under
 * PREF_TREE_URI_PREFIX + name, and the folder picker that grants them.
 */
public abstract class SafStorage2 {

    /** Preference keys of granted trees; device-bound, so a restore skips them. */
    public static final String PREF_TREE_URI_PREFIX = "pref_saf_tree_";
    /** Set while a move is retried through SAF (FileMover). */
    public static boolean safMode = false;
    /** Set while backups are written through SAF (ShelfPreferences). */
    public static boolean forceSaf = false;

    public final String separator = FileHelper.SEPARATOR;
    /** Path segment before the document id in a document uri below a tree. */
    final String documentSegment = "/document/";
    public boolean verbose = false;
    public boolean initialized = false;
    /** A tree is granted or the storage access setting is on: outside paths go through SafFile. */
    public boolean enabled = false;
    Context appContext;

    // name (path with trailing separator) -> tree uri
    private final LinkedHashMap<String, String> trees = new LinkedHashMap<>();
    // path shown with the picker, per slot (0 internal, 1 sd card, 2 backups)
    private final String[] pendingPaths = new String[3];

    /** Takes the application context and the granted trees from the preferences. */
    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        synchronized (trees) { trees.clear(); }
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith(PREF_TREE_URI_PREFIX) && e.getValue() instanceof String)
                addToTreeCache(e.getKey().substring(PREF_TREE_URI_PREFIX.length()), (String) e.getValue());
        }
        enabled = prefs.getBoolean("pref_enable_saf", false) || !trees.isEmpty();
        initialized = true;
    }

    void log(String text) {
        if (verbose) AppLog.verbose("saf", text);
    }

    public void dlog(String text) {
        AppLog.verbose("saf", text);
    }

    public ContentResolver getResolver() {
        return appContext == null ? null : appContext.getContentResolver();
    }

    public void addToTreeCache(String name, String tree) {
        synchronized (trees) {
            trees.put(FileHelper.addTrailingSeparator(name), tree);
        }
    }

    /** {tree uri, path below the tree} of the registered tree holding path; {"", path} if none. */
    String[] splitTreeUri(String path, String tag) {
        String p = path.endsWith(separator) ? path : path + separator;
        String best = null;
        synchronized (trees) {
            for (String name : trees.keySet())
                if (p.startsWith(name) && (best == null || name.length() > best.length())) best = name;
            if (best != null) {
                log("tree found (" + tag + ") " + path + " in " + best);
                return new String[]{trees.get(best), path.length() > best.length() ? path.substring(best.length()) : ""};
            }
        }
        return new String[]{"", path};
    }

    /**
     * Like splitTreeUri, for trees granted on the shared storage volume but not registered: a
     * granted "primary:Dir" tree holds the paths below the shared storage root + "Dir/".
     */
    String[] splitPath(String path, String tag) {
        ContentResolver cr = getResolver();
        if (cr != null && path.startsWith(FileHelper.sdRoot)) {
            for (UriPermission perm : cr.getPersistedUriPermissions()) {
                Uri uri = perm.getUri();
                if (!perm.isWritePermission() || !"com.android.externalstorage.documents".equals(uri.getAuthority()))
                    continue;
                String id = DocumentsContract.getTreeDocumentId(uri);
                if (!id.startsWith("primary:")) continue;
                String name = FileHelper.sdRoot + id.substring(8);
                if (FileHelper.addTrailingSeparator(path).startsWith(FileHelper.addTrailingSeparator(name))) {
                    addToTreeCache(name, uri.toString());
                    return splitTreeUri(path, tag);
                }
            }
        }
        return new String[]{"", path};
    }

    /** The path below a tree as used in document ids: no leading separator. */
    String toContentPath(String subPath) {
        return CommonUtils.stripPrefix(subPath == null ? "" : subPath, separator);
    }

    /**
     * Lists the children of a tree document by querying the provider; empty for other uris.
     * filter is a regex on names; parent is the path of the folder listed.
     */
    public List<RecordInfo> listFiles(Uri uri, String parent, boolean dirsFirst, String filter) {
        List<RecordInfo> files = new ArrayList<>();
        List<RecordInfo> dirs = new ArrayList<>();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return files;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        String[] cols = {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED};
        Cursor c = getResolver().query(children, cols, null, null, null);
        if (c == null) return files;
        try {
            while (c.moveToNext()) {
                RecordInfo r = new RecordInfo();
                r.name = c.getString(0);
                r.type = c.getString(1);
                r.size = c.isNull(2) ? 0 : c.getLong(2);
                r.modified = c.isNull(3) ? 0 : c.getLong(3);
                r.path = parent + r.name;
                if (r.name == null || (!CommonUtils.isNullOrBlank(filter) && !r.name.matches(filter))) continue;
                r.directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(r.type);
                (r.directory ? dirs : files).add(r);
            }
        } finally {
            c.close();
        }
        if (dirsFirst) files.addAll(0, dirs);
        return files;
    }

    /**
     * Explains why access is needed and opens the folder picker for requestCode; the result goes
     * to provider.handleActivityResult with location as slot. skip is the preference key of the
     * "do not ask again" box (null: always ask); path is the folder the grant stands for.
     */
    public void showSafDialog(final Activity act, final SharedPreferences prefs, final int requestCode, final int location,
                              String path, View checkboxView, String title, String hint, String hints, final String skip) {
        if (skip != null && prefs.getBoolean(skip, false)) return;
        if (location >= 0 && location < pendingPaths.length) pendingPaths[location] = path;
        if (appContext == null) init(act);
        final CheckBox box = findChild(checkboxView, CheckBox.class);
        TextView text = findChild(checkboxView, TextView.class);
        if (text != null && text != box) text.setText(hints);
        if (box != null && skip == null) box.setVisibility(View.GONE);
        AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle(title).setMessage(hint);
        if (checkboxView != null) b.setView(checkboxView);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveSkip(prefs, skip, box);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    act.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    dlog("no folder picker: " + e.getMessage());
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveSkip(prefs, skip, box);
            }
        });
        b.show();
    }

    private static void saveSkip(SharedPreferences prefs, String skip, CheckBox box) {
        if (skip != null && box != null && box.isChecked()) prefs.edit().putBoolean(skip, true).apply();
    }

    private static <T extends View> T findChild(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findChild(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Takes the tree picked for a slot: keeps the grant, registers the tree for the slot's folder
     * (the backups slot under the tree uri text itself, as that becomes the folder) and saves it.
     * False when nothing was picked or the grant cannot be kept.
     */
    public boolean handleActivityResult(Activity act, int resultCode, Intent data, int slot) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return false;
        if (appContext == null) init(act);
        Uri tree = data.getData();
        try {
            getResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            dlog("grant not kept " + tree + ": " + e.getMessage());
            return false;
        }
        String name = slot == 2 ? tree.toString() : slot >= 0 && slot < pendingPaths.length ? pendingPaths[slot] : null;
        if (CommonUtils.isNullOrBlank(name)) name = slot == 1 ? FileHelper.sdRoot : FileHelper.storageRoot;
        addToTreeCache(name, tree.toString());
        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putString(PREF_TREE_URI_PREFIX + FileHelper.addTrailingSeparator(name), tree.toString()).apply();
        enabled = true;
        dlog("tree granted " + name + " = " + tree);
        return true;
    }
}
