/*
 * Holds 26 int constants named after array and font-certificate resources, numbered one apart in
 * declaration order from 2130903040 to 2130903065. Any name added or reordered must keep its value
 * in step with that sequence.
 */
package com.evvinia.lib.shelfapps;

public final class ResourceIds {
/**
 * The first value. Each following constant is exactly one greater, so array_autostart_screen is
 * 2130903041 and shelf_types_id, the 26th, is 2130903065.
 */
public final static int array_autofocus_delay = 2130903040;

public final static int array_autostart_screen = 2130903041;

public final static int array_autostart_screen_values = 2130903042;

public final static int array_backup_count = 2130903043;

public final static int array_backup_interval = 2130903044;

public final static int array_date_formats = 2130903045;

public final static int array_display_shelf_total = 2130903046;

public final static int array_grid_sizes = 2130903047;

public final static int array_icon_names = 2130903048;

public final static int array_locale_values = 2130903049;

public final static int array_locales = 2130903050;

public final static int array_network_action_search_info = 2130903051;

public final static int array_network_background_search = 2130903052;

public final static int array_network_background_search_info = 2130903053;

public final static int array_prefix_sequence = 2130903054;

public final static int array_scan_duplicates = 2130903055;

public final static int array_sign_method = 2130903056;

public final static int array_two_part_codes = 2130903057;

public final static int array_two_part_codes_values = 2130903058;

public final static int array_type_names = 2130903059;

public final static int array_type_names_by_id = 2130903060;

public final static int com_google_android_gms_fonts_certs = 2130903061;

public final static int com_google_android_gms_fonts_certs_dev = 2130903062;

public final static int com_google_android_gms_fonts_certs_prod = 2130903063;

public final static int shelf_types = 2130903064;

public final static int shelf_types_id = 2130903065;
}
