package io.trtc.tuikit.atomicx;

public final class R {
    private R() {}

    public static final class anim {
        public static int base_component_dialog_enter = 2130771980;
        public static int base_component_dialog_exit = 2130771981;

        private anim() {}
    }

    public static final class color {
        public static int video_recorder_beauty_panel_view_background_color = 2131100551;
        public static int video_recorder_beauty_type_text_color_normal = 2131100552;
        public static int video_recorder_beauty_type_text_color_selected = 2131100553;
        public static int video_recorder_bgm_item_background = 2131100554;
        public static int video_recorder_bgm_item_background_checked = 2131100555;
        public static int video_recorder_bgm_item_name_text_color_normal = 2131100556;
        public static int video_recorder_bgm_item_spectrum_color_disable = 2131100557;
        public static int video_recorder_bgm_item_text_color_disable = 2131100558;
        public static int video_recorder_bgm_item_text_color_normal = 2131100559;
        public static int video_recorder_bgm_panel_view_background = 2131100560;
        public static int video_recorder_bgm_type_text_color_normal = 2131100561;
        public static int video_recorder_bgm_type_text_color_selected = 2131100562;
        public static int video_recorder_black = 2131100563;
        public static int video_recorder_button_state = 2131100564;
        public static int video_recorder_common_disable = 2131100565;
        public static int video_recorder_edit_function_button_view_background = 2131100566;
        public static int video_recorder_edit_function_view_background = 2131100567;
        public static int video_recorder_link_color = 2131100568;
        public static int video_recorder_paster_panel_view_background = 2131100569;
        public static int video_recorder_picker_dark_color = 2131100570;
        public static int video_recorder_picker_dark_gray = 2131100571;
        public static int video_recorder_picker_light_gray = 2131100572;
        public static int video_recorder_picker_white_color = 2131100573;
        public static int video_recorder_standard_background = 2131100574;
        public static int video_recorder_standard_transparent = 2131100575;
        public static int video_recorder_transparent_black = 2131100576;
        public static int video_recorder_white = 2131100577;

        private color() {}
    }

    public static final class dimen {
        public static int dialog_min_width = 2131165328;
        public static int dialog_padding = 2131165329;
        public static int video_recorder_common_tab_text_size = 2131166050;
        public static int video_recorder_common_text_size = 2131166051;

        private dimen() {}
    }

