/*
 * Serves shelves, items, lookup values, item codes, search suggestions and image files through
 * Android's content provider interface. Each URI pattern maps to an integer code, and that code
 * routes the call to one of three stores. initUris builds the URIs, MIME types and UriMatcher from
 * the inherited authority, skipping the work after a successful build. insert, query, update and
 * delete create the stores lazily through initStores before switching on the code. Writes notify
 * the requested URI and, when a store returns a different row id, a derived row URI, so cursors
 * registered with setNotificationUri refresh.
 */
package com.evvinia.lib.shelfapps;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.saf.StorageFile;

import com.evvinia.lib.centraldata.PackageContentProvider;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;

public class  ShelfContentProvider extends PackageContentProvider {

    /**
     * Built at class load from the inherited authority and mimeType; initUris reassigns every URI
     * and type below, so code that reads them before onCreate sees the class-load values.
     */
    public static  Uri shelfUri = Uri.parse("content://" + authority + "/shelf");
    protected static  String shelfDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".shelf";
    protected static  String shelfItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".shelf";

    public static  Uri itemUri = Uri.parse("content://" + authority + "/item");
    protected static  String itemDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".item";
    protected static  String itemItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".item";

    public static  Uri valueUri = Uri.parse("content://" + authority + "/value");
    protected static  String valueDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".value";
    protected static  String valueItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".value";

    public static  Uri valuesUri = Uri.parse("content://" + authority + "/values");
    protected static  String valuesDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".values";
    protected static  String valuesItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".values";

    public static  Uri codesUri = Uri.parse("content://" + authority + "/codes");
    protected static  String codesDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".codes";

    public static  Uri imagesUri = Uri.parse("content://" + authority + "/images");
    protected static  String imagesType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".images";

    /**
     * Static, so every instance in the process shares it; it is set only from initAuthority's
     * result, so a false result makes the next initUris call rebuild everything.
     */
    protected static boolean initialized = false;

    /**
     * Not created in onCreate; each CRUD entry point calls initStores first, so these are non-null
     * inside the switch blocks.
     */
    protected ItemRepository shelfStore;
    protected LookupStore valueStore;
    protected ItemStore itemStore;

    /**
     * Refreshes settings on every call but creates each store only while its field is null, so
     * repeated calls keep the existing instances.
     */
    public void initStores(Context context) {
        AppSettings.reinitSettings(context);
        if (shelfStore == null) shelfStore = new ItemRepository(context);
        if (itemStore == null) itemStore = new ItemStore(context);
        if (valueStore == null) valueStore = new LookupStore(context);
    }

