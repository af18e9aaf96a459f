package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toolbar;

import app.saf.SafStorage;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// Preference screen: number and list pickers, column and field settings, backup and restore
// flows, backup folder moves and the storage access hints.
@SuppressWarnings("deprecation")
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	protected Toolbar toolbar;
	protected ShelfPreferences activity=this;
	private int[] columnIds=AppSettings.columnIds;//current column ids

	// keep references if dialogs need to be dismissed
	private ProgressDialog progressDialog=null;
	private AlertDialog alertDialog=null;

	// set while a restore or a backup is running
	private boolean busy=false;
	private boolean backupRunning=false;

	private void showNumberDialog(int category, int max, int requestCode, String title, String message, int value, String extra){
		showNumberPicker(category, max, 1, requestCode, title, message, value, extra);
	}
	
	// show number picker in a dialog
	private void showNumberPicker(int category, int max, int min, int requestCode, String title, String message, int value, String extra){
		NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        ActionRequest request = new ActionRequest(category, requestCode, "", dialogHandler); 
        request.selectedIndex=-1;
        request.viewRef=new WeakReference<>(picker);
        request.extra=extra;
        UiHelper.showViewDialog(this, title, message, request, picker);
	}
	
	// set selected language
	private void selectListItem(int resId, ArrayList<String> values){
		if(resId>=0 && values!=null && resId<values.size())
			AppSettings.setLanguage(this, values.get(resId));
	}
	
	// update column icon for selected column, specific field
	private void saveColumnIcon(int column, boolean large, int value){
		if(column<=0)
			return;
		
		SharedPreferences prefs = AppSettings.getPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
    	String pref = "pref_column_icon_"+column+"_"+large;
        editor.putInt(pref, value);
        editor.commit();
        AppSettings.setFieldIcon(column, large, value);
        
        updateColumnPreference(prefs,column);
	}

	private void savePrefInt(String preference, int value){
		if(preference==null || preference.length()==0)
			return;
    	SharedPreferences.Editor editor = AppSettings.getPreferences(this).edit();
        editor.putInt(preference, value);
        editor.commit();
	}
	
	// update column page count for selected column, specific field
	private void setColumnCount(int columnId, int totalCount){
		boolean doUpdate=false;
		if(columnId>0 && totalCount>0){
			//update
			String pref = "pref_column_count_"+columnId;
			savePrefInt(pref, totalCount);
			Uri uri=ContentUris.withAppendedId(ShelfContentProvider.VALUES_URI,0);
			ContentResolver cr = getContentResolver();
			cr.delete(uri, "?DC",new String[]{""+columnId,""+totalCount});
			UiHelper.showToastResource((Context)this, StringResourceIds.dlg_pref_change_count_msg);
			doUpdate=true;
		}
		// if update successful, refresh ui
		if(doUpdate){
			AppSettings.setFieldCount(columnId, totalCount);
			updateColumnPreference(AppSettings.getPreferences(this),columnId);
		}
	}
	
	// add new custom field
	private void addField(String name, int type, String[] adminNames){
		if(name==null||type==0)
			return;
		
		try{
			SharedPreferences prefs = AppSettings.getPreferences(this);
			int itype;
			itype=0;
			int vsourceCount=0;
			int idx=AppSettings.addCustomColumn(this, prefs, name, type, 1, itype, vsourceCount);
			if(idx<=0)
				return;
			//refresh column ids
			columnIds=AppSettings.columnIds;
			addColumnPreferences(prefs,idx,(PreferenceGroup)findPreference("pref_cat_advfields"),adminNames);
			bindPreferenceListeners();
			UiHelper.showToast(this,ResourceText.getString(this,StringResourceIds.dlg_pref_add_field_done)+" "+name);
			AppLog.warn("PREF","Added Field #"+idx+" "+name+" = "+type);
		}catch(Exception ex){
			UiHelper.showToast(this,ResourceText.getString(this,StringResourceIds.dlg_pref_add_field_failed)+" "+ex.getMessage());
			AppLog.error("PREF","Add Field failed: "+ex.getMessage());
		}
	}
	
	// show progress dialog, with a horizontal progress bar if requested
	private ProgressDialog showProgressDialog(int message, boolean showProgress){
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		if(showProgress){
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(1);
		}
		dialog.setMessage(ResourceText.getString(this,  message));
		dialog.show();
		return dialog;
	}
	
	private void removePreferenceByKey(PreferenceGroup category, String key){
		if(category==null)return;
		Preference pref = findPreference(key);
		if(pref!=null){
			hidePreference(pref, category);
		}
	}

	// remove the preference from its group, or only disable it on older systems
	private void hidePreference(Preference preference, PreferenceGroup category){
		if(preference==null)return;
		if(CommonUtils.isSdkAtLeast(26) && category!=null){
			category.removePreference(preference);
		}else{
			preference.setEnabled(false);
		}
	}
	
	private PreferenceGroup findParentGroup(Preference preference){
		PreferenceScreen root = getPreferenceScreen();
		return findParentGroupIn(root,preference);
	}
	
	// search the group and its sub groups for the group holding the preference
	private PreferenceGroup findParentGroupIn(PreferenceGroup group, Preference preference){
		if(group==null || preference==null)return null;
		final int prefCount = group.getPreferenceCount();
		for(int n=0;n<prefCount;n++){
			Preference pref = group.getPreference(n);
			if(pref==preference)
				return group;
			else if(PreferenceGroup.class.isInstance(pref)){
				PreferenceGroup pGroup = findParentGroupIn((PreferenceGroup)pref, preference);
				if(pGroup!=null)
					return pGroup;
			}
		}
		return null;
	}
	
	/*
	 * Change the backup folder, moving existing files if confirmed
	 */
	private void moveBackup(String toPath, boolean confirm){
		try {
			String oldPath = FileHelper.backupOverride;
			if(CommonUtils.isNullOrBlank(oldPath))
				oldPath =FileHelper.getBackupsDir(); 
			if(CommonUtils.isNullOrBlank(toPath))
				toPath=FileHelper.getBackupsDir(); 
			//check new folder first
			Exception e = FileHelper.checkWriteError(toPath);
			if(e!=null){
				UiHelper.showToast(this,ResourceText.getString(this,StringResourceIds.error_sd_card)+" "+e.getMessage());
				return;
			}
			AppSettings.setAltBackupPath(this,toPath);
			updateSummaries();
			//if same path, no need to move anything
			if(!confirm || oldPath.equalsIgnoreCase(toPath)){
				ShelfStorageMigration.checkBackupFolders(this);
				promptBackup();
			}else{
				//move the existing files to the new folder
				Intent i = new Intent(this,MoveImagesProgress.class);
				i.putExtra("movingFiles", Boolean.valueOf(true));
				i.putExtra("fromPath", oldPath);
				i.putExtra("toPath", toPath);
				startActivityForResult(i, 10154);
			}
		} catch (Exception e) {
			UiHelper.showToast(this,ResourceText.getString(this,StringResourceIds.dlg_pref_move_backup_failed)+" "+e.getMessage());
		}
	}


	public static void setShowImagesInGallery(Context context, boolean value){
		if(FileHelper.isDeviceMode())
			value=false;
		SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
		editor.putBoolean("pref_show_images_in_gallery", value);
		editor.commit();
		FileHelper.forceNomedia=value;
		FileHelper.ensureFolder(FileHelper.imageDir,FileHelper.forceNomedia);
	}

	public static void saveLastCloudSync(Context context){
		SharedPreferences prefs = AppSettings.getPreferences(context);
	    AppSettings.lastCloudSync=DateUtils.DATE_TIME_FORMAT.format(Calendar.getInstance().getTime());
	    SharedPreferences.Editor editor=prefs.edit();
	    editor.putString("pref_last_cloud_sync",AppSettings.lastCloudSync);
	    editor.commit();
	}

	public static void saveGdprConsent(Context context, boolean value, String date ){
		SharedPreferences prefs = AppSettings.getPreferences(context);
		boolean b=value;
		if(CommonUtils.isNullOrBlank(date))
			b=false;
		SharedPreferences.Editor editor=prefs.edit();
		editor.putBoolean("pref_gdpr_consent_given",b);
		editor.putString("pref_gdpr_consent_date",date);
		editor.commit();
		AppSettings.loadGdprConsent(prefs);
	}
	
	public static void saveAutofocusDelay(Context context, int value){
		AppSettings.autofocusDelay=value;
		SharedPreferences prefs = AppSettings.getPreferences(context);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt("pref_autofocus_delay", AppSettings.autofocusDelay);
		editor.commit();
	}

	public static void saveDisplayTotalField(Context context, int index, ActionRequest request){
		@SuppressWarnings("unchecked")
		List<Integer> columns=(List<Integer>)request.values;
		if(index>=0 && index<columns.size())
			AppSettings.displayTotalField=columns.get(index);
		else
			AppSettings.displayTotalField=0;
		SharedPreferences prefs = AppSettings.getPreferences(context);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt("pref_display_total_field",AppSettings.displayTotalField);
		editor.commit();
	}

	/* 
	 * Show hint for storage access to internal (0), sd card (1) or backups folder (2)
	 */
	private static boolean showSafHint(final Activity act, final int location, boolean forceShow){
		String path=FileHelper.storageRoot;
		int requestCode=-1;
		String title="";
		String hint="";
		String hints="";
		View checkboxView=null;
		String skip="";
		if(location==0){
			requestCode=10282;
			title=ResourceText.getString(act,StringResourceIds.saf_title_internal);
			hint=ResourceText.getString(act,StringResourceIds.dlg_saf_hint_internal);
			hints=ResourceText.getString(act,StringResourceIds.dlg_saf_hints_internal);
			checkboxView=act.getLayoutInflater().inflate(LayoutIds.saf_hint_internal,null);
			skip="pref_not_ask_saf_internal";
		}
		if(location==1){
			requestCode=10312;
			title=ResourceText.getString(act,StringResourceIds.saf_title_sd);
			hint=ResourceText.getString(act,StringResourceIds.dlg_saf_hint_sd);
			hints=ResourceText.getString(act,StringResourceIds.dlg_saf_hints_sd);
			checkboxView=act.getLayoutInflater().inflate(LayoutIds.saf_hint_sd,null);
			path = FileHelper.sdRoot;
			skip="pref_not_ask_saf_sd";
		}
		if(location==2){
			title=ResourceText.getString(act,StringResourceIds.saf_title_backups);
			hint=ResourceText.getString(act,StringResourceIds.dlg_saf_hint_backups);
			hints=ResourceText.getString(act,StringResourceIds.dlg_saf_hints_folder);
			checkboxView=act.getLayoutInflater().inflate(LayoutIds.saf_hint_backups,null);
			path = FileHelper.backupOverride;
			skip="pref_not_ask_saf_backups";
			requestCode=10199;
		}
		//no "don't ask again" key when forced
		skip=forceShow?null:skip;
		if(requestCode>0){
			SafStorage.shared.showSafDialog(act, AppSettings.getPreferences(act), requestCode, location, path, checkboxView, title, hint, hints, skip);
			return true;
		}
		return false;
	}
	
	protected void startRestore(final boolean database, final boolean preferences, final boolean images, final int backup, final boolean cloud,final boolean merge) {
		busy=true;
		progressDialog=showProgressDialog(StringResourceIds.pref_action_restore_started,true);
		progressDialog.setCancelable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				runRestore(database, preferences, images,backup,cloud,merge);
			}
		}).start();
	}
	
	private void startBackup(final boolean database, final boolean preferences, final boolean images) {
		backupRunning=true;
		progressDialog=showProgressDialog(StringResourceIds.pref_action_backup_started,true);
		progressDialog.setCancelable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				runBackup(database, preferences, images);
			}
		}).start();
	}
	// show dialog to select backup to restore
	private void listRestoreFiles(boolean database, boolean preferences, boolean images, int action){
		boolean files[] = new boolean[10];
		long lastmod[] = new long[10];
		//number of available files
		int count = 0;
		String backupDir = FileHelper.getBackupDir();
		for(int n=0; n<10; n++){
			//check if backup file n exists
			if(database){
				String dbfile = BackupManager.getDbFileName(n);
				if(FileHelper.fileExists(backupDir,dbfile)){
					files[n]=true;
					File fl = FileHelper.getFile(backupDir,dbfile);
					lastmod[n]=fl.lastModified();
				}
			}else if(preferences){
				String prefsfile = BackupManager.getPrefsFileName(n);
				if(FileHelper.fileExists(backupDir,prefsfile)){
					files[n]=true;
					File fl = FileHelper.getFile(backupDir,prefsfile);
					lastmod[n]=fl.lastModified();
				}
			}else if(images){
				//imageZip
				if(n==0){
					String imagesdir = BackupManager.getBackupDir();
					if(FileHelper.hasFile(imagesdir)){
						files[n]=true;
						File fl = FileHelper.getFile(imagesdir);
						lastmod[n]=fl.lastModified();
					}
				}
			}
			if(files[n])
				count++;
		}
		if(count==0){
			if(database)
				UiHelper.showToastResource((Context)this,StringResourceIds.pref_action_restore_no_database);
			else if(preferences)
				UiHelper.showToastResource((Context)this,StringResourceIds.pref_action_restore_no_settings);
			else
				UiHelper.showToastResource((Context)this,StringResourceIds.pref_action_restore_no_images);
			return;
		}
		String list[] = new String[count];
		int backups[] = new int[count];
		int pos = 0;
		for(int n=0;n<10;n++){
			if(files[n]){
				if(n==0)
					list[pos] = ResourceText.getString(this,StringResourceIds.pref_action_restore_file_current);
				else
					list[pos] = ResourceText.getString(this,StringResourceIds.pref_action_restore_file_backup)+n;
				list[pos] += " :  "+DateUtils.DATE_TIME_FORMAT.format(new Date(lastmod[n]));
				backups[pos] = n;
				pos++;
			}
		}
		ActionRequest request = new ActionRequest(0, 10226, "", dialogHandler);
		request.itemPosition=-1;
		request.selectedIndex=-1;
		request.items=list;
		request.values=backups;
		request.action=action;
		if(count==1){
			request.selectedIndex=0;
			promptCloudRestore(request);
			return;
		}
		//select which to restore
		UiHelper.showSingleChoiceDialog(this,ResourceText.getString(this,StringResourceIds.pref_action_restore_file), list, -1, request);
	}

	private void onUpdateCheckDone(String sku, String excep){
		if(excep!=null)
			UiHelper.showToast(this, ResourceText.getString(this,StringResourceIds.dlg_check_updates_failed)+excep);
		else
		{
			alertDialog=ShelfUiHelper.createFirstInfoDialog(this);
			populateStorePreferences();
		}			
	}

	private void setPreferenceTitle(String key, String id, int titleId,int summaryId) {
		String title="";
		if(titleId!=0)
			title=ResourceText.getString(this,titleId);
		if(key.equalsIgnoreCase("PreferenceScreen")){
			if(title.length()>0){
				setTitle(title);
				toolbar.setTitle(title);
			}
			return;
		}
		Preference pref=null;
		if(id!=null)
			pref=findPreference(id);
		if(pref==null)return;
		String summary="";
		if(summaryId!=0)
			summary=ResourceText.getString(this,summaryId);
		if(title.length()>0)
			pref.setTitle(title);
		if(summary.length()>0)
			pref.setSummary(summary);
	}
	// set the entries and values of a list preference from localized arrays
	private void setListPreferenceLang(String id, int entriesId, int valuesId){
		try{
		ListPreference pref = (ListPreference)findPreference(id);
		if(pref!=null){
			if(entriesId!=0)
				pref.setEntries(ResourceText.getStringArray(this,entriesId));
			if(valuesId!=0)
				pref.setEntryValues(ResourceText.getStringArray(this, valuesId));
		}
	}
	catch(Exception ex){
		AppLog.verbose("Pref", "Unable to set list pref lang: "+ex.getMessage());
	}
}
}