    public static final class drawable {
        public static int base_component_avatar_default_icon = 2131230869;
        public static int base_component_avatar_group_default_icon = 2131230870;
        public static int base_component_avatar_user_default_icon = 2131230871;
        public static int base_component_toast_error_icon = 2131230872;
        public static int base_component_toast_help_icon = 2131230873;
        public static int base_component_toast_info_icon = 2131230874;
        public static int base_component_toast_success_icon = 2131230875;
        public static int base_component_toast_warning_icon = 2131230876;
        public static int vide_recorder_permission_icon_file = 2131231119;
        public static int video_edit_send_button = 2131231120;
        public static int video_recorder_aspect_34 = 2131231121;
        public static int video_recorder_aspect_916 = 2131231122;
        public static int video_recorder_beauty = 2131231123;
        public static int video_recorder_beauty_backgroud_selected = 2131231124;
        public static int video_recorder_beauty_cancel = 2131231125;
        public static int video_recorder_beauty_filter_selected_background = 2131231126;
        public static int video_recorder_beauty_filter_strength = 2131231127;
        public static int video_recorder_beauty_filter_strength_seek_indicator = 2131231128;
        public static int video_recorder_beauty_ruddy = 2131231129;
        public static int video_recorder_beauty_setting_view_split_line = 2131231130;
        public static int video_recorder_beauty_smooth = 2131231131;
        public static int video_recorder_beauty_white = 2131231132;
        public static int video_recorder_bg_dialog_rounded = 2131231133;
        public static int video_recorder_cancel = 2131231134;
        public static int video_recorder_edit_bgm_checkbox_selected = 2131231135;
        public static int video_recorder_edit_bgm_checkbox_selector = 2131231136;
        public static int video_recorder_edit_bgm_checkbox_unselected = 2131231137;
        public static int video_recorder_filter_bailan = 2131231138;
        public static int video_recorder_filter_baixi = 2131231139;
        public static int video_recorder_filter_biaozhun = 2131231140;
        public static int video_recorder_filter_chaotuo = 2131231141;
        public static int video_recorder_filter_chunzhen = 2131231142;
        public static int video_recorder_filter_fennen = 2131231143;
        public static int video_recorder_filter_huaijiu = 2131231144;
        public static int video_recorder_filter_icon_beautiful = 2131231145;
        public static int video_recorder_filter_icon_blues = 2131231146;
        public static int video_recorder_filter_icon_cancel = 2131231147;
        public static int video_recorder_filter_icon_cheery = 2131231148;
        public static int video_recorder_filter_icon_cloud = 2131231149;
        public static int video_recorder_filter_icon_cool = 2131231150;
        public static int video_recorder_filter_icon_fragrance = 2131231151;
        public static int video_recorder_filter_icon_fresh = 2131231152;
        public static int video_recorder_filter_icon_japanese = 2131231153;
        public static int video_recorder_filter_icon_orchid = 2131231154;
        public static int video_recorder_filter_icon_pink = 2131231155;
        public static int video_recorder_filter_icon_pure = 2131231156;
        public static int video_recorder_filter_icon_reminiscence = 2131231157;
        public static int video_recorder_filter_icon_romantic = 2131231158;
        public static int video_recorder_filter_icon_standard = 2131231159;
        public static int video_recorder_filter_icon_super = 2131231160;
        public static int video_recorder_filter_icon_vitality = 2131231161;
        public static int video_recorder_filter_landiao = 2131231162;
        public static int video_recorder_filter_langman = 2131231163;
        public static int video_recorder_filter_qingliang = 2131231164;
        public static int video_recorder_filter_qingxin = 2131231165;
        public static int video_recorder_filter_rixi = 2131231166;
        public static int video_recorder_filter_weimei = 2131231167;
        public static int video_recorder_filter_white = 2131231168;
        public static int video_recorder_filter_xiangfen = 2131231169;
        public static int video_recorder_filter_yinghong = 2131231170;
        public static int video_recorder_filter_yuanqi = 2131231171;
        public static int video_recorder_filter_yunshang = 2131231172;
        public static int video_recorder_filter_ziran = 2131231173;
        public static int video_recorder_function_button_tint_colors = 2131231174;
        public static int video_recorder_ic_common_none = 2131231175;
        public static int video_recorder_permission_icon_camera = 2131231176;
        public static int video_recorder_permission_icon_mic = 2131231177;
        public static int video_recorder_rebuild_seekbar_progress_drawable = 2131231178;
        public static int video_recorder_rebuild_seekbar_progress_thumb = 2131231179;
        public static int video_recorder_return = 2131231180;
        public static int video_recorder_subtitle_color_selector_circle_shape = 2131231181;
        public static int video_recorder_switch_camera = 2131231182;
        public static int video_recorder_torch_close = 2131231183;
        public static int video_recorder_torch_close_disable = 2131231184;
        public static int video_recorder_torch_open = 2131231185;
        public static int video_recorder_white_circle = 2131231186;
        public static int video_recorder_white_circle_shape = 2131231187;
        public static int video_recorder_white_horizontal_line = 2131231188;
        public static int video_recorder_white_vertical_line = 2131231189;

        private drawable() {}
    }

