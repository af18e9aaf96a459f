/*
 * Gathers the drawable resource ids as public static final ints, so other code can reach them
 * through one class. Each entry just takes the generated id of the same name. Adding a drawable
 * needs an entry here in name order, and removing one needs its entry gone, or this class no
 * longer compiles.
 */
package com.evvinia.lib.shelfapps;

/**
 * The app's drawable ids, each copied from R.drawable under the same name. Keep the entries sorted by name.
 */
public final class DrawableIds {
    /**
     * Every value is read from R.drawable, so it always equals the generated id and never a copied
     * number.
     */
    public static final int arrow_left=R.drawable.arrow_left;
    public static final int arrow_right=R.drawable.arrow_right;
    public static final int baseline_add_circle_outline_black_18=R.drawable.baseline_add_circle_outline_black_18;
    public static final int baseline_check_black_18=R.drawable.baseline_check_black_18;
    public static final int baseline_clear_black_18=R.drawable.baseline_clear_black_18;
    public static final int baseline_edit_black_18=R.drawable.baseline_edit_black_18;
    public static final int baseline_person_large_black_18=R.drawable.baseline_person_large_black_18;
    public static final int btn_color_add=R.drawable.btn_color_add;
    public static final int btn_color_cancel=R.drawable.btn_color_cancel;
    public static final int btn_color_delete=R.drawable.btn_color_delete;
    public static final int btn_color_exportimport=R.drawable.btn_color_exportimport;
    public static final int btn_color_filter=R.drawable.btn_color_filter;
    public static final int btn_color_lookup=R.drawable.btn_color_lookup;
    public static final int btn_color_multi=R.drawable.btn_color_multi;
    public static final int btn_color_scan2=R.drawable.btn_color_scan2;
    public static final int btn_color_scan_in=R.drawable.btn_color_scan_in;
    public static final int btn_color_scan_out=R.drawable.btn_color_scan_out;
    public static final int btn_color_search=R.drawable.btn_color_search;
    public static final int btn_color_shelf=R.drawable.btn_color_shelf;
    public static final int btn_color_sort=R.drawable.btn_color_sort;
    public static final int btn_color_update=R.drawable.btn_color_update;
    /**
     * The sort entries come last only because of the name order.
     */
    public static final int sort_asc=R.drawable.sort_asc;
    public static final int sort_desc=R.drawable.sort_desc;
}
