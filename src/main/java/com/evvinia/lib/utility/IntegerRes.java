/*
 * Mirrors six R.integer entries as public static final int constants of the same names, read once
 * at class initialization; each must match an existing R.integer field for the class to compile.
 */
package com.evvinia.lib.utility;

public final class IntegerRes {

    public static final int cancel_button_image_alpha = R.integer.cancel_button_image_alpha;
    public static final int google_play_services_version = R.integer.google_play_services_version;
    public static final int log_level = R.integer.log_level;
    public static final int shelf_type = R.integer.shelf_type;
    public static final int status_bar_notification_info_maxnum = R.integer.status_bar_notification_info_maxnum;
    public static final int test_version = R.integer.test_version;

}