    public static final class id {
        public static int beauty_iv_icon = 2131361891;
        public static int beauty_scroll_view = 2131361892;
        public static int beauty_strength_icon = 2131361893;
        public static int beauty_strength_name = 2131361894;
        public static int beauty_strength_seek_bar = 2131361895;
        public static int beauty_tv_title = 2131361896;
        public static int beauty_type_tab_view = 2131361897;
        public static int beauty_view_split_line = 2131361898;
        public static int cancel_record_button = 2131361921;
        public static int dialog_title = 2131361970;
        public static int edit_common_ctrl_view_container = 2131361990;
        public static int edit_return_back = 2131361992;
        public static int fl_filter_mask = 2131362070;
        public static int fl_record_fragment_container = 2131362071;
        public static int function_button_layout = 2131362077;
        public static int icon = 2131362098;
        public static int iv_aspect = 2131362117;
        public static int layout_compose_record_btn = 2131362127;
        public static int layout_setting_item = 2131362128;
        public static int operation_layout = 2131362238;
        public static int record_button_inner_circle = 2131362271;
        public static int record_button_ring_progress_bar = 2131362272;
        public static int record_operation_tips = 2131362273;
        public static int record_switch_camera = 2131362274;
        public static int record_time = 2131362275;
        public static int record_video_view = 2131362276;
        public static int record_view_pager = 2131362277;
        public static int rl_beauty_filter_scroll_view_container = 2131362287;
        public static int rl_beauty_panel_view_container = 2131362288;
        public static int rl_beauty_setting = 2131362289;
        public static int rl_beauty_strength_setting = 2131362290;
        public static int rl_function_view_container = 2131362291;
        public static int rl_iv_icon = 2131362292;
        public static int rl_operation_view_container = 2131362293;
        public static int rl_preview = 2131362294;
        public static int rl_setting_view_container = 2131362295;
        public static int rl_video_view_container = 2131362296;
        public static int root_aspect = 2131362297;
        public static int select_background = 2131362324;
        public static int send_btn = 2131362328;
        public static int start_record_button = 2131362384;
        public static int title = 2131362433;
        public static int tv_aspect = 2131362454;
        public static int tv_filter_name = 2131362458;
        public static int video_recorder_authorization_prompter_tv = 2131362471;

        private id() {}
    }

    public static final class layout {
        public static int video_recorder_activity = 2131558568;
        public static int video_recorder_aspect_view = 2131558569;
        public static int video_recorder_authorization_prompter = 2131558570;
        public static int video_recorder_beauty_filter_item_view = 2131558571;
        public static int video_recorder_beauty_item_view = 2131558572;
        public static int video_recorder_beauty_panel_view = 2131558573;
        public static int video_recorder_beauty_type_fragment = 2131558574;
        public static int video_recorder_beauty_type_view = 2131558575;
        public static int video_recorder_fragment = 2131558576;
        public static int video_recorder_function_view = 2131558577;
        public static int video_recorder_operation_view = 2131558578;
        public static int video_recorder_preview_picture_fragment = 2131558579;
        public static int video_recorder_preview_video_fragment = 2131558580;
        public static int video_recorder_preview_view = 2131558581;
        public static int video_recorder_scroll_filter_view = 2131558582;
        public static int video_recorder_setting_item_view = 2131558583;
        public static int video_recorder_setting_view = 2131558584;
        public static int video_recorder_start_record_button = 2131558585;
        public static int video_recorder_video_play_view = 2131558586;

        private layout() {}
    }

