/*
 * Holds integer resource ids as static constants for code that refers to them by name.
 */
package com.evvinia.lib.shelfapps;

public final class IntResourceIds {

    /**
     * These four are blank finals set in the static block, so they are not constant expressions:
     * other classes read them at run time instead of having the value copied in at compile time.
     */
    public static final int default_scan_option;
    public static final int has_internal_scanner;
    public static final int shelf_type;
    public static final int test_version;

    /**
     * These carry literal initializers, so javac inlines them into any class that uses them;
     * changing one means rebuilding those classes.
     */
    public static final int abc_config_activityDefaultDur = 2131361792;
    public static final int abc_config_activityShortDur = 2131361793;
    public static final int app_bar_elevation_anim_duration = 2131361794;
    public static final int bottom_sheet_slide_duration = 2131361795;
    public static final int cancel_button_image_alpha = 2131361796;
    public static final int config_tooltipAnimTime = 2131361797;
    public static final int design_snackbar_text_max_lines = 2131361799;
    public static final int design_tab_indicator_anim_duration_ms = 2131361800;
    public static final int fui_min_password_length = 2131361801;
    public static final int google_play_services_version = 2131361802;
    public static final int hide_password_duration = 2131361804;
    public static final int log_level = 2131361805;
    public static final int mtrl_btn_anim_delay_ms = 2131361806;
    public static final int mtrl_btn_anim_duration_ms = 2131361807;
    public static final int mtrl_chip_anim_duration = 2131361808;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131361809;
    public static final int pro_mode = 2131361810;
    public static final int show_password_duration = 2131361812;
    public static final int status_bar_notification_info_maxnum = 2131361813;

    static {
        default_scan_option = 2131361798;
        has_internal_scanner = 2131361803;
        shelf_type = 2131361811;
        test_version = 2131361814;
    }
}
