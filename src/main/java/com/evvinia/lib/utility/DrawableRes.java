/*
 * Mirrors entries from R.drawable as public static final int constants with identical names, so
 * other code can refer to them through DrawableRes. Each field is read once, when the class is
 * initialized, from the R.drawable field of the same name. Every constant must name an existing
 * R.drawable entry. Removing or renaming one there stops this class from compiling until the
 * matching line here changes too. The class is final and holds nothing beyond these constants.
 */
package com.evvinia.lib.utility;

public final class DrawableRes {

    /**
     * A back and a next pair whose names differ only in that word.
     */
    public static final int abc_ic_ab_back_holo_light = R.drawable.abc_ic_ab_back_holo_light;
    public static final int abc_ic_ab_next_holo_light = R.drawable.abc_ic_ab_next_holo_light;

    public static final int border_normal = R.drawable.border_normal;
    public static final int border_solid = R.drawable.border_solid;

    /**
     * The btn_check_ set pairs on and off with the pressed, selected, disable and disable_focused
     * suffixes, plus a bare btn_check entry. A new state variant needs its own line here as well
     * as in R.drawable.
     */
    public static final int btn_check = R.drawable.btn_check;
    public static final int btn_check_off = R.drawable.btn_check_off;
    public static final int btn_check_off_disable = R.drawable.btn_check_off_disable;
    public static final int btn_check_off_disable_focused = R.drawable.btn_check_off_disable_focused;
    public static final int btn_check_off_pressed = R.drawable.btn_check_off_pressed;
    public static final int btn_check_off_selected = R.drawable.btn_check_off_selected;
    public static final int btn_check_on = R.drawable.btn_check_on;
    public static final int btn_check_on_disable = R.drawable.btn_check_on_disable;
    public static final int btn_check_on_disable_focused = R.drawable.btn_check_on_disable_focused;
    public static final int btn_check_on_pressed = R.drawable.btn_check_on_pressed;
    public static final int btn_check_on_selected = R.drawable.btn_check_on_selected;

    /**
     * The same suffix pattern for btn_circle_, with a _list entry added; the ic_btn_round_more_
     * entries below follow it with fewer states.
     */
    public static final int btn_circle = R.drawable.btn_circle;
    public static final int btn_circle_disable = R.drawable.btn_circle_disable;
    public static final int btn_circle_disable_focused = R.drawable.btn_circle_disable_focused;
    public static final int btn_circle_list = R.drawable.btn_circle_list;
    public static final int btn_circle_normal = R.drawable.btn_circle_normal;
    public static final int btn_circle_pressed = R.drawable.btn_circle_pressed;
    public static final int btn_circle_selected = R.drawable.btn_circle_selected;

    public static final int ic_btn_round_more = R.drawable.ic_btn_round_more;
    public static final int ic_btn_round_more_disabled = R.drawable.ic_btn_round_more_disabled;
    public static final int ic_btn_round_more_list = R.drawable.ic_btn_round_more_list;
    public static final int ic_btn_round_more_normal = R.drawable.ic_btn_round_more_normal;

    public static final int ic_notification_icon = R.drawable.ic_notification_icon;

    public static final int ic_notification_transparent = R.drawable.ic_notification_transparent;

    /**
     * Notification background entries. Each constant copies the field of exactly the same name, so
     * a typo in either name is caught at compile time rather than at run time.
     */
    public static final int notification_action_background = R.drawable.notification_action_background;
    public static final int notification_bg = R.drawable.notification_bg;
    public static final int notification_bg_low = R.drawable.notification_bg_low;
    public static final int notification_bg_low_normal = R.drawable.notification_bg_low_normal;
    public static final int notification_bg_low_pressed = R.drawable.notification_bg_low_pressed;
    public static final int notification_bg_normal = R.drawable.notification_bg_normal;
    public static final int notification_bg_normal_pressed = R.drawable.notification_bg_normal_pressed;
    public static final int notification_icon_background = R.drawable.notification_icon_background;
    public static final int notification_template_icon_bg = R.drawable.notification_template_icon_bg;
    public static final int notification_template_icon_low_bg = R.drawable.notification_template_icon_low_bg;
    public static final int notification_tile_bg = R.drawable.notification_tile_bg;
    public static final int notify_panel_notification_icon_bg = R.drawable.notify_panel_notification_icon_bg;

    /**
     * These three share the backups, internal and sd suffixes with the saf_hint_ layouts in
     * LayoutRes2 and the saf_title_ strings in StringRes2.
     */
    public static final int saf_info_backups = R.drawable.saf_info_backups;
    public static final int saf_info_internal = R.drawable.saf_info_internal;
    public static final int saf_info_sd = R.drawable.saf_info_sd;

    public static final int transparent_background = R.drawable.transparent_background;

}
