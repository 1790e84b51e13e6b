/*
 * Maps each drawable name to its own int constant, so other code can name a drawable instead of
 * writing a raw number. Every field is a public static final int with a literal value. The fields
 * are sorted by name, compared character by character, and the values climb by exactly one down
 * that order, from 2131099649 to 2131099830. The class has no state or behaviour beyond these
 * values.
 */
package com.pelrotec.hbgk;

/**
 * The class declares no constructor, so Java supplies a public no-argument one. An instance would
 * carry no data, because every member is static. Being final, it cannot be subclassed.
 */
public final class R$drawable {

    /**
     * Each field here is a compile-time constant, so Java copies its value straight into any class
     * that reads it. If a value changes, classes compiled against the old value keep using the old
     * number until they are recompiled too. This first field sets the base of the sequence,
     * 2131099649.
     */
    public final static int abc_ab_share_pack_mtrl_alpha = 2131099649;
    /**
     * Each value is the one above plus one, which keeps every id distinct. To add a name in its
     * sorted place, every later value must move up by one, so that no two names share an id and
     * the order stays the same. For example, adding a field between this one and the next would
     * make the new field 2131099651 and push abc_btn_borderless_material to 2131099652.
     */
    public final static int abc_action_bar_item_background_material = 2131099650;
    public final static int abc_btn_borderless_material = 2131099651;
    public final static int abc_btn_check_material = 2131099652;
    public final static int abc_btn_check_material_anim = 2131099653;
    public final static int abc_btn_check_to_on_mtrl_000 = 2131099654;
    public final static int abc_btn_check_to_on_mtrl_015 = 2131099655;
    public final static int abc_btn_colored_material = 2131099656;
    public final static int abc_btn_default_mtrl_shape = 2131099657;
    public final static int abc_btn_radio_material = 2131099658;
    public final static int abc_btn_radio_material_anim = 2131099659;
    public final static int abc_btn_radio_to_on_mtrl_000 = 2131099660;
    public final static int abc_btn_radio_to_on_mtrl_015 = 2131099661;
    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131099662;
    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131099663;
    public final static int abc_cab_background_internal_bg = 2131099664;
    public final static int abc_cab_background_top_material = 2131099665;
    public final static int abc_cab_background_top_mtrl_alpha = 2131099666;
    public final static int abc_control_background_material = 2131099667;
    public final static int abc_dialog_material_background = 2131099668;
    public final static int abc_edit_text_material = 2131099669;
    public final static int abc_ic_ab_back_material = 2131099670;
    public final static int abc_ic_arrow_drop_right_black_24dp = 2131099671;
    public final static int abc_ic_clear_material = 2131099672;
    public final static int abc_ic_commit_search_api_mtrl_alpha = 2131099673;
    public final static int abc_ic_go_search_api_material = 2131099674;
    public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131099675;
    public final static int abc_ic_menu_cut_mtrl_alpha = 2131099676;
    public final static int abc_ic_menu_overflow_material = 2131099677;
    public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131099678;
    public final static int abc_ic_menu_selectall_mtrl_alpha = 2131099679;
    public final static int abc_ic_menu_share_mtrl_alpha = 2131099680;
    public final static int abc_ic_search_api_material = 2131099681;
    public final static int abc_ic_star_black_16dp = 2131099682;
    public final static int abc_ic_star_black_36dp = 2131099683;
    public final static int abc_ic_star_black_48dp = 2131099684;
    public final static int abc_ic_star_half_black_16dp = 2131099685;
    public final static int abc_ic_star_half_black_36dp = 2131099686;
    public final static int abc_ic_star_half_black_48dp = 2131099687;
    public final static int abc_ic_voice_search_api_material = 2131099688;
    public final static int abc_item_background_holo_dark = 2131099689;
    public final static int abc_item_background_holo_light = 2131099690;
    public final static int abc_list_divider_material = 2131099691;
    public final static int abc_list_divider_mtrl_alpha = 2131099692;
    public final static int abc_list_focused_holo = 2131099693;
    public final static int abc_list_longpressed_holo = 2131099694;
    public final static int abc_list_pressed_holo_dark = 2131099695;
    public final static int abc_list_pressed_holo_light = 2131099696;
    public final static int abc_list_selector_background_transition_holo_dark = 2131099697;
    public final static int abc_list_selector_background_transition_holo_light = 2131099698;
    public final static int abc_list_selector_disabled_holo_dark = 2131099699;
    public final static int abc_list_selector_disabled_holo_light = 2131099700;
    public final static int abc_list_selector_holo_dark = 2131099701;
    public final static int abc_list_selector_holo_light = 2131099702;
    public final static int abc_menu_hardkey_panel_mtrl_mult = 2131099703;
    public final static int abc_popup_background_mtrl_mult = 2131099704;
    public final static int abc_ratingbar_indicator_material = 2131099705;
    public final static int abc_ratingbar_material = 2131099706;
    public final static int abc_ratingbar_small_material = 2131099707;
    public final static int abc_scrubber_control_off_mtrl_alpha = 2131099708;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131099709;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131099710;
    public final static int abc_scrubber_primary_mtrl_alpha = 2131099711;
    public final static int abc_scrubber_track_mtrl_alpha = 2131099712;
    public final static int abc_seekbar_thumb_material = 2131099713;
    public final static int abc_seekbar_tick_mark_material = 2131099714;
    public final static int abc_seekbar_track_material = 2131099715;
    public final static int abc_spinner_mtrl_am_alpha = 2131099716;
    public final static int abc_spinner_textfield_background_material = 2131099717;
    public final static int abc_switch_thumb_material = 2131099718;
    public final static int abc_switch_track_mtrl_alpha = 2131099719;
    public final static int abc_tab_indicator_material = 2131099720;
    public final static int abc_tab_indicator_mtrl_alpha = 2131099721;
    public final static int abc_text_cursor_material = 2131099722;
    public final static int abc_text_select_handle_left_mtrl_dark = 2131099723;
    public final static int abc_text_select_handle_left_mtrl_light = 2131099724;
    public final static int abc_text_select_handle_middle_mtrl_dark = 2131099725;
    public final static int abc_text_select_handle_middle_mtrl_light = 2131099726;
    public final static int abc_text_select_handle_right_mtrl_dark = 2131099727;
    public final static int abc_text_select_handle_right_mtrl_light = 2131099728;
    public final static int abc_textfield_activated_mtrl_alpha = 2131099729;
    public final static int abc_textfield_default_mtrl_alpha = 2131099730;
    public final static int abc_textfield_search_activated_mtrl_alpha = 2131099731;
    public final static int abc_textfield_search_default_mtrl_alpha = 2131099732;
    public final static int abc_textfield_search_material = 2131099733;
    /**
     * The run of fields starting with abc_ ends here at 2131099734, which is 85 above the base, so
     * it holds 86 fields.
     */
    public final static int abc_vector_test = 2131099734;
    /**
     * The sequence goes on with no gap after the abc_ run: 2131099734 + 1 = 2131099735. So a
     * name's value shows only its rank in the sorted list, not the group it belongs to.
     */
    public final static int agreement_content_bg = 2131099735;
    public final static int agreement_dialog_bg = 2131099736;
    public final static int agreement_dialog_btn_bg = 2131099737;
    public final static int arrow_down = 2131099738;
    public final static int arrow_up = 2131099739;
    public final static int audio_placeholder = 2131099740;
    public final static int authority_cancel_btn_bg = 2131099741;
    public final static int authority_submit_btn_bg = 2131099742;
    public final static int bg_progress = 2131099743;
    /**
     * Sorting is by character code, so names that share a prefix stay together in one block. These
     * four checkbox entries, for example, take 2131099744 through 2131099747, and the radio
     * entries below come after the btn_left entries.
     */
    public final static int btn_checkbox_checked_mtrl = 2131099744;
    public final static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131099745;
    public final static int btn_checkbox_unchecked_mtrl = 2131099746;
    public final static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131099747;
    public final static int btn_left_bottom_selector = 2131099748;
    public final static int btn_left_false = 2131099749;
    public final static int btn_left_true = 2131099750;
    public final static int btn_radio_off_mtrl = 2131099751;
    public final static int btn_radio_off_to_on_mtrl_animation = 2131099752;
    public final static int btn_radio_on_mtrl = 2131099753;
    public final static int btn_radio_on_to_off_mtrl_animation = 2131099754;
    public final static int btn_right_bottom_selector = 2131099755;
    public final static int btn_right_false = 2131099756;
    public final static int btn_right_true = 2131099757;
    public final static int btn_round_shape = 2131099758;
    public final static int buybuybuy = 2131099759;
    public final static int camera_shape = 2131099760;
    /**
     * def comes right before def_qq, and sel comes right before sel_qq further down, because a
     * name sorts before any longer name that begins with it.
     */
    public final static int def = 2131099761;
    public final static int def_qq = 2131099762;
    public final static int dialog_bottom_main_color = 2131099763;
    public final static int dialog_custom_bg = 2131099764;
    public final static int dialog_shadow = 2131099765;
    public final static int exit_dialog_bg = 2131099766;
    public final static int gif_tag = 2131099767;
    /**
     * Here '_' sorts below letters. So every ic_ name, up to ic_video_play at 2131099779, comes
     * before icon_audio at 2131099780.
     */
    public final static int ic_back = 2131099768;
    public final static int ic_camera = 2131099769;
    public final static int ic_check = 2131099770;
    public final static int ic_checked = 2131099771;
    public final static int ic_close = 2131099772;
    public final static int ic_delete_photo = 2131099773;
    /**
     * A worked offset check: this value minus the base is 2131099774 - 2131099649 = 125, the same
     * as this field's distance from the first field. The foreground entry just below is one
     * higher.
     */
    public final static int ic_launcher_background = 2131099774;
    public final static int ic_launcher_foreground = 2131099775;
    public final static int ic_open = 2131099776;
    public final static int ic_photo = 2131099777;
    public final static int ic_placeholder = 2131099778;
    public final static int ic_video_play = 2131099779;
    public final static int icon_audio = 2131099780;
    public final static int image_placeholder = 2131099781;
    public final static int item_select_bg = 2131099782;
    public final static int kprogresshud_spinner = 2131099783;
    public final static int more_1x = 2131099784;
    /**
     * The notification_ block has eleven fields, from 2131099785 to 2131099795.
     * notify_panel_notification_icon_bg comes after it because "notifi" sorts before "notify".
     */
    public final static int notification_action_background = 2131099785;
    public final static int notification_bg = 2131099786;
    public final static int notification_bg_low = 2131099787;
    public final static int notification_bg_low_normal = 2131099788;
    public final static int notification_bg_low_pressed = 2131099789;
    public final static int notification_bg_normal = 2131099790;
    public final static int notification_bg_normal_pressed = 2131099791;
    public final static int notification_icon_background = 2131099792;
    public final static int notification_template_icon_bg = 2131099793;
    public final static int notification_template_icon_low_bg = 2131099794;
    public final static int notification_tile_bg = 2131099795;
    public final static int notify_panel_notification_icon_bg = 2131099796;
    public final static int num_oval = 2131099797;
    public final static int orange_oval = 2131099798;
    /**
     * p_seekbar_thumb_normal comes before permission_shape_wait_background because '_' has a lower
     * character code than 'e'. That keeps the order consistent with the ic_ and icon_ case above.
     */
    public final static int p_seekbar_thumb_normal = 2131099799;
    public final static int p_seekbar_thumb_pressed = 2131099800;
    public final static int permission_shape_wait_background = 2131099801;
    public final static int picture_audio = 2131099802;
    public final static int picture_back = 2131099803;
    public final static int picture_btn_music_shape = 2131099804;
    public final static int picture_checkbox_selector = 2131099805;
    public final static int picture_layer_progress = 2131099806;
    public final static int picture_sb_thumb = 2131099807;
    public final static int picture_warning = 2131099808;
    public final static int scan_light = 2131099809;
    public final static int sel = 2131099810;
    public final static int sel_qq = 2131099811;
    public final static int shape_progressbar_mini = 2131099812;
    public final static int tooltip_frame_dark = 2131099813;
    public final static int tooltip_frame_light = 2131099814;
    /**
     * The ucrop_ block has fourteen fields, from 2131099815 to 2131099828. Inside it,
     * ucrop_ic_crop comes before ucrop_ic_cross because 'p' sorts before 's'.
     */
    public final static int ucrop_ic_angle = 2131099815;
    public final static int ucrop_ic_crop = 2131099816;
    public final static int ucrop_ic_cross = 2131099817;
    public final static int ucrop_ic_delete_photo = 2131099818;
    public final static int ucrop_ic_done = 2131099819;
    public final static int ucrop_ic_next = 2131099820;
    public final static int ucrop_ic_reset = 2131099821;
    public final static int ucrop_ic_rotate = 2131099822;
    public final static int ucrop_ic_scale = 2131099823;
    public final static int ucrop_oval_true = 2131099824;
    public final static int ucrop_shadow_upside = 2131099825;
    public final static int ucrop_vector_ic_crop = 2131099826;
    public final static int ucrop_vector_loader = 2131099827;
    public final static int ucrop_vector_loader_animated = 2131099828;
    public final static int up_apk_top_white = 2131099829;
    /**
     * This is the highest value, 2131099830. It is 181 above the base, which fits the 182 fields
     * declared. It is still well below Integer.MAX_VALUE, 2147483647, so every id is a positive
     * int. A name that sorts after this one would take 2131099831.
     */
    public final static int video_icon = 2131099830;
}
