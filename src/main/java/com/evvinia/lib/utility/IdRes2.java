/*
 * Mirrors entries from R.id as public static final int constants of the same names, read once at
 * class initialization, so callers can use IdRes2 in place of R.id. Each constant must match an
 * existing R.id field, or the class will not compile.
 */
package com.evvinia.lib.utility;

public final class IdRes2 {

    /**
     * Within each block the names are kept in alphabetical order, which makes a missing or
     * duplicate entry easy to spot when syncing with R.id.
     */
    public static final int action0 = R.id.action0;
    public static final int action_container = R.id.action_container;
    public static final int action_divider = R.id.action_divider;
    public static final int action_image = R.id.action_image;
    public static final int action_text = R.id.action_text;
    public static final int actions = R.id.actions;
    public static final int async = R.id.async;
    public static final int blocking = R.id.blocking;
    public static final int cancel_action = R.id.cancel_action;
    public static final int chronometer = R.id.chronometer;

    /**
     * These share the textcolorpicker and default_colors naming with the textcolorpicker layout in
     * LayoutRes2 and the textcolorpicker_ strings in StringRes2; dlg_saf_hint matches the
     * saf_hint_ layouts by name.
     */
    public static final int default_colors1 = R.id.default_colors1;
    public static final int default_colors2 = R.id.default_colors2;
    public static final int dlg_saf_hint = R.id.dlg_saf_hint;
    public static final int end_padder = R.id.end_padder;

    public static final int forever = R.id.forever;
    public static final int icon = R.id.icon;
    public static final int icon_group = R.id.icon_group;
    public static final int info = R.id.info;
    public static final int italic = R.id.italic;
    public static final int line1 = R.id.line1;
    public static final int line3 = R.id.line3;
    public static final int media_actions = R.id.media_actions;
    public static final int normal = R.id.normal;
    /**
     * The notification_ ids, like right_icon, time and chronometer nearby, use the same names as
     * parts of the notification_ layouts listed in LayoutRes2.
     */
    public static final int notification_background = R.id.notification_background;
    public static final int notification_main_column = R.id.notification_main_column;
    public static final int notification_main_column_container = R.id.notification_main_column_container;
    public static final int right_icon = R.id.right_icon;
    public static final int right_side = R.id.right_side;
    public static final int status_bar_latest_event_content = R.id.status_bar_latest_event_content;
    public static final int text = R.id.text;
    public static final int text2 = R.id.text2;
    public static final int textcolor_select_back = R.id.textcolor_select_back;
    public static final int textcolor_select_fore = R.id.textcolor_select_fore;
    public static final int textcolorpicker_back_text = R.id.textcolorpicker_back_text;
    public static final int textcolorpicker_colors = R.id.textcolorpicker_colors;
    public static final int textcolorpicker_example_text = R.id.textcolorpicker_example_text;
    public static final int textcolorpicker_fore_text = R.id.textcolorpicker_fore_text;
    public static final int time = R.id.time;
    public static final int title = R.id.title;

}
