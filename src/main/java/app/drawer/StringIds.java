/*
 * A fixed table of named int constants, all static and final, with no methods and no mutable
 * state. Most values are compile-time constants set where they are declared. The two navigation
 * drawer values are instead assigned once in the static initializer at the end of the class. Read
 * in name order, the values strictly increase, so no two names share a value and each value maps
 * back to exactly one name.
 */
package app.drawer;

/** String resource ids. */
public final class StringIds {
    /**
     * This first run of 39 names holds consecutive values, rising by one per line from 2131755008
     * to 2131755046. A neighbour's value can be found by offset only inside a run like this one.
     */
    public static final int abc_action_bar_home_description = 2131755008;
    public static final int abc_action_bar_up_description = 2131755009;
    public static final int abc_action_menu_overflow_description = 2131755010;
    public static final int abc_action_mode_done = 2131755011;
    public static final int abc_activity_chooser_view_see_all = 2131755012;
    public static final int abc_activitychooserview_choose_application = 2131755013;
    public static final int abc_capital_off = 2131755014;
    public static final int abc_capital_on = 2131755015;
    public static final int abc_font_family_body_1_material = 2131755016;
    public static final int abc_font_family_body_2_material = 2131755017;
    public static final int abc_font_family_button_material = 2131755018;
    public static final int abc_font_family_caption_material = 2131755019;
    public static final int abc_font_family_display_1_material = 2131755020;
    public static final int abc_font_family_display_2_material = 2131755021;
    public static final int abc_font_family_display_3_material = 2131755022;
    public static final int abc_font_family_display_4_material = 2131755023;
    public static final int abc_font_family_headline_material = 2131755024;
    public static final int abc_font_family_menu_material = 2131755025;
    public static final int abc_font_family_subhead_material = 2131755026;
    public static final int abc_font_family_title_material = 2131755027;
    public static final int abc_menu_alt_shortcut_label = 2131755028;
    public static final int abc_menu_ctrl_shortcut_label = 2131755029;
    public static final int abc_menu_delete_shortcut_label = 2131755030;
    public static final int abc_menu_enter_shortcut_label = 2131755031;
    public static final int abc_menu_function_shortcut_label = 2131755032;
    public static final int abc_menu_meta_shortcut_label = 2131755033;
    public static final int abc_menu_shift_shortcut_label = 2131755034;
    public static final int abc_menu_space_shortcut_label = 2131755035;
    public static final int abc_menu_sym_shortcut_label = 2131755036;
    public static final int abc_prepend_shortcut_label = 2131755037;
    public static final int abc_search_hint = 2131755038;
    public static final int abc_searchview_description_clear = 2131755039;
    public static final int abc_searchview_description_query = 2131755040;
    public static final int abc_searchview_description_search = 2131755041;
    public static final int abc_searchview_description_submit = 2131755042;
    public static final int abc_searchview_description_voice = 2131755043;
    public static final int abc_shareactionprovider_share_with = 2131755044;
    public static final int abc_shareactionprovider_share_with_application = 2131755045;
    public static final int abc_toolbar_collapse_description = 2131755046;
    /**
     * The sequence jumps here, from 2131755046 to 2131755068, and it jumps again at several later
     * lines. Code must not compute one of these values from another by adding an offset across
     * such a gap; it must read the named field.
     */
    public static final int app_name = 2131755068;
    public static final int appbar_scrolling_view_behavior = 2131755092;
    public static final int bottom_sheet_behavior = 2131755094;
    /**
     * These two values are adjacent, 2131755186 and 2131755187. The run that follows starts at
     * 2131755197.
     */
    public static final int character_counter_content_description = 2131755186;
    public static final int character_counter_pattern = 2131755187;
    /**
     * The next 18 names form one contiguous block, 2131755197 through 2131755214. The single gap
     * after it skips 2131755215 before default_web_client_id.
     */
    public static final int common_google_play_services_enable_button = 2131755197;
    public static final int common_google_play_services_enable_text = 2131755198;
    public static final int common_google_play_services_enable_title = 2131755199;
    public static final int common_google_play_services_install_button = 2131755200;
    public static final int common_google_play_services_install_text = 2131755201;
    public static final int common_google_play_services_install_title = 2131755202;
    public static final int common_google_play_services_notification_channel_name = 2131755203;
    public static final int common_google_play_services_notification_ticker = 2131755204;
    public static final int common_google_play_services_unknown_issue = 2131755205;
    public static final int common_google_play_services_unsupported_text = 2131755206;
    public static final int common_google_play_services_update_button = 2131755207;
    public static final int common_google_play_services_update_text = 2131755208;
    public static final int common_google_play_services_update_title = 2131755209;
    public static final int common_google_play_services_updating_text = 2131755210;
    public static final int common_google_play_services_wear_update_text = 2131755211;
    public static final int common_open_on_phone = 2131755212;
    public static final int common_signin_button_text = 2131755213;
    public static final int common_signin_button_text_long = 2131755214;
    public static final int default_web_client_id = 2131755216;
    /**
     * The four values from here to firebase_web_host are 2131755620, 2131755621, 2131755622 and
     * 2131755623. Then 2131755624 is skipped, so this block is not fully consecutive.
     */
    public static final int fab_transformation_scrim_behavior = 2131755620;
    public static final int fab_transformation_sheet_behavior = 2131755621;
    public static final int facebook_application_id = 2131755622;
    public static final int facebook_login_protocol_scheme = 2131755623;
    public static final int firebase_web_host = 2131755625;
    /**
     * The longest contiguous block starts here: 91 names with the same prefix, running from
     * 2131755626 to 2131755716 with no gaps. In it, the value of the entry k lines below this one
     * is 2131755626 + k.
     */
    public static final int fui_accessibility_logo = 2131755626;
    public static final int fui_auto_verified = 2131755627;
    public static final int fui_button_text_save = 2131755628;
    public static final int fui_button_text_send = 2131755629;
    public static final int fui_cancel = 2131755630;
    public static final int fui_confirm_recovery_body = 2131755631;
    public static final int fui_continue = 2131755632;
    public static final int fui_default_toolbar_title = 2131755633;
    public static final int fui_email_account_creation_error = 2131755634;
    public static final int fui_email_field_name = 2131755635;
    public static final int fui_email_hint = 2131755636;
    public static final int fui_email_link_confirm_email_header = 2131755637;
    public static final int fui_email_link_confirm_email_message = 2131755638;
    public static final int fui_email_link_cross_device_linking_text = 2131755639;
    public static final int fui_email_link_cross_device_sign_in_button_text = 2131755640;
    public static final int fui_email_link_different_anonymous_user_header = 2131755641;
    public static final int fui_email_link_different_anonymous_user_message = 2131755642;
    public static final int fui_email_link_dismiss_button = 2131755643;
    public static final int fui_email_link_email_sent = 2131755644;
    public static final int fui_email_link_header = 2131755645;
    public static final int fui_email_link_invalid_link_header = 2131755646;
    public static final int fui_email_link_invalid_link_message = 2131755647;
    public static final int fui_email_link_resend = 2131755648;
    public static final int fui_email_link_trouble_getting_email_header = 2131755649;
    public static final int fui_email_link_trouble_getting_email_resend_solution = 2131755650;
    public static final int fui_email_link_trouble_getting_possible_fixes = 2131755651;
    public static final int fui_email_link_wrong_device_header = 2131755652;
    public static final int fui_email_link_wrong_device_message = 2131755653;
    public static final int fui_enter_confirmation_code = 2131755654;
    public static final int fui_error_email_does_not_exist = 2131755655;
    public static final int fui_error_invalid_password = 2131755656;
    public static final int fui_error_quota_exceeded = 2131755657;
    public static final int fui_error_session_expired = 2131755658;
    public static final int fui_error_too_many_attempts = 2131755659;
    public static final int fui_error_unknown = 2131755660;
    public static final int fui_idp_name_email = 2131755661;
    public static final int fui_idp_name_facebook = 2131755662;
    public static final int fui_idp_name_github = 2131755663;
    public static final int fui_idp_name_google = 2131755664;
    public static final int fui_idp_name_phone = 2131755665;
    public static final int fui_idp_name_twitter = 2131755666;
    public static final int fui_incorrect_code_dialog_body = 2131755667;
    public static final int fui_invalid_email_address = 2131755668;
    public static final int fui_invalid_phone_number = 2131755669;
    public static final int fui_missing_email_address = 2131755670;
    public static final int fui_missing_first_and_last_name = 2131755671;
    public static final int fui_name_hint = 2131755672;
    public static final int fui_next_default = 2131755673;
    public static final int fui_no_internet = 2131755674;
    public static final int fui_password_hint = 2131755675;
    public static final int fui_password_recovery_body = 2131755676;
    public static final int fui_phone_hint = 2131755677;
    public static final int fui_privacy_policy = 2131755678;
    public static final int fui_progress_dialog_checking_accounts = 2131755679;
    public static final int fui_progress_dialog_loading = 2131755680;
    public static final int fui_progress_dialog_sending = 2131755681;
    public static final int fui_progress_dialog_signing_in = 2131755682;
    public static final int fui_progress_dialog_signing_up = 2131755683;
    public static final int fui_required_field = 2131755684;
    public static final int fui_resend_code = 2131755685;
    public static final int fui_resend_code_in = 2131755686;
    public static final int fui_sign_in_anonymously = 2131755687;
    public static final int fui_sign_in_default = 2131755688;
    public static final int fui_sign_in_with_email = 2131755689;
    public static final int fui_sign_in_with_facebook = 2131755690;
    public static final int fui_sign_in_with_github = 2131755691;
    public static final int fui_sign_in_with_google = 2131755692;
    public static final int fui_sign_in_with_phone = 2131755693;
    public static final int fui_sign_in_with_phone_number = 2131755694;
    public static final int fui_sign_in_with_twitter = 2131755695;
    public static final int fui_sms_terms_of_service = 2131755696;
    public static final int fui_sms_terms_of_service_and_privacy_policy_extended = 2131755697;
    public static final int fui_terms_of_service = 2131755698;
    public static final int fui_title_confirm_recover_password = 2131755699;
    public static final int fui_title_recover_password_activity = 2131755700;
    public static final int fui_title_register_email = 2131755701;
    public static final int fui_title_welcome_back_idp_prompt = 2131755702;
    public static final int fui_title_welcome_back_password_prompt = 2131755703;
    public static final int fui_tos_and_pp = 2131755704;
    public static final int fui_tos_and_pp_footer = 2131755705;
    public static final int fui_trouble_signing_in = 2131755706;
    public static final int fui_verify_phone_number = 2131755707;
    public static final int fui_verify_phone_number_title = 2131755708;
    public static final int fui_verify_your_phone_title = 2131755709;
    public static final int fui_verifying = 2131755710;
    public static final int fui_welcome_back_email_header = 2131755711;
    public static final int fui_welcome_back_email_link_header = 2131755712;
    public static final int fui_welcome_back_email_link_prompt_body = 2131755713;
    public static final int fui_welcome_back_idp_header = 2131755714;
    public static final int fui_welcome_back_idp_prompt = 2131755715;
    public static final int fui_welcome_back_password_prompt_body = 2131755716;
    /**
     * These two adjacent values, 2131755718 and 2131755719, are followed by a gap up to
     * 2131755724. The names refer only to these int values; the class holds nothing else under
     * them.
     */
    public static final int github_client_id = 2131755718;
    public static final int github_client_secret = 2131755719;
    public static final int hide_bottom_view_on_scroll_behavior = 2131755724;
    /**
     * This value, 2131755969, is the last inline initializer before the two blank finals. Those
     * two get 2131756010 and 2131756011 in the static block, which keeps the whole table in
     * ascending name order.
     */
    public static final int mtrl_chip_close_icon_content_description = 2131755969;
    /**
     * This blank final has no initializer, so it is not a compile-time constant. It cannot appear
     * as a switch case label. Other classes read the field at run time instead of copying the
     * number into their own code. It is set exactly once, in the static block below.
     */
    public static final int navigation_drawer_close;
    /**
     * Like the field above, this is a blank final. The Java language requires the static block to
     * assign it exactly once; removing that assignment is a compile error.
     */
    public static final int navigation_drawer_open;
    /**
     * This block of five contiguous values runs from 2131756027 to 2131756031. It is the last run
     * of more than two consecutive entries.
     */
    public static final int password_toggle_content_description = 2131756027;
    public static final int path_password_eye = 2131756028;
    public static final int path_password_eye_mask_strike_through = 2131756029;
    public static final int path_password_eye_mask_visible = 2131756030;
    public static final int path_password_strike_through = 2131756031;
    /**
     * The remaining entries are sparse: 2131756426, 2131756430, 2131756441 and 2131756442. Only
     * the last pair is consecutive.
     */
    public static final int search_menu_title = 2131756426;
    public static final int status_bar_notification_info_overflow = 2131756430;
    public static final int twitter_consumer_key = 2131756441;
    public static final int twitter_consumer_secret = 2131756442;

    static {
        // These assignments run once, when the class is initialized. Any other class that reads
        // either field first triggers that initialization, so it sees the assigned value and not
        // the default zero. The two values are consecutive, close before open.
        navigation_drawer_close = 2131756010;
        navigation_drawer_open = 2131756011;
    }
}
