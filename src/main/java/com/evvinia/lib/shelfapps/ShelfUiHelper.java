/*
 * Static helpers for the shelf screens. They translate menu titles, start the app's activities
 * under fixed request codes, check runtime permissions, and build dialogs whose result is an
 * ActionRequest executed back through a Handler. They also look up and uniquify item codes and
 * save the results of an online lookup into an item. No method keeps state of its own: each reads
 * the shared static AppSettings, ShelfContentProvider URIs and FileHelper.imageDir. Saving runs in
 * a fixed order: saveItemFromUri collects the fields to preserve, runs BookInfoLookup, then hands
 * the result cursor to saveItemFromCursor, which writes through the ContentResolver and queues an
 * image request.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.billing.AdManager;
import app.bluetooth.ConnectManager;
import app.drawer.ThemeManager;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.CursorSectionIndexer;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.IndexedCursorAdapter;
import com.evvinia.lib.utility.NetworkUtil;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;

/**
 * The class holds only static methods and no fields; the lint suppression covers the Integer-keyed
 * HashMaps built in saveItemFromCursor.
 */
@SuppressLint("UseSparseArrays")
public class ShelfUiHelper {

	/**
	 * The order matters. Condensed titles come first, because that step clears every icon and sets
	 * action-bar placement when menuTextOnly is on. Then the full titles are set, and the
	 * optional-icons flag is set once on the root menu.
	 */
	public static void localizeMenu(Context context, Menu menu) {
		setCondensedMenuTitles(context, menu, true);
		localizeMenuItems(context, menu, true);
	}
	/**
	 * Walks each item of the menu and maps its id to a string resource through an if/else chain.
	 * The first branch whose id matches sets the text, and several ids share one string, such as
	 * the options entries that all use menu_options. Submenus are handled by recursion.
	 */
	private static void localizeMenuItems(Context context, Menu menu, boolean setIcons) {
		MenuItem item;
		for (int i=0; i<menu.size(); i++) {
			item = menu.getItem(i);
			String text = "";
			int id = item.getItemId();
			if (id==ViewIds.menu_shelf_home) 
				text = ResourceText.getString(context, StringResourceIds.menu_home);
			else if (id==ViewIds.menu_help) 
				text = ResourceText.getString(context, StringResourceIds.menu_help);
			else if (id==ViewIds.menu_shelf_edit_save) 
				text = ResourceText.getString(context, StringResourceIds.btn_save);
			else if (id==ViewIds.menu_shelf_edit_cancel) 
				text = ResourceText.getString(context, StringResourceIds.btn_cancel);
			else if (id==ViewIds.menu_shelf_multi_scan) 
				text = ResourceText.getString(context, StringResourceIds.menu_multi_scan);
			else if (id==ViewIds.menu_shelf_scan) 
				text = ResourceText.getString(context, StringResourceIds.menu_scan);
			else if (id==ViewIds.menu_shelf_add) 
				text = ResourceText.getString(context, StringResourceIds.menu_add);
			else if (id==ViewIds.menu_search_top) 
				text = ResourceText.getString(context, StringResourceIds.menu_search);
			else if (id==ViewIds.menu_shelf_search) 
				text = ResourceText.getString(context, StringResourceIds.menu_search_general);
			else if (id==ViewIds.menu_shelf_scan_web) 
				text = ResourceText.getString(context, StringResourceIds.menu_scan_web_find);
			else if (id==ViewIds.menu_shelf_scan_search) 
				text = ResourceText.getString(context, StringResourceIds.menu_scan_items_find);
			else if (id==ViewIds.menu_shelf_type_web) 
				text = ResourceText.getString(context, StringResourceIds.menu_type_web_find);
			else if (id==ViewIds.menu_shelf_type_search) 
				text = ResourceText.getString(context, StringResourceIds.menu_type_items_find);
			else if (id==ViewIds.menu_shelf_library) 
				text = ResourceText.getString(context, StringResourceIds.menu_library);
			else if (id==ViewIds.menu_shelf_library_in) 
				text = ResourceText.getString(context, StringResourceIds.menu_library_in);
			else if (id==ViewIds.menu_shelf_library_out) 
				text = ResourceText.getString(context, StringResourceIds.menu_library_out);
			else if (id==ViewIds.menu_export_import) 
				text = ResourceText.getString(context, StringResourceIds.menu_export);
			else if (id==ViewIds.menu_shelf_options) 
				text = ResourceText.getString(context, StringResourceIds.menu_options);
			else if (id==ViewIds.menu_shelf_filter) 
				text = ResourceText.getString(context, StringResourceIds.menu_filter);
			else if (id==ViewIds.menu_home_favourites_set) 
				text = ResourceText.getString(context, StringResourceIds.menu_home_favourites_set);
			else if (id==ViewIds.menu_home_quicklist_set) 
				text = ResourceText.getString(context, StringResourceIds.menu_home_quicklist_set);
			else if (id==ViewIds.menu_home_quicklist_2_set) 
				text = ResourceText.getString(context, StringResourceIds.menu_home_quicklist_2_set);
			else if (id==ViewIds.menu_home_quicklist_3_set) 
				text = ResourceText.getString(context, StringResourceIds.menu_home_quicklist_3_set);
			else if (id==ViewIds.menu_home_quicklist_set_random) 
				text = ResourceText.getString(context, StringResourceIds.menu_home_quicklist_set_random);
			else if (id==ViewIds.menu_home_quicklist_2_set_random) 
				text = ResourceText.getString(context, StringResourceIds.menu_home_quicklist_2_set_random);
			else if (id==ViewIds.menu_home_quicklist_3_set_random) 
				text = ResourceText.getString(context, StringResourceIds.menu_home_quicklist_3_set_random);
			else if (id==ViewIds.menu_shelf_lookup_list) 
				text = ResourceText.getString(context, StringResourceIds.menu_lookup_list);
			else if (id==ViewIds.menu_shelf_reload_all) 
				text = ResourceText.getString(context, StringResourceIds.menu_reload_all);
			else if (id==ViewIds.menu_shelf_bulk) 
				text = ResourceText.getString(context, StringResourceIds.menu_bulk_update);
			else if (id==ViewIds.menu_shelf_edit_copy) 
				text = ResourceText.getString(context, StringResourceIds.menu_copy_item);
			else if (id==ViewIds.menu_shelf_edit_scan) 
				text = ResourceText.getString(context, StringResourceIds.menu_scan);
			else if (id==ViewIds.menu_shelf_edit_lookup) 
				text = ResourceText.getString(context, StringResourceIds.menu_lookup);
			else if (id==ViewIds.menu_shelf_weblink) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink);
			else if (id==ViewIds.menu_shelf_edit_save) 
				text = ResourceText.getString(context, StringResourceIds.btn_save);
			else if (id==ViewIds.menu_shelf_edit_cancel) 
				text = ResourceText.getString(context, StringResourceIds.btn_cancel);
			else if (id==ViewIds.menu_shelf_edit_web_code) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_code);
			else if (id==ViewIds.menu_shelf_edit_web_title) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_title);
			else if (id==ViewIds.menu_shelf_edit_web_contributor) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_contributor);
			else if (id==ViewIds.menu_shelf_edit_delete) 
				text = ResourceText.getString(context, StringResourceIds.menu_delete_item);
			else if (id==ViewIds.menu_shelf_share) 
				text = ResourceText.getString(context, StringResourceIds.menu_share);
			else if (id==ViewIds.menu_shelf_edit_share_code) 
				text = ResourceText.getString(context, StringResourceIds.menu_share_code);
			else if (id==ViewIds.menu_shelf_edit_share_main) 
				text = ResourceText.getString(context, StringResourceIds.menu_share_main);
			else if (id==ViewIds.menu_shelf_edit_share_all) 
				text = ResourceText.getString(context, StringResourceIds.menu_share_all);
			else if (id==ViewIds.menu_shelf_clip) 
				text = ResourceText.getString(context, StringResourceIds.menu_clip);
			else if (id==ViewIds.menu_shelf_edit_clip_code) 
				text = ResourceText.getString(context, StringResourceIds.menu_clip_code);
			else if (id==ViewIds.menu_shelf_edit_clip_main) 
				text = ResourceText.getString(context, StringResourceIds.menu_clip_main);
			else if (id==ViewIds.menu_shelf_edit_clip_all) 
				text = ResourceText.getString(context, StringResourceIds.menu_clip_all);
			else if (id==ViewIds.menu_shelf_edit_tracks) 
				text = ResourceText.getString(context, StringResourceIds.menu_tracks);
			else if (id==ViewIds.menu_shelf_edit_number_tracks) 
				text = ResourceText.getString(context, StringResourceIds.menu_number_tracks);
			else if (id==ViewIds.menu_shelf_edit_sort_tracks) 
				text = ResourceText.getString(context, StringResourceIds.menu_sort_tracks);
			else if (id==ViewIds.menu_shelf_edit_toisbn13) 
				text = ResourceText.getString(context, StringResourceIds.menu_to_isbn13);
			else if (id==ViewIds.menu_shelf_edit_toisbn10) 
				text = ResourceText.getString(context, StringResourceIds.menu_to_isbn10);
			else if (id==ViewIds.menu_shelf_edit_options) 
				text = ResourceText.getString(context, StringResourceIds.menu_options);
			else if (id==ViewIds.menu_lookup_save) 
				text = ResourceText.getString(context, StringResourceIds.menu_add_selected);
			else if (id==ViewIds.menu_cloud_restore) 
				text = ResourceText.getString(context, StringResourceIds.menu_cloud_restore);
			else if (id==ViewIds.menu_lookup_options) 
				text = ResourceText.getString(context, StringResourceIds.menu_options);
			else if (id==ViewIds.menu_connect_ip) 
				text = ResourceText.getString(context, StringResourceIds.menu_connect_ip);
			else if (id==ViewIds.menu_connect_options) 
				text = ResourceText.getString(context, StringResourceIds.menu_options);
			else if (id==ViewIds.menu_previous) 
				text = ResourceText.getString(context, StringResourceIds.menu_help_previous);
			else if (id==ViewIds.menu_next) 
				text = ResourceText.getString(context, StringResourceIds.menu_help_next);
			else if (id==ViewIds.menu_home) 
				text = ResourceText.getString(context, StringResourceIds.menu_help_home);
			else if (id==ViewIds.menu_refresh) 
				text = ResourceText.getString(context, StringResourceIds.menu_help_refresh);
			else if (id==ViewIds.menu_exit) 
				text = ResourceText.getString(context, StringResourceIds.menu_help_exit);
			else if (id==ViewIds.menu_settings) 
				text = ResourceText.getString(context, StringResourceIds.menu_options);
			else if (id==ViewIds.menu_import_assign_options) 
				text = ResourceText.getString(context, StringResourceIds.menu_options);
			else if (id==ViewIds.menu_value_rename) 
				text = ResourceText.getString(context, StringResourceIds.menu_rename_value);
			else if (id==ViewIds.menu_value_merge) 
				text = ResourceText.getString(context, StringResourceIds.menu_merge_value);
			else if (id==ViewIds.menu_value_delete) 
				text = ResourceText.getString(context, StringResourceIds.menu_delete_value);
			else if (id==ViewIds.menu_shelf_rename_shelf) 
				text = ResourceText.getString(context, StringResourceIds.menu_rename_shelf);
			else if (id==ViewIds.menu_shelf_delete_top) 
				text = ResourceText.getString(context, StringResourceIds.menu_delete_shelf);
			else if (id==ViewIds.menu_shelf_delete_shelf) 
				text = ResourceText.getString(context, StringResourceIds.menu_delete_shelf_only);
			else if (id==ViewIds.menu_shelf_delete_shelf_items) 
				text = ResourceText.getString(context, StringResourceIds.menu_delete_shelf_items);
			else if (id==ViewIds.menu_shelf_edit) 
				text = ResourceText.getString(context, StringResourceIds.menu_edit_item);
			else if (id==ViewIds.menu_shelf_rename) 
				text = ResourceText.getString(context, StringResourceIds.menu_rename_item);
			else if (id==ViewIds.menu_shelf_update) 
				text = ResourceText.getString(context, StringResourceIds.menu_update_tags);
			else if (id==ViewIds.menu_shelf_reshelf) 
				text = ResourceText.getString(context, StringResourceIds.menu_reshelf_item);
			else if (id==ViewIds.menu_shelf_delete) 
				text = ResourceText.getString(context, StringResourceIds.menu_delete_item);
			else if (id==ViewIds.menu_shelf_web_code) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_code);
			else if (id==ViewIds.menu_shelf_web_title) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_title);
			else if (id==ViewIds.menu_shelf_web_contributor) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_contributor);
			else if (id==ViewIds.menu_shelf_view_description) 
				text = ResourceText.getString(context, StringResourceIds.menu_view_field);
			else if (id==ViewIds.menu_shelf_refresh_image) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_update);
			else if (id==ViewIds.menu_shelf_reload_image) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_refresh);
			else if (id==ViewIds.menu_pref_add) 
				text = ResourceText.getString(context, StringResourceIds.menu_pref_add);
			else if (id==ViewIds.menu_pref_delete) 
				text = ResourceText.getString(context, StringResourceIds.menu_pref_delete);
			else if (id==ViewIds.menu_lookup_details) 
				text = ResourceText.getString(context, StringResourceIds.menu_view_details);
			else if (id==ViewIds.menu_lookup_matches) 
				text = ResourceText.getString(context, StringResourceIds.menu_view_matches);
			else if (id==ViewIds.menu_lookup_matches_title) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_title);
			else if (id==ViewIds.menu_lookup_matches_code) 
				text = ResourceText.getString(context, StringResourceIds.menu_weblink_code);
			else if (id==ViewIds.menu_lookup_reload_image) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_refresh);
			else if (id==ViewIds.menu_shelf_lookup) 
				text = ResourceText.getString(context, StringResourceIds.menu_lookup);
			else if (id==ViewIds.menu_shelf_copy) 
				text = ResourceText.getString(context, StringResourceIds.menu_copy_item);
			else if (id==ViewIds.menu_image_select) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_select);
			else if (id==ViewIds.menu_image_view) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_view);
			else if (id==ViewIds.menu_image_reload) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_refresh);
			else if (id==ViewIds.menu_image_web_select) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_web_select);
			else if (id==ViewIds.menu_image_camera) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_camera);
			else if (id==ViewIds.menu_image_type) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_type);
			else if (id==ViewIds.menu_image_delete) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_delete);
			else if (id==ViewIds.menu_image_crop) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_crop);
			else if (id==ViewIds.menu_image_edit) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_edit);
			else if (id==ViewIds.menu_image_reload) 
				text = ResourceText.getString(context, StringResourceIds.menu_image_refresh);
			// An empty text means no branch matched, so the item keeps the title it was inflated
			// with.
			if (text.length()>0)
				item.setTitle(text);
			// Submenus are passed setIcons false, so the optional-icons call below runs only for
			// the top-level menu.
			if (item.hasSubMenu())
				localizeMenuItems(context, item.getSubMenu(), false);
		}
		if (setIcons)
			setOptionalIconsVisible(context, menu);
	}
	/**
	 * Starts SyncMediaFiles with the prefill under "search_text" and request code 10264, the same
	 * code startItemFilterWithText uses by default, so the caller's onActivityResult sees both
	 * under one code. A launch failure becomes a toast showing the exception message instead of a
	 * crash.
	 */
	public static void openMediaSearch(Activity activity, String prefill) {
		try {
			Intent intent = new Intent(activity, SyncMediaFiles.class);
			intent.putExtra("search_text", prefill);
			activity.startActivityForResult(intent, 10264);
		} catch (Exception e) {
			// make sure the app didn't crash
			UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.error_no_launch) + ": " + e.getMessage());
		}
	}
	/**
	 * Both conditions must hold: the BLUETOOTH permission (always reported as granted below API 23
	 * by hasPermission) and ConnectManager.hasNetwork().
	 */
	public static boolean hasBluetoothAccess(Context context) {
		if (!hasPermission(context, Manifest.permission.BLUETOOTH))
			return false;
		if (!ConnectManager.hasNetwork())
			return false;
		return true;
	}
	/**
	 * Opens ShelfPreferences under request code 10104; a launch failure is reported as a toast.
	 */
	public static void openPreferences(Activity activity) {
		try {
			Intent intent = new Intent(activity, ShelfPreferences.class);
			activity.startActivityForResult(intent, 10104);
		} catch (Exception e) {
			// make sure the app didn't crash
			UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.error_no_options) + ": " + e.getMessage());
		}
	}
	/** Drops the folder's .nomedia marker, so galleries show the images again. */
	public static void clearImagesFolder(Context context, String dir) {
		FileHelper.deleteFile(dir, ".nomedia");
	}

	/**
	 * True below API 23 or when WRITE_EXTERNAL_STORAGE is granted, as decided by hasPermission.
	 */
	public static boolean hasStoragePermission(Context context) {
		if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			return false;
		return true;
	}
	/**
	 * Opens the system app-details screen for this package through a "package:<name>" URI, under
	 * request code 10219 so the caller can recheck permissions on return. Unlike the launchers
	 * above it has no try block, so an ActivityNotFoundException reaches the caller.
	 */
	public static void openAppSettings(Activity activity) {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivityForResult(i, 10219);
	}
	/** The grant permissions dialog's OK: a refused permission is granted again in the app's system settings. */
	public static void clearDialogState(Activity activity) {
		openAppSettings(activity);
	}
	/**
	 * Does nothing unless AppSettings.menuTextOnly is set. Each item whose id has a short string
	 * gets it as its condensed title and is shown in the action bar if there is room. Every other
	 * item is shown with text only, so it stays in the overflow. All icons are removed, in
	 * submenus too.
	 */
	private static void setCondensedMenuTitles(Context context, Menu menu, boolean setIcons) {
		if (!AppSettings.menuTextOnly)
			return;
		MenuItem item;
		for (int i=0; i<menu.size(); i++) {
			item = menu.getItem(i);
			String text = "";
			int id = item.getItemId();
			if (id==ViewIds.menu_shelf_home) 
				text = ResourceText.getString(context, StringResourceIds.txt_home);
			else if (id==ViewIds.menu_shelf_add) 
				text = ResourceText.getString(context, StringResourceIds.menu_add);
			else if (id==ViewIds.menu_shelf_multi_scan) 
				text = ResourceText.getString(context, StringResourceIds.menu_scan_multi);
			else if (id==ViewIds.menu_shelf_scan) 
				text = ResourceText.getString(context, StringResourceIds.menu_scan_once);
			else if (id==ViewIds.menu_search_top) 
				text = ResourceText.getString(context, StringResourceIds.menu_search);
			else if (id==ViewIds.menu_grid_list) 
				text = ResourceText.getString(context, StringResourceIds.menu_grid_view);
			else if (id==ViewIds.menu_shelf_lookup_list) 
				text = ResourceText.getString(context, StringResourceIds.menu_lookup_short);
			else if (id==ViewIds.menu_shelf_filter) 
				text = ResourceText.getString(context, StringResourceIds.btn_filter);
			else if (id==ViewIds.menu_shelf_sort) 
				text = ResourceText.getString(context, StringResourceIds.menu_sort);
			else if (id==ViewIds.menu_shelf_edit_save) 
				text = ResourceText.getString(context, StringResourceIds.btn_save);
			else if (id==ViewIds.menu_shelf_edit_cancel) 
				text = ResourceText.getString(context, StringResourceIds.btn_cancel);
			else if (id==ViewIds.menu_shelf_edit_lookup) 
				text = ResourceText.getString(context, StringResourceIds.menu_lookup_short);
			else if (id==ViewIds.menu_shelf_edit_delete) 
				text = ResourceText.getString(context, StringResourceIds.btn_delete);
			else if (id==ViewIds.menu_shelf_edit_scan) 
				text = ResourceText.getString(context, StringResourceIds.btn_scan_code);
			else if (id==ViewIds.menu_lookup_select_all) 
				text = ResourceText.getString(context, StringResourceIds.menu_select_all);
			else if (id==ViewIds.menu_lookup_save) 
				text = ResourceText.getString(context, StringResourceIds.btn_save);
			else if (id==ViewIds.menu_lookup_images) 
				text = ResourceText.getString(context, StringResourceIds.btn_images_on);
			else if (id==ViewIds.menu_pref_add) 
				text = ResourceText.getString(context, StringResourceIds.btn_add);
			else if (id==ViewIds.menu_pref_delete) 
				text = ResourceText.getString(context, StringResourceIds.btn_delete);
			else if (id==ViewIds.menu_simple_add) 
				text = ResourceText.getString(context, StringResourceIds.btn_add);
			else if (id==ViewIds.menu_shelf_edit_load) 
				text = ResourceText.getString(context, StringResourceIds.btn_import);
			else if (id==ViewIds.menu_shelf_edit_save) 
				text = ResourceText.getString(context, StringResourceIds.btn_save);
			else if (id==ViewIds.menu_shelf_edit_cancel) 
				text = ResourceText.getString(context, StringResourceIds.btn_cancel);
			// Only items with a short label are promoted with SHOW_AS_ACTION_IF_ROOM; combining it
			// with WITH_TEXT makes the label show beside the place the icon would take.
			if (text.length()>0) {
				item.setTitleCondensed(text);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			// Icons are cleared for every item, mapped or not, so text-only mode never shows an
			// icon.
			item.setIcon(null);
			if (item.hasSubMenu())
				setCondensedMenuTitles(context, item.getSubMenu(), false);
		}
	}
	/**
	 * True below API 23 or when the INTERNET permission is granted.
	 */
	public static boolean hasInternetPermission(Context context) {
		if (!hasPermission(context, Manifest.permission.INTERNET))
			return false;
		return true;
	}
	/**
	 * The position of each entry becomes action.selection, which runHelpAction switches on, so
	 * this list and the branches 0 to 6 in runHelpAction must stay in the same order. The chosen
	 * entry is delivered through the handler as action 10271.
	 */
	public static AlertDialog createHelpDialog(final Context context, Handler handler) {
		String title;
		CharSequence[] items;
		
		title = ResourceText.getString(context, StringResourceIds.menu_help);
		items = new CharSequence[]{
			ResourceText.getString(context, StringResourceIds.menu_help_version), //0
			ResourceText.getString(context, StringResourceIds.menu_help_tips), //1
			ResourceText.getString(context, StringResourceIds.menu_help_faq), //2
			ResourceText.getString(context, StringResourceIds.menu_help_privacy), //3
			ResourceText.getString(context, StringResourceIds.menu_help_web), //4
			ResourceText.getString(context, StringResourceIds.menu_help_email), //5
			ResourceText.getString(context, StringResourceIds.menu_help_download)}; //6
		
		ActionRequest action = new ActionRequest(0L, 10271, "", handler);
		action.choices = items;
		
		return UiHelper.showListDialog(context, title, items, action);
	}
	/**
	 * Appends the stored version parts only when there are at least three. For parts
	 * {"p0","p1","p2"} the result is base + ": p1 / p0\n\np2". With fewer parts, or none, the base
	 * message is returned alone. The trim removes leading and trailing whitespace from either
	 * form.
	 */
	public static String getNewVersionMessage(final Context context) {
		String message = null;
		String[] parts = PreferenceStore.getVersionMessageParts();
		
		message = ResourceText.getString(context, StringResourceIds.dlg_new_version_msg);
		if (parts!=null && parts.length>=3)
			message += ": " 
				+ parts[1] + " / " + parts[0]
				+ "\n\n" + parts[2];
		
		return message.trim();
	}
	/**
	 * Starts AppPassword under request code 10179; a failure is shown as a toast.
	 */
	public static void openAppPassword(Activity activity) {
		try {
			Intent intent = new Intent(activity, AppPassword.class);
			activity.startActivityForResult(intent, 10179);
		} catch (Exception e) {
			// make sure the app didn't crash
			UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.error_no_launch) + ": " + e.getMessage());
		}
	}
	/**
	 * Only the support MenuBuilder can show icons in the overflow, so any other menu object is
	 * left as it is. Exceptions from this restricted API are swallowed, so icons simply stay
	 * hidden.
	 */
	@SuppressLint("RestrictedApi")
	public static void setOptionalIconsVisible(Context context, Object menu) {
		try {
			if (menu instanceof MenuBuilder) {
				((MenuBuilder)menu).setOptionalIconsVisible(true);
			}
		} catch (Exception e) {
			// ignore
		}
	}
	/**
	 * Passes no default key, so the new search activity receives only the query text.
	 */
	public static void startSearch(Activity activity, String text) {
		startItemSearch(activity, text, null, null, 0);
	}
	/**
	 * Replaces the current task with ShelfItemSearch instead of stacking on top of it. The query
	 * goes under SearchManager.QUERY when text is not null.
	 */
	public static void startItemSearch(
		Activity activity
		, String text
		, String defValue
		, String defKey
		, int resultKey
	) {
		try {
			Intent intent = new Intent(activity, ShelfItemSearch.class);
			if (text!=null)
				intent.putExtra(SearchManager.QUERY, text);
			// defValue is stored only when defKey is given; it may itself be null.
			if (defKey!=null)
				intent.putExtra(defKey, defValue);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The transition override, the cancelled result and finishAffinity run before
			// startActivity. The old screens close without animation, any caller waiting on this
			// activity sees RESULT_CANCELED, and the search becomes the new root of the task.
			activity.overridePendingTransition(0, 0);
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finishAffinity();
			activity.startActivity(intent);
		} catch (Exception e) {
			// make sure the app didn't crash
			UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.error_no_search) + ": " + e.getMessage());
		}
	}
	/**
	 * Filter without default text or value, using the default request code.
	 */
	public static void startItemFilter(
			Activity activity
			, int filterId
			, long itemId
			, String itemTitle
			) {
			startItemFilterWithText(activity, filterId, itemId, itemTitle, null, null, 0);
	}
	/**
	 * Every extra that identifies the filter is sent as a string: filterId 5 becomes "5" under
	 * "search_type". The item id and title go under "_id" and "_title". A resultKey of 0 selects
	 * request code 10264, the one openMediaSearch also uses.
	 */
	public static void startItemFilterWithText(
		Activity activity
		, int filterId
		, long itemId
		, String itemTitle
		, String defText
		, String defValue
		, int resultKey
	) {
		try {
			Intent intent = new Intent(activity, ShelfItemFilter.class);
			intent.putExtra("search_type", "" + filterId);
			if (defText!=null)
				intent.putExtra("search_text", "" + defText);
			if (defValue!=null)
				intent.putExtra("search_value", "" + defValue);
			intent.putExtra("_id", itemId);
			intent.putExtra("_title", itemTitle);
			activity.startActivityForResult(intent, (resultKey==0 ? 10264 : resultKey));
		} catch (Exception e) {
			// make sure the app didn't crash
			UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.error_no_search) + ": " + e.getMessage());
		}
	}
	/**
	 * Crop mode ('C'); if no app handles the crop intent, pickImageCropOrEdit retries as an edit.
	 */
	public static String pickImageCrop(
		Activity activity
		, int actionId
		, String imageFile
		, String editedFile
		) {
			return pickImageCropOrEdit(activity, actionId, imageFile, editedFile, 'C', false);
	}
	/**
	 * Edit mode ('E').
	 */
	public static String pickImageEdit(
		Activity activity
		, int actionId
		, String imageFile
		, String editedFile
		, boolean asChooser
		) {
			return pickImageCropOrEdit(activity, actionId, imageFile, editedFile, 'E', asChooser);
	}
	/**
	 * Copies imageFile to editedFile in the image folder, hashes the copy and opens a chooser on
	 * it for crop, edit or view. It returns the MD5 for checkEditedImage to compare against after
	 * the app returns, or null when the source is missing, the copy fails or nothing can be
	 * launched. Source and target folders are both FileHelper.imageDir, so the copy sits next to
	 * the original.
	 */
	private static String pickImageCropOrEdit(
		Activity activity
		, int actionId
		, String imageFile
		, String editedFile
		, char action
		, boolean asChooser
		) {
		try {
			String sourceDir = FileHelper.addTrailingSeparator(FileHelper.imageDir);
			String targetDir = FileHelper.addTrailingSeparator(FileHelper.imageDir);
			
			// A missing source stops the work before any file is touched.
			if (!FileHelper.hasFile(sourceDir + imageFile)) {
				UiHelper.showShortToast(activity, StringResourceIds.error_image_nofile);
				return null;
			}
			
			String editedPath = targetDir + editedFile;
			
			// if there are any old edited images get rid of them
			if (FileHelper.hasFile(editedPath)) {
				FileHelper.deleteFile(editedPath);
			}
			
			boolean copied = FileHelper.copyFileOrSaf(sourceDir, targetDir, imageFile, editedFile, true);
			
			// A failed copy is reported and returns null, so the caller has no hash and must not
			// expect an edit.
			if (!copied) {
				UiHelper.showShortToast(activity, StringResourceIds.error_image_failed);
				return null;
			}
			
			// hash of the copy, used later to see whether it was changed
			String md5 = FileHelper.hashFile(FileHelper.getFile(targetDir + editedFile));
			// Registers the copy with the media scanner before the intent is sent, so other apps
			// can open it.
			FileHelper.scanFile(activity, editedPath);
			Uri editedImage = Uri.parse("file://" + editedPath);
			String title;
			// View mode keeps this ACTION_VIEW intent and the view title; crop and edit replace
			// both below.
			Intent intent = new Intent(Intent.ACTION_VIEW, null);
			title = ResourceText.getString(activity, StringResourceIds.dlg_view_image_title);
			if (action=='C') {
				intent = new Intent("com.android.camera.action.CROP");
				title = ResourceText.getString(activity, StringResourceIds.dlg_crop_title_app);
			}
			if (action=='E') {
				intent = new Intent(Intent.ACTION_EDIT, null);
				title = ResourceText.getString(activity, StringResourceIds.dlg_image_edit_title_app);
			}
			
			intent.setDataAndType(editedImage, "image/*");
			// Crop and edit ask the other app to write its result back into the same file as JPEG,
			// which is what lets checkEditedImage detect a change by hash. View mode sends no
			// output extras.
			if (action!='V') {
				intent.putExtra("crop", "true");
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, editedImage);
	            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("noFaceDetection", true);
			}
			intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The chooser is launched with actionId as the request code; the hash is returned
			// straight away, before the other app finishes.
			activity.startActivityForResult(Intent.createChooser(intent, title), actionId);
			return md5;
		} catch (ActivityNotFoundException e) {
			// Only crop falls back, retrying once as an edit. An edit or view that finds no app
			// returns null, so the retry cannot repeat.
			if (action=='C') {
				// try the edit action instead
				return pickImageCropOrEdit(activity, actionId, imageFile, editedFile, 'E', false);
			}
			return null;
		} catch (Exception e) {
			UiHelper.showShortToast(activity, StringResourceIds.error_no_launch);
			return null;
		}
	}
	/**
	 * Checks the edited copy named imageId that an earlier pickImage call created. If its MD5
	 * still equals editedMd5, the app made no change: the copy is deleted and false is returned.
	 * Otherwise the copy is copied over imageFile and true is returned. A null or empty editedMd5
	 * skips the comparison, so any existing copy counts as changed. On an exception the copy is
	 * deleted and a toast is shown.
	 */
	public static boolean checkEditedImage(Context context, Intent data, String imageId, String imageFile, String editedMd5) {
		String sourceDir = null;
		try {
				String targetDir = FileHelper.addTrailingSeparator(FileHelper.imageDir);
				sourceDir = FileHelper.addTrailingSeparator(FileHelper.imageDir);
				
				AppLog.verbose("image", "check edited file: " + sourceDir + imageId);
				if (!FileHelper.hasFile(sourceDir + imageId)) {
					AppLog.verbose("image", "edit file not found");
					UiHelper.showShortToast(context, StringResourceIds.error_image_nofile);
					return false;
				}
				AppLog.verbose("image", "edited file exists");
				
				if (editedMd5!=null && editedMd5.length()>0) {
					AppLog.verbose("image", "check md5");
					// The hash is taken again from the file on disk, so only a real change of
					// content counts, not just a newer file.
					if (editedMd5.equals(FileHelper.hashFile(FileHelper.getFile(sourceDir + imageId)))) {
						// same image file as before
						AppLog.verbose("image", "md5 matched");
						FileHelper.deleteFileIn(sourceDir, imageId);
						return false;
					}
				}
				
				AppLog.verbose("image", "new image edited > " + imageFile);
				// get the new image
				if (!FileHelper.copyFile(sourceDir, targetDir, imageId, imageFile)) {
					UiHelper.showShortToast(context, StringResourceIds.error_image_failed);
					return false;
				}
				
				return true;
		} catch (Exception e) {
			AppLog.verbose("image", "error: " + e.getMessage());
			e.printStackTrace();
			
			if (sourceDir!=null) {
				FileHelper.deleteFileIn(sourceDir, imageId);
			}
			UiHelper.showShortToast(context, StringResourceIds.error_image_failed);
			return false;
		}
	}
	/**
	 * Same as showCodedDialogWithType with type id 0.
	 */
	public static AlertDialog showCodedDialog(Activity activity, Handler context, int actionId, boolean isBackground) {
		return showCodedDialogWithType(activity, context, actionId, isBackground, 0);
	}
	/**
	 * Builds an ActionRequest with typeId in its id slot and mode -1 for background work or 0
	 * otherwise. isBackground is also passed as useBulkCheck, so background actions are gated by
	 * the bulk-search setting and foreground ones by the action-search setting.
	 */
	public static AlertDialog showCodedDialogWithType(Activity activity, Handler context
		, int actionId, boolean isBackground, int typeId) {
		ActionRequest action = new ActionRequest(typeId, actionId, "", context);
		action.mode = isBackground ? -1 : 0;
		return confirmInternetAction(activity, action, isBackground);
	}
	public static String pickImageView(
		Activity activity
		, int actionId
		, String imageFile
		, String editedFile
		) {
			return pickImageCropOrEdit(activity, actionId, imageFile, editedFile, 'V', false);
	}
	/**
	 * Opens the popup search on top of the current screen; nothing is finished, unlike
	 * startItemSearch.
	 */
	public static void startPopupSearch(Activity activity, String text) {
		try {
			Intent intent = new Intent(activity, ShelfItemSearchPopup.class);
			intent.putExtra(SearchManager.QUERY, text);
			activity.startActivity(intent);
		} catch (Exception e) {
			// make sure the app didn't crash
			UiHelper.showToast(activity, ResourceText.getString(activity, StringResourceIds.error_no_search) + ": " + e.getMessage());
		}
	}
	/**
	 * Same as the full form with allowOverride true.
	 */
	public static AlertDialog confirmInternetAction(
			Activity context, 
			ActionRequest action,
			boolean useBulkCheck) {
			return confirmInternetAction(context, action, useBulkCheck, true);
	}
	/**
	 * When the relevant setting already allows the search, the action runs at once with selection
	 * 1 and null is returned, so callers must accept a null dialog. Otherwise it builds a prompt
	 * from the mode text, roaming state and current connection, and returns an OK/Cancel dialog.
	 * That dialog executes the action when the user continues.
	 */
	public static AlertDialog confirmInternetAction(
		final Activity context, 
		ActionRequest action,
		boolean useBulkCheck,
		boolean allowOverride) {
		int mode_network = 0;
		if (useBulkCheck? AppSettings.isBulkSearchAllowed(context)
				: AppSettings.isActionSearchAllowed(context)) {
			// if the action is already allowed
			// then don't have to bother to ask
			action.selection = 1;
			action.execute();
			// done
			return null;
		}
		// The network mode indexes the info string array. With networkActionSearch 2, not roaming
		// and online, the prompt is: action text, "\r\n", array[2], "\r\n\r\n", then the
		// current-connection label and status.
		mode_network = useBulkCheck? AppSettings.networkBulkSearch : AppSettings.networkActionSearch;
		String title = ResourceText.getString(context, StringResourceIds.dlg_confirm_internet_action_title);
		String prompt = "";
		prompt += ResourceText.getString(context,
				useBulkCheck ?
					StringResourceIds.dlg_confirm_internet_bulk_text
					: StringResourceIds.dlg_confirm_internet_action_text) + "\r\n"
				;
		// Roaming takes the place of the configured mode's text and forces mode_network to 3.
		if (AppSettings.networkNotRoaming && NetworkUtil.isRoaming(context)) {
			mode_network = 3; // not roaming
			prompt += ResourceText.getString(context,StringResourceIds.pref_network_not_roaming_info);
		} else {
			prompt += (ResourceText.getStringArray(context,ResourceIds.array_network_action_search_info))[mode_network];
		}
		prompt += "\r\n";
		prompt += "\r\n" 
		  + ResourceText.getString(context,StringResourceIds.msg_current_con) + " " + getConnectionStatus(context)
                  ;
		
		// check for not connected
		String link = null;
		Runnable open = null;
		// When offline, the whole prompt becomes the no-connection message only if the mode is 0,
		// so a roaming case (mode 3) keeps its explanation. In both cases a settings button is
		// added that opens the wireless settings.
		if (!UiHelper.isOnline(context)) {
			if (mode_network==0)
				prompt = ResourceText.getString(context,StringResourceIds.msg_no_connection);
			link = ResourceText.getString(context,StringResourceIds.btn_settings);
			open = new Runnable() {
				public void run() {
					UiHelper.openWirelessSettings(context, 0); }};
		}
		
		return UiHelper.showOkCancelDialog(context, 
				title, 
				prompt,
				action,
				ResourceText.getString(context,StringResourceIds.txt_continue),
				link,
				-1,
				open);
	}
	/**
	 * Search-field chooser under action 10304. With extended and date kinds excluded, only fields
	 * of kind 21 or 22 are listed, and power 1 is allowed because withId is true.
	 */
	public static AlertDialog createSearchFieldDialog(final Context context, final Handler handler) {
		return createFieldSelectionDialog(context, StringResourceIds.menu_search
			, 10304, handler, true, false, true, true, 0L, 0);
	}
	/**
	 * Replaces each placeholder in the version template. The closing braces keep "{version}" from
	 * matching inside "{versionseq}", so the order of the replaces does not matter. "{debug}"
	 * becomes " D" in debug mode and is removed otherwise.
	 */
	private static String buildVersionInfo(Context context) {
		return ResourceText.getString(context, StringResourceIds.dlg_version_info_msg)
			.replace("{app}", ResourceText.getString(context, StringResourceIds.app_name))
			.replace("{version}", AppInfo.appVersionName)
			.replace("{versionseq}", "" + AppInfo.appVersionCode)
			.replace("{versionuri}", "" + ShelfSourceConfig.buildStamp)
			.replace("{versionads}", "" + AdManager.remoteVersion)
			.replace("{created}", AppInfo.getBuildTimestamp(context))
			.replace("{debug}", AppInfo.debugMode ? " D" : "");
	}
	/**
	 * A cancelable text dialog with only the OK button; the tips text still passes through
	 * createSimpleDialog's localizing.
	 */
	public static AlertDialog showTipsDialog(Activity activity) {
		String prompt = ResourceText.getString(activity,StringResourceIds.dlg_help_tips);
		
		String title = ResourceText.getString(activity, StringResourceIds.dlg_help_tips_title);
		
		return createSimpleDialog(activity, 
			title,
			prompt,
			null,
			null,
			null,
			null,
			true);
	}
	/**
	 * Returns the first column of the first row that the codes URI gives for this value, or 0. The
	 * value is skipped, giving 0, when it is null or nothing is left once whitespace is trimmed
	 * and "%" is removed. After stripArticles, asTitle adds "=" in front. For a stripped value "X"
	 * the selection is "?T==X" with codeType and altName as arguments.
	 */
	public static int countMatchingItems(
		ContentResolver resolver, 
		String valueString,
		boolean asTitle,
		int codeType,
		String altName
		) {
		int count = 0;
		if ((valueString == null)
			|| (valueString.trim()
				.replace("%", "").length() == 0)) {
		} else {
			String temp = TitleParser.stripArticles(valueString, false, true, false, true);
			if (asTitle) temp = "=" + temp;
			
			Cursor q = resolver.query(ShelfContentProvider.codesUri
				, null
				, 
					"?T=" 
					+ temp
				, new String[] {
					"" + codeType, altName}
				, null);
			// A null cursor or an empty result leaves the count at 0.
			if (q != null) {
			if (q.moveToFirst()) {
				count = q.getInt(0);
			}
			q.close();
		}
		}
		return count;
	}
	/**
	 * The checks run in order, so a Wi-Fi link is reported as Wi-Fi even when it is also fast. An
	 * active link that matches none of the first three checks is reported as "other".
	 */
	public static String getConnectionStatus(Context context) {
		if (!NetworkUtil.isConnected(context)) {
			return ResourceText.getString(context,StringResourceIds.msg_no_connection);
		} else {
			if (NetworkUtil.isWifi(context))
				return ResourceText.getString(context,StringResourceIds.msg_connection_wifi);
			else if (NetworkUtil.isFastConnection(context))
				return ResourceText.getString(context,StringResourceIds.msg_connection_fast);
			else if (NetworkUtil.isMobileConnection(context))
				return ResourceText.getString(context,StringResourceIds.msg_connection_mobile);
			else return ResourceText.getString(context,StringResourceIds.msg_connection_other);
		}
	}
	/**
	 * Uniquifies the value stored under the plain "code" key.
	 */
	public static void updateCodeValue(
		ContentResolver resolver,
		ContentValues values,
		int codeType,
		String altName
		) {
		uniquifyCodeValue(resolver, 
			values, "code", 
			codeType, altName);
	}
	/** A field's row in the display total choice; field 8 (viewed) is counted as "not viewed". */
	public static String displayTotalLabel(Context context, ItemState field) {
		return ResourceText.getString(context, field.power == 8 ? StringResourceIds.opt_tagno : StringResourceIds.opt_tagyes)
				.replace("{tag}", field.label);
	}
	/**
	 * Lists two fixed rows, "none" (value -1) and "total" (value 0), then every enabled field of
	 * kind 3 whose power is below 100. choiceValues stays parallel to choices, so the handler of
	 * action 10191 turns the picked row into a field power.
	 */
	public static AlertDialog createDisplayTotalDialog(
			final Context context, final Handler handler) {
			
			List<String> fieldNameList = new ArrayList<String>();
			
			fieldNameList.add(ResourceText.getString(context, StringResourceIds.txt_none));
			fieldNameList.add(ResourceText.getString(context, StringResourceIds.txt_total_field));
			
			List<Integer> fieldPowerList = new ArrayList<Integer>(); 
			fieldPowerList.add(-1);
			fieldPowerList.add(0);
			
			// The preselected row follows the current setting. If fields with powers 5 and 7
			// qualify, the rows are [none, total, 5, 7] with values [-1, 0, 5, 7]. A current value
			// of 7 selects row 3 and 0 selects row 1. -1, or a power no row has, selects row 0.
			int current = AppSettings.displayTotalField;
			int select = (current==0 ? 1 : 0);
			for (int id : AppSettings.columnIds) {
				ItemState field = AppSettings.getColumn(id);
				if (field.enabled
					&& field.kind == 3
					) {
					if (field.power < 100) {
						fieldNameList.add(displayTotalLabel(context, field));
						fieldPowerList.add(field.power);
						if (field.power == current)
							select = fieldNameList.size() - 1;
					}
				}
			}
			
			CharSequence[] fields = new CharSequence[fieldNameList.size()];
			for (int i=0; i<fieldNameList.size(); i++)
				fields[i] = fieldNameList.get(i);
			
			String title;
			ActionRequest action = new ActionRequest(0L, 10191, "", handler);
			action.choices = fields;
			action.choiceValues = fieldPowerList;
			
			title = ResourceText.getString(context, StringResourceIds.dlg_pref_select_display_total_field);
			
			return UiHelper.showSingleChoiceDialog(context, title, fields, select, action);
	}
	/**
	 * Filter-field chooser under action 10213; date and extended kinds are allowed, and the caller
	 * decides on id and show-all.
	 */
	public static AlertDialog createFilterFieldDialog(final Context context, final Handler handler
			, boolean withId, boolean showAll, int defaultType) {
			return createFieldSelectionDialog(context, StringResourceIds.menu_filter_field
				, 10213, handler, withId, showAll, false, false, 0L, defaultType);
	}
	/**
	 * Update-fields chooser under action 10273. The id field and date kinds are left out, and the
	 * item id travels in action.longArg.
	 */
	public static AlertDialog createUpdateFieldsDialog(final Context context, final Handler handler
		, long itemId, int defaultType) {
		return createFieldSelectionDialog(context, StringResourceIds.menu_update_fields
			, 10273, handler, false, false, true, false, itemId, defaultType);
	}
	/**
	 * Builds a single-choice list of field labels with the matching field powers as choiceValues,
	 * and no preselected row. defaultType goes into action.mode and extra into action.longArg for
	 * the handler.
	 */
	private static AlertDialog createFieldSelectionDialog(final Context context, int titleStringId, int actionId, final Handler handler
		, boolean withId, boolean showAll, boolean excludeDate, boolean excludeExtended, long extra, int defaultType) {
		
		List<String> fieldNameList = new ArrayList<String>();
		List<Integer> fieldPowerList = new ArrayList<Integer>();
		for (int id : AppSettings.columnIds) {
			ItemState field = AppSettings.getColumn(id);
			// Kinds 0, 6, 4, 2 and 3 are never offered, even with showAll.
			if (!field.enabled) continue;
			if (field.kind == 0
				|| field.kind == 6
				|| field.kind == 4
				|| field.kind == 2
				|| field.kind == 3
				) continue;
			// A field is kept if showAll is set or its kind is 21 or 22. Kinds 11 and 14 are kept
			// unless extended kinds are excluded, and kinds 12 and 13 need both the extended and
			// the date kinds to be allowed. Anything else is skipped.
			if (showAll
				|| field.kind == 21
				|| field.kind == 22
				|| ((field.kind == 11 
					|| field.kind == 14)
					&& !excludeExtended
					)
				|| ((field.kind == 12
					|| field.kind == 13)
					&& !excludeExtended
					&& !excludeDate
					)
				) {}
			else
				continue;
			// The field with power 1 appears only when withId is true.
			if (field.power==1 && !withId) continue;
			fieldNameList.add(field.label);
			fieldPowerList.add(field.power);
		}
		
		CharSequence[] fields = new CharSequence[fieldNameList.size()];
		for (int i=0; i<fieldNameList.size(); i++)
			fields[i] = fieldNameList.get(i);
		
		String title;
		ActionRequest action = new ActionRequest(0L, actionId, "", handler);
		action.choices = fields;
		action.choiceValues = fieldPowerList;
		action.longArg = extra;
		action.mode = defaultType;
		
		title = ResourceText.getString(context, titleStringId);
		
		return UiHelper.showSingleChoiceDialog(context, title, fields, -1, action);
	}
	/**
	 * Shows the values stored for field valueId as a single-choice list with an index bar, and
	 * preselects the row whose title equals itemData. The outcome is reported through
	 * action.selection. OK with a valid row sets action.value to that row's label and executes. OK
	 * without a valid row, and the optional neutral button, set -100 and execute. Cancel sets -999
	 * and does not execute.
	 */
	public static AlertDialog showValueSelectDialog(
	final Activity context, 
	final String itemTitle,
	final int valueId,
	final String itemData,
	final boolean addNew,
	final ActionRequest action, 
	final Handler handler
	) {
		final long itemId = valueId;
		Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, itemId);
		// The cursor is not closed here; the adapter and the OK handler read from it while the
		// dialog is open.
		final Cursor values = context.getContentResolver().query(
				uri, 
				null,
				null,
				null,
				null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(
		ResourceText.getString(context, StringResourceIds.dlg_select_value).replace("{name}", itemTitle));

		IndexedCursorAdapter adapter = new IndexedCursorAdapter(
				context, 
				values,
				LayoutIds.select_dialog_singlechoice, 
				"_title");
		
		// The OK handler maps the chosen position through these adapter labels. The preselection
		// counts cursor rows, so both must list the rows in the same order.
		final List sectionList = adapter.getSectionLabels();
		action.choiceValues = sectionList;
		
		// make sure the item is selected if possible
		int selected = -1;
		int titleColumn = values.getColumnIndex("_title");
		int iStart = 0;
		// Blank itemData or a missing "_title" column leaves nothing preselected. For rows "A",
		// "B", "C" and itemData "b", the loop stops with selected 1, since the match ignores case.
		if (!CommonUtils.isNullOrBlank(itemData)) {
			boolean gotMatch = (titleColumn<0 ? false : values.moveToFirst());
			while (gotMatch) {
				if (!itemData.equalsIgnoreCase(
					values.getString(titleColumn))) {
					iStart ++;
				} else {
					selected = iStart;
					break;
				}
				gotMatch = values.moveToNext(); 
			}
		}
		
		builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					action.selection = which;
				}
		});
		
		builder.setPositiveButton(ResourceText.getString(context, StringResourceIds.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (action.selection < 0 || sectionList == null || action.selection >= sectionList.size()) {
					action.selection = -100;
				} else {
					action.value = (String) sectionList.get(action.selection);
				}
				dialog.dismiss();
				action.execute();
			}
		});
		
		if (addNew) {
			builder.setNeutralButton(ResourceText.getString(context, StringResourceIds.dlg_select_type),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					action.selection = -100;
					action.execute();
				}
			});
		}

		builder.setNegativeButton(ResourceText.getString(context, StringResourceIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				action.selection = -999;
				dialog.cancel();
			}
		});

		// Seeding action.selection with the preselected row means OK without a tap still returns
		// that row, and with no preselection it reports -100.
		action.selection = selected;
		
		AlertDialog dialog = builder.create(); 
		dialog.show();
	    
	    // The index selector is attached after show(), when the dialog's list view exists, and is
	    // delayed through the handler.
	    CursorSectionIndexer.attachIndexSelectorDelayed(context, handler, 
	    	dialog.getListView(), 
	    		ThemeManager.getBackgroundColor(context), null);
	    
		
		return dialog;
	}
	/**
	 * Finds the first row that the selection gives on the codes URI with id 1, takes its _id and
	 * _title, and passes them to updateItemValue. When no row matches, itemId stays 0, so nothing
	 * is written, but the toast may still show with an empty title.
	 */
	public static void updateItemField(
		Context context, 
		String selection, 
		int mode,
		int fieldType, 
		String data,
		Boolean showToast
		) {
		Uri qUri = ContentUris.withAppendedId(ShelfContentProvider.codesUri, 1L);
		
		if (fieldType == 21
			&& mode == 3) {
			qUri = ContentUris.withAppendedId(ShelfContentProvider.codesUri, 1L);
		}
		Cursor q = null;
		q = context.getContentResolver().query(
				qUri, 
				null,
				selection,
				null,
				null);
		long itemId = 0;
		String itemTitle = "";
		if (q != null) {
		if (q.moveToFirst()) {
			int idColumn = q.getColumnIndex("_id"); 
    		itemId = q.getLong(idColumn);
    		int titleColumn = q.getColumnIndex("_title");
    		itemTitle = q.getString(titleColumn);
		}
		q.close();
		}
		updateItemValue(context, 
			itemId, 
			mode,
			fieldType, data, 
			itemTitle,
			showToast);
	}
	/**
	 * Writes data into the first value of fieldType for the item, and optionally shows a toast
	 * about the change. An itemId of 0 or less writes nothing. showToast must not be null, because
	 * it is unboxed.
	 */
	public static void updateItemValue(
			final Context context, 
			long itemId, 
			int mode,
			int fieldType, 
			String data,
			String itemTitle,
			Boolean showToast
			) {
			if (itemId>0) {
			ContentValues values = new ContentValues();
			values.put(
				ShelfSql.numberedResultAlias(fieldType, 1)
    			, data);
			// For field 8 with updateViewedDate on, field 23 is cleared when data is "0" or empty
			// and otherwise set to today in DateUtils.DATE_FORMAT. data must not be null here,
			// since equals is called on it.
			if (fieldType == 8
				&& AppSettings.updateViewedDate
				) {
				if (data.equals("0")
					|| data.equals(""))
				    values.put(
				    		ShelfSql.numberedResultAlias(23, 1)
				        	, "");
				else
				    values.put(
				    		ShelfSql.numberedResultAlias(23, 1)
				    	, DateUtils.DATE_FORMAT.format(new Date()));
		    }
			Uri iUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
			context.getContentResolver().update(iUri, values, null, null);
			}
			if (showToast) {
				ItemState field = AppSettings.getColumn(fieldType);
				// Mode 3 and mode 4 use the loan-cleared and loan-set messages, the latter filling
				// {name} with data. Any other mode reports the field's label.
				if (mode == 3) {
					UiHelper.showShortToast(context, 
						ResourceText.getString(context, StringResourceIds.dlg_update_loan_cleared).replace("{item}", itemTitle)
					);
				} else if (mode == 4) {
					UiHelper.showShortToast(context, 
						ResourceText.getString(context, StringResourceIds.dlg_update_loan_set).replace("{item}", itemTitle)
						.replace("{name}", data)
					
					);
				} else { 
					UiHelper.showShortToast(context, 
						ResourceText.getString(context, StringResourceIds.dlg_update_field_done).replace("{field}", field.label)
					);
				}
			}
		}
	/**
	 * Lists the values stored for field 21 and lets the user pick one or add a new one. OK sends
	 * action 10197 with the checked row's title, or an empty string when none is checked. The
	 * neutral button sends 10196. Both carry itemId, itemTitle, kindId as mode and choices as data
	 * through the handler. Cancel sends nothing.
	 */
	public static AlertDialog createLoanDialog(final Activity context, final String itemTitle, final long itemId
		, final int kindId
		, final Object choices
		, final Handler handler) {
		Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 21L);
		final Cursor values = context.getContentResolver().query(
				uri, 
				null,
				null,
				null,
				null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = ResourceText.getString(context, StringResourceIds.dlg_loan_item_title);
		if (itemTitle!=null && itemTitle.length()>0)
			title += ": " + itemTitle;
		builder.setTitle(title);

		IndexedCursorAdapter adapter = new IndexedCursorAdapter(
				context, 
				values,
				LayoutIds.select_dialog_singlechoice, 
				"_title");
			
		int selected = -1;
		// The click listener does nothing; OK reads the list view's checked position instead.
		builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
		});
		builder.setNegativeButton(ResourceText.getString(context, StringResourceIds.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
		});
		builder.setNeutralButton(ResourceText.getString(context, StringResourceIds.dlg_add)
		, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						ActionRequest action = new ActionRequest(itemId, 10196, itemTitle, handler);
						action.mode = kindId;
						action.data = choices;
						action.execute();
					}
				});
		
		builder.setPositiveButton(ResourceText.getString(context, StringResourceIds.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = "";
						int selected = ((AlertDialog) dialog)
							.getListView()
							.getCheckedItemPosition();
						// moveToPosition guards against a position outside the cursor, leaving the
						// text empty.
						if (selected>=0 && values.moveToPosition(selected)) {
							int titleColumn = values.getColumnIndex("_title");
							text = values.getString(titleColumn);
						}
						dialog.dismiss();
						ActionRequest action = new ActionRequest(itemId, 10197, itemTitle, handler);
						action.value = text;
						action.mode = kindId;
						action.data = choices;
						action.execute();
					}
				});
		
		AlertDialog dialog = builder.create(); 
	    dialog.getListView().setItemChecked(-1, true);
	    dialog.getListView().setFastScrollEnabled(true);
	    dialog.show();
		
	    CursorSectionIndexer.attachIndexSelectorDelayed(context, handler, 
	    	dialog.getListView(), 
	    		ThemeManager.getBackgroundColor(context), null);
	    
		
		return dialog;
	}
	