    public static final class string {
        public static int audio_authorization_prompter = 2131952090;
        public static int audio_record_time_limit_reached = 2131952091;
        public static int audio_recorder_less_than_min_time = 2131952092;
        public static int authorization_prompter_no_liteav_sdk = 2131952093;
        public static int authorization_prompter_no_signature = 2131952094;
        public static int base_component_cancel = 2131952096;
        public static int base_component_confirm = 2131952097;
        public static int base_component_i_know = 2131952098;
        public static int base_component_switch_close = 2131952099;
        public static int base_component_switch_open = 2131952100;
        public static int link_error = 2131952255;
        public static int prompter = 2131952425;
        public static int video_recorder_aspect = 2131952570;
        public static int video_recorder_beauty = 2131952575;
        public static int video_recorder_beauty_cancel = 2131952576;
        public static int video_recorder_bgm_item_bgm_author_default = 2131952577;
        public static int video_recorder_bgm_item_bgm_name_default = 2131952578;
        public static int video_recorder_bgm_music = 2131952579;
        public static int video_recorder_bgm_type_name_chosen = 2131952580;
        public static int video_recorder_bgm_type_name_default = 2131952581;
        public static int video_recorder_cancel = 2131952582;
        public static int video_recorder_close = 2131952583;
        public static int video_recorder_common_font = 2131952584;
        public static int video_recorder_common_none = 2131952585;
        public static int video_recorder_confirm = 2131952586;
        public static int video_recorder_default = 2131952587;
        public static int video_recorder_default_bgm_name = 2131952588;
        public static int video_recorder_default_time = 2131952589;
        public static int video_recorder_done = 2131952590;
        public static int video_recorder_empty = 2131952591;
        public static int video_recorder_local = 2131952592;
        public static int video_recorder_mixed_mode_operation_tips = 2131952593;
        public static int video_recorder_origin_audio = 2131952594;
        public static int video_recorder_palm_out = 2131952595;
        public static int video_recorder_panel_filter_Japanese = 2131952596;
        public static int video_recorder_panel_filter_baixi = 2131952597;
        public static int video_recorder_panel_filter_beautiful = 2131952598;
        public static int video_recorder_panel_filter_blues = 2131952599;
        public static int video_recorder_panel_filter_cheery = 2131952600;
        public static int video_recorder_panel_filter_cloud = 2131952601;
        public static int video_recorder_panel_filter_cool = 2131952602;
        public static int video_recorder_panel_filter_fragrance = 2131952603;
        public static int video_recorder_panel_filter_fresh = 2131952604;
        public static int video_recorder_panel_filter_orchid = 2131952605;
        public static int video_recorder_panel_filter_pink = 2131952606;
        public static int video_recorder_panel_filter_pure = 2131952607;
        public static int video_recorder_panel_filter_reminiscence = 2131952608;
        public static int video_recorder_panel_filter_romantic = 2131952609;
        public static int video_recorder_panel_filter_standard = 2131952610;
        public static int video_recorder_panel_filter_super = 2131952611;
        public static int video_recorder_panel_filter_vitality = 2131952612;
        public static int video_recorder_panel_filter_white = 2131952613;
        public static int video_recorder_panel_filter_ziran = 2131952614;
        public static int video_recorder_panel_ruddy = 2131952615;
        public static int video_recorder_panel_style_natural = 2131952616;
        public static int video_recorder_panel_style_pitu = 2131952617;
        public static int video_recorder_panel_style_smooth = 2131952618;
        public static int video_recorder_panel_white = 2131952619;
        public static int video_recorder_permission_camera_dialog_alert = 2131952620;
        public static int video_recorder_permission_camera_reason = 2131952621;
        public static int video_recorder_permission_camera_reason_title = 2131952622;
        public static int video_recorder_permission_mic_dialog_alert = 2131952623;
        public static int video_recorder_permission_mic_reason = 2131952624;
        public static int video_recorder_permission_mic_reason_title = 2131952625;
        public static int video_recorder_permission_storage_dialog_alert = 2131952626;
        public static int video_recorder_permission_storage_reason = 2131952627;
        public static int video_recorder_permission_storage_reason_title = 2131952628;
        public static int video_recorder_phone_mode_operation_tips = 2131952629;
        public static int video_recorder_picker_edit = 2131952630;
        public static int video_recorder_picker_full_image = 2131952631;
        public static int video_recorder_picker_preview = 2131952632;
        public static int video_recorder_picker_select = 2131952633;
        public static int video_recorder_picker_send = 2131952634;
        public static int video_recorder_recode_time_short_tips = 2131952635;
        public static int video_recorder_request_permission_media_reason = 2131952636;
        public static int video_recorder_request_permission_media_tip = 2131952637;
        public static int video_recorder_request_permission_media_title = 2131952638;
        public static int video_recorder_request_permission_storage_reason = 2131952639;
        public static int video_recorder_request_permission_storage_tip = 2131952640;
        public static int video_recorder_request_permission_storage_title = 2131952641;
        public static int video_recorder_restore = 2131952642;
        public static int video_recorder_send = 2131952643;
        public static int video_recorder_setting_panel_beauty = 2131952644;
        public static int video_recorder_setting_panel_filter = 2131952645;
        public static int video_recorder_setting_panel_style = 2131952646;
        public static int video_recorder_setup = 2131952647;
        public static int video_recorder_strength = 2131952648;
        public static int video_recorder_torch = 2131952649;
        public static int video_recorder_video_mode_operation_tips = 2131952650;
        public static int video_recorder_zero = 2131952651;
        public static int video_recorder_zero_time = 2131952652;

        private string() {}
    }

    public static final class style {
        public static int AuthorizationPrompterDialog = 2132017164;
        public static int BaseComponent_FullScreenDialog_Animation = 2132017442;
        public static int BaseComponent_Theme_FullScreen = 2132017441;
        public static int Theme_ImageUploader_Transparent = 2132017797;

        private style() {}
    }

    public static final class xml {
        public static int base_component_file_paths = 2132148225;
        public static int imageuploader_file_paths = 2132148229;

        private xml() {}
    }
}
