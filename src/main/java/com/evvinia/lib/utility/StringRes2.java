/*
 * Mirrors entries from R.string as public static final int constants of the same names, read once
 * at class initialization. Callers use StringRes2 in place of R.string. Each constant must match
 * an existing R.string field, or the class will not compile. The list is otherwise alphabetical,
 * with a break before storage_access_ and the entries after it.
 */
package com.evvinia.lib.utility;

public final class StringRes2 {

    public static final int app_description = R.string.app_description;
    public static final int app_name = R.string.app_name;
    public static final int cancel = R.string.cancel;
    public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
    /**
     * The dlg_ entries, including the saf_hint_ and saf_hints_ variants, share the dlg_ prefix;
     * the backups, internal and sd suffixes match the saf_ drawables and layouts.
     */
    public static final int dlg_dialogs_reset = R.string.dlg_dialogs_reset;
    public static final int dlg_edit_select_image_info = R.string.dlg_edit_select_image_info;
    public static final int dlg_export_select_file = R.string.dlg_export_select_file;
    public static final int dlg_export_select_file_msg = R.string.dlg_export_select_file_msg;
    public static final int dlg_import_select_file_info = R.string.dlg_import_select_file_info;
    public static final int dlg_import_select_images_folder = R.string.dlg_import_select_images_folder;
    public static final int dlg_prompt_not_ask = R.string.dlg_prompt_not_ask;
    public static final int dlg_saf_hint_backups = R.string.dlg_saf_hint_backups;
    public static final int dlg_saf_hint_internal = R.string.dlg_saf_hint_internal;
    public static final int dlg_saf_hint_sd = R.string.dlg_saf_hint_sd;
    public static final int dlg_saf_hints_file = R.string.dlg_saf_hints_file;
    public static final int dlg_saf_hints_folder = R.string.dlg_saf_hints_folder;
    public static final int dlg_saf_hints_internal = R.string.dlg_saf_hints_internal;
    public static final int dlg_saf_hints_sd = R.string.dlg_saf_hints_sd;
    public static final int dlg_theme_changed = R.string.dlg_theme_changed;
    public static final int dlg_theme_title = R.string.dlg_theme_title;
    public static final int error_async = R.string.error_async;
    public static final int error_clip = R.string.error_clip;
    public static final int error_storage = R.string.error_storage;
    /**
     * Singular and plural forms come as separate entries, such as nameof_item and nameof_items, so
     * both must exist in R.string.
     */
    public static final int nameof_item = R.string.nameof_item;
    public static final int nameof_items = R.string.nameof_items;
    public static final int nameof_shelf_full = R.string.nameof_shelf_full;
    public static final int nameof_shelfs_full = R.string.nameof_shelfs_full;
    public static final int no = R.string.no;
    public static final int no_storage_access = R.string.no_storage_access;
    public static final int ok = R.string.ok;
    /**
     * The pref_ entries come in pairs of a main string and an _info or _title companion.
     */
    public static final int pref_action_enable_saf_info = R.string.pref_action_enable_saf_info;
    public static final int pref_action_enable_saf_title = R.string.pref_action_enable_saf_title;
    public static final int pref_reset_dialogs = R.string.pref_reset_dialogs;
    public static final int pref_reset_dialogs_info = R.string.pref_reset_dialogs_info;
    public static final int saf_title_backups = R.string.saf_title_backups;
    public static final int saf_title_internal = R.string.saf_title_internal;
    public static final int saf_title_sd = R.string.saf_title_sd;
    public static final int save = R.string.save;
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

    public static final int storage_access_failed = R.string.storage_access_failed;
    public static final int storage_access_granted = R.string.storage_access_granted;
    /**
     * The textcolorpicker_ strings share their prefix with the textcolorpicker layout and ids in
     * LayoutRes2 and IdRes2.
     */
    public static final int textcolorpicker_back = R.string.textcolorpicker_back;
    public static final int textcolorpicker_fore = R.string.textcolorpicker_fore;
    public static final int textcolorpicker_reset = R.string.textcolorpicker_reset;
    public static final int textcolorpicker_text = R.string.textcolorpicker_text;
    public static final int txt_none = R.string.txt_none;
    public static final int yes = R.string.yes;

}
