/*
 * Maps each name to a fixed int. Names are in alphabetical order and values rise strictly from top
 * to bottom, so no two names here share a value. Each field is a static final int with a constant
 * initializer, so Java inlines the value into every class that reads it. A changed number here
 * reaches callers only after they are recompiled too.
 */
package app.bluetooth;

public final class StringIds {
    public static final int app_description = 2131755067;
    /**
     * Holds the same value as MessageIds.app_name, so the two names are interchangeable wherever
     * the int is compared or passed.
     */
    public static final int app_name = 2131755068;
    public static final int cancel = 2131755185;
    public static final int common_google_play_services_unknown_issue = 2131755205;
    public static final int dlg_dialogs_reset = 2131755327;
    public static final int dlg_edit_select_image_info = 2131755330;
    public static final int dlg_export_select_file = 2131755354;
    public static final int dlg_export_select_file_msg = 2131755355;
    public static final int dlg_import_select_file_info = 2131755395;
    public static final int dlg_import_select_images_folder = 2131755397;
    public static final int dlg_prompt_not_ask = 2131755503;
    /**
     * The dlg_saf_hint_* and dlg_saf_hints_* names differ only by the plural s and have distinct
     * consecutive values, so picking the wrong one still compiles and goes unnoticed.
     */
    public static final int dlg_saf_hint_backups = 2131755520;
    public static final int dlg_saf_hint_internal = 2131755521;
    public static final int dlg_saf_hint_sd = 2131755522;
    public static final int dlg_saf_hints_file = 2131755523;
    public static final int dlg_saf_hints_folder = 2131755524;
    public static final int dlg_saf_hints_internal = 2131755525;
    public static final int dlg_saf_hints_sd = 2131755526;
    public static final int dlg_theme_changed = 2131755559;
    public static final int dlg_theme_title = 2131755560;
    public static final int error_async = 2131755582;
    public static final int error_clip = 2131755583;
    /**
     * The four error_con_* values are consecutive. A new entry placed by hand among them with a
     * value outside that run would break the rising order kept through the file.
     */
    public static final int error_con_broken_connection = 2131755584;
    public static final int error_con_no_connect = 2131755585;
    public static final int error_con_no_response = 2131755586;
    public static final int error_con_no_scan = 2131755587;
    public static final int error_storage = 2131755618;
    /**
     * nameof_item and nameof_items, like txt_found_device and txt_found_devices further down,
     * differ only by a trailing s and carry adjacent values.
     */
    public static final int nameof_item = 2131755988;
    public static final int nameof_items = 2131755989;
    /**
     * nameof_shelf_full and nameof_shelfs_full are two values apart rather than adjacent, unlike
     * the other pairs that differ by a trailing s.
     */
    public static final int nameof_shelf_full = 2131756002;
    public static final int nameof_shelfs_full = 2131756004;
    public static final int no = 2131756012;
    public static final int no_storage_access = 2131756014;
    public static final int ok = 2131756019;
    public static final int pref_action_enable_saf_info = 2131756052;
    public static final int pref_action_enable_saf_title = 2131756053;
    public static final int pref_reset_dialogs = 2131756319;
    public static final int pref_reset_dialogs_info = 2131756320;
    public static final int saf_title_backups = 2131756419;
    public static final int saf_title_internal = 2131756420;
    public static final int saf_title_sd = 2131756421;
    public static final int save = 2131756422;
    public static final int status_bar_notification_info_overflow = 2131756430;
    public static final int storage_access_failed = 2131756431;
    public static final int storage_access_granted = 2131756432;
    public static final int textcolorpicker_back = 2131756437;
    public static final int textcolorpicker_fore = 2131756438;
    public static final int textcolorpicker_reset = 2131756439;
    public static final int textcolorpicker_text = 2131756440;
    public static final int txt_check_connection = 2131756446;
    /**
     * The entries from txt_connected to txt_connection_to form a run of six consecutive values.
     */
    public static final int txt_connected = 2131756452;
    public static final int txt_connecting = 2131756453;
    public static final int txt_connection_checked = 2131756454;
    public static final int txt_connection_confirmed = 2131756455;
    public static final int txt_connection_released = 2131756456;
    public static final int txt_connection_to = 2131756457;
    public static final int txt_disconnect_request = 2131756460;
    public static final int txt_disconnected = 2131756461;
    public static final int txt_echo_not_sent = 2131756463;
    public static final int txt_found_device = 2131756469;
    public static final int txt_found_devices = 2131756470;
    public static final int txt_none = 2131756488;
    public static final int txt_ready_to_connect = 2131756494;
    public static final int txt_response_timed_out = 2131756495;
    public static final int txt_scanning_for_devices_on = 2131756496;
    public static final int txt_stop_request = 2131756499;
    public static final int txt_waiting_for_connection = 2131756503;
    public static final int txt_waiting_for_method = 2131756504;
    public static final int yes = 2131756510;
}
