/*
 * Holds integer view resource ids as public static final int constants, one per named view or
 * attribute value, for code to reference by name. Every field except advert_prompt is initialised
 * inline with a constant expression, so javac treats those as compile-time constants and copies
 * their values into any class that reads them. advert_prompt alone is assigned in the static
 * initializer, so its value is read from this class at run time.
 */
package app.billing;

// View resource ids
public final class ViewIds {

    /**
     * Values are distinct and run in strictly ascending order from ALT to wrap_content, but with
     * gaps: for example, action_bar_activity_content is 2131296264 and the next one,
     * action_bar_container, is 2131296266.
     */
    public static final int ALT = 2131296256;

    public static final int CTRL = 2131296257;

    public static final int FUNCTION = 2131296258;

    public static final int META = 2131296259;

    public static final int SHIFT = 2131296260;

    public static final int SYM = 2131296261;

    public static final int action0 = 2131296262;

    public static final int action_bar = 2131296263;

    public static final int action_bar_activity_content = 2131296264;

    public static final int action_bar_container = 2131296266;

    public static final int action_bar_root = 2131296267;

    public static final int action_bar_spinner = 2131296268;

    public static final int action_bar_subtitle = 2131296269;

    public static final int action_bar_title = 2131296270;

    public static final int action_container = 2131296272;

    public static final int action_context_bar = 2131296273;

    public static final int action_divider = 2131296275;

    public static final int action_image = 2131296276;

    public static final int action_menu_divider = 2131296277;

    public static final int action_menu_presenter = 2131296278;

    public static final int action_mode_bar = 2131296279;

    public static final int action_mode_bar_stub = 2131296280;

    public static final int action_mode_close_button = 2131296281;

    public static final int action_text = 2131296282;

    public static final int actions = 2131296283;

    public static final int activity_chooser_view_content = 2131296284;

    public static final int add = 2131296285;

    public static final int adjust_height = 2131296286;

    public static final int adjust_width = 2131296287;

    public static final int advert_holder = 2131296288;

    /**
     * Declared blank final, so it must be assigned exactly once in the static block at the end of
     * the class. Because it is not a constant variable, it cannot be used as a switch case label
     * or inlined by the compiler, and reading it triggers initialisation of ViewIds.
     */
    public static final int advert_prompt;

    public static final int adverts = 2131296290;

    public static final int alertTitle = 2131296291;

    public static final int all = 2131296292;

    public static final int always = 2131296293;

    public static final int async = 2131296328;

    public static final int auto = 2131296329;

    public static final int beginning = 2131296333;

    public static final int blocking = 2131296334;

    public static final int bottom = 2131296335;

    public static final int buttonPanel = 2131296380;

    public static final int cancel_action = 2131296387;

    public static final int center = 2131296388;

    public static final int center_horizontal = 2131296389;

    public static final int center_vertical = 2131296390;

    public static final int checkbox = 2131296392;

    public static final int chronometer = 2131296393;

    public static final int clip_horizontal = 2131296396;

    public static final int clip_vertical = 2131296397;

    public static final int collapseActionView = 2131296398;

    public static final int content = 2131296402;

    public static final int contentPanel = 2131296403;

    public static final int custom = 2131296415;

    public static final int customPanel = 2131296416;

    public static final int dark = 2131296417;

    public static final int decor_content_parent = 2131296422;

    public static final int default_activity_button = 2131296424;

    public static final int disableHome = 2131296435;

    public static final int edit_query = 2131296445;

    public static final int end = 2131296454;

    public static final int end_padder = 2131296455;

    public static final int expand_activities_button = 2131296460;

    public static final int expanded_menu = 2131296461;

    public static final int fill = 2131296513;

    public static final int fill_horizontal = 2131296514;

    public static final int fill_vertical = 2131296515;

    public static final int forever = 2131296521;

    public static final int group_divider = 2131296529;

    public static final int home = 2131296536;

