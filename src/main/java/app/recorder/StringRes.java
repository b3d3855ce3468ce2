/*
 * Holds 138 int constants and nothing else. Their names are in ascending string order, and their
 * values rise strictly with them, from 2131623936 to 2131624115. The values come in five runs
 * where each line adds one, with jumps between runs, so the span of 180 values leaves 42 with no
 * constant here. As static final compile-time constants, they are copied into every class compiled
 * against them, so a changed value only takes effect in that code after it is recompiled.
 */
package app.recorder;

/**
 * This class contains the resource IDs of strings.
 */
public final class StringRes
{
    /**
     * This starts the first run of 35 constants, which ends at
     * clear_text_end_icon_content_description with 2131623970. A value is 2131623936 plus its
     * offset from this line, so abc_capital_on, seven lines down, is 2131623943.
     */
    public static final int abc_action_bar_home_description = 2131623936;
    public static final int abc_action_bar_up_description = 2131623937;
    public static final int abc_action_menu_overflow_description = 2131623938;
    public static final int abc_action_mode_done = 2131623939;
    public static final int abc_activity_chooser_view_see_all = 2131623940;
    public static final int abc_activitychooserview_choose_application = 2131623941;
    public static final int abc_capital_off = 2131623942;
    public static final int abc_capital_on = 2131623943;
    public static final int abc_menu_alt_shortcut_label = 2131623944;
    public static final int abc_menu_ctrl_shortcut_label = 2131623945;
    public static final int abc_menu_delete_shortcut_label = 2131623946;
    public static final int abc_menu_enter_shortcut_label = 2131623947;
    public static final int abc_menu_function_shortcut_label = 2131623948;
    public static final int abc_menu_meta_shortcut_label = 2131623949;
    public static final int abc_menu_shift_shortcut_label = 2131623950;
    public static final int abc_menu_space_shortcut_label = 2131623951;
    public static final int abc_menu_sym_shortcut_label = 2131623952;
    public static final int abc_prepend_shortcut_label = 2131623953;
    public static final int abc_search_hint = 2131623954;
    public static final int abc_searchview_description_clear = 2131623955;
    public static final int abc_searchview_description_query = 2131623956;
    public static final int abc_searchview_description_search = 2131623957;
    public static final int abc_searchview_description_submit = 2131623958;
    public static final int abc_searchview_description_voice = 2131623959;
    public static final int abc_shareactionprovider_share_with = 2131623960;
    public static final int abc_shareactionprovider_share_with_application = 2131623961;
    public static final int abc_toolbar_collapse_description = 2131623962;
    /**
     * app_name sorts before appbar_scrolling_view_behavior because '_' is lower than 'b'. This
     * matches the one-step rise from 2131623963 to 2131623964.
     */
    public static final int app_name = 2131623963;
    public static final int appbar_scrolling_view_behavior = 2131623964;
    public static final int bottom_sheet_behavior = 2131623965;
    public static final int character_counter_content_description = 2131623966;
    public static final int character_counter_overflowed_content_description = 2131623967;
    public static final int character_counter_pattern = 2131623968;
    public static final int chip_text = 2131623969;
    public static final int clear_text_end_icon_content_description = 2131623970;
    /**
     * The second run starts 22 above 2131623970, so no constant here holds 2131623971 to
     * 2131623991. It has 44 constants, up to fab_transformation_sheet_behavior at 2131624035.
     */
    public static final int error_icon_content_description = 2131623992;
    /**
     * The exo_controls_ names are placed purely by sort order, so exo_controls_hide, at
     * 2131623995, falls between the fullscreen and next descriptions.
     */
    public static final int exo_controls_fastforward_description = 2131623993;
    public static final int exo_controls_fullscreen_description = 2131623994;
    public static final int exo_controls_hide = 2131623995;
    public static final int exo_controls_next_description = 2131623996;
    public static final int exo_controls_pause_description = 2131623997;
    public static final int exo_controls_play_description = 2131623998;
    public static final int exo_controls_previous_description = 2131623999;
    public static final int exo_controls_repeat_all_description = 2131624000;
    public static final int exo_controls_repeat_off_description = 2131624001;
    public static final int exo_controls_repeat_one_description = 2131624002;
    public static final int exo_controls_rewind_description = 2131624003;
    public static final int exo_controls_show = 2131624004;
    public static final int exo_controls_shuffle_off_description = 2131624005;
    public static final int exo_controls_shuffle_on_description = 2131624006;
    public static final int exo_controls_stop_description = 2131624007;
    public static final int exo_controls_vr_description = 2131624008;
    /**
     * The six exo_download_ constants take the consecutive values 2131624009 to 2131624014.
     */
    public static final int exo_download_completed = 2131624009;
    public static final int exo_download_description = 2131624010;
    public static final int exo_download_downloading = 2131624011;
    public static final int exo_download_failed = 2131624012;
    public static final int exo_download_notification_channel_name = 2131624013;
    public static final int exo_download_removing = 2131624014;
    public static final int exo_item_list = 2131624015;
    public static final int exo_track_bitrate = 2131624016;
    public static final int exo_track_mono = 2131624017;
    public static final int exo_track_resolution = 2131624018;
    public static final int exo_track_role_alternate = 2131624019;
    public static final int exo_track_role_closed_captions = 2131624020;
    public static final int exo_track_role_commentary = 2131624021;
    public static final int exo_track_role_supplementary = 2131624022;
    public static final int exo_track_selection_auto = 2131624023;
    public static final int exo_track_selection_none = 2131624024;
    public static final int exo_track_selection_title_audio = 2131624025;
    public static final int exo_track_selection_title_text = 2131624026;
    public static final int exo_track_selection_title_video = 2131624027;
    public static final int exo_track_stereo = 2131624028;
    public static final int exo_track_surround = 2131624029;
    public static final int exo_track_surround_5_point_1 = 2131624030;
    public static final int exo_track_surround_7_point_1 = 2131624031;
    public static final int exo_track_unknown = 2131624032;
    /**
     * exposed_ follows every exo_ name because at the third character 'o' sorts before 'p'.
     */
    public static final int exposed_dropdown_menu_content_description = 2131624033;
    public static final int fab_transformation_scrim_behavior = 2131624034;
    public static final int fab_transformation_sheet_behavior = 2131624035;
    /**
     * The third run holds just two constants: this one at 2131624048, 13 above 2131624035, and
     * icon_content_description at 2131624049.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131624048;
    public static final int icon_content_description = 2131624049;
    /**
     * The fourth run starts at 2131624051, skipping only 2131624050. It covers 54 constants up to
     * player_audio_request_error at 2131624104.
     */
    public static final int item_view_role_description = 2131624051;
    public static final int material_slider_range_end = 2131624052;
    public static final int material_slider_range_start = 2131624053;
    public static final int mtrl_badge_numberless_content_description = 2131624054;
    public static final int mtrl_chip_close_icon_content_description = 2131624055;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131624056;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131624057;
    /**
     * The 31 mtrl_picker_ constants run from 2131624058 to 2131624088. The a11y names come before
     * announce because '1' sorts before 'n'.
     */
    public static final int mtrl_picker_a11y_next_month = 2131624058;
    public static final int mtrl_picker_a11y_prev_month = 2131624059;
    public static final int mtrl_picker_announce_current_selection = 2131624060;
    public static final int mtrl_picker_cancel = 2131624061;
    public static final int mtrl_picker_confirm = 2131624062;
    public static final int mtrl_picker_date_header_selected = 2131624063;
    public static final int mtrl_picker_date_header_title = 2131624064;
    public static final int mtrl_picker_date_header_unselected = 2131624065;
    public static final int mtrl_picker_day_of_week_column_header = 2131624066;
    public static final int mtrl_picker_invalid_format = 2131624067;
    public static final int mtrl_picker_invalid_format_example = 2131624068;
    public static final int mtrl_picker_invalid_format_use = 2131624069;
    public static final int mtrl_picker_invalid_range = 2131624070;
    public static final int mtrl_picker_navigate_to_year_description = 2131624071;
    public static final int mtrl_picker_out_of_range = 2131624072;
    public static final int mtrl_picker_range_header_only_end_selected = 2131624073;
    public static final int mtrl_picker_range_header_only_start_selected = 2131624074;
    public static final int mtrl_picker_range_header_selected = 2131624075;
    public static final int mtrl_picker_range_header_title = 2131624076;
    public static final int mtrl_picker_range_header_unselected = 2131624077;
    public static final int mtrl_picker_save = 2131624078;
    public static final int mtrl_picker_text_input_date_hint = 2131624079;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131624080;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131624081;
    public static final int mtrl_picker_text_input_day_abbr = 2131624082;
    public static final int mtrl_picker_text_input_month_abbr = 2131624083;
    public static final int mtrl_picker_text_input_year_abbr = 2131624084;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131624085;
    public static final int mtrl_picker_toggle_to_day_selection = 2131624086;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131624087;
    public static final int mtrl_picker_toggle_to_year_selection = 2131624088;
    public static final int notification_group_recording = 2131624089;
    public static final int notification_low_disk_space = 2131624090;
    public static final int notification_no_disk_space = 2131624091;
    /**
     * notification_recording comes before its longer _checking, _complete, _connecting and
     * _processing forms, so the five take 2131624092 to 2131624096.
     */
    public static final int notification_recording = 2131624092;
    public static final int notification_recording_checking = 2131624093;
    public static final int notification_recording_complete = 2131624094;
    public static final int notification_recording_connecting = 2131624095;
    public static final int notification_recording_processing = 2131624096;
    public static final int notification_reschedule_error = 2131624097;
    public static final int notification_subscription_done = 2131624098;
    /**
     * password_ sorts before path_ because at the third character 's' is lower than 't'.
     */
    public static final int password_toggle_content_description = 2131624099;
    public static final int path_password_eye = 2131624100;
    public static final int path_password_eye_mask_strike_through = 2131624101;
    public static final int path_password_eye_mask_visible = 2131624102;
    public static final int path_password_strike_through = 2131624103;
    public static final int player_audio_request_error = 2131624104;
    /**
     * The fifth run starts at 2131624113, 9 above player_audio_request_error's 2131624104, and
     * holds three constants.
     */
    public static final int search_menu_title = 2131624113;
    public static final int shipped_ffmpeg_version = 2131624114;
    /**
     * This is the highest value in the class. Values only rise, so all 138 are distinct, and any
     * given value matches at most one name here.
     */
    public static final int status_bar_notification_info_overflow = 2131624115;
}
