/*
 * Resolves file-system style paths to DocumentFile objects for Storage Access Framework trees and
 * keeps three caches of resolved documents: folders, files and single-URI documents. Lookups go
 * through splitTreePath first. They then try a child URI under a cached parent folder, then a walk
 * from the tree root with ensureSubFolders, and finally a plain java.io.File document. Results
 * found by walking a tree are stored through cacheFileDoc, which also copies them into the
 * single-document cache. Registering a tree through addToTreeCache empties the file and folder
 * caches, so later lookups resolve again against the new set of trees.
 */
package app.saf;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DocumentCache extends SafStorage2 {

    //region cache variables

    //simple cache for previously discovered files
    private final HashMap<String, DocumentFile> folderDocs = new HashMap<>();
    /**
     * Documents for file paths, capped at about 250 entries; its monitor is the lock the cache
     * readers and writers take for all five collections.
     */
    private final HashMap<String, DocumentFile> fileDocs = new HashMap<>();
    /**
     * Insertion order of fileDocs keys, used to evict the oldest entry first; a path that is
     * cached again keeps its original position.
     */
    private final ArrayList<String> fileDocOrder = new ArrayList<>();
    /**
     * Documents built with fromSingleUri, plus a copy of each entry added through cacheFileDoc;
     * these may describe files that do not exist yet.
     */
    private final HashMap<String, DocumentFile> singleDocs = new HashMap<>();
    private final ArrayList<String> singleDocOrder = new ArrayList<>();

    //endregion

    //region cache for single files and subpaths

    private DocumentFile splitTreePath(String path, String tag) {
        // Looks in the folder cache for paths ending in the separator and in the file cache
        // otherwise, then in the single cache, and returns null on a miss. A stale file or folder
        // hit is evicted and the lookup goes on, so a path can still resolve to a single-URI doc
        // after its tree doc has vanished.
        synchronized (fileDocs) {

            DocumentFile tdf = fileDocs.get(path);
            if (path.endsWith(separator))
                tdf = folderDocs.get(path);

            if ((tdf != null)) {
                if (tdf.exists()) {
                    log("cache file doc found (" + tag + ")" + path );
                    return tdf;
                } else {
                    log("cache file doc found but does not exist (" + tag + ")" + path );
                    //remove stale entry from cache
                    removeFromCache(path);
                }
            }

            // Single-uri docs are returned whether or not they exist, because fromSingleUri docs
            // may describe files that are not yet created; a missing folder is resolved again, so
            // that it can be created.
            tdf = singleDocs.get(path);
            // Only a folder path whose single doc no longer exists is skipped; both branches below
            // return the same doc and differ only in the log line.
            if (tdf != null && !(path.endsWith(separator) && !tdf.exists())) {
                if (!tdf.exists()) {
                    log("cache single file doc found (" + tag + ")" + path  );
                    return tdf;
                } else {
                    log("cache single file doc found but does exist (" + tag + ")" + path  );
                    return tdf;
                }
            }
        }

        log("cache file doc NOT found (" + tag + ") " + path );

        return null;
    }

    /**
     * Empties the file and folder caches and the file eviction order; singleDocs and its order
     * list are kept.
     */
    private void getPersistedPermissions() {
        folderDocs.clear();
        fileDocs.clear();
        fileDocOrder.clear();
    }

    /**
     * Tries in turn: a direct File document for internal non-directory paths, an existing cached
     * doc, a child URI under the cached parent folder, a walk down the tree that creates nothing,
     * a URI built from the tree root, and finally a direct File document. The result may describe
     * a document that does not exist yet.
     */
    DocumentFile getDocumentFile(String file, boolean isDirectory) {

        if (FileHelper.isInternalPath(file) && !isDirectory) {
            if (verbose) log("create file direct (data) " + file);

            //local file system
            return DocumentFile.fromFile(new File(file));
        }

        //first check cache for this exact path
        DocumentFile tdf = splitTreePath(file, "get doc file");
        if (tdf != null) {
            if (verbose) log("file doc from cache " + file + " " + tdf.getUri());
            // splitTreePath can return a cached single doc that is missing; it is used here only
            // if it exists, otherwise resolution carries on below.
            if (tdf.exists()) return tdf;
        }

        //try to create single file from root doc

        String root = FileHelper.normalizePath(FileHelper.getParentDir(file));
        tdf = splitTreePath(root, "getDocumentFile root");
        if (tdf != null) {
            //we have cached root doc
            if (file.endsWith(FileHelper.SEPARATOR)) {
                if (verbose) log("root doc cache used (for folder) " + tdf.getUri());
                return tdf;
            } else {
                // The child URI is derived by string work without asking the provider, so it is
                // cached as a single doc even when no such file exists yet.
                String fname = FileHelper.getFileName(file);
                Uri uri = buildChildUri(tdf.getUri(), fname);
                DocumentFile tdf2 = DocumentFile.fromSingleUri(appContext, uri);
                if (tdf2 != null) {
                    if (verbose) log("root doc cache used to generate single file " + fname + " " + tdf2.getUri());
                    cacheSingleFileDoc(file, tdf2, "single doc from root");
                    return tdf2;
                }
            }
        }
        //else continue

        //handle getting file from folder that does not exist

        String[] parts = splitTreeUri(file, "get doc file");
        // parts[0] is the tree URI and parts[1] the path inside it; a blank tree means the path is
        // not under any known tree.
        if (CommonUtils.isNullOrBlank(parts[0])) {
            //not valid SAF path

            if (verbose) log("create file direct (no tree) " + file);

            return DocumentFile.fromFile(new File(file));
        }

        //get root uri folder
        DocumentFile tdfchild = null;
        tdf = DocumentFile.fromTreeUri(appContext, Uri.parse(parts[0]));
        String content = toContentPath(parts[1]);
        if (tdf != null) {
            if (verbose) log("root doc found " + tdf.getUri());

            // With doCreate false, a missing intermediate folder gives null and the code falls
            // through to building a URI directly.
            tdfchild = ensureSubFolders(tdf, content, root, false);

            if (tdfchild != null) {
                if (verbose)
                    log("sub Folder doc found " + tdfchild.getUri());

                if (file.endsWith(FileHelper.SEPARATOR)) {
                    cacheFileDoc(file, tdfchild, "sub folder (no file) document");
                    return tdfchild;
                }

                String fname = FileHelper.getFileName(content);
                // findFile searches the folder's children and gives null when the name is absent,
                // which also leads to the URI fallback below.
                tdfchild = tdfchild.findFile(fname);

            }
            if (tdfchild != null) {
                if (verbose)
                    log("create doc from sub folders " + file + " " + tdfchild.getUri());
                cacheFileDoc(file, tdfchild, "file from sub folder find");
                return tdfchild;
            }
        }

        //try and see if it exists

        Uri uri;

        tdfchild = null;


        uri = Uri.parse(parts[0]);
        uri = buildChildUri(uri, content);
        if (verbose) log("create from uri " + uri.toString());

        if (!content.isEmpty() && file.endsWith(FileHelper.SEPARATOR)) {
            //try folder
            tdfchild = DocumentFile.fromTreeUri(appContext, uri);
            if (verbose)
                log("created tree uri " + (tdfchild == null ? "(no doc)" : tdfchild.getUri().toString()));
        }

        // If the tree doc's URI still ends in %3A, the encoded colon that ends a volume root,
        // while content is non-empty, the tree lookup did not reach the child. A single-URI doc is
        // then used instead, as it is when fromTreeUri gave nothing.
        if (tdfchild == null || (tdfchild.getUri().toString().endsWith("%3A") && !content.isEmpty())) {
            //try using a single uri
            tdfchild = DocumentFile.fromSingleUri(appContext, uri);

            if (tdfchild != null) {
                cacheSingleFileDoc(file, tdfchild, "single doc from tree");
            }

            if (verbose)
                log("created single uri " + (tdfchild != null ? tdfchild.getUri().toString() : "(no doc)"));
        }

        if (tdfchild == null) {
            if (verbose) log("create file direct (no doc) " + file);

            // Last resort when no document could be built: the path is treated as a local file.
            return DocumentFile.fromFile(new File(file));
        }

        return tdfchild;
    }

    /**
     * Adds or replaces file in singleDocs. Eviction is first-in-first-out and happens only for a
     * new key while more than 250 entries are held, so the map peaks at 251: with 251 entries a
     * new path removes the oldest (250) and is then added (251).
     */
    void cacheSingleFileDoc(String file, DocumentFile tdf, String tag) {
        if (verbose) log("cache single file doc add (" + tag + ") " + file + " " + tdf.getUri());

        synchronized (fileDocs) {
            //limit cache size
            if ((singleDocs.size() > 250) && !singleDocOrder.contains(file)) {
                // The catch absorbs remove(0) on an empty order list, so the put below still goes
                // ahead.
                try {
                    String oldest = singleDocOrder.remove(0);
                    singleDocs.remove(oldest);
                } catch (Exception ignore) {
                }
            }

            singleDocs.put(file, tdf);

            if (!singleDocOrder.contains(file)) singleDocOrder.add(file);


            if (verbose) log("cache single file doc added (" + tag + ")" + file  );
        }
    }

    /**
     * Returns the document for the parent folder of file, creating missing folders on the way
     * (doCreate true). It falls back to a File document for that parent when no tree matches or a
     * folder cannot be created.
     */
    DocumentFile stripStoragePrefix(String file) {
        String root = FileHelper.getParentDir(file);

        DocumentFile tdf = splitTreePath(root, "createFolders");

        if (tdf != null) {
            log("root doc cache found (for createFolders) " + tdf.getUri());
            return tdf;
        }

        log("root doc cache NOT found (for createFolders) " + root );


        String[] parts = splitTreeUri(root, "create folders");
        // A path not matched as a tree URI gets a second try with splitPath before SAF is given
        // up.
        if (CommonUtils.isNullOrBlank(parts[0])) {
            //not valid SAF path
            parts = splitPath(root, "create folders");
        }

        //get root uri folder
        DocumentFile tdfchild;
        if (!CommonUtils.isNullOrBlank(parts[0])) {
            //SAF path


            tdf = DocumentFile.fromTreeUri(appContext, Uri.parse(parts[0]));
            String content = toContentPath(parts[1]);

            if (tdf != null) {
                if (verbose) log("root doc (create folders) " + tdf.getUri());
                tdfchild = ensureSubFolders(tdf, content, root, true);

                if (tdfchild != null)
                    return tdfchild;
            }
        }

        if (verbose) log("no root doc (create folders) " + root );

        return DocumentFile.fromFile(new File(root));
    }


    /** Removes a path from the file and folder caches. */
    private void removeFromCache(String path) {

        //remove from cache
        folderDocs.remove(path);
        // singleDocs is left untouched, so a path dropped here can still be served from the single
        // cache.
        fileDocs.remove(path);
        fileDocOrder.remove(path);
    }

    /**
     * Builds a content URI on the same authority for fname under uri. If the path lacks
     * documentSegment, documentSegment and the path's last segment are appended to make a document
     * URI. In fname, File.separatorChar becomes %2F and % becomes %25; other characters go in
     * unchanged. Example: a base path ending in Docs and fname x/y.txt give ...Docs%2Fx%2Fy.txt.
     */
    Uri buildChildUri(Uri uri, String fname) {

        StringBuilder b = new StringBuilder();
        b.setLength(0);

        //add last encoded path segment if we didn't create it
        //try and build uri from uri
        String p = uri.getEncodedPath();

        b.append(p);        //root

        if (!p.contains(documentSegment)) {
            //not generated simulated uri
            //trailing file path
            b.append(documentSegment);
            p = uri.getEncodedPath();
            b.append(FileHelper.getFileName (p));
        }

        //add %2F if necessary
        if ((!(fname.startsWith(separator)))
                && (!(p.endsWith(separator)))
                && (!(p.endsWith("%2F")))
                && (!(p.endsWith("%3A"))) //root
        ) {
            b.append("%2F");
        }

        //encode separators and percent signs
        int cnt = fname.length();
        for (int i = 0; i < cnt; ++i) {
            char c = fname.charAt(i);
            if (c == File.separatorChar) {
                b.append("%2F");
            } else {
                if (c == '%') b.append("%25");
                else
                    b.append(c);
            }
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(uri.getAuthority());
        builder.encodedPath(b.toString());
        uri = builder.build();

        return uri;
    }

    /**
     * Cached docs were resolved against the previous set of trees, so the file and folder caches
     * are cleared before the new tree is registered; single docs survive.
     */
    @Override
    public void addToTreeCache(String name, String tree) {

        //refresh the cache
        getPersistedPermissions();

        super.addToTreeCache(name, tree);
    }

    //endregion


    void cacheFileDoc(String path, DocumentFile tdf, String modeInfo) {


        log("cache file doc add (" + modeInfo + ")" + path + " " + tdf.getUri());


        synchronized (fileDocs) {
            // Folder paths go into folderDocs with no size limit, and file paths go into the
            // capped fileDocs. Both are also copied into singleDocs; cacheSingleFileDoc takes the
            // fileDocs lock again, which works because Java monitors are reentrant.
            if (path.endsWith(separator)) {

                folderDocs.put(path, tdf);
                log("cache folder doc added (" + modeInfo + ")" + path  );
                cacheSingleFileDoc(path, tdf, modeInfo);
                return;
            }


            // Same FIFO cap as cacheSingleFileDoc: at most 251 entries, and replacing an existing
            // path evicts nothing.
            if ((fileDocs.size() > 250) && !fileDocOrder.contains(path)) {
                try {
                    String oldest = fileDocOrder.remove(0);
                    fileDocs.remove(oldest);
                } catch (Exception ignore) {
                }
            }

            fileDocs.put(path, tdf);

            if (!fileDocOrder.contains(path)) fileDocOrder.add(path);


            log("cache file doc added (" + modeInfo + ")" + path  );
            cacheSingleFileDoc(path, tdf, modeInfo);

        }
    }

    //creates the subfolders when not found in cache
    protected DocumentFile ensureSubFolders(DocumentFile tdf, String content,  String root, boolean doCreate) {

        // Walks down from the tree doc tdf through the folder names derived from content, creating
        // each missing one when doCreate is true, and returns the deepest folder. Returns null
        // when a folder is missing and doCreate is false, or when createDirectory fails. A folder
        // already cached under the parent of root is returned without walking.
        DocumentFile tdfchild;

        //keep creating folders
        String p = FileHelper.getParentDir(content);
        // No parent folder inside the tree, so the tree root itself is the answer.
        if (CommonUtils.isNullOrBlank(p)) return tdf;

        String rootParent = FileHelper.getParentDir(root);
        rootParent = FileHelper.normalizePath(rootParent);
        tdfchild = splitTreePath(rootParent, "ensureSubFolders");
        if (tdfchild!=null) return (tdfchild);

        // The folder names are taken from the parent of p, two levels above content.
        content = FileHelper.getParentDir(p);
        content = CommonUtils.stripPrefix(content, FileHelper.SEPARATOR);
        String[] names = CommonUtils.splitToArray(content, FileHelper.SEPARATOR);

        // Trailing blank names, as left by a trailing separator, are dropped here; blank names in
        // the middle are skipped inside the loop.
        int top = names.length - 1;
        while (top >= 0 && CommonUtils.isNullOrBlank(names[top]))
            --top;


        log("creating sub folders *" + top + "(" + names.length + ") " + p + " " + content);

        for (int i = 0; i <= top; ++i) {
            String name = names[i];

            log("checking sub folder " + i + "=" + name + "=");

            if (!CommonUtils.isNullOrBlank(name)) {

                tdfchild = tdf.findFile(name);

                // A child that is found but no longer exists is handled like a missing one.
                if ((tdfchild == null) || (!tdfchild.exists())) {
                    if (!doCreate) {
                        log("not creating sub folder " + name + " in "
                                + tdf.getUri().toString());
                        return null;
                    }
                    log("creating sub folder " + name + " in "
                            + tdf.getUri().toString());
                    tdfchild = tdf.createDirectory(name);
                }

                if (tdfchild == null) {
                    log("failed to create sub folder " + name + " in "
                            + tdf.getUri().toString());
                    return null;
                }
                // Descends one level so that the next name is looked up inside this folder.
                tdf = tdfchild;
            }


        }

        //cache
        cacheFileDoc(rootParent, tdf, "ensure sub folders");


        //return the deepest folder doc
        return tdf;
    }
}