/**
 * Acts on the help entry chosen in createHelpDialog, so the branch numbers follow that list's
 * order. Only entries 0 and 1 return a dialog. The others open a help page or an email and return
 * null, and entry 4 opens the page named by extra.
 */
public static AlertDialog runHelpAction(final Activity activity, final Handler handler, 
	ActionRequest action, String extra) {
		int which = action.selection;
		AlertDialog dialog = null;
		ActionRequest a = new ActionRequest(0L, 10222, "", handler);
		if (which==0) {
			dialog = createFirstInfoDialog(activity);
		} else if (which==1) {
			dialog = showTipsDialog(activity);
		} else if (which==2) {
    		CloudSync.openHelpPage(activity, "action-info");			
		} else if (which==3) {
    		CloudSync.openHelpPage(activity, "privacypolicy");			
		} else if (which==4) {
			CloudSync.openHelpPage(activity, extra);		
		} else if (which==5) {
			CloudSync.emailDeveloper(activity);
		} else if (which==6) {
			CloudSync.openHelpPage(activity, "menu");					
		}
		return dialog;
	}
	public static void showCentralInfo(Activity activity, String message, int kind) {
		// the central info has no own display (kind unused): it shows as a toast
		UiHelper.showToast(activity, message);
	}
	/**
	 * Not cancelable. The new-version text is added when a newer version is reported or in debug
	 * mode, so debug builds always show it.
	 */
	public static AlertDialog createFirstInfoDialog(final Activity activity) {
		
		// get new version info even if not relevant
		@SuppressWarnings("unused")
		String[] messages = PreferenceStore.getVersionMessageParts();
		
		String msg = "";
		msg += buildVersionInfo(activity);
		// In debug mode the version message is appended even with no stored parts, so only the
		// base text may appear.
		if (AppSettings.isNewVersionAvailable(activity) || AppInfo.debugMode) {
			msg += "\n\n" + getNewVersionMessage(activity);
		}
		
		return createSimpleDialog(activity,
			ResourceText.getString(activity, StringResourceIds.dlg_first_info_title),
			msg + "\n ",
			null,
			null,
			null,
			null,
			false);
	}

	/**
	 * Shows the new-version text with an optional "don't ask again" button, and is not cancelable.
	 * That button stores Integer.MAX_VALUE under pref_new_version_msg_displayed before it closes
	 * the dialog.
	 */
	public static AlertDialog createNewVersionDialog(final Activity activity, final Handler handler, final boolean showNotAgain) {
		
		String msg = "";
		msg += getNewVersionMessage(activity);
		
		DialogInterface.OnClickListener handlerNot = null;
		String textNot = null;
		
		ActionRequest action = new ActionRequest(0L, 10098, "", handler);
		
		if (showNotAgain) {
			textNot = ResourceText.getString(activity, StringResourceIds.dlg_prompt_not_ask);
			handlerNot = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PreferenceStore.putIntPref(activity, "pref_new_version_msg_displayed", Integer.MAX_VALUE);
					
					dialog.dismiss();
				}
			};
		}
		
		action.selection = 1;
		
		return createSimpleDialog(activity,
			ResourceText.getString(activity, StringResourceIds.dlg_new_version_title),
			msg,
			null,
			textNot,
			null, 
			handlerNot,
			false);
	}
	public static AlertDialog createSimpleDialog(final Activity activity, 
		String title, 
		String message, 
		String posText, 
		String neuText,
		DialogInterface.OnClickListener posHandler, 
		DialogInterface.OnClickListener neuHandler,
		boolean isCancelable) {
		// The message passes through ResourceText.localizeText twice before trimming, then gets "\n "
		// appended for display.
		message = ResourceText.localizeText(activity, ResourceText.localizeText(activity, message)).trim();
		return UiHelper.showAlertDialog(activity,
		title,
		message + "\n ",
		0,
		posText,
		neuText,
		ResourceText.getString(activity, StringResourceIds.ok),
		posHandler,
		neuHandler,
		null,
		isCancelable);
	}
	/**
	 * True when no permission is named, below API 23, or when the permission is already granted.
	 * Otherwise it starts the system request and returns false. The answer arrives later in the
	 * activity's onRequestPermissionsResult under requestCode, so a false result means "asked",
	 * not "refused".
	 */
	public static boolean requestPermission(Activity activity, int requestCode, String permission) {
		if (CommonUtils.isNullOrBlank(permission)) return true;
		if (!CommonUtils.isSdkAtLeast(23)) { return true; }
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			  ActivityCompat.requestPermissions(activity, new String[]{permission},
					  requestCode);
			return false;
		}
		return true;
	}
	/**
	 * Same checks as requestPermission without asking. A null or blank name counts as granted.
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (CommonUtils.isNullOrBlank(permission)) return true;
		if (!CommonUtils.isSdkAtLeast(23)) { return true; }
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}
	/**
	 * Fuzzy or exact lookup through the content provider only, returning the first column as an
	 * int.
	 */
	public static int lookupItemId(
			ContentResolver resolver, 
			String value,
			boolean exactMatch,
			int codeType,
			String altName
			) {
			return lookupItemIdWithSource(resolver, value, exactMatch, codeType, altName, null);
	}
	/**
	 * Like lookupItemId, but tries itemStore first when one is given.
	 */
	public static int lookupItemIdWithSource(
		ContentResolver resolver, 
		String value,
		boolean exactMatch,
		int codeType,
		String altName,
		ItemStore itemStore
		) {
		return (int)lookupItemIdValue(resolver, value, exactMatch, codeType, altName, false, itemStore);
	}
	/**
	 * Returns 0 when nothing matches or the value is empty. A non-exact value is normalized and
	 * its check digit removed before the search. An exact one gets an "=" prefix that the query
	 * treats as an exact match.
	 */
	public static long lookupItemIdValue(
			ContentResolver resolver, 
			String value,
			boolean exactMatch,
			int codeType,
			String altName,
			boolean getId,
			ItemStore itemStore
			) {
			long itemId = 0;
			String temp = value;
			if (!exactMatch) {
				temp = BarcodeScanner.normalizeCode(value, true);
				temp = BarcodeScanner.stripCheckDigit(temp);
			}
			// A null, empty or "0" code is never searched and gives 0.
			if ((temp == null)
				|| (temp.length() == 0)
				|| temp.equalsIgnoreCase("0")) {
			} else {
				temp = (exactMatch? "=" + temp : temp);
				
				Cursor q = null;
				// An itemStore failure is swallowed and the content provider query is used in its
				// place; so is a null cursor from the store.
				if (itemStore!=null) {
					try {
						q = itemStore.searchItemsByCode(
							temp,
						   	new String[] {
								"" + codeType, altName}
					    );
					} catch (Exception e) {
						// ignore and use the query instead
					}
				}
				if (q==null)
					q = resolver.query(
					ShelfContentProvider.codesUri
					, null
					, temp
					, new String[] {
						"" + codeType, altName}
					, null);
				if (q != null) {
					if (q.moveToFirst()) {
						// getId reads column 1 as a long, otherwise column 0 as an int; the caller
						// chooses which column it wants.
						if (getId)
							itemId = q.getLong(1);
						else
							itemId = q.getInt(0);
					}
					q.close();
				}
			}
			return itemId;
		}
	/**
	 * Makes the code in values[valueAlias] unique by adding a count. The key must be present,
	 * since toString is called on its value. An empty code is left alone.
	 */
	public static void uniquifyCodeValue(
    		ContentResolver resolver,
    		ContentValues values,
    		String valueAlias,
    		int codeType,
    		String altName
    		) {
		String code = values.get(valueAlias).toString();
    	if ((code != null)
    		&& (code.length() > 0)
			) {
    		int count = 0;
    		// The code is normalized non-strictly here, and lookupItemId normalizes it strictly
    		// and drops the check digit, so codes differing only in that digit count as matches.
    		String temp = BarcodeScanner.normalizeCode(code, false);
    		count = lookupItemId(resolver, 
				temp, 
				false, 
				codeType, 
				altName);
    		// With code "12345" normalizing to "12345" and 2 existing matches, the stored value
    		// becomes "12345.2". With no match the original, un-normalized value is kept.
    		if (count > 0) {
    			values.remove(valueAlias);
    			values.put(valueAlias
    				, temp 
					+ "." + count);
    		}
    	}
    }
	/**
	 * Uniquifies the first code field, whose key is ShelfSql.resultAlias(11, "1").
	 */
	public static void updateCodeField(
		ContentResolver resolver,
		ContentValues values,
		int codeType,
		String altName
		) {
		uniquifyCodeValue(resolver, 
    		values, 
    		ShelfSql.resultAlias(11, "1"),
			codeType, altName);
	}