    @Override
    protected void initUris() {
        if (initialized) return;
        // The strings below concatenate authority and mimeType, so they are rebuilt only after
        // initAuthority has run.
        initialized = initAuthority();

        shelfUri = Uri.parse("content://" + authority + "/shelf");
        shelfDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".shelf";
        shelfItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".shelf";

        itemUri = Uri.parse("content://" + authority + "/item");
        itemDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".item";
        itemItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".item";

        valueUri = Uri.parse("content://" + authority + "/value");
        valueDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".value";
        valueItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".value";

        valuesUri = Uri.parse("content://" + authority + "/values");
        valuesDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".values";
        valuesItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+mimeType+".values";

        codesUri = Uri.parse("content://" + authority + "/codes");
        codesDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".codes";

        imagesUri = Uri.parse("content://" + authority + "/images");
        imagesType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+mimeType+".images";

        // Codes: 1-2 shelf, 11-12 item, 21-23 value, 31-32 values, 41 codes, 42 images, 50
        // suggestions. getType, insert, query, update and delete all switch on these numbers, so a
        // change here must be mirrored in each. "#" matches a numeric segment and "*" matches any
        // single segment.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(authority, "shelf", 1);
        uriMatcher.addURI(authority, "shelf/#", 2);

        uriMatcher.addURI(authority, "item", 11);
        uriMatcher.addURI(authority, "item/#", 12);

        uriMatcher.addURI(authority, "value", 21);
        uriMatcher.addURI(authority, "value/#", 22);
        // value/#/# carries a column id and then a value id, for example value/4/17; update and
        // delete read them from path segments 1 and 2.
        uriMatcher.addURI(authority, "value/#/#", 23);

        uriMatcher.addURI(authority, "values", 31);
        uriMatcher.addURI(authority, "values/#", 32);

        uriMatcher.addURI(authority, "codes", 41);
        // Both the bare path and one extra segment map to 41; query reads that extra segment as a
        // mode.
        uriMatcher.addURI(authority, "codes/*", 41);

        uriMatcher.addURI(authority, "images/*", 42);

        uriMatcher.addURI(authority, toProviderPath(FileHelper.imageDir)+  "*", 42);

        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 50);
        // The trailing segment carries the search text that query passes to the item store.
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY+"/*", 50);

        AppLog.verbose("ContentProvider", "init from " + authority + " ,  , " +mimeType+" , " + baseUri.toString());
    }

    @Override
    public boolean onCreate() {
        AppLog.info("CONTENTPROVIDER", "Init");
        // super.onCreate runs first, then settings are refreshed and alarms updated. The matcher
        // is built here, before any call reaches the switch blocks.
        super.onCreate();
        AppSettings.reinitSettings(getContext());
        AppSettings.updateAlarms(getContext());
        initUris();
        AppLog.info("CONTENTPROVIDER", "Init finished");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Both value/# and value/#/# report the single-value type; an unmatched URI throws instead
        // of returning null.
        int uriValue = uriMatcher.match(uri);
        switch(uriValue) {
            case 1:
                return shelfDirType;
            case 2:
                return shelfItemType;

            case 11:
                return itemDirType;
            case 12:
                return itemItemType;

            case 21:
                return valueDirType;
            case 22:
                return valueItemType;
            case 23:
                return valueItemType;

            case 31:
                return valuesDirType;
            case 32:
                return valuesItemType;

            case 41:
                return codesDirType;
            case 42:
                return imagesType;

            case 50:
                return SearchManager.SUGGEST_MIME_TYPE;

            default:
                throw new IllegalArgumentException("Unknown (type) URI " + uri);

        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        initStores(getContext());

        int uriValue = uriMatcher.match(uri);

        long rowId = -1;
        Uri rowUri = null;

        switch(uriValue) {
            case 1:
                // A shelf insert needs _title: the trimmed title goes to countByName with the
                // value store, and the returned id forms shelf/<id>. A missing title throws before
                // any store call.
                if(values!=null && values.containsKey("_title")) {
                    String shelfName = values.getAsString("_title").trim();
                    rowId = shelfStore.countByName( shelfName, valueStore );
                    rowUri = ContentUris.withAppendedId(shelfUri, rowId);
                }
                else throw new IllegalArgumentException("title not provided");

                break;

            case 11:
            case 12:
                // Both item and item/# insert a new row; the id in item/# is never read.
                rowId = itemStore.insertItem(values);
                // An item saved with a shelf gets "shelf_id" from the store and also notifies that
                // shelf's URI, so shelf views refresh their contents.
                if(rowId>0 && values.containsKey("shelf_id")){
                    long shelfId = values.getAsLong("shelf_id");
                    Uri tempUri = ContentUris.withAppendedId(shelfUri, shelfId);
                    getContext().getContentResolver().notifyChange(tempUri, null);
                }
                rowUri = ContentUris.withAppendedId(itemUri, rowId);
                break;

            case 22:
                if(values!=null && values.containsKey("_title")) {
                    int columnId = 0;
                    try {
                        String value = values.getAsString("_title").trim();
                        // The column id comes from path segment 1, so inserting _title "red" into
                        // value/5 yields value/5/<rowId>. Any exception here is only logged and
                        // leaves rowId at -1, which the check below turns into an SQLException.
                        columnId = Integer.parseInt(uri.getPathSegments().get(1));
                        rowId = valueStore.addValueWithParents(columnId, value);
                        rowUri = valueUri;
                        rowUri = ContentUris.withAppendedId(rowUri, columnId);
                        rowUri = ContentUris.withAppendedId(rowUri, rowId);
                    } catch (Exception ex) {
                        AppLog.verbose("db", "failed to insert: " + ex.getMessage());
                    }
                }
                else throw new IllegalArgumentException("title not provided");

                break;

            default:
                throw new IllegalArgumentException("Unknown (insert) URI " + uri);
        }

        // Every successful branch must leave rowId positive; zero or a negative value, including
        // the -1 left after a caught exception, throws instead of returning a URI.
        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Notifies the new row's own URI; for items, the shelf's URI was already notified above.
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        // Returns null rather than throwing FileNotFoundException when the path cannot be
        // resolved, lies outside the image directory or names a missing file.
        StorageFile file = resolveImageFile(uri, mode);

        if(file == null) {
            AppLog.verbose("Content", "no content returned file for: " + uri);
            return null;
        }

        // The descriptor is opened with the mode the caller passes.
        return file.openFileDescriptor(ParcelFileDescriptor.parseMode(mode));
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        initStores(getContext());

        int uriValue = uriMatcher.match(uri);
        Cursor cursor = null;
        long itemId = 0;
        String mode;

        switch(uriValue) {
            case 1:
                // The shelf and item list branches pass only selection and its arguments; no
                // branch uses projection or sortOrder.
                cursor = shelfStore.queryItems(selection, selectionArgs);
                break;
            case 11:
                cursor = itemStore.queryItemList(selection, selectionArgs);
                break;
            case 12:

                try {
                    // A missing or non-numeric id is caught and logged, leaving cursor null, and
                    // the caller then receives null.
                    itemId = Long.parseLong(uri.getPathSegments().get(1));
                    cursor = itemStore.getItemDetails(itemId);
                }  catch (Exception ex){
                    AppLog.verbose("db", "failed to query item: " + ex.getMessage() + " " + uri );
                }
                break;

            case 41:

                mode = "";
                // The mode is the segment after codes: codes goes to searchItemsByCode, codes/1 to
                // lookupItemCodes with false, and codes/2 to lookupItemCodes with true. Any other
                // mode leaves the cursor null.
                if(uri.getPathSegments().size()>=2) mode = uri.getPathSegments().get(1);

                if(mode==null || mode.length()==0 ) cursor = itemStore.searchItemsByCode(selection, selectionArgs);
                else if(mode.equalsIgnoreCase("1")) cursor = itemStore.lookupItemCodes(selection, false);
                else if(mode.equalsIgnoreCase("2")) cursor = itemStore.lookupItemCodes(selection, true);
                break;

            case 22:

                try {
                    // The single numeric segment of value/# is passed to queryValueCounts; a parse
                    // failure is logged and yields null.
                    int shelfId = Integer.parseInt(uri.getPathSegments().get(1));
                    cursor = valueStore.queryValueCounts(shelfId);
                }  catch (Exception ex){
                    AppLog.verbose("db", "failed to query field: " + ex.getMessage() + " " + uri );
                }
                break;

            case 32:
                try {
                    int fieldId = Integer.parseInt(uri.getPathSegments().get(1));
                    cursor = valueStore.queryValues(fieldId);
                }  catch (Exception ex){
                    AppLog.verbose("db", "failed to query values: " + ex.getMessage() + " " + uri );
                }
                break;

            case 42:
                MatrixCursor matrixCursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA ,OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE}, 1);
                String baseName = FileHelper.getBaseName(uri.toString());
                matrixCursor.addRow(new Object[] {  Uri.parse("file://"+FileHelper.imageDir+baseName), baseName, "image/jpg", FileHelper.getImageSize(FileHelper.imageDir, baseName)});

                AppLog.verbose("ContentProvider","image query "+ baseName +" " + uri);
                return matrixCursor;

            case 50:
                AppSettings.reinitSettings(getContext());

                // For the bare suggestion URI, the last segment is the suggestion path name
                // itself, not user text.
                String query = uri.getLastPathSegment();

                String limit = uri.getQueryParameter( SearchManager.SUGGEST_PARAMETER_LIMIT);
                // A missing or empty limit parameter falls back to 100 rows; the limit is passed
                // on as a string.
                if(limit==null || limit.length()==0) limit = "100";

                cursor = itemStore.searchAllItems(query, limit);
                break;


            default:
                AppLog.verbose("ContentProvider","unknown query "+ uri.toString());
                throw new IllegalArgumentException("Unknown (query) URI " + uri);
        }

        // Registers the cursor on the requested URI so the notifyChange calls in insert, update
        // and delete reach it; a null cursor skips this.
        if(cursor!=null) cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        initStores(getContext());

        int uriValue = uriMatcher.match(uri);

        // updateId starts at -1, so a branch that fails or does nothing reports 0 rows. refId and
        // parentId feed the derived notification URI below.
        long updateId = -1;
        Uri refUri = null;
        long refId = 0;
        int parentId = 0;

        switch(uriValue) {
            case 2:
                refUri = shelfUri;

                try {
                    refId = Long.parseLong(uri.getPathSegments().get(1));
                    String title = values.getAsString("_title").trim();

                    // The final flag is refId>0, so shelf/0 reaches the store with false.
                    updateId = shelfStore.setItemValue(refId, title, valueStore, refId>0);
                } catch (Exception ex) {
                    AppLog.verbose("db", "failed to update " +ex.getMessage());
                }
                break;

            case 12:
                refUri = itemUri;

                try {
                    refId = Long.parseLong(uri.getPathSegments().get(1));
                    updateId = itemStore.saveItem(refId, values);
                } catch (Exception ex) {
                    AppLog.verbose("db", "failed to update " + ex.getMessage());
                }
                break;
            case 23:
                refUri = valueUri;

                try {
                    parentId = Integer.parseInt(uri.getPathSegments().get(1));
                    refId = Long.parseLong(uri.getPathSegments().get(2));
                    String value = values.getAsString("_title").trim();
                    // For value/4/17, parentId is 4 and refId is 17; a store result of 20 later
                    // notifies value/4/20.
                    updateId = valueStore.updateValue(parentId, refId, value, refId>0);
                } catch (Exception ex) {
                    AppLog.verbose("db", "failed to update " +ex.getMessage());
                }
                break;
            // The shelf and item collection URIs are accepted but change nothing; they still
            // trigger the notification below and return 0.
            case 1:
            case 11:
                break;
            default:
                AppLog.verbose("db", "Unknown (update) URI " + uri);
                throw new IllegalArgumentException("Unknown (update) URI " + uri);
        }


        // The requested URI is always notified, even when the update failed.
        getContext().getContentResolver().notifyChange(uri, null);

        // A derived URI is notified only when the store returned a positive id that differs from
        // the id in the path; otherwise the requested URI is notified a second time.
        if (refUri == null || updateId <= 0 || updateId == refId) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        else  {
            if(parentId>0) refUri = ContentUris.withAppendedId(refUri, parentId);
            refUri = ContentUris.withAppendedId(refUri, updateId);
            getContext().getContentResolver().notifyChange(refUri, null);
        }

        // Reports at most one changed row, whatever the store actually touched.
        return updateId>0 ? 1 : 0 ;
    }

    //for use by app to renotify uris
    public static void notifyAllChanged(ContentResolver cr){
        cr.notifyChange(itemUri, null);
        cr.notifyChange(shelfUri, null);
        cr.notifyChange(valueUri, null);
        cr.notifyChange(valuesUri, null);
        cr.notifyChange(codesUri, null);
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        initStores(getContext());

        int uriValue = uriMatcher.match(uri);
        long updateId = -1;
        Uri refUri = null;
        long refId = 0;

        int columnId;
        columnId = 0;

        switch(uriValue) {
            case 2:
                refUri = shelfUri;

                try {
                    refId = Long.parseLong(uri.getPathSegments().get(1));

                    // Passes true to setShelfItems only when the first selection argument equals
                    // "delete", ignoring case; any other argument, or none, passes false.
                    boolean deleteItems = selectionArgs != null && selectionArgs.length>0 && selectionArgs[0].equalsIgnoreCase("delete");
                    updateId = shelfStore.setShelfItems(refId, valueStore, deleteItems);
                } catch (Exception ex) {
                    AppLog.verbose("db", "failed to delete: " +ex.getMessage());
                }

                break;
            case 12:
                refUri = itemUri;

                try {
                    refId = Long.parseLong(uri.getPathSegments().get(1));
                    updateId = itemStore.deleteItem(refId, valueStore);

                } catch (Exception ex) {
                    AppLog.verbose("db", "failed to delete: " + ex.getMessage());
                }
                break;

            case 22:
                refUri = valueUri;

                try {
                    columnId = Integer.parseInt(uri.getPathSegments().get(1));
                    // value/# hands its column id to deleteColumnValues, while value/#/# below
                    // hands the column and value ids to reassignValue.
                    updateId = valueStore.deleteColumnValues(columnId);
                } catch (Exception ex) {
                    AppLog.verbose("db", "failed to delete: " + ex.getMessage());
                }
                break;

            case 23:
                refUri = valueUri;

                try {
                    columnId = Integer.parseInt(uri.getPathSegments().get(1));
                    refId = Long.parseLong(uri.getPathSegments().get(2));
                    updateId = valueStore.reassignValue(columnId, refId);
                } catch (Exception ex) {
                    AppLog.verbose("db", "failed to delete: " + ex.getMessage() );
                }
                break;

            case 32:
                // values/# treats the selection string as a command: ?DU returns isEnabled's
                // result and ?DC returns applyUpdate's result for the arguments. Neither sends a
                // notification, and any other selection returns -1.
                if(selection!=null && selection.equalsIgnoreCase("?DU") ) return valueStore.isEnabled();
                else if(selection!=null && selection.equalsIgnoreCase("?DC") ) return valueStore.applyUpdate(selectionArgs);
                else return -1;
            default:
                // Unlike the other operations, delete returns -1 for an unmatched URI instead of
                // throwing.
                return -1;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        // A derived URI is notified only for a non-negative store result that differs from the
        // path id. With a column id it nests, so deleting value/3/8 with a result of 2 notifies
        // value/3/2.
        if (refUri == null || updateId < 0 || updateId == refId) {
            //do nothing
        } else {
            if (columnId > 0) refUri = ContentUris.withAppendedId(refUri, columnId);
            refUri = ContentUris.withAppendedId(refUri, updateId);
            getContext().getContentResolver().notifyChange(refUri, null);
        }

        // Unlike update, a store result of 0 counts as success here, so any non-negative result
        // returns 1.
        return updateId >=0  ? 1 : 0 ;
    }

    /**
     * Turns a request path into a file. It strips the images prefix and maps the ids 0 and -n to
     * temp names. A path with a slash is then treated as a full provider path confined to the
     * image directory, and a bare name as a file inside it, with .jpg added when missing. Any
     * exception is logged and yields null.
     */
    private StorageFile resolveImageFile(Uri uri, String mode){
        AppSettings.reinitSettings(getContext());
        try {

            String path  = uri.getPath();
            if (path.toLowerCase().startsWith("/" + "images".toLowerCase())) {
                // substring(8) drops the eight characters of /images/, so /images/abc.jpg becomes
                // abc.jpg.
                path = path.substring(8);
            }

            // 0 becomes temp and a leading minus becomes temp_, so -5 resolves to temp_5.jpg.
            if(path.equals("0")) path= "temp";
            if(path.startsWith("-")) path="temp_"+path.substring(1);

            AppLog.verbose("Content", "Image Requested: " +path);


            StorageFile file;

            if(path.contains("/")) {
                //full path given
                path = CommonUtils.buildPath(path, true);
                // After buildPath, the provider aliases are expanded back into real directories
                // before the containment check.
                path = fromProviderPath(path);

                // Paths outside the image directory return null without opening anything.
                if (!isInImageDir(path)) {
                    AppLog.verbose("Content", "Path outside image folder: " + path);
                    return null;
                }

                file = FileHelper.getFile(path);
            }
            else if(!path.toLowerCase().endsWith(".jpg"))  file = FileHelper.getImageFile(path + ".jpg");
            else {
                //file name only
                file = FileHelper.getImageFile(path);
            }

            AppLog.verbose("Content", "File Requested: " + file.exists() + " " + mode +" "+ file.getAbsolutePath());

            // Only an existing file is returned; a missing one falls through to null.
            if (file != null && file.exists()) return file;

        }catch (Exception ex){
            AppLog.error("Content", "OpenFile Error: " + ex.getMessage());
        }
        return null;
    }

    private boolean isInImageDir(String path) {
        try {
            // Both paths are canonicalized, so ".." segments and symbolic links are resolved
            // before comparing. The base gets a trailing separator so that /data/images2/x does
            // not pass as inside /data/images. Any exception counts as outside.
            String base = new File(fromProviderPath(FileHelper.imageDir)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return target.startsWith(base);
        } catch (Exception ex) {
            return false;
        }
    }

    private String toProviderPath(String path){
        // Replaces every occurrence of the cache directory with /app_dir/ and of the storage root
        // with /external_storage_root/, the form used in the matcher pattern; a leading dot is
        // then replaced by the storage root.
        path = path.replace(FileHelper.cacheDir, "/app_dir/");
        path = path.replace(FileHelper.storageRoot , "/external_storage_root/");
        if(path.startsWith(".")) path=FileHelper.storageRoot+path.substring(1);

        AppLog.verbose("content", "generated provider paths " + path);
        return path;
    }

    private String fromProviderPath(String path){
        // Reverses toProviderPath for paths arriving in URIs; replace acts on every occurrence, so
        // an alias in the middle of a path is expanded too.
        path = path.replace( "/app_dir/", FileHelper.cacheDir);
        path = path.replace("/external_storage_root/", FileHelper.storageRoot );
        if(path.startsWith(".")) path=FileHelper.storageRoot+path.substring(1);

        AppLog.verbose("content", "cleaned provider paths " + path);
        return path;
    }

    /**
     * Takes the resolver from the given context and notifies the same five collection URIs as
     * notifyAllChanged.
     */
    public static void notifyContextChanged(Context context){
        notifyAllChanged(context.getContentResolver());
    }

}
