package com.evvinia.lib.shelfapps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;

/**
 * Imports a file into a shelf (extra shelf: a shelf name, or "" for none). The file, an export
 * or any file, is read by ShelfImporter.startRead; each file field then maps to a field or to a
 * new custom field, and the menu item imports: createFields, then startSave with the duplicate,
 * item id and image options.
 */
public class ImportAssign extends ShelfBaseActivity
{
	protected SearchState state = null;
	protected String shelfName = "";
	protected String filePath = null;
	protected String imagesFolder = "";
	private ProgressDialog progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.import_assign);
		shelfName = getIntent().getStringExtra("shelf") == null ? "" : getIntent().getStringExtra("shelf");
		imagesFolder = FileHelper.exportsDir;
		((CheckBox) findViewById(ViewIds.import_duplicates)).setChecked(AppSettings.scanDuplicates == 1);
		findViewById(ViewIds.import_file_location_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseFile();
			}});
		findViewById(ViewIds.import_assign_images_location_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActionRequest ar = new ActionRequest(0, 10287, "", callbackHandler);
				ar.initialText = imagesFolder;
				dialog = UiHelper.showInputDialog(ImportAssign.this, 3, false, ResourceText.getString(ImportAssign.this, StringResourceIds.dlg_import_select_images_title), ResourceText.getString(ImportAssign.this, StringResourceIds.dlg_import_select_images_folder), ar);
			}});
		refresh();
		chooseFile();
	}

	protected void chooseFile()
	{
		String[] items = { ResourceText.getString(this, StringResourceIds.menu_import_file_exported), ResourceText.getString(this, StringResourceIds.menu_import_file_any) };
		dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_import_file_type), items, new ActionRequest(0, 10283, "", callbackHandler));
	}

	/** reads the file; the result comes back as 10285 */
	protected void readFile(String path)
	{
		filePath = path;
		if (!path.startsWith("content:"))
			imagesFolder = FileHelper.getParentDir(path);
		state = new SearchState();
		showProgress(StringResourceIds.dlg_prg_import_title, StringResourceIds.dlg_prg_import_text, false);
		ShelfImporter.startRead(this, path, state, new ActionRequest(0, 10285, "", callbackHandler));
	}

	/** maps each file field to the field of the same id or name; others would be new fields */
	private void mapFields()
	{
		for (ShelfNode field : state.items)
		{
			if (field.title.equalsIgnoreCase("_id_"))
				continue;
			int id = field.sortOrder;
			if (id <= 0 || AppSettings.getColumn(id).kind == 0)
				id = CursorTextParser.findColumnId(field.title);
			mapField(field, id);
			// new fields only when asked, and a file's shelf stays out of an import into a shelf
			field.enabled = id > 0 && !(id == 1 && shelfName.length() != 0);
		}
	}

	private void mapField(ShelfNode field, int id)
	{
		field.sortOrder = id;
		if (id > 0)
		{
			ItemState col = AppSettings.getColumn(id);
			field.position = col.kind;
			field.hidden = col.hasNumericValue();
			return;
		}
		field.hidden = false;
		for (ShelfNode column : state.selectedItems)
			if (column.parent == field && column.hidden)
				field.hidden = true;
	}

	protected void startImport()
	{
		if (state == null || state.lastIndex == 0)
		{
			UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_import_nofile));
			return;
		}
		String error = ShelfImporter.createFields(this, state);
		if (error != null)
		{
			UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_import) + " " + error);
			return;
		}
		boolean images = ((CheckBox) findViewById(ViewIds.import_assign_images)).isChecked();
		state.position = ((CheckBox) findViewById(ViewIds.import_duplicates)).isChecked() ? 1 : 2;
		state.sortDescending = ((CheckBox) findViewById(ViewIds.import_update_id)).isChecked();
		state.errorMessage = images ? imagesFolder : null;
		state.loading = images;
		state.filterText = shelfName;
		state.sortFilter = new ItemStore(this);
		state.secondaryFilter = state.sortFilter;
		state.secondaryTask = new ActionRequest(0, 10289, "", callbackHandler);
		ActionRequest ar = new ActionRequest(0, 10288, "", callbackHandler);
		ar.payload = state;
		ar.resolver = getContentResolver();
		showProgress(StringResourceIds.dlg_prg_import_title, StringResourceIds.dlg_prg_import_text, true);
		ShelfImporter.startSave(this, ar);
	}

	@Override
	protected boolean handleCallback(ActionRequest res)
	{
		if (super.handleCallback(res))
			return true;
		switch (res.action)
		{
			case 10283:
				if (res.selection == 0)
				{
					CharSequence[] files = ShelfImporter.listImportFiles();
					if (files.length == 0)
					{
						UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_import_nofile));
						break;
					}
					ActionRequest ar = new ActionRequest(0, 10284, "", callbackHandler);
					ar.choices = files;
					dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.dlg_import_select_file_title), files, ar);
				}
				else if (res.selection == 1)
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					try
					{
						startActivityForResult(intent, 10290);
					}
					catch (Exception ex)
					{
						UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_no_launch) + ": " + ex.getMessage());
					}
				}
				break;
			case 10284:
				if (res.selection >= 0)
					readFile(FileHelper.exportsDir + ((CharSequence[]) res.choices)[res.selection]);
				break;
			case 10285:
				// a newer read has replaced this one
				if (res.generation != ShelfImporter.importGeneration)
					break;
				hideProgress();
				if (res.error != null)
				{
					UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_import) + " " + res.error);
					state = null;
				}
				else if (state.lastIndex == 0)
				{
					// no usable rows: the file is refused
					UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_import_nofile));
					state = null;
				}
				else
					mapFields();
				break;
			case 10286:
				if (res.selection < 0 || state == null)
					break;
				ShelfNode field = state.items.get(res.position);
				mapField(field, res.choiceValues.get(res.selection));
				field.enabled = true;
				break;
			case 10287:
				if (res.selection == 1 && !CommonUtils.isNullOrBlank(res.value))
				{
					imagesFolder = FileHelper.addTrailingSeparator(res.value.trim());
					((CheckBox) findViewById(ViewIds.import_assign_images)).setChecked(true);
				}
				break;
			case 10288:
				hideProgress();
				if (state.secondaryFilter != null)
					state.secondaryFilter.close();
				state.sortFilter = null;
				state.secondaryFilter = null;
				if (res.status != 0)
				{
					UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_import) + " " + res.error);
					break;
				}
				UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.msg_import_saved));
				setResult(RESULT_OK);
				finish();
				return true;
			case 10289:
				if (progress != null)
				{
					progress.setMax(res.max);
					progress.setProgress(res.progress);
				}
				return true;
			default:
				return false;
		}
		refresh();
		return true;
	}

	/** shows the file, its row count and one row per file field */
	protected void refresh()
	{
		((TextView) findViewById(ViewIds.import_file_name)).setText(filePath == null ? "" : FileHelper.getFileName(filePath));
		((TextView) findViewById(ViewIds.import_file_location)).setText(filePath == null ? "" : FileHelper.getParentDir(filePath));
		((TextView) findViewById(ViewIds.import_file_count)).setText(state == null ? "" : ResourceText.getString(this, StringResourceIds.txt_import_count) + ": " + state.lastIndex);
		((TextView) findViewById(ViewIds.import_assign_images_location)).setText(imagesFolder);
		boolean hasIds = false;
		LinearLayout rows = (LinearLayout) findViewById(ViewIds.import_assign_items);
		rows.removeAllViews();
		for (int i = 0; state != null && i < state.items.size(); i++)
		{
			final ShelfNode field = state.items.get(i);
			if (field.title.equalsIgnoreCase("_id_"))
			{
				hasIds = true;
				continue;
			}
			View row = getLayoutInflater().inflate(LayoutIds.import_assign_item, rows, false);
			((TextView) row.findViewById(ViewIds.inp_import_assign_fromfield)).setText(field.title);
			CheckBox yes = (CheckBox) row.findViewById(ViewIds.inp_import_assign_yesno);
			yes.setChecked(field.enabled);
			yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					field.enabled = checked;
				}});
			Button to = (Button) row.findViewById(ViewIds.inp_import_assign_tofield);
			to.setText(field.sortOrder > 0 ? AppSettings.getColumn(field.sortOrder).label : ResourceText.getString(this, StringResourceIds.text_import_newfield));
			final int index = i;
			to.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					chooseField(index);
				}});
			rows.addView(row);
		}
		findViewById(ViewIds.import_update_id_area).setVisibility(hasIds ? View.VISIBLE : View.GONE);
		if (!hasIds)
			((CheckBox) findViewById(ViewIds.import_update_id)).setChecked(false);
	}

	/** the field list for one file field: a new field, then the shown fields */
	private void chooseField(int index)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<String> names = new ArrayList<String>();
		ids.add(0);
		names.add(ResourceText.getString(this, StringResourceIds.text_import_newfield));
		for (int id : AppSettings.columnIds)
		{
			ItemState col = AppSettings.getColumn(id);
			if (col.kind != 0 && col.power > 0)
			{
				ids.add(col.power);
				names.add(col.label);
			}
		}
		ActionRequest ar = new ActionRequest(0, 10286, "", callbackHandler);
		ar.position = index;
		ar.choiceValues = ids;
		dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.dlg_import_select_field_title), names.toArray(new String[0]), ar);
	}

	private void showProgress(int titleId, int textId, boolean counted)
	{
		hideProgress();
		progress = new ProgressDialog(this);
		progress.setTitle(ResourceText.getString(this, titleId));
		progress.setMessage(ResourceText.getString(this, textId));
		progress.setIndeterminate(!counted);
		if (counted)
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(false);
		progress.show();
	}

	private void hideProgress()
	{
		if (progress != null)
			progress.dismiss();
		progress = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10290 && resultCode == RESULT_OK && data != null && data.getData() != null)
			readFile(data.getData().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuIds.menu_import_assign, menu);
		menu.findItem(ViewIds.menu_import_assign_options).setTitle(ResourceText.getString(this, StringResourceIds.btn_import));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == ViewIds.menu_import_assign_options)
		{
			startImport();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		hideProgress();
		super.onDestroy();
	}
}
