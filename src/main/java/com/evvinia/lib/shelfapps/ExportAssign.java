/*
 * An activity that edits one ExportRequest and then runs it. Each button opens a ShelfExporter
 * dialog that answers through callbackHandler. handleCallback applies the answer by action code,
 * and refresh shows the request again. A confirmed file name (10319) starts runExport, and the
 * result comes as 10138 or 10178. A 10178 without an error repeats runExport while shelfName is
 * not empty, and afterwards shelfName is restored from shelfList. The progress dialog comes from
 * startExport's runnable and is dismissed on each result and on destroy.
 */
package com.evvinia.lib.shelfapps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;

/**
 * Sets up one export (extras shelf, shelfid, preselected): each row shows a setting and its
 * button opens the ShelfExporter dialog for it; the file name button asks for the name and
 * exports.
 */
public class ExportAssign extends ShelfBaseActivity
{
	/** export types in the order of the column set menu: code, title, code+title, main, all, custom */
	private static final int[] EXPORT_TYPES = { 0, 1, 5, 2, 3, 6 };

	/**
	 * The only state the dialogs change; refresh shows it together with AppSettings.
	 */
	protected ExportRequest request = new ExportRequest();
	/** the shelf list of a one-file-per-shelf export, which startExport uses up */
	private String shelfList = "";
	/**
	 * At most one is open; hideProgress runs before a new one is shown.
	 */
	private ProgressDialog progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.export_assign);
		Intent intent = getIntent();
		request.shelfName = intent.getStringExtra("shelf");
		request.shelfId = intent.getLongExtra("shelfid", -1L);
		request.idList = intent.getStringExtra("preselected");
		// chosen items go by their ids; no shelf means all items
		if (!CommonUtils.isNullOrBlank(request.idList))
			request.shelfId = -1L;
		if (CommonUtils.isNullOrBlank(request.shelfName))
		{
			request.shelfId = -1L;
			request.shelfName = ResourceText.getString(this, StringResourceIds.dlg_export_select_all);
		}
		// Called once shelf, ids and target are set, so the default file name can depend on them.
		ShelfExporter.prepareExportFilename(this, request, true);

		// One listener picks the dialog by view id and keeps it in dialog.
		View.OnClickListener buttons = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int id = v.getId();
				if (id == ViewIds.export_assign_shelf_button)
					dialog = ShelfExporter.showShelfSelectDialog(ExportAssign.this, callbackHandler, null);
				else if (id == ViewIds.export_assign_target_button)
					dialog = ShelfExporter.showTargetDialog(ExportAssign.this, callbackHandler);
				else if (id == ViewIds.export_assign_filetype_button)
					dialog = ShelfExporter.showTypeDialog(ExportAssign.this, callbackHandler);
				else if (id == ViewIds.export_assign_fields_button)
					dialog = ShelfExporter.showExportCodeMenu(ExportAssign.this, callbackHandler);
				else if (id == ViewIds.export_assign_filename_button)
					dialog = ShelfExporter.showFilenameDialog(ExportAssign.this, request, callbackHandler);
			}
		};
		for (int id : new int[] { ViewIds.export_assign_shelf_button, ViewIds.export_assign_target_button, ViewIds.export_assign_filetype_button, ViewIds.export_assign_fields_button, ViewIds.export_assign_filename_button })
			findViewById(id).setOnClickListener(buttons);
		refresh();
	}

	@Override
	protected boolean handleCallback(ActionRequest res)
	{
		// Actions the base class takes are not handled again here.
		if (super.handleCallback(res))
			return true;
		switch (res.action)
		{
			case 10177:
				// resultPath holds an "id,name,..." shelf list, hence shelfId -998. idList is
				// cleared so the list is used, and fileName so a new default is made.
				request.shelfName = res.resultPath;
				request.shelfId = -998L;
				request.idList = "";
				request.fileName = "";
				ShelfExporter.prepareExportFilename(this, request, true);
				break;
			case 10192:
				// A negative selection means nothing was chosen, and the request stays unchanged.
				if (res.selection < 0)
					break;
				request.target = res.selection;
				request.fileName = "";
				ShelfExporter.prepareExportFilename(this, request, true);
				break;
			case 10140:
				if (res.selection >= 0)
					request.format = res.selection + 1;
				break;
			case 10207:
				if (res.selection < 0)
					break;
				// Selection 2 gives type 5 (code and title); selection 5 gives 6, which also opens
				// the column picker.
				request.exportType = EXPORT_TYPES[res.selection];
				if (request.exportType == 6)
					ShelfExporter.launchExportColumnsSelect(this);
				break;
			case 10139:
				// A blank name is ignored and the name is trimmed.
				if (CommonUtils.isNullOrBlank(res.value))
					break;
				request.fileName = res.value.trim();
				dialog = ShelfExporter.confirmExportShelves(this, request, callbackHandler);
				break;
			case 10319:
				// one file for all shelves: the name keeps no '*'
				if (res.progress == 0)
					request.fileName = request.fileName.replace("*", ResourceText.getString(this, StringResourceIds.dlg_export_filename_multi));
				// Kept because startExport uses up shelfName; resultFiles is cleared so it holds
				// only this run's files.
				shelfList = request.shelfName;
				request.resultFiles.clear();
				runExport();
				break;
			case 10138:
			case 10178:
				hideProgress();
				ShelfExporter.handleExportResult(this, request, res);
				// 10178: one shelf of a file per shelf export is done, the next one follows
				if (res.action == 10178 && res.resultErrorMessage == null && request.shelfName.length() != 0)
				{
					// Returns before refresh, so the shown shelves do not change until the last
					// shelf is done.
					runExport();
					return true;
				}
				request.shelfName = shelfList;
				break;
			default:
				// Unknown actions return false and are left to the caller.
				return false;
		}
		refresh();
		return true;
	}

	private void runExport()
	{
		// Passed to startExport together with callbackHandler, with 10138 as its action.
		ActionRequest ar = new ActionRequest(0, 10138, "", callbackHandler);
		ShelfExporter.startExport(this, request, callbackHandler, new Runnable()
		{
			public void run()
			{
				hideProgress();
				// Any open dialog is replaced by a new one that cannot be cancelled, and its text
				// depends on target being email (1).
				progress = new ProgressDialog(ExportAssign.this);
				progress.setTitle(ResourceText.getString(ExportAssign.this, StringResourceIds.dlg_prg_export_title));
				progress.setMessage(ResourceText.getString(ExportAssign.this, request.target == 1 ? StringResourceIds.dlg_prg_export_email_text : StringResourceIds.dlg_prg_export_text));
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.show();
			}
		}, ar);
	}

	private void hideProgress()
	{
		if (progress != null)
			progress.dismiss();
		progress = null;
	}

	/** shows the settings of the request */
	protected void refresh()
	{
		String shelves = request.shelfName;
		if (request.shelfId == -998L)
		{
			// "id,name,id,name" shows as "name, name"
			String[] parts = request.shelfName.split(",");
			shelves = "";
			for (int i = 1; i < parts.length; i += 2)
				shelves += (shelves.length() == 0 ? "" : ", ") + parts[i];
		}
		setText(ViewIds.export_assign_shelf, shelves);
		int[] targets = { StringResourceIds.dlg_export_target_file, StringResourceIds.dlg_export_target_email, StringResourceIds.dlg_export_target_clip };
		// target is used directly as an index: 0 file, 1 email, 2 clipboard.
		setText(ViewIds.export_assign_target, ResourceText.getString(this, targets[request.target]));
		int[] formats = { StringResourceIds.dlg_export_type_csv, StringResourceIds.dlg_export_type_tab, StringResourceIds.dlg_export_type_xml };
		setText(ViewIds.export_assign_filetype, ResourceText.getString(this, formats[Math.min(request.format, 3) - 1]));
		int[] columnSets = { StringResourceIds.menu_export_code, StringResourceIds.menu_export_title, StringResourceIds.menu_export_codetitle, StringResourceIds.menu_export_main, StringResourceIds.menu_export_all, StringResourceIds.menu_export_custom };
		String fields = "";
		// Finds the menu position of the type, for example type 5 at position 2, the
		// code-and-title label.
		for (int i = 0; i < EXPORT_TYPES.length; i++)
			if (EXPORT_TYPES[i] == request.exportType)
				fields = ResourceText.getString(this, columnSets[i]);
		if (request.exportType == 6)
		{
			String names = "";
			// "4,x,9" shows the labels of columns 4 and 9; parts that are not positive numbers are
			// skipped.
			for (String id : AppSettings.customExportFields.split(","))
				if (CommonUtils.parseIntOrDefault(id.trim(), 0) > 0)
					names += (names.length() == 0 ? "" : ", ") + AppSettings.getColumn(CommonUtils.parseIntOrDefault(id.trim(), 0)).label;
			fields += ": " + names;
		}
		setText(ViewIds.export_assign_fields, fields);
		setText(ViewIds.export_assign_filename, request.fileName);
	}

	private void setText(int viewId, String text)
	{
		((TextView) findViewById(viewId)).setText(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 10269: ExportColumnsSelect has saved the custom columns
		refresh();
	}

	@Override
	protected void onDestroy()
	{
		// Dismissed first, so no progress dialog outlives the activity.
		hideProgress();
		super.onDestroy();
	}
}
