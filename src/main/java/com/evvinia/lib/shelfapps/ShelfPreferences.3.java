package com.evvinia.lib.shelfapps;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evvinia.lib.utility.ImageFiles;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringIds;
import com.evvinia.lib.utility.UiUtils;

/**
 * Settings screen that builds each preference page's titles and summaries and handles clicks and
 * changes on preferences. Each page is picked by a PrefScreens constant, and the matching block in
 * addPreferences fills in its text.
 */
public class ShelfPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    protected ShelfPreferences activity = this;

    /**
     * Stores a column's minimum count in three places, in this order: the saved preference, the
     * in-memory AppSettings value, and the on-screen preference. The screen is refreshed last so
     * it reads the values just saved.
     */
    private void saveColumnMinCount(int columnID, int minCount) {
        // Column ids start at 1 and a negative count is not allowed. A call with bad input does
        // nothing and shows no message.
        if (columnID > 0 && minCount >= 0) {
            // Each column has its own key; column 3 uses "pref_column_mincount_3".
            final String key = "pref_column_mincount_" + columnID;

            savePrefInt(key, minCount);
            AppSettings.setColumnMinCount(columnID, minCount);

            SharedPreferences prefs = AppSettings.getPreferences(this);
            updateColumnPreference(prefs, columnID);
        }
    }

    /**
     * Static so code outside this activity can record the login state with any Context.
     */
    public static void saveLoginState(Context context, int state) {
        SharedPreferences prefs = AppSettings.getPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("pref_login_state", state);
        // commit() writes to storage before it returns. The in-memory AppSettings.loginState is
        // set only after that, so it never runs ahead of the stored value.
        ed.commit();
        AppSettings.loginState = state;
    }

    /**
     * Deletes every stored value of one field (column) and reports the result in a toast and the
     * log. Ids of 0 or below are ignored.
     */
    private void clearField(int ix) {
        if (ix <= 0)
            return;
        try {
            // The label is read before the delete so it can go in the messages. An id with no
            // column fails here and ends in the catch branch.
            String label = AppSettings.getColumn(ix).name;
            // The field id is added to the end of the value URI, so the delete covers only that
            // field.
            Uri valueUri = ContentUris.withAppendedId(
                    ShelfContentProvider.valueUri, ix);
            ContentResolver resolver = this.getContentResolver();
            resolver.delete(valueUri, null, null);
            // field 5 holds the images
            if (ix == 5 && !AppSettings.alwaysKeepImages)
                ImageFiles.deleteImages();
            // Called after the delete so it can act on the rows just removed.
            AppSettings.vacuumIfNeeded(null, this, true, true);
            UiUtils.showToast2(this, StringIds.getString(this, R.string.dlg_pref_clear_field_done) + " " + label);
            Logger.info("PREF", "Cleared Field #" + ix + " " + label);
        } catch (Exception ex) {
            UiUtils.showToast2(this, StringIds.getString(this, R.string.dlg_pref_clear_field_failed) + " " + ex.getMessage());
            Logger.error("PREF", "Clear Field failed: " + ex.getMessage());
        }
    }

    // Add Preferences
    private void addPreferences(int prefs) {
        // Each block names a preference by its type and key, then gives its title and summary
        // string ids. A summary id of 0 means the summary is not set. The blocks compare one
        // value, so only one block runs for each call. An unknown screen value changes nothing.
        if (prefs == PrefScreens.preferences) {
            // A null key means the root screen of the page.
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_title, 0);

            setPreferenceTitle("Preference", "pref_menu_user", R.string.pref_scr_user_title,
                    R.string.pref_scr_user_info);
            setPreferenceTitle("Preference", "pref_menu_ui", R.string.pref_cat_ui, R.string.pref_cat_ui_info);
            setPreferenceTitle("Preference", "pref_menu_fields", R.string.pref_cat_fields,
                    R.string.pref_cat_fields_info);
            setPreferenceTitle("Preference", "pref_menu_scanning", R.string.pref_cat_scanning,
                    R.string.pref_cat_scanning_info);
            setPreferenceTitle("Preference", "pref_menu_misc", R.string.pref_cat_misc, R.string.pref_cat_misc_info);
            setPreferenceTitle("Preference", "pref_menu_lang", R.string.pref_cat_lang, R.string.pref_cat_lang_info);
            setPreferenceTitle("Preference", "pref_menu_iap", R.string.pref_cat_store_iap,
                    R.string.pref_cat_iap_info);
            setPreferenceTitle("Preference", "pref_scr_backup_restore",
                    R.string.pref_scr_backup_restore_title, R.string.pref_scr_backup_restore_info);
            setPreferenceTitle("Preference", "pref_scr_maintenance", R.string.pref_scr_maintenance_title,
                    R.string.pref_scr_maintenance_info);

        }

        // This page shares the fields edit title and message with the "pref_scr_fields" entry on
        // the fields page.
        if (prefs == PrefScreens.preferences_advfields) {
            setPreferenceTitle("PreferenceScreen", "pref_cat_advfields", R.string.pref_cat_fields_edit,
                    R.string.pref_cat_fields_edit_msg);
            setPreferenceTitle("PreferenceCategory", "pref_cat_field_buttons", R.string.pref_cat_fields_buttons_title, 0);
            setPreferenceTitle("Preference", "pref_action_recover_field",
                    R.string.pref_action_recover_field_title, R.string.pref_action_recover_field_info);
            setPreferenceTitle("Preference", "pref_action_filter_field",
                    R.string.pref_action_filter_field_title, 0);
        }

        if (prefs == PrefScreens.preferences_backup) {
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_scr_backup_restore_title,
                    R.string.pref_scr_backup_restore_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_cloud", R.string.pref_cat_cloud, 0);
            setPreferenceTitle("SwitchPreference", "pref_cloud_sync_enabled",
                    R.string.pref_cloud_sync_enabled_title, R.string.pref_cloud_sync_enabled_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_backup", R.string.pref_cat_backup, 0);
            setPreferenceTitle("Preference", "pref_action_backup", R.string.pref_action_backup_title,
                    R.string.pref_action_backup_info);
            setPreferenceTitle("Preference", "pref_action_backup_settings",
                    R.string.pref_action_backup_settings_title, R.string.pref_action_backup_settings_info);
            setPreferenceTitle("Preference", "pref_action_backup_db", R.string.pref_action_backup_db_title,
                    R.string.pref_action_backup_db_info);
            setPreferenceTitle("Preference", "pref_action_backup_images",
                    R.string.pref_action_backup_images_title, R.string.pref_action_backup_images_info);
            // txt_dots is shown until a backup path is known.
            setPreferenceTitle("Preference", "pref_alt_backup_path", R.string.pref_alt_backup_path,
                    R.string.txt_dots);

            setPreferenceTitle("PreferenceCategory", "pref_cat_restore", R.string.pref_cat_restore, 0);
            setPreferenceTitle("Preference", "pref_action_restore", R.string.pref_action_restore_title,
                    R.string.pref_action_restore_info);
            setPreferenceTitle("Preference", "pref_action_restore_settings",
                    R.string.pref_action_restore_settings_title, R.string.pref_action_restore_settings_info);
            setPreferenceTitle("Preference", "pref_action_restore_db", R.string.pref_action_restore_db_title,
                    R.string.pref_action_restore_db_info);
            setPreferenceTitle("Preference", "pref_action_restore_images",
                    R.string.pref_action_restore_images_title, R.string.pref_action_restore_images_info);
            setPreferenceTitle("SwitchPreference", "pref_fast_restore", R.string.pref_fast_restore,
                    R.string.pref_fast_restore_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_auto_backup",
                    R.string.pref_cat_auto_backup, 0);
            setPreferenceTitle("Preference", "pref_backup_interval", R.string.pref_backup_interval_title, 0);
            setPreferenceTitle("Preference", "pref_backup_keep_history",
                    R.string.pref_backup_history_title, 0);
            setPreferenceTitle("SwitchPreference", "pref_backup_notification",
                    R.string.pref_backup_notification_title, R.string.pref_backup_notification_info);
        }

        if (prefs == PrefScreens.preferences_fields) {
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_cat_fields, 0);

            setPreferenceTitle("PreferenceCategory", "pref_cat_fields", R.string.pref_cat_fields, 0);
            setPreferenceTitle("Preference", "pref_scr_fields", R.string.pref_cat_fields_edit,
                    R.string.pref_cat_fields_edit_msg);
            setPreferenceTitle("Preference", "pref_action_clean_lookups",
                    R.string.pref_clean_lookups_title, R.string.pref_clean_lookups_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_text", R.string.pref_cat_text, 0);
            setPreferenceTitle("SwitchPreference", "pref_clean_caps", R.string.pref_clean_caps,
                    R.string.pref_clean_caps_info);
            setPreferenceTitle("SwitchPreference", "pref_clean_upper", R.string.pref_clean_upper,
                    R.string.pref_clean_upper_info);
            setPreferenceTitle("SwitchPreference", "pref_clean_remove_words",
                    R.string.pref_clean_remove_words, R.string.pref_clean_remove_words_info);
            setPreferenceTitle("SwitchPreference", "pref_clean_caps_series",
                    R.string.pref_clean_caps_series, R.string.pref_clean_caps_series_info);
            setPreferenceTitle("EditTextPreference", "pref_series_reduce_list",
                    R.string.pref_series_reduce_list, 0);
            setPreferenceTitle("SwitchPreference", "pref_reverse_contributors",
                    R.string.pref_reverse_contributors, R.string.pref_reverse_contributors_info);
            setPreferenceTitle("SwitchPreference", "pref_clean_end_text",
                    R.string.pref_clean_end_text, R.string.pref_clean_end_text_info);
            setPreferenceTitle("Preference", "pref_action_clean_text", R.string.pref_action_clean_text_title,
                    R.string.pref_action_clean_text_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_defaults", R.string.pref_cat_defaults, 0);
            setPreferenceTitle("SwitchPreference", "pref_set_owned", R.string.pref_set_owned,
                    R.string.pref_set_owned_info);
            setPreferenceTitle("SwitchPreference", "pref_set_viewed", R.string.pref_set_viewed,
                    R.string.pref_set_viewed_info);
            setPreferenceTitle("SwitchPreference", "pref_set_wanted", R.string.pref_set_wanted,
                    R.string.pref_set_wanted_info);
            setPreferenceTitle("SwitchPreference", "pref_update_viewed_date",
                    R.string.pref_update_viewed_date, R.string.pref_update_viewed_date_info);
            setPreferenceTitle("Preference", "pref_default_format", R.string.pref_default_format, 0);
        }

        if (prefs == PrefScreens.preferences_iap) {
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_cat_store_iap, 0);
            setPreferenceTitle("Preference", "pref_action_sync_central",
                    R.string.pref_action_sync_central_title, R.string.pref_action_sync_central_info);
            setPreferenceTitle("Preference", "pref_email_dev", R.string.pref_email_dev,
                    R.string.pref_email_dev_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_store_iap", R.string.pref_cat_store_iap,
                    0);
            setPreferenceTitle("PreferenceCategory", "pref_cat_store_history",
                    R.string.pref_cat_store_history, 0);
        }

        if (prefs == PrefScreens.preferences_lang) {
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_cat_lang, 0);
            setPreferenceTitle("PreferenceCategory", "pref_cat_lang", R.string.pref_cat_lang, 0);
            setPreferenceTitle("Preference", "pref_language", R.string.pref_language, 0);
            setPreferenceTitle("Preference", "pref_action_sync_lang",
                    R.string.pref_action_sync_lang_title, R.string.pref_action_sync_lang_info);
            setPreferenceTitle("Preference", "pref_action_trans_lang",
                    R.string.pref_action_trans_lang_title, R.string.pref_action_trans_lang_info);
            setPreferenceTitle("PreferenceCategory", "pref_cat_lang_packs",
                    R.string.pref_cat_lang_packs, 0);
        }

        if (prefs == PrefScreens.preferences_misc) {
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_cat_misc, 0);
            setPreferenceTitle("PreferenceCategory", "pref_cat_general", R.string.pref_cat_general, 0);
            // The same key, "pref_email_dev", is also set up on the in-app purchase page.
            setPreferenceTitle("Preference", "pref_email_dev", R.string.pref_email_dev,
                    R.string.pref_email_dev_info);
            setPreferenceTitle("Preference", "pref_download", R.string.pref_download_title,
                    R.string.pref_download_info);
            setPreferenceTitle("Preference", "pref_advanced_key", R.string.pref_advanced_key, 0);
            setPreferenceTitle("Preference", "pref_reset_dialogs",
                    R.string.pref_reset_dialogs, R.string.pref_reset_dialogs_info);
            setPreferenceTitle("SwitchPreference", "pref_log_to_file",
                    R.string.pref_log_to_file, R.string.pref_log_to_file_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_storage",
                    R.string.pref_cat_storage, 0);
            setPreferenceTitle("Preference", "pref_action_enable_sd", R.string.pref_action_enable_sd_title,
                    R.string.pref_action_enable_sd_info);
            setPreferenceTitle("SwitchPreference", "pref_enable_saf", R.string.pref_action_enable_saf_title,
                    R.string.pref_action_enable_saf_info);
            setPreferenceTitle("Preference", "pref_alt_sdcard_path", R.string.pref_alt_sdcard_path,
                    R.string.txt_dots);
            setPreferenceTitle("Preference", "pref_alt_sdcard_folder", R.string.pref_alt_sdcard_folder,
                    R.string.txt_dots);

            setPreferenceTitle("PreferenceCategory", "pref_cat_sync", R.string.pref_cat_sync, 0);
            setPreferenceTitle("SwitchPreference", "pref_connect_wifi_only",
                    R.string.pref_connect_wifi_only_title, R.string.pref_connect_wifi_only_info);
            setPreferenceTitle("SwitchPreference", "pref_sync_timeout",
                    R.string.pref_sync_timeout_title, R.string.pref_sync_timeout_info);
            setPreferenceTitle("SwitchPreference", "pref_bluetooth_discover",
                    R.string.pref_bluetooth_discover_title, R.string.pref_bluetooth_discover_info);
            setPreferenceTitle("SwitchPreference", "pref_connect_all_apps",
                    R.string.pref_connect_all_apps_title, R.string.pref_connect_all_apps_info);
        }

        if (prefs == PrefScreens.preferences_reset) {
            setPreferenceTitle("PreferenceScreen", "pref_scr_maintenance",
                    R.string.pref_scr_maintenance_title, 0);
            setPreferenceTitle("PreferenceCategory", "pref_cat_images", R.string.pref_cat_images, 0);
            setPreferenceTitle("Preference", "pref_images_location", R.string.pref_images_location_title,
                    0);
            setPreferenceTitle("SwitchPreference", "pref_always_keep_images",
                    R.string.pref_keep_deleted_images, R.string.pref_keep_deleted_images_info);
            setPreferenceTitle("SwitchPreference", "pref_show_images_in_gallery",
                    R.string.pref_show_images_in_gallery, R.string.pref_show_images_in_gallery_info);
            setPreferenceTitle("Preference", "pref_sync_media", R.string.pref_action_sync_media_title,
                    R.string.pref_action_sync_media_info);
            setPreferenceTitle("Preference", "pref_action_images_clean",
                    R.string.pref_images_clean_title, R.string.pref_images_clean_info);
            setPreferenceTitle("Preference", "pref_action_clean_unused",
                    R.string.pref_clean_unused_title, R.string.pref_clean_unused_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_maint", R.string.pref_cat_maint, 0);
            setPreferenceTitle("Preference", "pref_action_reset_data", R.string.pref_action_reset_data_title,
                    R.string.pref_action_reset_data_info);
            setPreferenceTitle("Preference", "pref_action_reset_settings",
                    R.string.pref_action_reset_settings_title, R.string.pref_action_reset_settings_info);
            setPreferenceTitle("Preference", "pref_action_images_clear",
                    R.string.pref_images_clear_title, R.string.pref_images_clear_info);
            setPreferenceTitle("Preference", "pref_action_recreate_data",
                    R.string.pref_action_recreate_data_title, R.string.pref_action_recreate_data_info);
        }

        if (prefs == PrefScreens.preferences_scanning) {
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_cat_scanning, 0);
            setPreferenceTitle("PreferenceCategory", "pref_cat_search", R.string.pref_cat_search, 0);
            setPreferenceTitle("SwitchPreference", "pref_large_images", R.string.pref_large_images,
                    R.string.pref_large_images_info);
            setPreferenceTitle("SwitchPreference", "pref_always_title_search",
                    R.string.pref_always_title_search, R.string.pref_always_title_search_info);
            setPreferenceTitle("SwitchPreference", "pref_long_search_delay",
                    R.string.pref_long_search_delay, R.string.pref_long_search_delay_info);
            setPreferenceTitle("Preference", "pref_locales_list", R.string.pref_action_set_locales_title,
                    R.string.pref_action_set_locales_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_connect", R.string.pref_cat_connect, 0);
            setPreferenceTitle("SwitchPreference", "pref_network_not_roaming",
                    R.string.pref_network_not_roaming_title, R.string.pref_network_not_roaming_info);
            setPreferenceTitle("Preference", "pref_network_action_search",
                    R.string.pref_network_action_search_title, 0);
            setPreferenceTitle("Preference", "pref_network_bulk_search",
                    R.string.pref_network_bulk_search_title, 0);
            setPreferenceTitle("Preference", "pref_network_background_search",
                    R.string.pref_network_background_search_title, 0);
            setPreferenceTitle("Preference", "pref_network_cloud_sync",
                    R.string.pref_network_cloud_sync_title, 0);

            setPreferenceTitle("PreferenceCategory", "pref_cat_scanning", R.string.pref_cat_scanning, 0);
            setPreferenceTitle("SwitchPreference", "pref_scan_to_clip", R.string.pref_scan_to_clip,
                    R.string.pref_scan_to_clip_info);
            setPreferenceTitle("Preference", "pref_scan_duplicates", R.string.pref_scan_duplicates, 0);
            setPreferenceTitle("SwitchPreference", "pref_force_isbn", R.string.pref_force_isbn,
                    R.string.pref_force_isbn_info);
            setPreferenceTitle("SwitchPreference", "pref_force_upc", R.string.pref_force_upc,
                    R.string.pref_force_upc_info);
            // Starts with a blank summary.
            setPreferenceTitle("ListPreference", "pref_two_part_codes", R.string.pref_two_part_codes,
                    R.string.txt_blank_string);
            setPreferenceTitle("SwitchPreference", "pref_type_upc_extra",
                    R.string.pref_type_upc_extra, R.string.pref_type_upc_extra_info);
            setPreferenceTitle("SwitchPreference", "pref_detect_scan_00",
                    R.string.pref_detect_scan_00, R.string.pref_detect_scan_00_info);
            setPreferenceTitle("Preference", "pref_scan_override", R.string.pref_scan_override, 0);

            setPreferenceTitle("Preference", "pref_autofocus_delay", R.string.pref_autofocus_delay, 0);
        }

        if (prefs == PrefScreens.preferences_ui) {

            setPreferenceTitle("PreferenceScreen", null, R.string.pref_cat_ui, 0);
            setPreferenceTitle("PreferenceCategory", "pref_cat_theme", R.string.pref_cat_theme, 0);
            setPreferenceTitle("Preference", "pref_main_theme", R.string.pref_theme_main_title, 0);
            setPreferenceTitle("SwitchPreference", "pref_keep_screen_on", R.string.pref_keep_screen_on,
                    R.string.pref_keep_screen_on_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_screens", R.string.pref_cat_screens,
                    0);
            setPreferenceTitle("SwitchPreference", "pref_action_bar",
                    R.string.pref_display_home_action_bar_title,
                    R.string.pref_display_home_action_bar_info);
            setPreferenceTitle("SwitchPreference", "pref_menu_text_only",
                    R.string.pref_display_menu_text_only_title,
                    R.string.pref_display_menu_text_only_info);
            setPreferenceTitle("Preference", "pref_date_format", R.string.pref_date_format, 0);
            setPreferenceTitle("SwitchPreference", "pref_tag_icons", R.string.pref_tag_icons,
                    R.string.pref_tag_icons_info);
            setPreferenceTitle("SwitchPreference", "pref_viewed_not_owned",
                    R.string.pref_viewed_not_owned, R.string.pref_viewed_not_owned_info);
            setPreferenceTitle("SwitchPreference", "pref_use_shelf_sort", R.string.pref_use_shelf_sort,
                    R.string.pref_use_shelf_sort_info);

            // Item Layout/Options
            setPreferenceTitle("Preference", "pref_field_layout_sort", R.string.pref_field_layout_sort,
                    R.string.pref_field_layout_sort_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_shelves", R.string.pref_cat_shelves,
                    0);

            setPreferenceTitle("SwitchPreference", "pref_display_items_indexer",
                    R.string.pref_display_items_indexer, R.string.pref_display_items_indexer_info);
            // The key ends in an underscore, so this entry is keyed by its prefix.
            setPreferenceTitle("Preference", "pref_field_layout_item_",
                    R.string.pref_field_layout_items, R.string.pref_field_layout_items_info);
            setPreferenceTitle("SwitchPreference", "pref_hide_unshelved",
                    R.string.pref_hide_unshelved, R.string.pref_hide_unshelved_info);
            setPreferenceTitle("SwitchPreference", "pref_show_list_images",
                    R.string.pref_show_list_images, R.string.pref_show_list_images_info);
            setPreferenceTitle("Preference", "pref_grid_size", R.string.pref_images_grid_size, 0);
            setPreferenceTitle("SwitchPreference", "pref_hide_shelf_totals",
                    R.string.pref_hide_shelf_totals, R.string.pref_hide_shelf_totals_info);
            setPreferenceTitle("SwitchPreference", "pref_exclude_wanted_total",
                    R.string.pref_exclude_wanted_total, R.string.pref_exclude_wanted_total_info);
            setPreferenceTitle("Preference", "pref_display_shelf_total",
                    R.string.pref_display_shelf_total, 0);
            setPreferenceTitle("Preference", "pref_display_total_field",
                    R.string.pref_display_total_field, 0);

            setPreferenceTitle("PreferenceCategory", "pref_cat_edit", R.string.pref_cat_edit, 0);
            setPreferenceTitle("SwitchPreference", "pref_compact_views",
                    R.string.pref_display_compact_views_title,
                    R.string.pref_display_compact_views_info);
            setPreferenceTitle("SwitchPreference", "pref_large_description_field",
                    R.string.pref_large_description_field, R.string.pref_large_description_field_info);
            setPreferenceTitle("SwitchPreference", "pref_expand_images",
                    R.string.pref_expand_images, R.string.pref_expand_images_info);
            // Starts with the "none" text as its summary.
            setPreferenceTitle("ListPreference", "pref_prefix_sequence",
                    R.string.pref_prefix_sequence, R.string.txt_none);
            setPreferenceTitle("Preference", "pref_field_order_update",
                    R.string.pref_edit_field_order_title, R.string.pref_edit_field_order_info);
            setPreferenceTitle("Preference", "pref_field_order_reset",
                    R.string.pref_edit_reset_order_title, R.string.pref_edit_reset_order_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_home", R.string.pref_cat_home, 0);
            setPreferenceTitle("SwitchPreference", "pref_display_quicklist_2",
                    R.string.pref_quicklist_2, R.string.pref_quicklist_2_info);
            setPreferenceTitle("SwitchPreference", "pref_display_quicklist_3",
                    R.string.pref_quicklist_3, R.string.pref_quicklist_3_info);

            // Shows the "no password" text as its starting summary.
            setPreferenceTitle("EditTextPreference", "pref_password", R.string.pref_password,
                    R.string.pref_password_none);
            setPreferenceTitle("ListPreference", "pref_autostart_screen",
                    R.string.pref_autostart_screen, R.string.txt_blank_string);

            setPreferenceTitle("PreferenceCategory", "pref_cat_interaction",
                    R.string.pref_cat_interaction, 0);
            setPreferenceTitle("SwitchPreference", "pref_all_number_inputs",
                    R.string.pref_all_number_inputs, R.string.pref_all_number_inputs_info);
            setPreferenceTitle("SwitchPreference", "pref_any_file_app",
                    R.string.pref_any_file_app, R.string.pref_any_file_app_info);
        }

        if (prefs == PrefScreens.preferences_user) {
            setPreferenceTitle("PreferenceScreen", null, R.string.pref_scr_user_title, 0);

            setPreferenceTitle("PreferenceCategory", "pref_cat_privacy", R.string.pref_cat_privacy,
                    0);
            setPreferenceTitle("Preference", "pref_gdpr_consent", R.string.dlg_gdpr_consent_title,
                    R.string.dlg_gdpr_consent_question);
            setPreferenceTitle("Preference", "pref_privacy_policy",
                    R.string.pref_privacy_policy_title, R.string.pref_privacy_policy_info);

            setPreferenceTitle("PreferenceCategory", "pref_cat_signin", R.string.pref_cat_user,
                    0);
            setPreferenceTitle("Preference", "pref_signin", R.string.pref_signin_title,
                    R.string.pref_signin_info);
            setPreferenceTitle("Preference", "pref_signout", R.string.pref_signout_title,
                    R.string.pref_signout_info);
            setPreferenceTitle("Preference", "pref_sign_method",
                    R.string.pref_sign_method_title, R.string.pref_sign_method_info);
            setPreferenceTitle("Preference", "pref_sign_reset", R.string.pref_sign_reset_title,
                    R.string.pref_sign_reset_info);
            setPreferenceTitle("Preference", "pref_sign_password",
                    R.string.pref_sign_password_title, R.string.pref_sign_password_info);
            setPreferenceTitle("Preference", "pref_sign_name", R.string.pref_sign_name_title,
                    R.string.pref_sign_name_info);
            setPreferenceTitle("Preference", "pref_sign_email", R.string.pref_sign_email_title,
                    R.string.pref_sign_email_info);
            setPreferenceTitle("Preference", "pref_sign_delete",
                    R.string.pref_sign_delete_title, R.string.pref_sign_delete_info);
        }
    }

    /**
     * Handles the chosen option. -1 calls moveToSdCard with an empty string. 0 shows the move
     * dialog. Any other value opens a chooser to pick a file.
     */
    private void pickImportFile(int selection) {
        if (selection == -1) {
            moveToSdCard("");
        } else if (selection == 0) {
            showMoveSdcardDialog();
        } else {
            try {
                // Request code used by startActivityForResult. The result handler must check for
                // this same number.
                int code = 10267;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (AppSettings.anyFileApp)
                    intent.setType("*/*");
                else
                    intent.setDataAndType(null, "file/*");

                // If no installed app can handle the intent, the move dialog is shown in place of
                // the chooser, so startActivityForResult is never called with an intent that would
                // fail.
                if (!UiUtils.canHandleIntent(this, intent))
                    showMoveSdcardDialog();
                else
                    startActivityForResult(
                            Intent.createChooser(intent, StringIds.getString(this, R.string.dlg_import_select_images_title)),
                            code);
            } catch (Exception ex) {
                UiUtils.showToast2(this, StringIds.getString(this, R.string.error_no_launch) + ": " + ex.getMessage());
            }
        }
    }

    private void updateSummary(Preference pref) {
        // A null preference is ignored.
        if (pref == null)
            return;
        removePreference2(pref, findParentGroup(pref));
    }
}
