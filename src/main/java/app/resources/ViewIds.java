/*
 * Maps names to fixed int values, listed alphabetically with values strictly rising, so no two
 * entries collide. As static final compile-time constants they are copied into each caller when it
 * is compiled, so callers must be rebuilt after any change here.
 */
package app.resources;

public final class ViewIds {
    public static final int contents_text = 2131099719;
    public static final int encode_view = 2131099738;
    public static final int help_button_view = 2131099753;
    public static final int help_view = 2131099754;
    public static final int possible_result_points = 2131099799;
    public static final int result_image_border = 2131099808;
    public static final int result_minor_text = 2131099809;
    public static final int result_points = 2131099810;
    public static final int result_text = 2131099811;
    public static final int result_view = 2131099812;
    /**
     * The six sbc_* entries hold six consecutive values.
     */
    public static final int sbc_header_text = 2131099815;
    public static final int sbc_header_view = 2131099816;
    public static final int sbc_layout_view = 2131099817;
    public static final int sbc_list_item = 2131099818;
    public static final int sbc_page_number_text = 2131099819;
    public static final int sbc_snippet_text = 2131099820;
    public static final int share_text = 2131099825;
    public static final int status_text = 2131099826;
    public static final int transparent = 2131099835;
    /**
     * The three viewfinder_* entries are likewise consecutive and close the file's ascending run.
     */
    public static final int viewfinder_frame = 2131099836;
    public static final int viewfinder_laser = 2131099837;
    public static final int viewfinder_mask = 2131099838;
}
