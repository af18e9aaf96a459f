/*
 * Compares a remote item listing with the local item database and decides, for each item and each
 * item image, whether to pull, push, delete or skip it, then applies remote changes locally.
 * Remote listings arrive as "[!]"-separated lines that are parsed into incomingFiles and
 * remoteItems, while readItems and loadLocalItems fill localItems from the database.
 * resolveActions then consumes localItems, pairs each entry with remote entries by id or by code
 * and title, and wraps each outcome in a SyncState through addAction and classifyAction.
 * processActions turns those states into action codes and drops entries with nothing to do,
 * limitActions can shorten the list, and applyRemoteItem writes one remote item through saveItem,
 * markItemSynced, deleteItem and copyImageFile. checkImageSizes separately brings stored image
 * sizes and timestamps in line with the image folder, and clearAll resets the shared lists and the
 * stopped flag between runs.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.CursorHelper;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.saf.StorageFile;

// state codes: 1 skipped, 2 remote only, 3 local only, 4 matched,
// 5 local is newer, 6 remote is newer; action code 10 means no action
public class ShelfSyncer
{
  // set to stop an action in progress
  public boolean stopped = false;
 
  // files listed by the remote side
  public ArrayList<RecordInfo> incomingFiles = new ArrayList<RecordInfo>();
 
  // images known to the db or found on disk
  public ArrayList<RecordInfo> localFiles = new ArrayList<RecordInfo>();
  /**
   * Filled by parseIncomingItem; resolveActions removes entries as it pairs them, and whatever is
   * left becomes remote-only states.
   */
  public ArrayList<ItemReference> remoteItems = new ArrayList<ItemReference>();
  /**
   * Filled by loadLocalItems and emptied by resolveActions, which removes one entry on each pass
   * of its loop.
   */
  public ArrayList<ItemReference> localItems = new ArrayList<ItemReference>();
  /**
   * Context, database helper and image store are set to null by close, so no other method can be
   * used after it.
   */
  private Context context = null;
  private ShelfDatabase dbHelper = null;
  private ItemStore imageStore = null;

  /**
   * Each instance opens its own ShelfDatabase and ItemStore, and close releases both.
   */
  public ShelfSyncer(Context context)
  {
    this.context = context;
    dbHelper = new ShelfDatabase(context);
    imageStore = new ItemStore(context);
  }

  // numeric id of an image named like "99.jpg", or 0
  private long imageIdFromName(String name)
  {
    // Lowercases the name from FileHelper.getFileName, cuts the last extension and accepts only an
    // all-digit rest: "12.JPG" gives 12, while "a12.jpg" and "-1.jpg" give 0 because a letter or a
    // sign fails the digit pattern.
    String i = FileHelper.getFileName(name).toLowerCase();
    int n = i.lastIndexOf(".");
    if (n >= 0) {i = i.substring(0,n);}
    if (i.matches("^[0-9]+$"))
    {
      return CommonUtils.parseLongOrDefault(i,0L);
    }
    else
    {
      return 0;
    }
  }

  public void resetImageCache()
  {
    // Delegates to TableHelper.updateLegacyData on the handle returned by getDatabase.
    TableHelper.updateLegacyData(dbHelper.getDatabase());
  }
 
  public void close()
  {
    // clearAll runs first, so the lists and the stopped flag are reset before the resources are
    // released.
    clearAll();
    if (dbHelper != null)
    {
      dbHelper.closeIfNotMain();
      dbHelper = null;
    }
    if (imageStore != null)
    {
      imageStore.close();
      imageStore = null;
    }
    context = null;
  }
 
  public void clearAll()
  {
    localFiles.clear();
    incomingFiles.clear();
    localItems.clear();
    remoteItems.clear();
    // Resetting stopped means a stop request from the previous run does not cancel the next one.
    stopped = false;
  }
 
  public void clearIncomingFiles(String dir)
  {
    // The dir argument plays no part; only the list is emptied.
    incomingFiles.clear();
  }
 
  public void clearIncomingItems(String dir)
  {
    remoteItems.clear();
  }
 
  public void loadDbImages(String dir)
  {
    // Replaces localFiles with one entry for each item row whose img_size is above zero, named
    // from the row id, so item 12 with size 4096 becomes "12.jpg" with size 4096.
    localFiles.clear();
    dir = FileHelper.addTrailingSeparator(dir);
    SQLiteDatabase db = dbHelper.getWritableDb();
    Cursor cursor = null;
    try
    {
      String q = 
          " SELECT  v._id AS _id "
          +",v.img_modified AS img_modified "
          +",v.img_size AS img_size"
          +" FROM items v"
          +" ORDER BY v._id";
      cursor = db.rawQuery(q, null);
      int col_id = cursor.getColumnIndex("_id");
      int col_mod = cursor.getColumnIndex("img_modified");
      int col_size = cursor.getColumnIndex("img_size");
     
      for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext())
      {
        // skip items without an image size
        long n = cursor.getLong(col_size);
        if (n > 0)
        {
          RecordInfo r = new RecordInfo();
          r.name = cursor.getLong(col_id) + ".jpg";
          r.modified = cursor.getLong(col_mod);
          r.size = n;
          String tgt = dir+r.name;
          localFiles.add(r);
        }
      }
    }
    catch(Exception ex)
    {
      throw ex;
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
 
  }
 
  public void loadFolderFiles(String dir)
  {
    // Unlike loadDiskImages, this clears localFiles first, so the list holds only the folder's
    // files.
    localFiles.clear();
    loadDiskImages(dir);
  }

  public void loadImageFiles(String dir)
  {
    loadFolderFiles(dir);
  }

  public void loadDiskImages(String dir)
  {
    // Appends to localFiles without clearing it, so disk entries are added to whatever is already
    // loaded.
    String[] files = FileHelper.listFileNames(dir);
    for (String file:files)
    {
      // Each listed name is looked up again through FileHelper.getFile to read its length and
      // last-modified time.
      StorageFile f = FileHelper.getFile(dir, file);
      RecordInfo r = new RecordInfo();
      r.name = f.getName();
      r.size = f.length();
      r.modified = f.lastModified();
      localFiles.add(r);
      file = null;
    }
    files = null;
  }
 
  private String buildColumnList()
  {
    // Always starts with column ids 2, 11, 1 and 3 and then appends each enabled configured
    // column: with columnIds {5,7} and only 7 enabled, the result is "2,11,1,3,7". readItemData
    // pastes this string into an SQL IN list.
    int[] ids = AppSettings.columnIds;
    String columns = "2,11";
    columns += ",1";
    columns += ",3";
    for (int i=0;i<ids.length;i++)
    {
      ItemState s = AppSettings.getColumn(ids[i]);
      if (s.enabled)
      {
        columns += "," + ids[i];
      }
    }
    return columns;
  }
 
 
  public void parseIncomingFile(String serverEntry)
  {
    // Expects "name[!]size[!]modified", so "12.jpg[!]4096[!]5000" gives name 12.jpg, size 4096 and
    // modified 5000. A line with no separator is ignored silently; a missing second separator or a
    // non-numeric size makes substring or parseLong throw, and that is only logged.
    int x = serverEntry.indexOf("[!]");
    if (x < 0) {return;}
    try
    {
      RecordInfo r = new RecordInfo();
      r.name = serverEntry.substring(0, x);
      // Steps past the three-character separator.
      x+=3;
      serverEntry = serverEntry.substring(x);
      x = serverEntry.indexOf("[!]");
      r.size = Long.parseLong(serverEntry.substring(0, x));
      r.modified = Long.parseLong(serverEntry.substring(x + 3));
      incomingFiles.add(r);
      r = null;
    }
    catch(Exception ex)
    {
      AppLog.verbose("Action", "could not parse incoming file listing");
    }
  }
 
  public void checkImageSizes()
  {
    // loadDbImages replaces localFiles with the database image entries. Disk entries come from a
    // listing of digit-named .jpg files. Oversized disk files are resized, and any disk file that
    // has no db entry, a different size or was just resized gets its size and timestamp written
    // back. Every db entry whose file was not found is then reset to size 0 and timestamp 0.
    String dir = FileHelper.imageDir;
    dir = FileHelper.addTrailingSeparator(dir);
   
    List<RecordInfo> images = new ArrayList<RecordInfo>();
    loadDbImages(dir);
    // Copied into a separate list, so later loads into localFiles do not change which entries are
    // checked here; the RecordInfo objects themselves are shared.
    images.addAll(localFiles);
     
    HashMap<String,RecordInfo> map = new HashMap<String,RecordInfo>();
    for (int i = 0;i < images.size(); i++)
    {
      RecordInfo r = images.get(i);
      // Keyed by file name such as "12.jpg"; entries with size zero stay out of the map.
      if (r.size != 0) {map.put(r.name, r);}
      if (r.name.equals("-1.jpg"))
      {
        AppLog.verbose("sync", "!!-1!! image size on db "+r.name+" *"+r.size+" @"+r.modified+","+DateUtils.formatTimestampMillis(r.modified));
      }
    }
    // map disk images - check and resize
   
    List<RecordInfo> images2 = FileHelper.getFolder(dir).listEntries(false,"^[0-9]+\\.jpg");
    AppLog.verbose("sync","check image sizes, db *"+images.size()+" disk *"+images2.size());
    for (int i = 0;i < images2.size(); i++)
    {
      RecordInfo r = images2.get(i);
      RecordInfo rd = map.get(r.name);
     
      if (r.name.equals("-1.jpg"))
      {
        AppLog.verbose("sync", "!!-1!! image size on disk "+r.name+" *"+r.size+" @"+r.modified+","+DateUtils.formatTimestampMillis(r.modified));  
      }
     
      // resize it first
      boolean tts = false;
      // only resize if size is large: 302k
      if (r.size > 302*1024)
      {
        // After a successful resize, the size and time are read again from the file so the db gets
        // the new values; tts forces the update even if the new size equals the stored one.
        if (FileHelper.resizeImage(dir, r.name, false))
        {
          StorageFile f = FileHelper.getFile(dir,r.name);
          r.size = f.length();
          r.modified = f.lastModified();
          tts = true;
          f = null;
          AppLog.verbose("sync", "resized image "+r.name);
        }
      }
      // Example: the db holds 12.jpg with size 4096 and the disk has 12.jpg with size 5000, so the
      // sizes differ and item 12 gets size 5000 and the file's timestamp.
      if (rd == null || rd.size != r.size || tts)
      {
        long k = imageIdFromName(r.name);
        // A name that yields 0 from imageIdFromName is skipped.
        if (k != 0)
        {
          AppLog.verbose("sync", "update image ts by size "+k+","+r.size+" (db:"+(rd==null?"(no match)":rd.size)+") resized:" +tts);
          boolean updated = updateImageTimestamp(k, r.size, r.modified, true);
          if (r.name.equals("-1.jpg"))
          {
            AppLog.verbose("sync", "!!-1!! update image size in db "+k+" "+updated+" *"+r.size+" @"+r.modified+","+DateUtils.formatTimestampMillis(r.modified));
          }
        }
      }

      // clear the name of matched db entries, only unmatched ones are needed below
      if (rd != null)
      {
        rd.name = "";
      }
      rd = null;
      r = null;
    }
   
    map.clear();
    map = null;
    // db entries with no image on disk get size and timestamp reset to 0
    for (int i = 0;i < images.size(); i++)
    {
      RecordInfo r = images.get(i);
      // Size-zero entries were never mapped, and entries with cleared names were matched on disk,
      // so neither kind is reset.
      if (r.size == 0) {continue;}
      if (r.name.isEmpty()) {continue;}
      long k = imageIdFromName(r.name);
      if (k != 0)
      {
        AppLog.verbose("sync", "update image ts to 0 (not found on disk) "+k);
        boolean updated = updateImageTimestamp(k, 0, 0, true);
        if (r.name.equals("-1.jpg"))
        {
          AppLog.verbose("sync", "!!-1!! reset image size/ts to 0 in db "+k+" "+updated);
        }
      }
    }
   
    images.clear();
    images = null;
   
  }
 
  // marks a listed remote item so its image is uploaded again
  public void forceImageUpload(String data)
  {
    // Needs at least four "[!]" fields, with a non-negative id first and a non-blank file name not
    // starting with "/" second; any other input returns without change.
    int k = data.indexOf("[!]");
    if (k<0) {return;}
    try
    {
      String[] items = CommonUtils.splitToArray(data, "[!]");
      if (items.length < 4) {return;}
      long iid = Long.parseLong(items[0]);
      if (iid < 0) {return;}
      String filename = items[1];
      if (CommonUtils.isNullOrBlank(filename)) {return;}
      if (filename.startsWith("/")) {return;}
      // Only entries already parsed into remoteItems can be marked, so item lines must be parsed
      // before these image lines.
      ItemReference r = findItem(iid);
      if (r != null)
      {
        // Lowering the remote image time to 0, or to -1 for a deleted image, makes classifyAction
        // treat the local image as newer whenever the local timestamp has the larger magnitude.
        if (r.imageModified < 0)
        {
          r.imageModified = -1;
        }
        else
        {
          r.imageModified = 0;
        }
        AppLog.verbose("cloud", "force image upload "+iid +"="+filename);
      }
    }
    catch(Exception ex)
    {
      AppLog.verbose("Action", "could not parse incoming image listing");
    }
  }

  public void loadLocalItems(boolean checkAll) throws Exception
  {
    // Replaces localItems with the rows from readItems; resolveActions later consumes this list.
    localItems.clear();
    localItems.addAll(readItems(checkAll));
  }
 
  public ArrayList<String> getPendingIds(boolean checkAll) throws Exception
  {
    // Collects, as strings, the ids of listed items whose flags value is 0.
    ArrayList<String> a = new ArrayList<String>();
   
    SQLiteDatabase db = dbHelper.getWritableDb();
    Cursor cursor = null;
    try
    {
      cursor = db.rawQuery(ShelfSql.itemListQuery, null);
      int col_id = cursor.getColumnIndex("_id");
      int col_del = cursor.getColumnIndex("flags");
      for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext())
      {
        int flags = cursor.getInt(col_del);
        if (flags == 0)
        {
          a.add(""+cursor.getLong(col_id));
        }
      }
    }
    catch(Exception ex)
    {
      throw ex;
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
   
    return a;   
  }
 
  public void parseIncomingItem(String data)
  {
    // Expects "id[!]modified[!]code[!]shelf[!]image ts" with optional flags and title fields; a
    // line with fewer than five fields throws on items[4], and that is only logged.
    int k = data.indexOf("[!]");
    if (k<0) {return;}
    try
    {
      // id, modified, code, shelf, image ts, flags, title
      ItemReference r = new ItemReference();
     
      String[] items = CommonUtils.splitToArray(data, "[!]");
      r.id = CommonUtils.parseLongOrDefault(items[0], 0L);
      // An id that does not parse becomes 0 and is logged; zero and negative ids are dropped.
      if (r.id == 0)
      {
        AppLog.verbose("sync", "invalid line #0...."+data);
      }
      if (r.id <= 0) {return;}
      r.modified = items[1];
      r.code = items[2];
      r.shelf = items[3];
      // An empty image field leaves imageModified at its ItemReference default.
      if (!items[4].isEmpty())
      {
        r.imageModified = CommonUtils.parseLongOrDefault(items[4], 0L);
      }
      if (items.length >= 6)
      {
        r.flags = CommonUtils.parseIntOrDefault(items[5], 0);
      }
      if (items.length >= 7)
      {
        r.title = items[6];
      }
      remoteItems.add(r);
    }
    catch(Exception ex)
    {
      AppLog.verbose("Action", "could not parse incoming item listing");
    }
  }
 
  // checkAll also reads and checks the image state
  public ArrayList<ItemReference> readItems(boolean checkAll) throws Exception
  {
    // Builds one ItemReference per row of ShelfSql.itemListQuery, with a normalized book code and
    // a title made of title and series. Only ids above 0 are returned, though id -1 still appears
    // in the log traces.
    ArrayList<ItemReference> a = new ArrayList<ItemReference>();
   
    SQLiteDatabase db = dbHelper.getWritableDb();
    Cursor cursor = null;
    try
    {
      cursor = db.rawQuery(ShelfSql.itemListQuery, null);
       
      int col_id = cursor.getColumnIndex("_id");
      int col_mod = cursor.getColumnIndex("modified");
      int col_code = cursor.getColumnIndex("code");      
      int col_self = cursor.getColumnIndex("shelf");
      int col_title = cursor.getColumnIndex("_title");
      int col_series = cursor.getColumnIndex("series");
      int col_img = cursor.getColumnIndex("image");
      int col_flag = cursor.getColumnIndex("flags");
      int col_idate = cursor.getColumnIndex("img_modified");
      int col_isize = cursor.getColumnIndex("img_size");
     
      ItemReference ir = null;
     
      for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext())
      {
        ir = new ItemReference();
        ir.id = cursor.getLong(col_id);
        ir.modified = cursor.getString(col_mod);
        ir.code =  BarcodeScanner.normalizeCode(cursor.getString(col_code), true);
        ir.shelf = cursor.getString(col_self);
        ir.flags = cursor.getInt(col_flag);
        // Title and series are joined with a space and trimmed, so an empty series leaves just the
        // title.
        ir.title = cursor.getString(col_title)+" "+cursor.getString(col_series);
        ir.title = ir.title.trim();
        // Later code calls isEmpty and compareTo on modified, so null is replaced with an empty
        // string.
        if (ir.modified == null) {ir.modified = "";}
       
        if (checkAll)
        {
          ir.imageModified = cursor.getLong(col_idate);
          ir.imageSize = cursor.getLong(col_isize);
          if (ir.id == -1)
          {
            AppLog.verbose("sync", "!!-1!! image mod D,I:"+ir.modified+","+ir.imageModified+"/"+DateUtils.formatTimestampMillis(ir.imageModified));
          }
          // if imageDate is 0, check file system first
          if (ir.imageModified == 0)
          {
            if (ir.id == -1)
            {
              AppLog.verbose("sync", "!!-1!! - db image modified = 0, check file system");
            }
            String idir = FileHelper.imageDir;
            String f = (""+ir.id)+".jpg";
            // A stored timestamp of 0 may still have a file on disk. The file's time and size are
            // taken and written back only after a successful resize; otherwise imageModified stays
            // 0.
            if (FileHelper.fileExists(idir, f))
            {
              if (FileHelper.resizeImage(idir, f, false))
              {
                StorageFile fo = FileHelper.getFile(idir, f);
                ir.imageModified = fo.lastModified();
                ir.imageSize = fo.length();
                updateImageTimestamp(ir.id, ir.imageSize, ir.imageModified, true);
                AppLog.verbose("sync", "resized image "+ir.id+" file image modified = "+ir.imageModified);
                fo = null;
              }
            }
          }
          // Keeps the stored value before a deleted image replaces imageModified with a negative
          // number.
          ir.storedImageModified = ir.imageModified;
          String img = cursor.getString(col_img);
          if (img.startsWith("deleted"))
          {
            // deleted images get a negative timestamp
            ir.imageDeleted = true;
            ir.imageModified = -1;
            if (!ir.modified.isEmpty())
            {
              try
              {
                // Example: a modified value that parses to 5000 ms gives imageModified -5000,
                // where the magnitude still orders it in time and the sign marks the deletion. An
                // empty or unparsable modified value leaves -1.
                Date d = DateUtils.DATE_TIME_FORMAT.parse(ir.modified);
                ir.imageModified = -d.getTime();              
              }
              catch(Exception ex)
              {}
            }
            if (ir.id == -1)
            {
              AppLog.verbose("sync", "!!-1!! - image was deleted, updated ts = "+ir.imageModified);
            }
          }
        }
        if (ir.id == -1)
        {
          AppLog.verbose("sync", "!!-1!! entry "+ir.id+","+ir.code+","+ir.shelf+","+ir.modified+","+ir.imageModified+" ("+checkAll+")");
        }
       
        if (ir.id > 0)
        {
          a.add(ir);
        }
        ir = null;
      }
    }
    catch(Exception ex)
    {
      throw ex;
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
   
    return a;
  }
 
 
  public boolean updateImageRecord(long i, boolean checkAll) throws Exception
  {
    // With checkAll the camera statements are used, otherwise the deleted statements. The array is
    // cloned so {id} is replaced in a copy. The method returns true or throws.
    boolean b = true;
    SQLiteDatabase db = dbHelper.getDatabase();
    try
    {
      String[] ss = ShelfSql.cameraTypeStatements.clone();
      if (!checkAll) {ss = ShelfSql.deletedTypeStatements.clone();}
      ShelfDatabase.replaceInAll(ss, "{id}", ""+i);
      ShelfDatabase.runSqlStatements(db, ss);
     
      return b;
    }
    catch(Exception ex)
    {
      throw ex;
    }
  }
 
  // finds a remote item by id
  private ItemReference findItem(long iid)
  {
    // Linear scan that returns the first remote item with this id, or null.
    ItemReference r = null;
    for (int i=0;i<remoteItems.size(); i++)
    {
      r = remoteItems.get(i);
      if (r.id == iid)
      {
        return r;
      }
    }
    return null;
  }

  public boolean markItemSynced(long id, String timestamp) throws Exception
  {
    // Stores the given timestamp as the item's modified value and sets flags to 0; returns true or
    // throws.
    boolean b = true;
    SQLiteDatabase db = dbHelper.getDatabase();
    try
    {
      String sql =
        " UPDATE items SET modified = ? ,flags=0"
        +" WHERE _id = ?";
      db.execSQL(sql, new Object[]{timestamp, id});
     
      return b;
    }
    catch(Exception ex)
    {
      throw ex;
    }
  }
 
  public ArrayList<SyncState> resolveActions(boolean checkAll, boolean upAll) throws Exception
  {
    // Every pass removes exactly one local item, so aLoca always holds one entry. The single-match
    // branch therefore runs when exactly one remote entry was extracted, and resolveMultiple
    // handles two or more. The resulting states keep local-first order, followed by the
    // remote-only entries.
    ArrayList<SyncState> a = new ArrayList<SyncState>();
   
    ArrayList<ItemReference> aLoca = new ArrayList<ItemReference>();
    ArrayList<ItemReference> aRemo = new ArrayList<ItemReference>();
 
    AppLog.verbose("resolve", "local *"+localItems.size()+" remote *"+remoteItems.size()+" img:"+checkAll+" cloud:"+upAll);
   
    while (localItems.size() > 0)
    {
      AppLog.verbose("resolve", " *"+localItems.size()+" / "+a.size());
      ItemReference iloc = localItems.get(0);
      aLoca.clear();
      aRemo.clear();
      if (upAll)
      {
        // match by id
        aLoca.add(localItems.remove((0)));
        // Takes every remote entry with the same id out of remoteItems.
        extractById(iloc.id, remoteItems, aRemo);
      }
      else
      {
        // match by book code and title
        aLoca.add(localItems.remove((0)));
        // Takes out of remoteItems the entries that share the book code, or the title when both
        // codes are empty.
        matchByName(iloc.code,iloc.title, remoteItems, aRemo);
      }
      AppLog.verbose("resolve", iloc.id+"="+aLoca.size()+" v "+aRemo.size());
     
      if (aRemo.size() == 0)
      {
        for (int i=0; i<aLoca.size(); i++)
        {
          AppLog.verbose("resolve", iloc.id+"=not in remote");
          addLocalOnly(checkAll,a,aLoca.get(i));
        }
      }
      else if (aRemo.size() == 1 && aLoca.size()==1)
      {
        AppLog.verbose("resolve", iloc.id+"=matched 1");
        addMatched(checkAll,a,aLoca.get(0),aRemo.get(0));
      }
      else
      {
        AppLog.verbose("resolve", iloc.id+"=matched multiple");
        resolveMultiple(aLoca, aRemo, a,checkAll);
        // unmatched remote items go back to the list
        remoteItems.addAll(aRemo);
      }
      iloc = null;
    }
    // remaining remote items have no local match
    for (int i=0; i<remoteItems.size(); i++)
    {
      // These entries stay in remoteItems after the call returns.
      ItemReference remoi = remoteItems.get(i);
      addRemoteOnly(checkAll,a,remoi);      
    }
   
    AppLog.verbose("resolve", "finished *"+a.size());
   
    return a;
  }
 
  private void addLocalOnly(boolean checkAll, ArrayList<SyncState> a, ItemReference loci)
  {
    // A local item with flags 0 becomes state 3; any other flags value gives state 1, which is
    // skipped.
    SyncState s = new SyncState();
    s.local = loci;
    if (loci.flags == 0)
    {
      // not on remote
      s.state = 3;
      AppLog.verbose("resolve", "adding local only, push to remote: "+s.describe());
    }
    else
    {
      AppLog.verbose("resolve", "skipping local - not active");
      s.state = 1;
    }
    addAction(a,s,checkAll);
  }

  private void setPrimaryCodes(int dir, boolean checkAll, boolean upAll
      , boolean forceUpAll
      , boolean upRmerge
      , SyncState s)
  {
    // Code 12 marks local-only or local-newer entries and 11 marks remote-only or remote-newer
    // ones. Code 14 replaces 12 when the local item has flags 1, and 13 replaces 11 when the
    // remote item has flags 1. dir 2 or 3 allows 11 and 13, and dir 1 or 3 allows 12 and 14.
    // States 2 and 3 need checkAll, while states 5 and 6 need upAll.
    if (s.state != 4 && s.state != 1 && s.state != 0)
    {
      if (dir == 2 || dir == 3)
      {
        if (checkAll && s.state == 2)
        {
          s.action = 11;
        }
        if (upAll && s.state == 6)
        {
          s.action = 11;
          if (s.remote.flags == 1) {s.action = 13;}
        }
      }
      if (dir == 1 || dir == 3)
      {
        if (checkAll && s.state == 3)
        {
          s.action = 12;
        }
        if (upAll && s.state == 5)
        {
          s.action = 12;
          if (s.local.flags == 1) {s.action = 14;}
        }
      }
      // Later checks override earlier ones: a missing local item ends in 14, and with upRmerge a
      // local item that has a modified time and flags other than 1 ends in 12. Example: state 6
      // with a non-empty local modified, flags 0 and upRmerge false gives 12.
      if (dir == 1 && forceUpAll)
      {
        if (s.state == 2)
        {
          s.action = 14;
        }
        if (s.state == 6 || s.action == 11)
        {
          if (s.local != null && !s.local.modified.isEmpty() && s.local.flags != 1)
          {
            s.action = 12;
          }
          else
          {
            s.action = 14;
          }
        }
        if (s.local == null)
        {
          s.action = 14;
        }
        else if (upRmerge)
        {
          if (!s.local.modified.isEmpty() && s.local.flags != 1)
          {
            s.action = 12;
          }
          else
          {
            s.action = 14;
          }
        }
      }
      // Mirror of the dir 1 case, with local and remote swapped and codes 11 and 13.
      if (dir == 2 && forceUpAll)
      {
        if (s.state == 3)
        {
          s.action = 13;
        }
        if (s.state == 5 || s.action == 12)
        {
          if (s.remote != null && !s.remote.modified.isEmpty() && s.remote.flags != 1)
          {
            s.action = 11;
          }
          else
          {
            s.action = 13;
          }
        }
        if (s.remote == null)
        {
          s.action = 13;
        }
        else if (upRmerge)
        {
          if (!s.remote.modified.isEmpty() && s.remote.flags != 1)
          {
            s.action = 11;
          }
          else
          {
            s.action = 13;
          }
        }
      }
    }
    else if (forceUpAll && upRmerge)
    {
      // For matched, skipped or unset states a forced merge still picks a side: dir 1 gives 14
      // when a remote exists and then 12 if the local item has flags 0; dir 2 mirrors this with 13
      // and 11.
      if (dir == 1)
      {
        if (s.remote != null) {s.action = 14;}
        if (s.local != null && s.local.flags == 0) {s.action = 12;}
      }
      if (dir == 2)
      {
        if (s.local != null) {s.action = 13;}
        if (s.remote != null && s.remote.flags == 0) {s.action = 11;}
      }
    }
  }
 
 
  private void addRemoteOnly(boolean checkAll, ArrayList<SyncState> a, ItemReference remoi)
  {
    // A remote item with flags 0 becomes state 2; any other flags value gives state 1.
    SyncState s = new SyncState();
    s.remote = remoi;
    // it was added on remote
    if (remoi.flags == 0)
    {
      s.state = 2;
      AppLog.verbose("resolve", "adding remote only, pull to local: "+s.describe());
    }
    else
    {
      AppLog.verbose("resolve", "skipping remote only, not active: "+s.describe());
      s.state = 1;
    }
    addAction(a,s,checkAll);
  }

  private void addMatched(boolean checkAll, ArrayList<SyncState> a, ItemReference loci, ItemReference remoi) throws Exception
  {
    // The state comes from a case-insensitive string comparison of the modified values: a greater
    // local value gives 5, a greater remote value 6, equal values 4. When both sides have flags 1,
    // equal times give state 1 and differing times give state 6.
    SyncState s = new SyncState();
    s.state = 4;
    s.local = loci;
    s.remote = remoi;
    int k = loci.modified.compareToIgnoreCase(remoi.modified);
    if (k > 0)
    {
      s.state = 5;
    }
    if (k < 0)
    {
      s.state = 6;
    }
    if (s.remote.flags == 1 && s.local.flags == 1) {s.state = 1;if (k != 0) {s.state = 6;}}
    AppLog.verbose("resolve", "adding matched: "+s.describe());
    addAction(a,s,checkAll);
  }

 
  public long saveItem(long iid, String data) throws Exception
  {
    // Deserializes data into rows of column_id, column_index and values, and writes them as one
    // ContentValues set through ShelfContentProvider. It inserts when iid is 0 or less and updates
    // otherwise, then returns the new or given id.
    Cursor c = CursorHelper.deserialize(data);
   
    boolean merge = false;
   
    ContentValues values = new ContentValues();
   
    // for an existing item whose data was not cleared, blank all enabled fields first
    if (iid > 0) {merge = !imageStore.clearItemData(iid);}
    if (merge)
    {
      int[] ids = AppSettings.columnIds;
      for (int i=0;i<ids.length; i++)
      {
        ItemState s = AppSettings.getColumn(ids[i]);
        if (s.enabled)
        {
          // Each enabled column owns slots 1 to scale, and each is blanked here, so a slot missing
          // from data ends up empty rather than keeping its old value.
          String fieldAlias = ShelfSql.resultAlias(s.power, "");
          String fieldNumAlias = ShelfSql.numResultAlias(s.power, "");
          for (int j=1;j<=s.scale;j++)
          {
            values.put(fieldAlias+j, "");
            if (s.hasNumericValue())
            {
              values.put(fieldNumAlias+j, "");
            }
          }
        }
      }
    }
    if (c.moveToFirst())
    {
      int[] cIds =
        {
             c.getColumnIndex("column_id")
            ,c.getColumnIndex("column_index")
            ,c.getColumnIndex("value_numeric")
            ,c.getColumnIndex("value_text")
            ,c.getColumnIndex("lookup_value_text")
        };
     
      do
      {
        int id = c.getInt(cIds[0]);
        int idx = c.getInt(cIds[1]);
        // The column's mode picks which cursor value fills the text field: 1 the lookup text, 2
        // the numeric value, any other mode the plain text.
        ItemState s = AppSettings.getColumn(id);
        String result = ShelfSql.resultAlias(s.power, ""+idx);
        String numResult = ShelfSql.numResultAlias(s.power, ""+idx);
       
        if (s.mode == 1)
        {
          // lookup text
          String v = c.getString(cIds[4]);
          values.remove(result);
          values.put(result, v);                 
        }
        else
        {
          if(s.mode == 2)
          {
            // numeric value
            String v = c.getString(cIds[2]);
            values.remove(result);
            values.put(result, v);                 
          }
          else
          {
            String v = c.getString(cIds[3]);
            values.remove(result);
            values.put(result, v);               
          }
        }
        if (s.hasNumericValue())
        {
          // zero or null numbers are stored empty
          String n = ""+c.getString(cIds[2]);
          // String concatenation turns a null value into "null", which is cleared here together
          // with "0".
          if (n.equalsIgnoreCase("0") || n.equalsIgnoreCase("null")) {n = "";}

          values.remove(numResult);
          values.put(numResult, n);
        }
      }
      while (c.moveToNext());
    }
   
    Uri uri = ShelfContentProvider.itemUri;
    if (iid <= 0)
    {
      // A null Uri from insert leaves iid unchanged, so the caller gets back its own 0 or negative
      // id instead of an exception.
      Uri u = context.getContentResolver().insert(uri, values);
      if (u != null)
      {
        iid = ContentUris.parseId(u);
        u = null;
        if (iid <= 0)
        {
          throw new Exception("data not added");
        }
      }
    }
    else
    {
      uri = ContentUris.withAppendedId(uri, iid);
      // An update that touches no row throws instead of returning.
      int count = context.getContentResolver().update(uri, values, null,null);
      if (count == 0)
      {
        throw new Exception("data not updated");
      }  
    }

    return iid;
  }
 
 
  private void addAction(ArrayList<SyncState> a, SyncState loci, boolean checkAll)
  {
    // Every entry starts with image state 1; only with checkAll does classifyAction derive an
    // actual image state.
    loci.imageState = 1;
   
    if (checkAll)
    {
      classifyAction(loci);
    }
    a.add(loci);
    AppLog.verbose("resolve", "added "+loci.describe());
  }
 
  public void classifyAction(SyncState i)
  {
    // Derives imageState from image timestamps. A remote-only item with a positive time and flags
    // 0 gives 2, and the same test on a local-only item gives 3. For a pair, the larger magnitude
    // wins (5 local, 6 remote), and equal magnitudes keep the item state. Example: local -5000
    // (deleted) against remote 3000 gives 5, since 5000 > 3000. Both flags 1, or no positive time
    // on either side, gives 1. A null local item requires a non-null remote.
    i.imageState = 1;
    // no local item
    if (i.local == null)
    {
      if (i.remote.imageModified > 0 && i.remote.flags == 0)
      {       
        i.imageState = 2;
      }
    }
    else
    {
      // no remote item
      if (i.remote == null)
      {
        if (i.local.imageModified > 0 && i.local.flags == 0)
        {
          i.imageState = 3;
        }
      }
      else
      {
        i.imageState = i.state;
       
        // negative values mean deleted, so compare magnitudes
        if (Math.abs(i.local.imageModified) > Math.abs(i.remote.imageModified))
        {
          i.imageState = 5;
        }
        if (Math.abs(i.remote.imageModified) > Math.abs(i.local.imageModified))
        {
          i.imageState = 6;
        }
       
        if (i.remote.flags == 1 && i.local.flags == 1)
        {
          i.imageState = 1;
        }
       
        // no image on either side
        if (i.remote.imageModified <= 0 && i.local.imageModified <= 0)
        {
          i.imageState = 1;
        }
      }
    }
  }
 
  private void extractById(long id, ArrayList<ItemReference> source, ArrayList<ItemReference> target)
  {
    // Walks backwards so that removing an entry does not shift the indices still to be visited;
    // target receives the matches in reverse list order.
    target.clear();
   
    ItemReference last; 
    int j = source.size()-1;
    for (int i=j;i>=0; i--)
    {
      last = source.get(i);
      if (last.id == id)
      {
        target.add(source.remove(i));
      }
    }    
  }
 
  private void matchByName(String id1, String id2
      , ArrayList<ItemReference> source, ArrayList<ItemReference> target)
  {
    // id1 is compared with codes and id2 with titles, both ignoring case. When both codes are
    // empty, titles must match and both must be non-empty. Otherwise the codes must match, and a
    // code match whose title also matches is recorded in target2. All matches are removed from
    // source.
    target.clear();
   
    int i;
    int j;
    ItemReference last; 
   
    ArrayList<ItemReference> target2 = new ArrayList<ItemReference>();
   
    j = source.size()-1;
    for (i=j;i>=0; i--)
    {
      last = source.get(i);
     
      // without book codes, match by title only
      if (id1.isEmpty() && last.code.isEmpty())
      {
        if (!id2.isEmpty() && !last.title.isEmpty())
        {
          if (last.title.equalsIgnoreCase(id2))
          {
            target.add(last);
          }
        }
      }
      else
      {
        // match by book code, also note those with the same title
        if (last.code.equalsIgnoreCase(id1))
        {
          target.add(last);
          if (!id2.isEmpty() && !last.title.isEmpty())
          {
            if (last.title.equalsIgnoreCase(id2))
            {
              target2.add(last);
            }
          }
        }     
      }
    }
   
    // Example: three entries share the code and one of them also has the title, so only that one
    // is kept.
    if (target.size() > 1 && target2.size() > 0)
    {
      AppLog.verbose("resolve", "using full matches * "+target2.size()+" vs "+target.size());
      target.clear();
      target.addAll(target2);
    }
   
    j  = target.size();
    for (i=0;i<j;i++)
    {
      last = target.get(i);
      source.remove(last);
    }

    target2 = null;
  }
 
  private void resolveMultiple(ArrayList<ItemReference> locals
      , ArrayList<ItemReference> remoteds
      , ArrayList<SyncState> a
      ,boolean checkAll) throws Exception
  {
    String id1;
    ItemReference iloc;
    // Pairs each local item with a remote one on the same shelf, ignoring case. The first shelf
    // match is taken unless a later one has the local item's id. Paired remotes are removed from
    // remoteds, unpaired locals become local-only states, and leftover remotes stay in remoteds
    // for the caller.
    AppLog.verbose("resolve", "multiple loc/rem: "+locals.size()+"/"+remoteds.size());
    while (locals.size()>0)
    {
      iloc = locals.remove(0);
      id1 = iloc.shelf;
      ItemReference match = null;
      for (int j=0;j<remoteds.size(); j++) {
        ItemReference remoi = remoteds.get(j);
       
        // match on shelf, preferring the same id
        if (id1.equalsIgnoreCase(remoi.shelf)) {
          if (match == null || remoi.id == iloc.id)
          {
            match = remoi;
          }
        }
      }
     
      if (match == null)
      {
        AppLog.verbose("resolve", "about to add multiple no match, add local, push to remote: "+iloc.toString());
        addLocalOnly(checkAll, a, iloc);
      }
      else
      {
        AppLog.verbose("resolve", "about to add multiple match: "+iloc.toString()+" , "+match.toString());
        remoteds.remove(match);
        addMatched(checkAll, a, iloc, match);
      }
      
    }
   
  }
 
  /**
   * read the item's enabled column values as a string
   */
  public String readItemData(long id) throws Exception
  {
    String result = "";
   
    String sql =
        " SELECT  v.column_id AS column_id"
        +" ,v.column_index AS column_index"
        +" ,v.value_numeric AS value_numeric"
        +" ,v.value_text AS value_text"
        +" ,IFNULL(lv.value_text,'') AS lookup_value_text"
        +" FROM items_data v"
        +" LEFT JOIN lookup_values lv  "
        +" ON lv._id = v.value_id"
        +" WHERE v.item_id= ? {where} ORDER BY column_id ,column_index";
   
    String colList = buildColumnList();
   
    // Limits rows to the fixed and enabled columns from buildColumnList, inserted as text in place
    // of {where}.
    sql = sql.replace("{where}", " AND v.column_id IN ( "+colList+") ");
   
    SQLiteDatabase db = dbHelper.getWritableDb();
    Cursor cursor = null;
    try
    {
      // ItemRepository.cleanSql is applied before the query runs; a null or closed cursor leaves
      // the result as an empty string.
      cursor = db.rawQuery(ItemRepository.cleanSql(sql), new String[]{""+id});
      if (cursor != null && !cursor.isClosed())
      {
        result = CursorHelper.serialize(cursor);
      }
    }
    catch(Exception ex)
    {
      throw ex;
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
      cursor = null;
      sql = null;
    }
    return result;
  }
 
  public boolean deleteItem(long id, String timestamp) throws Exception
  {
    try
    {
      // Deletes through the content provider and throws when no row is affected. It then writes
      // flags 1, plus the timestamp when one is given, to the same item uri, and returns true or
      // throws.
      Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
     
      int count = context.getContentResolver().delete(uri, null, null);
      if (count <= 0) {throw new Exception("item not deleted");}
     
      ContentValues values = new ContentValues();
      // update timestamps and flags
      if (!CommonUtils.isNullOrBlank(timestamp))
      {
        values.put("modified", timestamp);
      }
      values.put("flags", 1); // deleted
      count = context.getContentResolver().update(uri, values, null, null);
      values = null;
     
      return true;

    }
    catch(Exception ex)
    {
      throw ex;
    }
  }

  public void limitActions(ArrayList<SyncState> a, int max)
  {
    // only limited when not licensed
    if (max > 0 && !PreferenceStore.isLicensed())
    {
   
      AppLog.verbose("Sync", "limit st * "+a.size());
     
      int iterations = 0;
      int maxEntries = 0;
      int k = a.size();
     
      ArrayList<SyncState> a1 = new ArrayList<SyncState>();
      ArrayList<SyncState> a2 = new ArrayList<SyncState>();
      SyncState sy;
     
      // local only and remote only entries go to the end
      for (int i=0; i < k; i++)
      {
        sy = a.get(i);
        if (sy.state == 3
            || sy.imageState == 3
            || sy.state == 2
            || sy.imageState == 2)
        {
          a2.add(sy);
        }
        else
        {
          a1.add(sy);
        }
        sy = null;
      }
      a.clear();
      a.addAll(a1);
      a.addAll(a2);
     
      // count active entries until the limit is reached
      for (int i=0; i < k; i++)
      {
        iterations += 1;
        sy = a.get(i);
       
        if (sy.state == 3 || sy.imageState == 3)
        {
          if (sy.local != null && sy.local.flags == 0) {maxEntries += 1;}
        }
        else if (sy.state == 2 || sy.imageState == 2)
        {
          if (sy.remote != null && sy.remote.flags == 0) {maxEntries += 1;}
        }
        else if (sy.state == 5 || sy.imageState == 5)
        {
          if (sy.local != null && sy.local.flags == 0) {maxEntries += 1;}
        }
        else if (sy.state == 6 || sy.imageState == 6)
        {
          if (sy.remote != null && sy.remote.flags == 0) {maxEntries += 1;}
        }
        else if (sy.state == 4)
        {
          if (sy.local.flags == 0 || sy.remote.flags == 0) {maxEntries += 1;}
        }
        if (maxEntries >= max)
        {
          break;
        }          
      }
      // Drops every entry after the one that reached the limit.
      while (k > iterations)
      {
        k = k-1;
        a.remove(k);
      }
     
      AppLog.verbose("Sync", "limit eo * "+maxEntries+" , "+a.size()+" @ "+iterations);
    }
    else
    {
      AppLog.verbose("Sync", "no limit "+max+","+PreferenceStore.isLicensed());
    }
  }
 
  public String processActions(ArrayList<SyncState> a, String modified, int dir, boolean checkAll, boolean upAll, boolean forceUpAll, boolean upRmerge, boolean importAll, boolean applyCodes)
  {
    // Walks backwards so that removing an entry does not skip the next one. Entries left at 10 for
    // both codes are removed. The returned timestamp is the latest of the given one and the item
    // and image times of every entry, removed entries included.
    AppLog.verbose("Sync", "actions st * "+a.size()+", tgt img reset force:"+dir+" "+importAll+" "+upRmerge+" "+applyCodes);
   
    SyncState sy;
    for (int i=a.size()-1; i>= 0; i--)
    {
      sy = a.get(i);
      sy.action = 10;
      sy.imageAction = 10;
      if (importAll)
      {
        // Image codes are set only with importAll. The caller's upRmerge and applyCodes fill the
        // forceUpAll and upRmerge parameters of both code methods.
        setSecondaryCodes(dir, checkAll, upAll, upRmerge, applyCodes, sy);
      }
      setPrimaryCodes(dir, checkAll, upAll, upRmerge, applyCodes, sy);
      // remove entries with nothing to do
      if (sy.action == 10 && sy.imageAction == 10)
      {
        a.remove(i);
      }
      else
      {
        AppLog.verbose("Sync", "action #"+i+": "+sy.describeActions());
      }
      modified = latestTimestamp(modified, sy.local);
      modified = latestTimestamp(modified, sy.remote);
    }
   
    AppLog.verbose("Sync", "actions eo * "+a.size());
   
    return modified;
  }
 
  // sets the image action codes
  public void setSecondaryCodes(int dir, boolean checkAll, boolean upAll
      , boolean forceUpAll
      , boolean upRmerge
      , SyncState s)
  {
    // Mirrors setPrimaryCodes on imageState and imageAction. A negative image timestamp counts
    // like flags 1, turning 11 into 13 and 12 into 14.
    if (s.imageState != 4 && s.imageState != 1 && s.imageState != 0)
    {
      if (dir == 2 || dir == 3)
      {
        if (checkAll && s.imageState == 2)
        {
          s.imageAction = 11;
        }
        if (upAll && s.imageState == 6)
        {
          s.imageAction = 11;
          if (s.remote != null && (s.remote.flags == 1 || s.remote.imageModified < 0))
          {
            s.imageAction = 13;
          }
        }
      }
      if (dir == 1 || dir == 3)
      {
        if (checkAll && s.imageState == 3)
        {
          s.imageAction = 12;
        }
        if (upAll && s.imageState == 5)
        {
          s.imageAction = 12;
          if (s.local != null && (s.local.flags == 1 || s.local.imageModified < 0))
          {
            s.imageAction = 14;
          }
        }
      }
      if (dir == 1 && forceUpAll)
      {
        if (s.imageState == 2)
        {
          s.imageAction = 14;
        }
        if (s.imageState == 6 || s.imageAction == 11)
        {
          if (s.local != null && s.local.imageModified > 0 && s.local.flags != 1)
          {
            s.imageAction = 12;
          }
          else
          {
            s.imageAction = 14;
          }
        }
        if (s.imageState == 13)
        {
          s.imageAction = 14;
        }
        if (s.local == null)
        {
          s.imageAction = 14;
        }
        else if (upRmerge)
        {
          if (s.local.imageModified > 0 && s.local.flags != 1)
          {
            s.imageAction = 12;
          }
          else
          {
            s.imageAction = 14;
          }
        }
      }
      // Unlike the dir 1 branch, the fallbacks here are 10, meaning no action, instead of 13.
      if (dir == 2 && forceUpAll)
      {
        if (s.imageState == 3)
        {
          s.imageAction = 10;
        }
        if (s.imageState == 5 || s.imageAction == 12)
        {
          if (s.remote != null && s.remote.imageModified > 0 && s.remote.flags != 1)
          {
            s.imageAction = 11;
          }
          else
          {
            s.imageAction = 10;
          }
        }
        if (s.imageState == 14)
        {
          s.imageAction = 1;
        }
        if (s.remote == null)
        {
          s.imageAction = 10;
        }
        else if (upRmerge)
        {
          if (s.remote.imageModified > 0 && s.remote.flags != 1)
          {
            s.imageAction = 11;
          }
          else
          {
            s.imageAction = 10;
          }
        }
      }
      // Without forcing, a local-only image that is deleted, or whose item has flags 1, gets 14; a
      // remote-only image in the same condition gets no action.
      if (!forceUpAll)
      {
        if (s.imageState == 3 && s.local != null)
        {
          if ((s.local.flags == 1 || s.local.imageModified < 0))
          {
            s.imageAction = 14;
          }
        }
        if (s.imageState == 2 && s.remote != null)
        {
          if ((s.remote.flags == 1 || s.remote.imageModified < 0))
          {
            s.imageAction = 10;
          }
        }
      }
    }
    else if (forceUpAll && upRmerge)
    {
      // For unchanged or skipped image states under a forced merge, dir 1 starts at 10, becomes 14
      // when the remote has an image, and becomes 12 when the local item has a live, undeleted
      // image and flags 0. dir 2 only pulls a live remote image with 11.
      if (dir == 1)
      {
        s.imageAction = 10;
        if (s.remote != null && s.remote.imageModified > 0) {s.imageAction = 14;}
        if (s.local != null && s.local.imageModified > 0 && !s.local.imageDeleted && s.local.flags == 0)
        {
          s.imageAction = 12;
        }
      }
      if (dir == 2)
      {
        s.imageAction = 10;
        if (s.remote != null && s.remote.imageModified > 0 && !s.remote.imageDeleted && s.remote.flags == 0)
        {
          s.imageAction = 11;
        }
      }
    }
  }
 
  // returns false if the local item could not be deleted or saved
  public boolean applyRemoteItem(SyncState a, boolean checkAll, String cursor, boolean replaceAll, boolean doTitle, String dref) throws Exception
  {
    long iid = 0;
   
    // Uses the local id, or the remote id when checkAll is set and there is no local item, in
    // which case saveItem updates that row instead of inserting.
    iid = a.local==null?0:a.local.id;
   
    if (checkAll && iid == 0)
    {
      iid = a.remote.id;
    }
    AppLog.verbose("SYNC", "update local item "+iid+" ("+a.remote.id+")");

    // Image data is taken only when replaceAll is set and an image action was chosen.
    boolean updateIas = ((replaceAll) && a.imageAction != 10);
   
    // skip the fixed-length header
    cursor = cursor.substring(14);
    // After the header, fields are split on "]=]". With four fields the data is the fourth; with
    // five or more, the fourth is a delete flag starting with "1" and the fifth is the data.
    String[] x = CommonUtils.splitToArray(cursor, "]=]");
    if (x.length < 4) {throw new Exception("Returned item data incorrect");}
    boolean hasImage = (updateIas && x[1].startsWith("1"));
    String data = x[3];
    boolean toDelete = false;
    if (x.length >= 5)
    {
      toDelete = x[3].startsWith("1");
      data = x[4];
    }
   
    // an item without a title is deleted instead of updated
    boolean convertedToDelete = false;
    if (doTitle && !toDelete)
    {
      // Field "2","1" is checked as the title. A blank value turns the update into a delete with
      // action and image action 14 and a fresh modified time on both sides.
      String value = CursorHelper.findValue("2", "1", data);
      if (CommonUtils.isNullOrBlank(value))
      {
        AppLog.verbose("sync","deleting instead of updating - no title");
        a.action = 14;
        a.imageAction = 14;
        a.remote.modified = DateUtils.DATE_TIME_FORMAT.format(new Date());
        if (a.local != null)
        {
          a.local.modified = a.remote.modified;
        }
        toDelete = true;
        convertedToDelete = true;
      }
    }
   
    if (toDelete)
    {
      AppLog.verbose("sync", "update item - deleting");
      if (iid > 0)
      {
        if (!deleteItem(iid, a.remote.modified)) {return false;}
      }
      // Returning here leaves the state and actions as set above and also skips the temp image
      // removal below.
      if (convertedToDelete) {return true;}
    }
    else
    {
      if (a.action != 10)
      {
        AppLog.verbose("sync", "update item - updating");
        iid = updateItemAndTimestamp(iid,a.remote.modified,data);
        // imageRef is read from field "5","1" of the saved data.
        a.imageRef = CursorHelper.findValue("5", "1", data);
        if (iid == 0) {return false;}
      }
      else
      {
        AppLog.verbose("sync", "update item - skipped no sync");
      }
      if (hasImage && iid > 0)
      {
        copyImageFile(dref, iid);
      }
    }
   
    // remove the downloaded image in any case
    FileHelper.deleteFileIn(dref, "remotesync_image.jpg");
   
    // A newly inserted item gets a local reference, so later steps see the entry as a pair.
    if (a.local == null && iid > 0 && !toDelete)
    {
      a.local = new ItemReference();
      a.local.id = iid;
    }
   
    // A successful apply marks the entry matched with no pending action; the image part is reset
    // only with replaceAll.
    if (!convertedToDelete)
    {
      a.state = 4;
      a.action = 10;
      if (replaceAll)
      {
        a.imageState = 4;
        a.imageAction = 10;        
      }
    }
   
    return true;
  }
 
 
  // saves the item and sets its timestamp, returns the item id
  public long updateItemAndTimestamp(long iid, String cursor, String data) throws Exception
  {
    // Saving first yields the id of a new item, which markItemSynced then needs in order to store
    // the remote timestamp and clear flags.
    long savedId = saveItem(iid,data);
    AppLog.verbose("SYNC", "updated item "+savedId+" ("+ iid+") " +cursor);
    markItemSynced(savedId, cursor);
   
    return savedId;
  }

  // copies the downloaded image to the item's image file
  public long copyImageFile(String temppath, long imageid) throws Exception
  {
    // A missing temp image is only logged. A failed copy throws, with the message "Action Stopped"
    // when stopped was set. The id is returned unchanged.
    if (FileHelper.fileExists(temppath, "remotesync_image.jpg"))
    {
      String tgtf = imageid+".jpg";
      if (!FileHelper.copyFileOrSaf(temppath, FileHelper.imageDir, "remotesync_image.jpg", tgtf, true))
      {
        if (stopped) {throw new Exception("Action Stopped");}
        throw new Exception("Cannot copy image file");
      }
    }
    else
    {
      AppLog.verbose("SYNC", "remote image file not found");
    }
   
    return imageid;
  }

  public static String latestTimestamp(String a, ItemReference itemREF)
  {
    // Returns the greatest of a, the item's modified string and its formatted image time by plain
    // string comparison, skipping empty values; an empty a takes the first non-empty one. The
    // result follows time order only when all three use the same sortable format.
    if (itemREF == null) {return a;}
    if (!itemREF.modified.isEmpty())
    {
      if (a.isEmpty()) {a = itemREF.modified;}
      if (itemREF.modified.compareTo(a) > 0)
      {
        a = itemREF.modified;
      }
    }
    String b = DateUtils.formatTimestampMillis(itemREF.imageModified);
    if (!b.isEmpty())
    {
      if (a.isEmpty()) {a = b;}
      if (b.compareTo(a) > 0)
      {
        a = b;
      }
    }
    return a;
  }
 
  public boolean updateImageTimestamp(long iid, long sz, long ts, boolean full)
  {
    // Delegates to ItemStore.setImageTimestamp with the size, time and full flag and returns its
    // result.
    return this.imageStore.setImageTimestamp(iid, sz, ts, full);
  }
 
}