    public static final int homeAsUp = 2131296537;

    public static final int icon = 2131296540;

    public static final int icon_group = 2131296541;

    public static final int icon_only = 2131296542;

    public static final int ifRoom = 2131296545;

    public static final int image = 2131296546;

    public static final int info = 2131296567;

    public static final int italic = 2131296578;

    public static final int item_touch_helper_previous_elevation = 2131296614;

    public static final int left = 2131296625;

    public static final int light = 2131296626;

    public static final int line1 = 2131296627;

    public static final int line3 = 2131296628;

    public static final int listMode = 2131296629;

    public static final int list_item = 2131296632;

    public static final int media_actions = 2131296650;

    public static final int message = 2131296764;

    public static final int middle = 2131296767;

    public static final int multiply = 2131296771;

    public static final int never = 2131296776;

    public static final int none = 2131296779;

    public static final int normal = 2131296780;

    public static final int notification_background = 2131296781;

    public static final int notification_main_column = 2131296782;

    public static final int notification_main_column_container = 2131296783;

    public static final int parentPanel = 2131296794;

    public static final int progress_circular = 2131296812;

    public static final int progress_horizontal = 2131296813;

    public static final int radio = 2131296820;

    public static final int right = 2131296826;

    public static final int right_icon = 2131296827;

    public static final int right_side = 2131296828;

    public static final int screen = 2131296834;

    public static final int scrollIndicatorDown = 2131296836;

    public static final int scrollIndicatorUp = 2131296837;

    public static final int scrollView = 2131296838;

    public static final int search_badge = 2131296841;

    public static final int search_bar = 2131296842;

    public static final int search_button = 2131296845;

    public static final int search_close_btn = 2131296846;

    public static final int search_edit_frame = 2131296847;

    public static final int search_go_btn = 2131296848;

    public static final int search_mag_icon = 2131296849;

    public static final int search_plate = 2131296850;

    public static final int search_src_text = 2131296851;

    public static final int search_voice_btn = 2131296853;

    public static final int select_dialog_listview = 2131296854;

    public static final int shortcut = 2131296882;

    public static final int showCustom = 2131296883;

    public static final int showHome = 2131296884;

    public static final int showTitle = 2131296885;

    public static final int spacer = 2131296894;

    public static final int split_action_bar = 2131296896;

    public static final int src_atop = 2131296899;

    public static final int src_in = 2131296900;

    public static final int src_over = 2131296901;

    public static final int standard = 2131296902;

    public static final int start = 2131296903;

    public static final int status_bar_latest_event_content = 2131296904;

    public static final int submenuarrow = 2131296907;

    public static final int submit_area = 2131296908;

    public static final int tabMode = 2131296909;

    public static final int tag_transition_group = 2131296910;

    public static final int tag_unhandled_key_event_manager = 2131296911;

    public static final int tag_unhandled_key_listeners = 2131296912;

    public static final int text = 2131296913;

    public static final int text2 = 2131296914;

    public static final int textSpacerNoButtons = 2131296917;

    public static final int textSpacerNoTitle = 2131296918;

    public static final int time = 2131296932;

    public static final int title = 2131296935;

    public static final int titleDividerNoCustom = 2131296936;

    public static final int title_template = 2131296937;

    public static final int top = 2131296939;

    public static final int topPanel = 2131296940;

    public static final int uniform = 2131296962;

    public static final int up = 2131296964;

    public static final int useLogo = 2131296965;

    public static final int wide = 2131296973;

    public static final int withText = 2131296974;

    public static final int wrap_content = 2131296976;

    static {
        // Supplies 2131296289, which falls between advert_holder (2131296288) and adverts
        // (2131296290) and so keeps the ascending sequence unbroken. Removing this assignment
        // would fail compilation, because a blank static final field must be definitely assigned
        // by the end of static initialisation.
        advert_prompt = 2131296289;
    }
}
