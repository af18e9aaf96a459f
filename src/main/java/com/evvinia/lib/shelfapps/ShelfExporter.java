/*
 * Exports shelf items to quoted CSV, tab-separated, plain comma or XML files, and hands the result
 * to a file, an email attachment or the clipboard. Dialog helpers collect the target, format,
 * shelves and file name, and each replies through an ActionRequest on the caller's Handler.
 * startExport turns the ExportRequest into a list of item ids, and writeExportFile writes them,
 * usually on a background thread. writeRecords reads each item's values through the content
 * resolver and formats headers and rows with the append helpers. The static callbackCounter is
 * shared by all exports: starting one stamps its ActionRequest, which makes older running exports
 * stop and makes handleExportResult ignore their results.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;

import app.saf.StorageFile;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.XmlHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShelfExporter
{
    /**
     * Each export start increments this and copies it into that export's ActionRequest.requestId.
     * writeRecords and handleExportResult compare against it, so only the most recently started
     * export may finish and report.
     */
    protected static long callbackCounter = 0;
    /**
     * Only read by hasColumnSelection, as a non-null check.
     */
    private static ActionRequest defaultRequest = new ActionRequest( 0, 0, "", null );

	/**
	 * Reports a finished export for the target in request.target. A reply whose requestId is no
	 * longer the current counter comes from an export that a newer one replaced, so it is logged
	 * and dropped before any message is set.
	 */
	public static void  handleExportResult( Context ctx, ExportRequest request, ActionRequest r )
	{
		if ( r.requestId != callbackCounter )
		{
			AppLog.error( "EXPORT RETURN", "callback id mismatch" );
			return;
		}
		if ( r.resultErrorMessage != null )
		{
			request.resultMessage = ResourceText.getString( ctx, R.string.error_export ) + " " + r.resultErrorMessage;
			UiHelper.showToast( ctx, request.resultMessage );
			return;
		}
		// Rebuilds the path from the exports folder and the base name of resultPath. The email
		// attachment and clipboard text therefore come from the exports copy, even when
		// writeExportFile pointed resultPath at an alternate folder.
		String fullfn = FileHelper.getFile( FileHelper.exportsDir + FileHelper.getBaseName( r.resultPath ) ).getAbsolutePath();
		if ( request.target == 1 )
		{
			String shelfTitle = request.shelfName;
			// A shelf id of -998 marks a request that spans several shelves, so the subject's
			// {shelf} placeholder gets the multi-shelf text instead of a single shelf name.
			if ( request.shelfId == -998L )
				shelfTitle = ResourceText.getString( ctx, R.string.txt_multi_shelf );
			request.resultMessage = ResourceText.getString( ctx, R.string.menu_export_msg_emailed );
			UiHelper.sendEmailWithAttachment( ctx, "", ResourceText.getString( ctx, R.string.dlg_export_email_subject ).replace( "{shelf}", shelfTitle ), "", ResourceText.getString( ctx, R.string.dlg_export_email_choose_title ), "", true, fullfn );
		}
		else if ( request.target == 2 )
		{
			// An empty file gives the no-data message instead of an empty clipboard copy.
			String txt = FileHelper.readText( fullfn );
			if ( txt.length() == 0 )
				request.resultMessage = ResourceText.getString( ctx, R.string.error_no_data_found );
			else if ( UiHelper.copyTextToClipboard( ctx, txt ) )
				request.resultMessage = ResourceText.getString( ctx, R.string.msg_saved_clip );
			else
				request.resultMessage = ResourceText.getString( ctx, R.string.error_clip );
			UiHelper.showToast( ctx, request.resultMessage );
		}
		else
		{
			request.resultMessage = ResourceText.getString( ctx, R.string.msg_export_saved ) + " " + r.resultPath;
			UiHelper.showToast( ctx, request.resultMessage );
		}
	}
	/**
	 * Shows the three targets in the order file, email, clipboard; the choice returns to the
	 * handler tagged with action 10192.
	 */
	public static AlertDialog showTargetDialog( Context ctx, Handler handler )
	{
		ActionRequest dar = new ActionRequest( 0, 10192, "", handler );
		String[] items = new String[] { ResourceText.getString( ctx, R.string.dlg_export_target_file ), ResourceText.getString( ctx, R.string.dlg_export_target_email ), ResourceText.getString( ctx, R.string.dlg_export_target_clip ) };
		return UiHelper.showListDialog( ctx, ResourceText.getString( ctx, R.string.dlg_export_target_select_title ), items, dar );
	}
    /**
     * Lists the CSV, tab and XML formats; the pick returns to the handler under action 10140.
     */
    public static AlertDialog showTypeDialog( Context ctx, Handler handler )
    {
        ActionRequest dar = new ActionRequest( 0, 10140, "", handler );
        String[] items = new String[] { ResourceText.getString( ctx, R.string.dlg_export_type_csv ), ResourceText.getString( ctx, R.string.dlg_export_type_tab ), ResourceText.getString( ctx, R.string.dlg_export_type_xml ) };
        return UiHelper.showListDialog( ctx, ResourceText.getString( ctx, R.string.dlg_export_type_select_title ), items, dar );
    }

    /**
     * A tab goes before a cell only once the builder holds text, so a row has no leading tab. Tabs
     * and line breaks inside the value become spaces so that a record stays on one line.
     */
    private static void appendTsvCell( StringBuilder sb, String value )
    {
		if ( sb.length() != 0 )
			sb.append( "\t" );
		sb.append( value.replace( "\t", " " ).replace( "\r", " " ).replace( "\n", " " ) );
    }
	/**
	 * Writes the lowercased tag with no line break, so "Item" becomes <item>; the closing helper
	 * is the one that adds the break.
	 */
	private static void appendOpenXmlTag( StringBuilder sb, String name )
	{
		sb.append( "<" + name.toLowerCase() + ">" );
	}
    private static void appendCloseXmlTag( StringBuilder sb, String name )
    {
        sb.append( "</" + name.toLowerCase() + ">" );
        appendNewline( sb );
    }
    /**
     * Produces one line such as <value>text</value>, with the text passed through
     * XmlHelper.encode.
     */
    private static void appendXmlTextElement( StringBuilder sb, String value, String name )
    {
        appendOpenXmlTag( sb, name );
        sb.append( XmlHelper.encode( value ) );
		appendCloseXmlTag( sb, name );
    }
	/**
	 * Uses the platform line separator, falling back to "\n" when the property is not set.
	 */
	private static void appendNewline( StringBuilder sb )
	{
		sb.append( System.getProperty( "line.separator", "\n" ) );
	}
	/**
	 * A null line or the text "null" in any case counts as empty, and empty lines are not written
	 * at all; XML output is also trimmed first. For example, an exportType 0 row in format 4 whose
	 * value is empty writes no line.
	 */
	private static void writeLine( BufferedWriter out, String line, int format ) throws IOException
	{
		String str = line == null ? "" : line.equalsIgnoreCase( "null" ) ? "" : line;
		if ( format == 3 && str.length() != 0 )
			str = str.trim();
		if ( str.length() == 0 )
			return;

		out.write( str );
		out.write( System.getProperty( "line.separator", "\n" ) );
	}

	/**
	 * Plain comma-joined cell with no quoting, used by format 4.
	 */
	private static void appendCsvCell( StringBuilder sb, String value )
	{
		if ( sb.length() != 0 )
			sb.append( ',' );
		sb.append( value );
	}
    /**
     * Wraps the value in double quotes and turns any double quote inside it into a single quote,
     * so He said "hi" is written as "He said 'hi'".
     */
    private static void appendQuotedCsvCell( StringBuilder sb, String value )
    {
        if ( sb.length() != 0 )
            sb.append( ',' );
        sb.append( '\"' );
        sb.append( value.replace( "\"", "'" ) );
        sb.append( '\"' );
    }

    /**
     * Offers export or import for one shelf. shelfId rides on the ActionRequest, so the handler of
     * action 10265 receives it together with the selection.
     */
    public static AlertDialog showExportImportChoice(Context ctx, long shelfId, Handler handler) {
        String[] items = new String[] { ResourceText.getString( ctx, R.string.menu_export_list ),
                ResourceText.getString( ctx, R.string.menu_import)};
        ActionRequest dar = new ActionRequest( 0, 10265, "" , handler);
        dar.shelfId = shelfId;
        return UiHelper.showListDialog( ctx, ResourceText.getString( ctx, R.string.menu_export_import_choice ), items, dar );
    }

    /**
     * Selection 0 opens the export screen with shelf id -1 and the given preselected ids, and
     * selection 1 opens the import screen; any other value does nothing. It never shows a dialog,
     * so it always returns null.
     */
    public static AlertDialog onExportChoice( final Activity act, final Handler handler, final ActionRequest ar, String shelfList , String ids)
    {
        int choice = ar.selection;
        if ( choice == 0 )
        {
            launchExportAssign(act,shelfList,-1,ids);
        }
        else if ( choice == 1 )
        {
            launchImportAssign(act, shelfList);
        }
        return null;
    }

    /**
     * Both screens use request code 10264. A launch failure becomes a toast with the exception
     * message instead of propagating.
     */
    public static void launchImportAssign(Activity act,String shelfList) {
        try {
            Intent intent = new Intent( act, ImportAssign.class );
            intent.putExtra( "shelf", shelfList );
            act.startActivityForResult( intent, 10264 );
        } catch ( Exception ex ) {
            UiHelper.showToast( act, ResourceText.getString( act, R.string.error_no_launch ) + ": " + ex.getMessage() );
        }
    }

    public static void launchExportAssign(Activity act,String shelfList,long shelfId,String ids) {
        try {
            Intent intent = new Intent( act, ExportAssign.class );
            intent.putExtra( "shelf", shelfList );
            intent.putExtra( "shelfid", shelfId );
            intent.putExtra( "preselected", ids );
            act.startActivityForResult( intent, 10264 );
        } catch ( Exception ex ) {
            UiHelper.showToast( act, ResourceText.getString( act, R.string.error_no_launch ) + ": " + ex.getMessage() );
        }
    }

    /**
     * Six export choices; the list position of the pick is delivered under action 10207.
     */
    public static AlertDialog showExportCodeMenu( Context ctx, Handler handler )
    {
        String[] items = new String[] { ResourceText.getString( ctx, R.string.menu_export_code ), ResourceText.getString( ctx, R.string.menu_export_title ), ResourceText.getString( ctx, R.string.menu_export_codetitle ), ResourceText.getString( ctx, R.string.menu_export_main ), ResourceText.getString( ctx, R.string.menu_export_all ), ResourceText.getString( ctx, R.string.menu_export_custom ) };
        ActionRequest dar = new ActionRequest( 0, 10207, "", handler );
        return UiHelper.showListDialog( ctx, ResourceText.getString( ctx, R.string.menu_export_list ), items, dar );
    }

    /**
     * Opens the column picker under request code 10269 and returns null.
     */
    public static AlertDialog launchExportColumnsSelect( Activity act )
    {
        Intent intent = new Intent( act, ExportColumnsSelect.class );
        act.startActivityForResult( intent, 10269 );
        return null;
    }

    /**
     * True when custom export fields are stored in settings, which export type 6 reads in
     * writeExportFile.
     */
    public static boolean hasColumnSelection()
    {
        return ( defaultRequest != null && AppSettings.customExportFields.length() != 0 );
    }

    /**
     * A blank file name is first generated through prepareExportFilename. The reply uses action
     * 10139, and the generated name is the initial text.
     */
    public static AlertDialog showFilenameDialog( Activity act, ExportRequest request, Handler handler )
    {
        if ( CommonUtils.isNullOrBlank( request.fileName ) )
            prepareExportFilename( act, request, true );
        ActionRequest ar = new ActionRequest( 0, 10139, request.fileName, handler );
        ar.initialText = request.fileName;
        // targets other than a file use the generated name without asking
        if ( request.target != 0 )
        {
            AppLog.verbose( "Export filename", "auto name select: " + request.fileName );
            ar.value = request.fileName;
            ar.dispatch();
            return null;
        }
        return UiHelper.showInputDialog( act, 3, false, ResourceText.getString( act, R.string.dlg_export_filename_title ), ResourceText.getString( act, R.string.dlg_export_filename_text ), ar );
    }

    /**
     * Asks only when the file name holds the "*" placeholder; without it, action 10319 is
     * dispatched at once with progress 0. In the dialog one listener dispatches progress 0 and the
     * other progress 1, so the handler reads the answer from progress.
     */
    public static AlertDialog confirmExportShelves( final Activity act, final ExportRequest request, final Handler handler )
    {
        if ( CommonUtils.isNullOrBlank(request.fileName) )
            prepareExportFilename(act, request, true);
        final ActionRequest ar = new ActionRequest( 0, 10319, request.fileName, handler );
        if ( CommonUtils.isNullOrBlank( request.fileName ) || !request.fileName.contains( "*" ) )
        {
            ar.progress = 0;
            ar.dispatch();
            return null;
        }
        final DialogInterface.OnClickListener confirmYesListener = new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                ar.progress = 1;
                ar.dispatch();
            }
        };
        final DialogInterface.OnClickListener confirmNoListener = new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                ar.progress = 0;
                ar.dispatch();
            }
        };
        AlertDialog dlg = UiHelper.showAlertDialog( act,  ResourceText.getString( act, R.string.dlg_export_confirm_multi ), ResourceText.getString( act, R.string.dlg_export_confirm_multi_info ), 0, ResourceText.getString( act, R.string.dlg_export_confirm_no_multi ), ResourceText.getString( act, R.string.dlg_export_confirm_yes_single ), confirmNoListener, confirmYesListener );
        return dlg;
    }

    /**
     * Returns the unsanitized base name and stores the sanitized one in request.fileName. Non-file
     * targets always get "shelf_export". Files get the default prefix, an underscore and the
     * lowercased shelf text.
     */
    public static String prepareExportFilename( Activity act, ExportRequest request, boolean createIfBlank )
	{
		// With createIfBlank false, a blank shelf name returns "" and leaves request.fileName
		// untouched.
		if ( CommonUtils.isNullOrBlank( request.shelfName ) && !createIfBlank )
			return "";
		String shelfList = CommonUtils.isNullOrBlank( request.shelfName ) ? "unknown" : request.shelfName;
		if ( request.shelfId == -998L )
		{
			// A -998 list with a single ID,NAME pair, such as "7,Books", gives p0 and p1 both
			// equal to 1. The request is then narrowed to shelf 7 named "Books", and the name ends
			// in "_books". More than one comma, as in "7,Books,9,Games", makes the shelf part "*",
			// which startExport treats as a per-shelf export.
			int p0 = shelfList.indexOf( "," );
			if ( p0 > 0 )
			{
				int p1 = shelfList.lastIndexOf( "," );
				if ( p0 == p1 )
				{
					// A non-numeric ID leaves shelfId and shelfName as they were and puts the
					// whole list text into the name.
					try
					{
					request.shelfId = Integer.parseInt( request.shelfName.substring( 0, p0 ) );
					request.shelfName = request.shelfName.substring( p0 + 1 );
					shelfList = request.shelfName.toLowerCase();
					}
					catch ( Exception ex )
					{}
				}
				else
					shelfList = "*";
			}
		}
		String baseName = "";
		if ( request.target != 0 )
			baseName = "shelf_export";
		else
			baseName = ResourceText.getString( act, R.string.dlg_export_filename_default ) + "_" + shelfList.toLowerCase();
        request.fileName = CommonUtils.sanitizeName( baseName );
		return baseName;
	}

	/**
	 * Lists each shelf from the provider's values row 1 as a checkbox, plus a final default shelf
	 * with id "0". OK sends the checked entries and the neutral button sends all of them. Both
	 * send one comma string "ID,NAME,ID,NAME" in ar.resultPath; a null dar gets a new request with
	 * action 10177.
	 */
	public static AlertDialog showShelfSelectDialog( Activity act, final Handler handler, ActionRequest dar )
	{
		if ( dar == null )
			dar = new ActionRequest( 10177, 10177, "", handler );
		final ActionRequest ar = dar;
		Uri uri = ContentUris.withAppendedId( ShelfContentProvider.valuesUri, 1L );

		MatrixCursor cur = new MatrixCursor( new String[] { BaseColumns._ID, "_title", "value_id" } );
		Cursor c = act.getContentResolver().query( uri, null, null, null, null );
		//NOTE: Pop up a "select shelves" dialog w/ checkbox for each
		CharSequence[] items = new CharSequence[ c.getCount() + 1 ];
		final boolean[] checked = new boolean[ c.getCount() + 1 ];
		final String[] ids = new String[ c.getCount() + 1 ];
		boolean b;
		int ic = 0, it = 0;
		b = c.moveToFirst();
		ic = c.getColumnIndex( BaseColumns._ID );
		it = c.getColumnIndex( "_title" );
		int i = 0;
		while ( b )
		{
			String ids1 = "" + c.getLong( ic );
			String s1 = c.getString( it ).replace( ",", "" );//NOTE: Commas delimit the result list
			ids[ i ] = ids1;
			items[ i ] = s1;
			checked[ i ] = false;
			i++;
			cur.addRow( new Object[] { ids1, s1, 0 } );
			b = c.moveToNext();
		}
		c.close();
		{
			String ids1 = "0";
			String s1 = ResourceText.getString( act, R.string.default_shelf ).replace( ",", "" );//NOTE: Commas delimit the result list
			ids[ i ] = ids1;
			items[ i ] = s1;
			checked[ i ] = false;
			i++;
			cur.addRow( new Object[] { ids1, s1, 0 } );
		}
		AlertDialog.Builder b0 = new AlertDialog.Builder( act );
		b0.setTitle( ResourceText.getString( act, R.string.dlg_export_select_shelf_title ) );
		b0.setMultiChoiceItems( items, checked, new DialogInterface.OnMultiChoiceClickListener()
		{
			// Keeps the checked array in step with the list so the OK button can read it.
			public void onClick( DialogInterface arg0, int arg1, boolean arg2 )
			{
				( (AlertDialog) arg0 ).getListView().setItemChecked( arg1, arg2 );
				checked[ arg1 ] = arg2;
			}
		} );
		b0.setNegativeButton( ResourceText.getString( act, R.string.cancel ), new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		} );
		b0.setNeutralButton( ResourceText.getString( act, R.string.dlg_export_select_all ), new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				int len = checked.length;
				String ss = "";
				for ( int i = 0; i < len; i++ )
				{
					// Every entry, the default shelf included, goes into the result. For shelf 3
					// "Books" plus the default this builds ",3,Books,0,<default name>", and the
					// leading comma is cut below.
					ss += "," + ids[ i ] + "," + items[ i ];
				}
				dialog.dismiss();
				if ( ss.length() == 0 )
					return;
				ss = ss.substring( 1 );
				Message msg = new Message();
				ar.resultPath = ss;
				msg.obj = ar;
				try
				{
					// The message is handled synchronously on the click's thread, and any
					// exception from the handler is dropped.
					handler.dispatchMessage( msg );
				}
				catch ( Exception ex )
				{}
			}
		} );
		b0.setPositiveButton( ResourceText.getString( act, R.string.ok ), new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				int len = checked.length;
				String ss = "";
				for ( int i = 0; i < len; i++ )
				{
					if ( checked[ i ] )
						ss += "," + ids[ i ] + "," + items[ i ];
				}
				dialog.dismiss();
				// With nothing checked the dialog just closes and the handler gets no message.
				if ( ss.length() == 0 )
					return;
				ss = ss.substring( 1 );
				Message msg = new Message();
				ar.resultPath = ss;
				msg.obj = ar;
				try
				{
					handler.dispatchMessage( msg );
				}
				catch ( Exception ex )
				{}
			}
		} );
		AlertDialog dlg = b0.create();
		dlg.show();

		return dlg;
	}

	/**
	 * Sanitizes the file and shelf names, picks the item ids and starts the write. A -998 list
	 * with "*" in the file name exports only the first shelf of the list, and a -998 list without
	 * "*" merges every listed shelf into one file. Otherwise request.idList or a single shelf
	 * query supplies the ids. buildDialog runs after ar.action is set and before any writing
	 * starts.
	 */
	public static void startExport( final Activity act, final ExportRequest request, final Handler handler, final Runnable buildDialog, final ActionRequest ar )
	{
		String fileBaseNs = request.fileName;
		AppLog.verbose( "Export", "start=" + fileBaseNs );
		// Lowercases the name and turns each character outside a-z, 0-9, underscore, hyphen and
		// "*" into "_", so "My List!" becomes "my_list_". An empty result returns without
		// exporting or dispatching.
		String fileBaseN = fileBaseNs.trim().toLowerCase().replaceAll( "[^a-z0-9_\\-*]", "_" );
		if ( fileBaseN.length() == 0 )
			return;
		ar.fileName = fileBaseN;
		ar.action = 10138;
		String fileExt = null;
		String shelfName = request.shelfName.trim().toLowerCase().replaceAll( "[^a-z0-9_\\-*]", "_" );
		long shelfId = request.shelfId;
		if ( shelfName.length() == 0 )
			return;
		if ( request.target == 1 || request.target == 2 )
			fileExt = ".txt";
		boolean singleFileMulti = false;
		if ( request.shelfId == -998L && fileBaseN.contains( "*" ) )
			singleFileMulti = true;
		// From "7,Books,9,Games" this takes shelf 7 named "books", leaves "9,Games" in
		// request.shelfName and sets action 10178 instead of 10138. Taking the last pair leaves
		// request.shelfName empty.
		if ( request.shelfId == -998L && singleFileMulti )
		{
			//NOTE: Mulitple shelves will generate multiple background exports
			ar.action = 10178;
			//begin with next shelf
			String ss = request.shelfName;

			int p = ss.indexOf( "," );
			shelfId = Integer.parseInt( ss.substring( 0, p ) );
			ss = ss.substring( p + 1 );
			p = ss.indexOf( "," );
			if ( p < 0 ) //Only 1 left
			{
				shelfName = ss.trim().toLowerCase().replaceAll( "[^a-z0-9_\\-*]", "_" );
				ss = "";
			}
			else
			{
				shelfName = ss.substring( 0, p ).trim().toLowerCase().replaceAll( "[^a-z0-9_\\-*]", "_" );
				ss = ss.substring( p + 1 );
			}
			//remaining shelves are kept for later exports
			request.shelfName = ss;
		}
		buildDialog.run();

		// Fills the "*" placeholder with the shelf name, so "list_*" becomes "list_books"; names
		// without "*" are unchanged.
		String fileBase = fileBaseN.replace( "*", shelfName );
		List<Long> ids = new ArrayList<Long>();
		if ( request.shelfId == -998L && !singleFileMulti )
		{
			//NOTE: All listed shelves go into one file
			String ss = request.shelfName;
			// Each pass consumes one ID,NAME pair and appends that shelf's item ids in query
			// order, without removing repeats.
			while ( ss.length() > 0 )
			{
				//ID,NAME,(ID,NAME,)...
				int p = ss.indexOf( "," );
				long sId = Integer.parseInt( ss.substring( 0, p ) );
				ss = ss.substring( p + 1 );
				p = ss.indexOf( "," );
				if ( p < 0 ) //Only 1 left
				{
					ss = "";
				}
				else
				{
					ss = ss.substring( p + 1 );
				}
				final Cursor visibleCursor = queryShelfItems( act, sId );
				addIdsFromCursor( visibleCursor, ids );
				visibleCursor.close();
			}
			exportInBackground( act, request, fileBase, ids, ar, fileExt );
		}
		else if ( !CommonUtils.isNullOrBlank( request.idList ) )
		{
			// Blank and non-numeric entries are skipped; the ids are written in list order.
			for ( String item : CommonUtils.splitToArray( request.idList, "," ) )
			{
				if ( CommonUtils.isNullOrBlank( item ) )
					continue;
				try
				{
					ids.add( Long.parseLong( item ) );
				}
				catch ( Exception ex )
				{}
			}
			exportInBackground( act, request, fileBase, ids, ar, fileExt );
		}
		else
		{
			// The cursor is closed right after exportFromCursor returns, which is why that method
			// copies the ids before starting its thread.
			final Cursor visibleCursor = queryShelfItems( act, shelfId );
			exportFromCursor( act, request, fileBase, visibleCursor, ar, fileExt );
			visibleCursor.close();
		}
	}

    /**
     * Appends the ids of items whose value_id equals valueId. A query error is swallowed and
     * leaves the list as filled so far, and the cursor is closed in every case.
     */
    public static void addValueIds( Context ctx, List<Long> ids, long valueId)
    {
        Cursor visibleCursor = null;
        try {
            String[] temp = new String[] { valueId + "" };
            visibleCursor = ctx.getContentResolver().query( ShelfContentProvider.itemUri, null, "data_1_0.value_id = ?", temp, null );
            addIdsFromCursor(visibleCursor,ids);
        } catch (Exception ex) {
        } finally {
            if ( visibleCursor != null )
                visibleCursor.close();
        }
    }

    /**
     * The caller owns and must close the returned cursor. Any other id, including 0 for the
     * default shelf, filters on data_1_0.value_id.
     */
    public static Cursor queryShelfItems(Activity act, long shelfId) {
        if (shelfId == -1L) {//NOTE: -1 selects all items
            return act.getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
        } else {
            String[] temp = new String[]{shelfId + ""};
            return act.getContentResolver().query(ShelfContentProvider.itemUri, null, "data_1_0.value_id = ?", temp, null);
        }
    }

    /**
     * Claims the newest request id and copies the ids on the calling thread. It then writes the
     * file and dispatches ar from a new thread named "Export".
     */
    public static void exportFromCursor(final Context ctx,final ExportRequest request, final String baseName,final Cursor cursor,final ActionRequest ar,final String fileExt) {
        ar.requestId = ++callbackCounter;

        final List<Long> ids = readIdsFromCursor( cursor );
        Thread t = new Thread( new Runnable()
        {
            public void run()
            {
				writeExportFile( ctx, request, baseName, ids, ar, fileExt );
                ar.dispatch();
            }
        }, "Export" );
        t.start();
    }

    public static List<Long> readIdsFromCursor(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        addIdsFromCursor(cursor,ids);
        return ids;
    }

    /**
     * Appends in cursor order and leaves the cursor open at its end; a null cursor or one without
     * an _id column adds nothing.
     */
    public static void addIdsFromCursor(Cursor cursor,List<Long> ids) {
        if ( cursor == null )
            return;
        int ii = cursor.getColumnIndex( BaseColumns._ID );
        if ( ii < 0 )
            return;
        boolean b = cursor.moveToFirst();
        while ( b ) {
            long id = cursor.getLong(ii);
            ids.add(id);
            b = cursor.moveToNext();
        }
    }

    /**
     * Works like exportFromCursor but takes ids already collected. Bumping the counter here makes
     * any export still writing stop at its next item.
     */
    public static void exportInBackground( final Context ctx, final ExportRequest request, final String baseName, final List<Long> ids, final ActionRequest ar, final String fileExt) {
		ar.requestId = ++callbackCounter;
		
		Thread t = new Thread( new Runnable() {
			public void run()
			{
				writeExportFile( ctx, request, baseName, ids, ar, fileExt );
				ar.dispatch();
			}
		}, "Export" );
		t.start();
	}

	/** writeExportFile on the caller's thread, as the newest export */
	public static boolean exportShelf( Context ctx, ExportRequest request, String baseName, List<Long> ids, ActionRequest ar, String fileExt )
	{
		// Unlike the threaded variants, this does not dispatch ar: success comes back as the
		// return value, and details stay in ar.
		ar.requestId = ++callbackCounter;
		return writeExportFile( ctx, request, baseName, ids, ar, fileExt );
	}

	/**
	 * Writes one export file and returns whether it, and any copy to request.altFolder, succeeded.
	 * ar.resultPath, ar.resultErrorMessage and ar.progress carry the outcome, and a successful
	 * file name is added to request.resultFiles.
	 */
	public static boolean writeExportFile( Context ctx, ExportRequest request, String baseName, List<Long> ids, ActionRequest ar, String fileExt )
	{
		ar.progress = 0;

		int format = request.format;
		String ext;
		// A caller's extension wins. Otherwise format 1 gives ".csv", format 3 gives ".xml" and
		// any other format ".txt".
		if ( fileExt != null && fileExt.length() != 0 )
			ext = fileExt;
		else if ( format == 1 )
			ext = ".csv";
		else if ( format == 3 )
			ext = ".xml";
		else
			ext = ".txt";

        int[] columns = AppSettings.columnIds;
		boolean includeNumber;
        // exportType picks the columns: 0 only column 11, 1 only column 2, 5 both, 2 a fixed list,
        // 3 and 4 the configured columnIds, and 6 the custom field list. Types 0 and 1 switch
        // non-XML output to unquoted format 4. includeNumber adds a trailing item id column only
        // for types 2 to 4 outside XML.
        switch ( request.exportType ) {
            case 0:
                columns = new int[]{ 11 };
                if ( format != 3 )
                    format = 4;
                includeNumber = false;
                break;
            case 1:
                columns = new int[]{ 2 };
                if ( format != 3 )
                    format = 4;
                includeNumber = false;
                break;
			case 2:
				columns = new int[]{ 11, 2, 10, 1, 15, 16, 4, 3, 6, 7, 8, 9, 13, 19, 18, 5, 21, 22, 25 };
				includeNumber = format != 3;
				break;
			case 3:
			case 4:
				includeNumber = format != 3;
				break;
            case 5:
                columns = new int[]{ 11, 2 };
                includeNumber = false;
                break;
            case 6:
                // "3, 11,x,,7" yields columns {3, 11, 7}: parts are trimmed, blank ones are
                // skipped and unparsable ones are dropped.
                String[] sids = AppSettings.customExportFields.split( "[,]" );
                List<Integer> ids1 = new ArrayList<Integer>();
                for ( int i = 0; i < sids.length; i++ )
                {
                    try
                    {
                        String sid = sids[ i ].trim();
                        if ( sid.length() <= 0 )
                            continue;
                        int id = Integer.parseInt( sid );
                        ids1.add( id );
                    }
                    catch ( Exception ex )
                    {
                        continue;
                    }
                }
				columns = new int[ ids1.size() ];
				for ( int i = 0; i < ids1.size(); i++ )
					columns[ i ] = ids1.get( i );
				includeNumber = false;
				break;
			default:
				includeNumber = false;
				break;
		}

		// a plain name is placed in the exports folder, a path is used as given
		String saveFile = baseName;
		String fullSavePath = baseName;
		// "list_books" with format 3 becomes exportsDir + "list_books.xml". A base name that
		// contains the separator is used unchanged, with no extension added.
		if ( !baseName.contains( "" + FileHelper.SEPARATOR_CHAR ) )
		{
			saveFile = baseName + ext;
			fullSavePath = FileHelper.exportsDir + saveFile;
		}
		ar.resultPath = fullSavePath;

		// Formats 4 and 5 drop the column whose power is 5, in both the header and the rows.
		boolean includeQuotes = true;
		if ( format == 5 || format == 4 )
			includeQuotes = false;
		ContentResolver cr = ctx.getContentResolver();

		AppLog.verbose( "export", "saving to " + fullSavePath );
		boolean b = false;
		BufferedWriter out = null;
		try
		{
			StorageFile file = FileHelper.getFile( fullSavePath );
			file.getParentFile().mkdirs();
			// An existing file is deleted and recreated, so each export replaces the previous
			// content.
			if ( file.exists() )
				file.delete();
			file.createNewFile();
			out = new BufferedWriter( new OutputStreamWriter( file.openOutputStream() ) );
			b = writeRecords( out, ids, format, request.exportType, includeQuotes, includeNumber, columns, cr, ar );
			// writeRecords returns false when a newer export took over, and that result becomes an
			// exception so the catch below records an error. A message already set keeps priority
			// over the generic one.
			if ( !b )
				throw new Exception( "failed saving list" );
			request.resultFiles.add( saveFile );
		}
		catch ( Exception e )
		{
			b = false;
			if ( CommonUtils.isNullOrBlank( ar.resultErrorMessage ) )
				ar.resultErrorMessage = e.getMessage();
		}
		finally
		{
			if ( out != null )
			{
				try
				{
					out.flush();
					out.close();
				}
				catch ( IOException e1 )
				{}
			}
		}
		// Only a successful write is copied, and only when altFolder differs from the exports
		// folder, ignoring case. A failed copy turns the result false with its own message, while
		// the file in the exports folder stays.
		if ( b && request.altFolder != null && !FileHelper.exportsDir.equalsIgnoreCase( request.altFolder ) )
		{
			AppLog.verbose( "export", "copy to folder " + request.altFolder );

			b = FileHelper.copyFileOrSaf( FileHelper.exportsDir, request.altFolder, saveFile, saveFile, false );
			if ( b )
				ar.resultPath = request.altFolder + saveFile;
			else
				ar.resultErrorMessage = "Unable to access save location " + request.altFolder;
		}
		return b;
	}

	/**
	 * Writes the header line, then one line per item; XML is wrapped in <xml> and <items>. Each
	 * item first bumps ar.progress and checks that ar still holds the newest id; if not, it sets
	 * progress to -1 and returns false.
	 */
	private static boolean writeRecords( BufferedWriter out, List<Long> ids, int format, int exportType, boolean includeQuotes, boolean includeNumber, int[] columns, ContentResolver cr, ActionRequest ar ) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		HashMap<String,String> row = new HashMap<String,String>();

		if ( format == 3 )
		{
			sb.setLength( 0 );
			appendOpenXmlTag( sb, "xml" );
			writeLine( out, sb.toString(), format );
		}

		writeFieldHeaders( out, columns, format, exportType, includeQuotes, includeNumber );

		if ( format == 3 )
		{
			sb.setLength( 0 );
			appendOpenXmlTag( sb, "items" );
			writeLine( out, sb.toString(), format );
		}

		for ( int i0 = 0; i0 < ids.size(); i0++ )
		{
			if ( ar != null )
			{
				ar.progress++;
				if ( ar.requestId != callbackCounter )
				{
					ar.progress = -1;
					return false;
				}
			}

			long itemId = ids.get( i0 );
			// Non-positive ids are skipped, but they have already counted toward progress.
			if ( itemId <= 0 )
				continue;
			row.clear();

			readItemValues( cr, itemId, exportType, columns, row );

			writeItem( out, columns, itemId, format, includeQuotes, includeNumber, row );
		}
		if ( format == 3 )
		{
			sb.setLength( 0 );
			appendCloseXmlTag( sb, "items" );
			// Both closing tags end up in one string, which writeLine trims and writes followed by
			// the separator.
			appendCloseXmlTag( sb, "xml" );
			writeLine( out, sb.toString(), format );
		}
		return true;
	}

	/**
	 * Fills row with this item's values keyed by column id and index, for example "11_1", plus
	 * "11_1_num" for columns with a numeric value. The filter depends on the export type: type 2
	 * asks for ids below 100, types 3, 4 and 6 ask for all, and the others only for columns 2 and
	 * 11.
	 */
	private static void readItemValues( ContentResolver cr, long itemId, int exportType, int[] columns, HashMap<String, String> row )
	{
		Uri uri = ContentUris.withAppendedId( ShelfContentProvider.itemUri, itemId );
		String selection;
		if ( exportType == 2 )
		{
			selection = "v.column_id < 100";
		}
		else if ( exportType == 3 || exportType == 4 || exportType == 6 )
		{
			selection = null;
		}
		else
		{
			selection = "v.column_id in (2,11)";
		}
		Cursor cur = cr.query( uri, null, selection, null, null );
		int ci = cur.getColumnIndex( "column_id" );
		int ii = cur.getColumnIndex( "column_index" );
		int vn = cur.getColumnIndex( "value_numeric" );
		int vd = cur.getColumnIndex( "value_text" );
		int lv = cur.getColumnIndex( "lookup_value_text" );
		boolean b = cur.moveToFirst();
		while ( b )
		{
			int cid = cur.getInt( ci );
			int idx = cur.getInt( ii );
			ItemState cb = AppSettings.getColumn( cid );
			String key = cid + "_" + idx;
			// mode picks the cursor column to read: 2 reads the number, 1 reads the
			// looked-up text, and anything else reads the raw text.
			row.put( key, cb.mode == 2 ? cur.getString( vn ) : ( cb.mode == 1 ? cur.getString( lv ) : cur.getString( vd ) ) );
			if ( cb.hasNumericValue() )
				row.put( key + "_num", cur.getString( vn ) );
			b = cur.moveToNext();
		}
		cur.close();
	}

	/**
	 * Builds one output line per item; in XML it nests the id, then a data element with one datum
	 * per filled slot. In other formats every enabled slot writes a cell, empty or not, and the
	 * item id is added last when includeNumber is set.
	 */
	private static void writeItem( BufferedWriter out, int[] columns, long dataId,int format,boolean includeQuotes,boolean includeNumber,HashMap<String, String> row ) throws IOException
	{
		StringBuilder sb = new StringBuilder();

		if ( format == 3 )
		{
			appendOpenXmlTag( sb, "item" );
			appendNewline( sb );
		}
		if ( format == 3 )
		{
			//NOTE: Special tag for ID
			appendValue(sb, "" + dataId, format, "id" );

			appendOpenXmlTag( sb, "data" );
			appendNewline( sb );
		}

		for ( int i0 = 0; i0 < columns.length; i0++ )
		{
			if ( columns[ i0 ] == 0 )
				continue;

			ItemState cb = AppSettings.getColumn( columns[ i0 ] );
			if ( cb.kind == 0 )
				continue;

			if ( !cb.enabled )
				continue;
			if ( cb.power == 5 && !includeQuotes )
				continue;
			// Each column has cb.scale slots numbered from 1, matched to the row keys by cb.power
			// and slot, for example "2_1" and "2_2".
			for ( int idx = 1; idx <= cb.scale; idx++ )
			{
				String key = cb.power + "_" + idx;
				String value = "";
				// A missing value defaults to "0" for kind 3; nulls and stored "null" text become
				// empty.
				if ( cb.kind == 3 )
					value = "0";
				if ( row.containsKey( key ) )
					value = row.get( key );
				if ( value == null )
					value = "";
				if ( value.equalsIgnoreCase( "null" ) )
					value = "";
				String value1 = "";
				if ( cb.hasNumericValue() )
				{
					key = key + "_num";
					if ( row.containsKey( key ) )
						value1 = row.get( key );
					if ( value1 == null )
						value1 = "";
					if ( value1.equalsIgnoreCase( "null" ) )
						value1 = "";
					// A numeric value of exactly "0" is written as empty.
					if ( value1.equals( "0" ) )
						value1 = "";
				}
				if ( format == 3 )
				{
					// XML leaves out slots that have neither text nor a number.
					if ( value.length() == 0 && ( value1.length() == 0 || !cb.hasNumericValue() ) )
					{
						continue;
					}
					appendOpenXmlTag( sb, "datum" );
					appendNewline( sb );

					appendValue(sb, "" + idx, format, "index" );

					appendValue(sb, "" + cb.power, format, "field" );
				}
				appendValue(sb, value, format, "value" );
				if ( cb.hasNumericValue() )
					appendValue(sb, value1, format, "number" );
				if ( format == 3 )
				{
					appendCloseXmlTag( sb, "datum" );
				}
			}
		}
		if ( format == 3 )
		{
			appendCloseXmlTag( sb, "data" );
		}
		else
		{
			if ( includeNumber )
				appendValue(sb, dataId + "", format, "number" );
		}

		if ( format == 3 )
		{
			appendCloseXmlTag( sb, "item" );
		}
		writeLine( out, sb.toString(), format );
	}

	/**
	 * Writes the header line with the same column filters that writeItem uses, so non-XML header
	 * cells follow the same column and slot order as the row cells. In XML each field lists its
	 * name, id, count, type, search flag and hasnumber.
	 */
	private static void writeFieldHeaders( BufferedWriter out, int[] columns, int format, int exportType, boolean includeQuotes, boolean includeNumber ) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if ( format == 3 )
		{
			appendOpenXmlTag( sb, "fields" );
			appendNewline( sb );
		}
		for ( int i0 = 0; i0 < columns.length; i0++ )
		{
			if ( columns[ i0 ] == 0 )
				continue;

			ItemState cb = AppSettings.getColumn( columns[ i0 ] );

			if ( cb.kind == 0 )
				continue;
			if ( !cb.enabled )
				continue;
			if ( cb.power == 5 && !includeQuotes )
				continue;
			if ( format == 3 )
			{
				appendOpenXmlTag( sb, "field" );
				appendNewline( sb );

				appendValue(sb, "" + cb.label, format, "name" );
				appendValue(sb, "" + cb.power, format, "id" );
				appendValue(sb, "" + cb.scale, format, "count" );
				appendValue(sb, "" + cb.kind, format, "type" );
				appendValue(sb, "" + cb.selected, format, "search" );
				appendValue(sb, "" + cb.hasNumericValue(), format, "hasnumber" );

				appendCloseXmlTag( sb, "field" );
			}
			else
			{
				String key = "";
				// A column named Size with scale 3 and a numeric value gives Size.1, Size.1.#,
				// Size.2, Size.2.#, Size.3 and Size.3.#; with scale 1 it gives just Size and
				// Size.#. Export type 4 uses "@" plus the column id for ids below 100, such as
				// @11.
				for ( int idx = 1; idx <= cb.scale; idx++ )
				{
					key = "";
					if ( cb.scale != 1 )
						key = "." + idx;
					String label = cb.label;
					if ( exportType == 4 && cb.power < 100 )
						label = "@" + cb.power;
					appendValue(sb, label + key, format, "" );
					if ( cb.hasNumericValue() )
						appendValue(sb, label + key + ".#", format, "" );
				}
			}
		}
		if ( format == 3 )
		{
			appendCloseXmlTag( sb, "fields" );
		}
		else
		{
			// "_id_" heads the trailing item id column that writeItem writes.
			if ( includeNumber )
				appendValue(sb, "_id_", format, "" );
		}
		writeLine( out, sb.toString(), format );
	}

    /**
     * Null and "null" become empty before formatting. Format 1 quotes, 2 separates with tabs, 4
     * uses plain commas, 3 wraps the value in the tag, and any other format appends nothing. The
     * tag is ignored outside XML.
     */
    private static void appendValue( StringBuilder sb, String value, int format, String tag )
	{
		String s = value == null ? "" : value.equalsIgnoreCase( "null" ) ? "" : value;
		switch ( format )
		{
			case 1:
                appendQuotedCsvCell( sb, s );
				break;
			case 2:
				appendTsvCell( sb, s );
				break;
			case 4:
                appendCsvCell( sb, s );
                break;
			case 3:
                appendXmlTextElement( sb, s, tag );
				break;
		}
	}
}