/**
 * Returns the stored text of one field value (field type and index) of an item, or null when the
 * field is disabled or the item has no such row. Disabled fields return before any query.
 */
public static String getFieldValue(
	Context context, long itemId
	, int fieldKind
	, int fieldIndex) {
		String value = null;
		ItemState field = AppSettings.getColumn(fieldKind);
		if (!field.enabled) return null;
		Uri uri = ContentUris.withAppendedId(
			ShelfContentProvider.itemUri
			, itemId);
		Cursor item = context.getContentResolver().query(
				uri, 
				null,
				null,
				null,
				null);
		int typeColumn = item.getColumnIndex("column_id");
		int valueColumn = item.getColumnIndex("column_index");
		boolean moreItems = item.moveToFirst();
		while (moreItems) {
			int type = item.getInt(typeColumn);
			int index = item.getInt(valueColumn);
			if (type==fieldKind
				&& index==fieldIndex) {
				// The field's mode decides the column: 2 gives value_numeric as an int string (3
				// becomes "3"), 1 gives lookup_value_text resolved through LookupStore, and
				// anything else gives value_text.
				if (field.mode==2) {
					value = "" + item.getInt(item.getColumnIndex("value_numeric"));
				} else if (field.mode==1) {
					value = LookupStore.lookupText(context, 
						item.getLong(item.getColumnIndex("lookup_value_text")));
				} else {
					value = item.getString(item.getColumnIndex("value_text"));
				}
				break;
			}
			moreItems = item.moveToNext();
		}
		item.close();
		return value;
	}
	/**
	 * Shows one field value in a dialog titled with the item. An empty or missing value is
	 * replaced by the "no field" text naming the field.
	 */
	public static void showFieldValue(Context context, long itemId
		, int fieldKind
		, int fieldIndex
		, String itemTitle) {
		String value = null;
		value = getFieldValue(context, itemId, fieldKind, fieldIndex);
		if (value==null || value.length()==0) {
			ItemState field = AppSettings.getColumn(fieldKind);
			value = ResourceText.getString(context,
				StringResourceIds.txt_no_field)
					.replace("{field}", field.label);
		}
		UiHelper.showAlertDialog(context,
			itemTitle,
			value.trim() + "\n ",
			0, 
			ResourceText.getString(context,
				StringResourceIds.ok),
			null, 
			null, 
			null);
	}
	/**
	 * Looks an item up online and saves the result into the item at itemBase. With preserveAll,
	 * the item's existing first values decide which fields the lookup must not overwrite
	 * (checkFields) and which must match exactly (exactFields). An error while reading the item is
	 * logged and rethrown. A failure during the lookup or the save returns false.
	 */
	public static boolean saveItemFromUri(final Context context
		, final ImageLoader imageLoader
		, String selection
		, String barcode
		, Uri itemBase
		, boolean preserveAll
		, ActionRequest action
		, boolean getDescription
		, long itemId
		, boolean lookupAll
		, ActivityCallback callback
		) throws Exception {
		// fields already set on the item that the lookup must not overwrite
		ArrayList<Integer> checkFields = new ArrayList<Integer>();
		// seenFields keeps only the first index-1 row of each field type, so a type repeated in
		// the cursor is judged once.
		ArrayList<Integer> seenFields = new ArrayList<Integer>();
		ArrayList<Integer> exactFields = new ArrayList<Integer>();
		
		ContentResolver resolver = context.getContentResolver();
		String itemCode = "";
		
		if (preserveAll) {
			Cursor info = null;
			try {
		    	info = resolver.query(
			        itemBase, 
			        null,
			        null,
			        null,
			        null);
				int fieldColumn = info.getColumnIndex("column_id");
		    	int indexColumn = info.getColumnIndex("column_index");
				int numberColumn = info.getColumnIndex("value_numeric"); 
				int textColumn = info.getColumnIndex("value_text");
		    	int lookupTextColumn = info.getColumnIndex("lookup_value_text");
				boolean moreItems = info.moveToFirst();
				while (moreItems) {
					int type = info.getInt(fieldColumn);
					if (info.getInt(indexColumn)==1 && !seenFields.contains(type)) {
						seenFields.add(type);
						ItemState field = AppSettings.getColumn(type);
						String textString = info.getString(textColumn);
						String numberString = info.getString(numberColumn);
						String lookupTextString = info.getString(lookupTextColumn);
						boolean hasText = (lookupTextString!=null 
							&& lookupTextString.length()>0)
							|| (textString!=null 
							&& textString.length()>0);
						boolean include;
						// A field with no text and a numeric value that is empty or "0" counts as
						// blank, so the lookup may fill it.
						if (!hasText
							&& (numberString==null
							|| numberString.length()==0
							|| numberString.equalsIgnoreCase("0"))) {
							include = false;
						} else {
							// Numeric fields match exactly only when they also carry text. Field
							// 11 never matches exactly.
							if (field.hasNumericValue()) {
								if (hasText) {
									exactFields.add(type);
								}
							} else if (type!=11) {
								// Field 2 is searched exactly only if it holds characters other
								// than digits, x, X or '.'. For "0-19-852663-6" the hyphens
								// remain, so it is exact.
								if (type==2 && textString!=null) {
									// search again only for values with invalid characters
									if (textString.replaceAll("[0-9xX.]", "").trim().length()>0) {
										exactFields.add(type);
									}
								} else {
									exactFields.add(type);
								}
							}
							// Field 4's text is kept aside as itemCode and not preserved;
							// saveItemFromCursor compares lookup results against it.
							if (type==4) {
								itemCode = textString;
								include = false;
							} else {
								include = true;
							}
							// A field-2 value that is a valid ISBN, or holds only digits, x, X,
							// '.' and '-', is not preserved, so the lookup may replace it.
							// "0-19-852663-6" is therefore replaced, while "Vol 3" is kept.
							if (type==2 && textString!=null) {
								if (BookCodes.isValidIsbn(textString)) {
									include = false;
								}
								if (textString.replaceAll("[0-9xX.\\-]", "").trim().length()==0) {
									include = false;
								}
							}
							// A field-13 value equal to the default format, ignoring case, is
							// treated as unset and may be overwritten.
							if (type==13 && lookupTextString!=null 
								&& lookupTextString.equalsIgnoreCase(AppSettings.defaultFormat)) {
								// leave blank if not specified
								include = false;
							}
						}
						if (include) {
							checkFields.add(type);
						}
					}
					moreItems = info.moveToNext();
				}
			} catch (Exception e) {
				AppLog.error("DEBUG", e.toString());
				throw e;
			} finally {
				if (info!=null && !info.isClosed()) {
					info.close();
				}
			}
		}
		// The barcode also becomes title text only when alwaysTitleSearch is on.
		String titleText = (barcode!=null && AppSettings.alwaysTitleSearch ? barcode : "");
		MatrixCursor result = null;
		try {
			SearchCriteria criteria = new SearchCriteria(selection,
				titleText, false,
				action,
				getDescription, exactFields, lookupAll);
			// The callback is passed through the criteria's sortOrder member.
			criteria.sortOrder = callback;
			result = BookInfoLookup.lookupCursor(criteria);
			AppLog.verbose("Add/Update Item", "saving " + itemId);
			return saveItemFromCursor(context, imageLoader, result, itemBase, itemCode, checkFields, itemId);
		} catch (Exception lookupFailed) {
			return false;
		} finally {
			// don't forget to close the cursor now
			BookInfoLookup.closeCursor(result);
		}
	}
	/**
	 * Merges a lookup result cursor into the item and returns true only when something was
	 * written. Rows are (column_id, column_index, value_text). The first pass finds the lowest
	 * positive index per field. The second builds ContentValues, skipping fieldsToSkip, merging
	 * codes slot by slot and remembering the first image code. Only then does it insert or update
	 * and queue the image.
	 */
	public static boolean saveItemFromCursor(
		Context context
		, ImageLoader imageLoader
		, Cursor result
		, Uri itemBase
		, String itemCode
		, final ArrayList<Integer> fieldsToSkip
		, long itemId
		) {
		ContentValues vals = new ContentValues();
		// A null cursor saves nothing and gives false.
		if (result==null) return false;
		// add info in the cursor to the current item
        int[] indices = new int[3];
        indices[0] = result.getColumnIndex("column_id");
        indices[1] = result.getColumnIndex("column_index");
        indices[2] = result.getColumnIndex("value_text");
        boolean moreResults;
        int index = 0;
        // lowest index found for each field
        HashMap<Integer,Integer> offsets = new HashMap<Integer,Integer>();
        moreResults = result.moveToFirst();
        while (moreResults) {
        	int fieldType = result.getInt(indices[0]);
			index = result.getInt(indices[1]);
			// Index 0 is left out of the minimum, so only positive indices set a field's offset.
			if (index>0) {
				if (offsets.containsKey(fieldType)) {
					if (index<offsets.get(fieldType)) {
						offsets.put(fieldType, index);
					}
				} else {
					offsets.put(fieldType, index);
				}
			}
    		moreResults = result.moveToNext();
        }
        
        int textIndex = indices[2];
        String resultText = "";
        HashMap<Integer,String> codes = new HashMap<Integer,String>();
        ItemState codeField = AppSettings.getColumn(11);
        // retrieve existing codes
        for (int i=1; i<=codeField.scale; i++) {
        	codes.put(i, getFieldValue(context, itemId, 11, i));
        }
        String columnAlias = null;
        String imageCode = "";
        moreResults = result.moveToFirst();
        if (moreResults) {
        while (moreResults) {
        	int fieldType = result.getInt(indices[0]);
        	index = result.getInt(indices[1]);
        	resultText = result.getString(textIndex);
        	if (offsets.containsKey(fieldType)) {
				// Indices are rebased so each field's lowest result index becomes 1: a field
				// returned at indices 3 and 4 is written as 1 and 2.
				index = index - offsets.get(fieldType) + 1;
			}
        	// Code fields (type 11) are never written directly here; each slot keeps whichever of
        	// the looked-up and existing codes BookCodes.chooseBetterCode prefers, and only
        	// changed slots are written after the loop.
        	if (fieldType==11) {
        		String oldCode = (codes.containsKey(index) ? codes.get(index) : "");
    			AppLog.verbose("LOOKUP", "check code = " + resultText + " (" + oldCode + ")");
        		String chosen = BookCodes.chooseBetterCode(resultText, oldCode);
            	codes.put(index, chosen);
    			AppLog.verbose("LOOKUP", "selected code = " + chosen);
        	} else
            if (fieldsToSkip==null 
				|| !fieldsToSkip.contains(fieldType)) {
	    		ItemState field = AppSettings.getColumn(fieldType);
	    		// When the field's power equals its type id, the numeric column alias is used;
	    		// otherwise the text alias.
	    		if (fieldType==field.getPower()) {
	    			columnAlias = ShelfSql.numberedNumResultAlias(fieldType, index);
	    		} else {
	    			columnAlias = ShelfSql.numberedResultAlias(fieldType, index);
	    		}
	    		// With a known itemCode, a field-4 result is dropped when it sorts at or after
	    		// itemCode ignoring case, or is shorter. For itemCode "B12", "A123" is kept and
	    		// "C1" is dropped. An empty itemCode keeps every result.
	    		if (fieldType==4
	    			&& itemCode!=null) {
					if (itemCode.length()>0
						&& resultText.compareToIgnoreCase(itemCode)>=0
					) {
						columnAlias = null;
					}
					if (itemCode.length()>0
						&& resultText.length()<itemCode.length()
					) {
						columnAlias = null;
					}
	    		}
	    		// The first kind-4 result whose fixed text is not empty becomes the image code;
	    		// later ones are ignored.
	    		if (field.kind==4 && imageCode.length()==0) {
    				String tempCode = WebClient.fixQuerySeparator(resultText);
    				if (tempCode!=null && tempCode.length()>0) {
    					imageCode = tempCode;
    				}
	    		}
	    		// The first value written for an alias wins, so a duplicate row for the same field
	    		// and index cannot overwrite it.
	    		if (columnAlias!=null && !vals.containsKey(columnAlias)) {
	            	vals.put(columnAlias, resultText);
	    		}
            }
	    	moreResults = result.moveToNext();
        }
        result.close();
        }
    	// A code is written only when it is not empty and differs, ignoring case, from the stored
    	// one. An unchanged code is not rewritten.
    	for (int i=1; i<=codeField.scale; i++) {
    		String newCode = codes.get(i);
    		if (newCode!=null && newCode.length()>0) {
    			String currentCode = getFieldValue(context, itemId, 11, i);
    			if (!newCode.equalsIgnoreCase(currentCode)) {
	    			AppLog.verbose("LOOKUP", "set code = " + newCode + " (" + currentCode + ")");
	            	columnAlias = ShelfSql.numberedResultAlias(11, i);
			    	if (columnAlias!=null && !vals.containsKey(columnAlias)) {
			        	vals.put(columnAlias, newCode);
		    		}
    			}
    		}
    	}
        	
		ContentResolver iResolver = context.getContentResolver();
	    if (vals.size()>0) {
			// An itemId of 0 or less inserts a new item. If the new id cannot be parsed from the
			// returned URI, the image code is cleared so no image is queued for the item.
			if (itemId<=0) {
				Uri iUri = iResolver.insert(itemBase, vals);
				String newImageCode = "";
				try {
					itemId = ContentUris.parseId(iUri);
					newImageCode = imageCode;
				} catch (Exception e) {
				AppLog.verbose("Add New Item", "failed to get new id");
				}
				imageCode = newImageCode;
			} else {
				// An existing item is updated through itemBase itself, so the caller's URI must
				// already point at that item.
				iResolver.update(itemBase, vals, null, null);
			}
	    	AppLog.verbose("Add/Update Item", "saved " + itemId);
			
			try {
				// A failure to queue the image is only logged; the save still returns true.
				if (imageCode.length()>0 && imageLoader!=null) {
					imageLoader.requestImage(iResolver, null, imageCode, true, false, itemId);
				}
			} catch (Exception e) {
				AppLog.verbose("Add/Update Item", "queue image failed: " + e.toString());
			}
	    	return true;
			} else {
				return false;
			}
		}
}
