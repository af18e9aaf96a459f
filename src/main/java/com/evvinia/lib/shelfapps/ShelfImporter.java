/*
 * Imports item rows from an exported text or XML file into the shelf item store, on background
 * threads. startRead runs loadFile, which opens a content URI or storage path and picks UTF-8 or
 * UTF-16. It then classifies the first line into a format code in state.matchCount, reopens the
 * source and hands it to one of six parser setups. startSave runs runImport, which either walks
 * the filled cursor through importRow or reloads the file, then copies images using the id pairs
 * insertRow records in state.rows. The static importGeneration counter lets a newer start cancel
 * older work.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.InputSource;

import app.saf.StorageFile;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.RecordInfo;

public class ShelfImporter {

	/**
	 * Two-byte prefixes that encodingFromBom compares with the first two bytes of a file; only two
	 * bytes are ever read, so each table has two entries.
	 */
	public static final byte[] UTF8_BOM = { (byte) 0xef,  (byte) 0xbb };
	public static final byte[] UTF16_BE_BOM = {  (byte) 0xFF, (byte) 0xFE };
	public static final byte[] UTF16_LE_BOM = {   (byte) 0xFE, (byte) 0xFF };
	public static final byte[] UTF16_ALT_BOM = {  (byte) 0xFD, (byte) 0xFD };

	
	/**
	 * Incremented by startSave and startRead; each request copies the new value into its
	 * generation, and importRow and loadFile compare against it, so a later start makes earlier
	 * work throw or return early.
	 */
	public static int importGeneration=0;
	/**
	 * Runs runImport on a new thread and publishes the request afterwards whether it succeeded or
	 * failed; ainfo.resolver must hold a ContentResolver and ainfo.payload a SearchState.
	 */
	public static void startSave(Context ctx, final ActionRequest ainfo)
	{
		importGeneration++;
		ainfo.generation=importGeneration;
		final Context ctxFinal=ctx;
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				runImport(ctxFinal,ainfo);
				ainfo.publish();
			}
		},"ImportSave").start();
	}

	/**
	 * Reports through ainfo.status (0 on success, -1 on failure) and ainfo.error; exceptions are
	 * caught here and never reach the thread.
	 */
	private  static void runImport(Context ctx, ActionRequest ainfo)
	{
		SearchState state=null;
		try {
			ContentResolver cr = (ContentResolver)ainfo.resolver;
			state = (SearchState)ainfo.payload;
			// Without a state or cursor there is nothing to import; the caller still publishes,
			// with status -1.
			if ((state==null) || (state.cursor==null))
			{
				ainfo.status=-1;
				ainfo.error="No Import Data";
				return;
			}
			// When only one ItemStore is set it fills the other, so importRow's secondaryFilter
			// check and insertRow's saves through sortFilter both find an object.
			if ((state.secondaryFilter==null) &&  (state.sortFilter!=null))
				state.secondaryFilter=state.sortFilter;
			if ((state.sortFilter==null) &&  (state.secondaryFilter!=null))
				state.sortFilter=state.secondaryFilter;
			// An empty image folder becomes null, so insertRow's image lookup and the copyImages
			// call below are both skipped.
			if ((state.errorMessage!=null) && (state.errorMessage.length()==0) )
				state.errorMessage=null;

			int size = state.cursor.getCount();

			// A positive lastIndex replaces the cursor count as the size of the rows table.
			if (state.lastIndex>0)
				size=state.lastIndex;
			// rows is reallocated only when its length differs; each entry holds a [source id, new
			// item id] pair at its import position.
			if ((state.rows==null) || (state.rows.length!=size))
				state.rows=new String[size][2];

			// shownCount 0 means the cursor already holds the rows, so each is imported directly;
			// otherwise the file remembered in sortKey by an earlier loadFile is read again, with
			// primaryTask set so importRow calls made with no request, as from flushPendingRow,
			// use this one.
			if (state.shownCount==0)
			{
				// selectedCount restarts at 0 because it is the import position, the progress
				// value and the count compared with totalCount.
				state.selectedCount = 0;
				for (boolean hasNext=state.cursor.moveToFirst();hasNext; hasNext=state.cursor.moveToNext())
					importRow(state, cr, ainfo);
			}
			else
			{
				state.shownCount=2;
				state.selectedCount = 0;
				state.primaryTask=ainfo;
				loadFile(state.sortKey, state, ainfo, ctx);
				if (ainfo.error!=null)
					return;
			}
			// Images are copied only after all rows are saved, because copyImages reads the id
			// pairs collected in rows.
			if (state.errorMessage!=null)
				copyImages(state);
			ainfo.status=0;
		} catch (Exception e) {
			ainfo.error=e.getMessage();
			ainfo.status=-1;
		}
		finally
		{
			// Cleared even on failure, so a later importRow without a request throws instead of
			// reporting to a finished one.
			if (state!=null)
				state.primaryTask=null;
		}
	}



	/**
	 * Format code 2 (tab in the first line): comma and tab splitting; any error text the parser
	 * returns stays in state.query for loadFile to throw.
	 */
	private static void parseXmlWithIds(SearchState state, InputSource inputSource) {
		CursorTextParser parser=new CursorTextParser();
		parser.target=state;
		parser.commaMode=true;
		parser.tabMode=true;
		parser.useTitles=false;
		parser.keyValueMode=false;
		parser.filterMode=false;
		state.query =parser.read(inputSource);

	}

	/**
	 * Format code 5 (colon in the first line): key/value mode with no separator splitting.
	 */
	private static void parseXmlWithFlags(SearchState state, InputSource inputSource) {
		CursorTextParser parser=new CursorTextParser();
		parser.target=state;
		parser.commaMode=false;
		parser.tabMode=false;
		parser.keyValueMode=true;
		parser.filterMode=false;
		parser.useTitles=false;
		state.query =parser.read(inputSource);

	}


	/**
	 * Format code 3 (XML): after parsing, a sortOrder of 100 or more is reset to 0 so createFields
	 * treats that column as new.
	 */
	private static void parseXmlFields(SearchState state, InputSource inputSource) {

		CursorXmlParser parser = new CursorXmlParser(state);
		state.query =parser.parse(inputSource);

		for (ShelfNode s : state.items)
		{
			if (s.sortOrder>=100)
				s.sortOrder=0;
		}
	}



	/**
	 * Gives each enabled column without a column number a new custom column, storing the number in
	 * sortOrder and its type in position. Columns already numbered are left alone; a column titled
	 * _id_ (any case) is disabled instead. Returns the first error message, or null when all
	 * succeed.
	 */
	public static String createFields(Context ctx, SearchState state)
	{
		SharedPreferences prefs = AppSettings.getPreferences(ctx);

		for (ShelfNode s: state.items)
		{
			if ( s.title.equalsIgnoreCase("_id_") ) {
				s.enabled = false;
			} else if (s.enabled) {
				if (s.sortOrder > 0)
					continue;
				try {
					int t = s.position;
					// An unset type defaults to 22 for hidden columns and 21 otherwise.
					if (t <= 0)
						t = s.hidden ? 22 : 21;
					int num = AppSettings.addCustomColumn(ctx, prefs, s.title, t, s.depth, 0, 0);
					// Stops at the first failure; columns created before it keep their new
					// numbers.
					if (num <= 0)
						return ("Unable to create field: " + s.title);
					s.position = t;
					s.sortOrder = num;
				} catch (Exception ex) {
					return (ex.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Returns the source image folder with a trailing separator, or null when no source or no
	 * current image folder is set; throws when both name the same folder.
	 */
	private static String resolveImageSource(SearchState state) throws Exception {
		if (CommonUtils.isNullOrBlank(state.errorMessage))
			return null;
		String dir=FileHelper.imageDir;
		if (CommonUtils.isNullOrBlank(dir))
			return null;
		String source=FileHelper.addTrailingSeparator(state.errorMessage);
		if (dir.equalsIgnoreCase(FileHelper.uriToPath(Uri.parse(source))))
			throw  new Exception("cannot import images from current image folder");
		return source;
	}

	/**
	 * Format code 6 (first line starts with *): filter mode with titles, blank lines dropped, the
	 * listed names skipped and default column names supplied.
	 */
	private static void parseXmlWithTitles(SearchState state, InputSource inputSource) {

		CursorTextParser parser=new CursorTextParser();
		parser.target=state;
		parser.commaMode=false;
		parser.tabMode=false;
		parser.keyValueMode=false;
		parser.filterMode=true;
		parser.useTitles=true;
		parser.keepBlankLines=false;

		parser.skipNames=new String[]{"","*","* ...","...","Show More"};
		parser.defaultNames=new String[]{"Title","Author","Date Released"};

		state.query =parser.read(inputSource);
	}

	/**
	 * Saves the cursor's current row at the next import position. A null request or resolver falls
	 * back to state.primaryTask and its resolver, and secondaryFilter must be set. Positions at or
	 * below totalCount were saved in an earlier pass and are only counted.
	 */
	public static void importRow(SearchState state, ContentResolver cr, ActionRequest primaryTask) throws Exception
	{
		if (primaryTask==null)
			primaryTask = state.primaryTask;
		if (primaryTask==null)
			throw new Exception("No Import Info");
		if (cr==null)
			cr = (ContentResolver)primaryTask.resolver;
		if (cr==null)
			throw new Exception("No Import CR");
		if (state.secondaryFilter==null)
			throw new Exception("No Import Helper");

		state.selectedCount++;
		// E.g. with totalCount 3, the first three calls only count, the fourth inserts at index 3
		// and totalCount becomes 4.
		if (state.selectedCount> state.totalCount) {
			if (!insertRow(cr, state, state.selectedCount-1))
				throw new Exception("Error importing row "+state.selectedCount);
			state.totalCount = state.selectedCount;
		}
		// Cancellation is checked after the write, so the row just saved stays saved.
		if (primaryTask.generation!=importGeneration)
			throw new Exception("Import Cancelled");
		ActionRequest t=state.secondaryTask;
		if ((t!=null) && (state.lastIndex>0))
		{
			t.progress=state.selectedCount;
			// max doubles when images will be copied, since copyImages continues the progress
			// after the rows; lastIndex 50 with an image folder gives max 100. Publish errors are
			// ignored so progress reporting cannot stop the import.
			t.max=state.lastIndex*(CommonUtils.isNullOrBlank(state.errorMessage)?1:2);
			try {
				state.secondaryTask.publish();
			} catch (Exception ex){}
		}
	}

	/**
	 * Format code 4 (no other rule matched): every splitting mode off.
	 */
	private static void parseXmlPlain(SearchState state, InputSource inputSource) {

		CursorTextParser parser=new CursorTextParser();
		parser.target=state;
		parser.commaMode=false;
		parser.tabMode=false;
		parser.keyValueMode=false;
		parser.filterMode=false;
		parser.useTitles=false;
		state.query =parser.read(inputSource);
	}

	/**
	 * For each [source id, new id] pair, copies the source id's .jpg from the source folder to the
	 * new id's .jpg in the current image folder, replacing any existing target. Incomplete pairs
	 * and missing source files are skipped; returns false if any copy failed, true otherwise and
	 * when no source folder is set.
	 */
	public static boolean copyImages(SearchState state) throws Exception
	{
		if (CommonUtils.isNullOrBlank(state.errorMessage))
			return true;
		AppLog.verbose ("import","start image import");
		String oldFolder=resolveImageSource(state);
		String newFolder= FileHelper.imageDir;
		AppLog.verbose ("import","image import "+oldFolder+" "+newFolder);
		String oldOne;
		String newOne;
		int totalSize=state.lastIndex*2;
		// With a task present, progress continues from the row count, e.g. 50 rows move the bar
		// from 50 toward 100.
		int current = (state.secondaryTask ==null) ? 0 : state.selectedCount;
		boolean ok=true;
		int copyCount=0;
		for (int i=0; i<state.rows.length; i++)
		{
			oldOne=state.rows[i][0];
			newOne=state.rows[i][1];
			if ((oldOne==null) || (newOne==null)) {
				AppLog.verbose ("import","skipping image - missing id"
						+(oldOne==null?" original ":"")+(newOne==null?" new ":""));
				continue;
			}
			// The source gets .jpg only when its name lacks it in any case; the new id is always a
			// bare number from insertRow, so it always gets the suffix.
			if (!oldOne.toLowerCase().contains(".jpg"))
				oldOne+=".jpg";
			newOne+=".jpg";
			if (!FileHelper.existsInSaf(oldFolder, oldOne))
			{
				AppLog.verbose ("import","skipping image - not exists "+oldOne);
			} else {
				AppLog.verbose ("import", "copy image " + oldOne + " to " + newOne);
				// An existing target is deleted first so the copy replaces it.
				if (FileHelper.fileExists(newFolder, newOne))
					FileHelper.deleteFile(newFolder+newOne);
				if (FileHelper.copyFileOrSaf(oldFolder, newFolder, oldOne, newOne, true))
					copyCount++;
				else
					ok = false;
			}
			ActionRequest t = state.secondaryTask;
			if (t != null) {
				t.progress = current + i;
				t.max = totalSize;
				try {
					t.publish();
				} catch (Exception ex) {
				}
			}
		}
		AppLog.verbose ("import","image import  finished "+ok+" *"+copyCount+"/"+state.rows.length);
		return ok;
	}
	
	/**
	 * Imports the cursor's last row using state.primaryTask and its resolver, so that request must
	 * be set, then swaps in an empty cursor with the same columns; an absent or empty cursor does
	 * nothing.
	 */
	public static void flushPendingRow(SearchState state) throws Exception
	{
		if (state.cursor==null)
			return;
		if (!state.cursor.moveToLast())
			return;
		importRow(state, null, null);
		state.cursor = new MatrixCursor(state.cursor.getColumnNames());
	}

	/**
	 * Builds ContentValues from the cursor's current row, reading column i for the i-th entry of
	 * selectedItems, and saves them as a new or existing item. Returns false only when no item id
	 * results; a skipped duplicate returns true. On save, records [source id, item id] in
	 * rows[position].
	 */
	private  static boolean insertRow(ContentResolver cr, SearchState state, int position)
	{
		ContentValues values = new ContentValues();
		int colIndex=0;
		String no ="";
		String code = "";
		String title = state.filterText;
		String img="";
		boolean idFound=false;
		for (ShelfNode value: state.selectedItems)
		{
			// colIndex advances before the empty-value check, so columns stay aligned with
			// selectedItems.
			no = state.cursor.getString(colIndex++);
			if ((no == null) || (no.length()==0))
				continue;
			// The _id_ column ends the scan; its value stays in no as the source id and later
			// columns are not read.
			if (value.title.equalsIgnoreCase("_id_")) {
				idFound=true;
				break;
			}
			if (!value.parent.enabled)
				continue;
			// At depth 1 the parent's sortOrder picks special columns: 11 is the code, written
			// later after the duplicate check; 1 also sets the title used for duplicate lookup; 5
			// is the image value, written separately. A parent position of 1 normalizes the value
			// as a date.
			if ((value.parent.sortOrder == 11) && (value.depth == 1) )
			{
				code = no;
			} else {
				if ((value.parent.sortOrder == 1) && (value.depth==1))
					title = no;
				if ((value.parent.sortOrder == 5) && (value.depth==1))
				{
					img=no;
					continue;
				}
				if (value.parent.position==1)
					no= DateUtils.normalizeDate(no);
				// A hidden entry is stored under the num alias only when its parent is hidden too,
				// otherwise dropped.
				if (value.hidden) {
					if (value.parent.hidden)
						values.put(ShelfSql.numberedNumResultAlias(value.parent.sortOrder, value.depth), no);
					continue;
				}
				values.put(ShelfSql.numberedResultAlias(value.parent.sortOrder, value.depth), no);
			}
		}
		// the row id is only kept when the id column was reached
		if (!idFound)
			no="";
		// With an image folder and no image column, a file named after the source id (adding .jpg
		// when absent) marks the item as having an imported image.
		if (state.errorMessage!=null && no.length()>0 && img.length()==0) {
			String img2 = state.errorMessage + no;
			if (!img2.toLowerCase().contains(".jpg"))
				img2 += ".jpg";
			if (FileHelper.hasFile(img2))
				img="imported";
		}
		if (img.length()>0)
			values.put(ShelfSql.numberedResultAlias(5,1),img);
		long existingId = 0;
		// With sortDescending, a positive numeric source id updates that item, unless its flags
		// field is blank or exactly 1; e.g. id 42 with flags 0 updates item 42, with flags 1 a new
		// item is inserted.
		if ((state.sortDescending) && (!no.isEmpty()))
		{
			existingId= CommonUtils.parseLongOrDefault(no, 0);
			if (existingId>0) {
				String flag = state.secondaryFilter.getFieldValue(existingId,"flags");
				if (CommonUtils.isNullOrBlank(flag) || flag.equalsIgnoreCase("1"))
					existingId=0;
			}
		}


		// Only new items are checked for duplicate codes; state.position, when 0 or more,
		// overrides the global mode. Mode 1 suffixes the match count unless the code has a dot,
		// e.g. AB12 with 2 matches becomes AB12.2. Other modes skip the row, recording the pair
		// when exactly one match is found while loading so images follow the existing item.
		if ((code.length()>0) && (existingId <=0) ) {
			int dupMode = AppSettings.scanDuplicates;
			if (state.position>=0)
				dupMode = state.position;
			int dupCount = ShelfUiHelper.lookupItemIdWithSource(cr, code, true, dupMode, title, state.secondaryFilter);
			if (dupCount > 0) {
				if (dupMode==1) {
					if (!code.contains("."))
						code += "." + dupCount;
				} else {
					existingId=-1;
					if ((dupCount==1) && state.loading && (no.length()>0) )
					{
						existingId= ShelfUiHelper.lookupItemIdValue(cr, code, true,dupMode, title,true,state.secondaryFilter);
						if (existingId>0) {
							state.rows[position][0] = no;
							state.rows[position][1] = "" + existingId;
						}
					}
					AppLog.verbose("IMPORT ", "Duplicate " + code + " *" + dupCount+" ("+no+") = "+existingId);
					return true;
				}
			}
			values.put(ShelfSql.numberedResultAlias(11, 1), code);
		}
		// Default flag and format values are added only when the file gave no value for that
		// column.
		String altColumn = ShelfSql.numberedResultAlias(7,1);
		if (AppSettings.setOwned && !values.containsKey(altColumn))
			values.put(altColumn,"1");
		altColumn = ShelfSql.numberedResultAlias(9,1);
		if (AppSettings.setWanted && !values.containsKey(altColumn))
			values.put(altColumn,"1");
		altColumn = ShelfSql.numberedResultAlias(8,1);
		if (AppSettings.setViewed && !values.containsKey(altColumn))
			values.put(altColumn,"1");
		altColumn = ShelfSql.numberedResultAlias(13,1);
		if (AppSettings.defaultFormat != null && AppSettings.defaultFormat.length() > 0 && !values.containsKey(altColumn))
				values.put(altColumn, AppSettings.defaultFormat);
		altColumn = ShelfSql.numberedResultAlias(1,1);

		if ((state.filterText!=null) && (state.filterText.length() > 0)  && !values.containsKey(altColumn))
			values.put(altColumn, state.filterText);
		altColumn = ShelfSql.numberedResultAlias(2,1);

		// Column 2 is always filled, with the code or with "new" when there is none.
		if (!values.containsKey(altColumn)) {
			if (code.length() == 0)
				code="new";
			values.put(altColumn, code);
		}
		long existingItemId=0;

		// The store saves first; if it throws, sortFilter is dropped for the rest of the import
		// and the ContentResolver path below takes over.
		ItemStore saver = state.sortFilter;
		if (saver!=null) {
			try {
				if (existingId>0)
					existingItemId=saver.saveItem(existingId,values);
				else
					existingItemId = saver.insertItem(values);
			}
			catch(Exception ex)
			{
				AppLog.error("Import","Closing quick DB:"+ex.getMessage());
				state.sortFilter=null;
			}
		}
		Uri result;
	    // The provider updates when the store did not, and inserts when there is still no id.
	    if ((existingItemId<=0) &&  (existingId>0)) {

			result = ContentUris.withAppendedId(ShelfContentProvider.itemUri, existingId);
			int rc = cr.update(result, values, null, null);
			if (rc > 0)
				existingItemId=existingId;
		}
		if (existingItemId<=0)
		{
			result = cr.insert(ShelfContentProvider.itemUri, values);
			if (result!=null)
				existingItemId= ContentUris.parseId(result);
		}
		if (existingItemId<=0)
			return false;
		state.rows[position][0]=no;
		state.rows[position][1]=""+existingItemId;
		AppLog.verbose("IMPORT ", "Added " + existingItemId + " (" + no + ")");
        return true;
	}

	/**
	 * Returns up to 15 export file names, newest first with ties ordered by name ignoring case,
	 * leaving out dot-names and empty files.
	 */
	public static CharSequence[]  listImportFiles()
	{
		StorageFile rootFolder = FileHelper.getDirFile(FileHelper.exportsDir);
		List<RecordInfo> entries = rootFolder.listEntries(false,null);
		Collections.sort(entries, NEWEST_FIRST);
		// Removes from the end so deletions do not shift entries still to be checked.
		for (int i=entries.size()-1; i>=0; i--)
		{
			RecordInfo item = entries.get(i);
			if (item.name.startsWith(".") || (item.size==0))
				entries.remove(i);
		}

		int total=Math.min(entries.size(), 15);
		CharSequence[] out = new CharSequence[total];
		for (int i=0; i<total; i++)
		{
			RecordInfo item = entries.get(i);
			out[i]=item.name;
		}
		return out;
	}
	
	
	/**
	 * Runs loadFile on a new thread and publishes the request when it returns.
	 */
	public static void startRead(Context ctx, final String path, final SearchState state, final ActionRequest ainfo)
	{
		importGeneration++;
		ainfo.generation=importGeneration;
		final Context ctxFinal=ctx;

		new Thread(new Runnable()
		{
			@Override
				public void run() {
					loadFile(path,state,ainfo,ctxFinal);
					ainfo.publish();
				}
			},"ImportRead").start();
		}

	/**
	 * Parses path into state; failures go to both ainfo.error and state.query. path is kept in
	 * sortKey so runImport can read it again.
	 */
	public static void loadFile(String path, SearchState state, ActionRequest ainfo, Context context)
	{


		if (state==null)
		{
			ainfo.error="internal error: no data supplied";
			return;
		}
		state.sortKey=path;
		String normal="UTF-8",fast="UTF-16";
		// skipCount 1 means an earlier read found a UTF-16 prefix, so content URIs, whose bytes
		// are not inspected, also use UTF-16.
		if (state.skipCount==1)
			normal=fast;
		String lowPath=path.toLowerCase();
		StorageFile file=null;
		boolean xmlFile=false;
		String encoding;
		BufferedReader br = null;

		try {
			if (lowPath.startsWith("content:"))
				br = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(Uri.parse(path)), (encoding=normal)));
			else {
				file = FileHelper.getFile(path);
				if (!file.exists()) {
					throw new Exception("file not found");
				}

				// A 16 result selects UTF-16 and remembers it in skipCount; 8 or 0 keep the
				// default.
				int bom=readEncodingFromFile(file);
				if (bom==16) {
					encoding = fast;
					state.skipCount=1;
				}
				else
					encoding=normal;
				br = new BufferedReader(new InputStreamReader(file.openInputStream(), encoding));
			}

			// The header reader is closed afterwards and the source reopened for the parser, so
			// parsing starts from the first line again.
			String line0 = br.readLine();
			if (line0==null)
				throw  new Exception("no data in file");
			xmlFile=line0.startsWith("<");

			// the file type is detected from the first line
			if ((!xmlFile) && (! lowPath.endsWith(".xml")) ){
				if (lowPath.endsWith(".csv"))
					state.matchCount=1;
				else if (line0.contains("\t"))
					state.matchCount = 2;
				else if (line0.startsWith("\"") && line0.contains(","))
					state.matchCount = 1;
				else if (line0.contains(":"))
					state.matchCount = 5;
				else if (line0.startsWith("*"))
					state.matchCount = 6;
				else if (line0.contains(","))
					state.matchCount = 1;
				else
					state.matchCount = 4;
			} else
				state.matchCount=3;

		} catch (Exception e) {
			AppLog.error("import error"," read file header failed "+e.getMessage());
			e.printStackTrace();
			ainfo.error=e.getMessage();
			state.query=e.getMessage();
			return;
		} finally {
			try {
				if (br!=null)
					br.close();
			} catch (IOException ioe) {
			}
		}
		// A newer start since the header read abandons this one before parsing.
		if (ainfo.generation != importGeneration)
			return;

		// Repeated from runImport because startRead reaches loadFile without it.
		if ((state.secondaryFilter==null) && (state.sortFilter!=null))
			state.secondaryFilter=state.sortFilter;
		if ((state.sortFilter==null) && (state.secondaryFilter!=null))
			state.sortFilter=state.secondaryFilter;

		InputSource inputSource=null;
		try {
			if (lowPath.startsWith("content:"))
				inputSource = new InputSource(new InputStreamReader(
						context.getContentResolver().openInputStream(Uri.parse(path)), encoding));
			else
				inputSource=new InputSource(new InputStreamReader(file.openInputStream(), encoding));
			switch (state.matchCount)
			{
				case 6:
					parseXmlWithTitles(state, inputSource);
					break;
				case 5:
					parseXmlWithFlags(state, inputSource);
					break;
				case 4:
					parseXmlPlain(state, inputSource);
					break;
				case 3:
					parseXmlFields(state, inputSource);
					break;
				case 2:
					parseXmlWithIds(state, inputSource);
					break;
				case 1:
					parseXmlBasic(state, inputSource);
					break;
			}

			// A non-null query is the parser's error text; null means success.
			if (state.query != null)
				throw new Exception(state.query);
		} catch (Exception e) {
			AppLog.error("import error"," read file data failed "+e.getMessage());
			e.printStackTrace();
			ainfo.error=e.getMessage();
			state.query=e.getMessage();
		} finally {
			try {
				if (inputSource != null)
					inputSource.getCharacterStream().close();
			}
			catch (Exception ex) {}
		}
		if (ainfo.generation!=importGeneration)
			return;
		return;
	}

	/**
	 * Any read error gives 0, so the file is read in the default encoding.
	 */
	private static int readEncodingFromFile(StorageFile file)
	{


		InputStream fis = null;

		try {
			fis = file.openInputStream();
			byte[] resourceFile = new byte[2];
			fis.read(resourceFile, 0, 2);
			return  encodingFromBom(resourceFile);
		} catch (Exception ex) {
			return 0;
		}
		finally {
			if (fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
					// do nothing
				}
		}
	}

	/**
	 * Compares the two bytes with each table in turn, a later match replacing an earlier one;
	 * returns 16, 8, or 0 when nothing matches or fewer than two bytes are given.
	 */
	private static int encodingFromBom(byte[] resourceFile)
	{
		if ((resourceFile == null) || (resourceFile.length < 2))
				return 0;
		int newer=0;
		if ((resourceFile[0] == UTF16_LE_BOM[0]) &&
				(resourceFile[1] == UTF16_LE_BOM[1]))
			newer = 16;

		if ((resourceFile[0] == UTF16_BE_BOM[0]) &&
				(resourceFile[1] == UTF16_BE_BOM[1]))
			newer = 16;
		if ((resourceFile[0] == UTF16_ALT_BOM[0]) &&
				(resourceFile[1] == UTF16_ALT_BOM[1]))
			newer = 16;

		if ((resourceFile[0] == UTF8_BOM[0]) &&
				(resourceFile[1] == UTF8_BOM[1]))
			newer = 8;

		AppLog.verbose("READ IMPORT FILE", "start="+ resourceFile[0]+","+ resourceFile[1]+" = "+newer);
		return newer;
	}


	/**
	 * Format code 1 (.csv, or a comma in the first line): comma splitting only.
	 */
	private static void parseXmlBasic(SearchState state, InputSource inputSource) {
		CursorTextParser parser=new CursorTextParser();
		parser.target=state;
		parser.commaMode=true;
		parser.tabMode=false;
		parser.useTitles=false;
		parser.keyValueMode=false;
		parser.filterMode=false;
		state.query =parser.read(inputSource);

	}

	/**
	 * Newest modified time first; equal times fall back to the name, ignoring case.
	 */
	private static Comparator<? super RecordInfo> NEWEST_FIRST = new Comparator<RecordInfo>() {
		@Override
		public int compare(RecordInfo y1, RecordInfo y2) {
			int diff = -Long.compare(y1.modified, y2.modified);
			return diff==0?y1.name.compareToIgnoreCase(y2.name):diff;
		}};
}
