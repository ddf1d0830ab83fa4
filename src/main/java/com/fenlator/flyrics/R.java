package com.fenlator.flyrics;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200 = 2131034203;
        public static int teal_700 = 2131034204;
        public static int white = 2131034209;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_close_24 = 2131165263;
        public static int baseline_pause_24 = 2131165264;
        public static int baseline_play_arrow_24 = 2131165265;
        public static int baseline_skip_next_24 = 2131165266;
        public static int baseline_skip_previous_24 = 2131165267;
        public static int circle_handle = 2131165276;
        public static int ic_launcher_background = 2131165283;
        public static int ic_launcher_foreground = 2131165284;
        public static int rounded_bg = 2131165298;

        private drawable() {
        }
    }

    public static final class id {
        public static int ChangeSourceView = 2131230722;
        public static int artistTextView = 2131230783;
        public static int artworkImageView = 2131230784;
        public static int buttonContainer = 2131230789;
        public static int candidateContainer = 2131230791;
        public static int candidateItemRoot = 2131230792;
        public static int candidateScrollView = 2131230793;
        public static int candidateTextView = 2131230794;
        public static int changeSourceRoot = 2131230796;
        public static int closeButton = 2131230800;
        public static int closeChangeSourceButton = 2131230801;
        public static int draggableOverlay = 2131230813;
        public static int durationTextView = 2131230814;
        public static int floatingContainer = 2131230820;
        public static int headerArea = 2131230824;
        public static int lyricsContainer = 2131230841;
        public static int lyricsScrollView = 2131230842;
        public static int nextButton = 2131230847;
        public static int offsetContainer = 2131230854;
        public static int offsetMinusButton = 2131230855;
        public static int offsetPlusButton = 2131230856;
        public static int offsetTextView = 2131230857;
        public static int playPauseButton = 2131230860;
        public static int positionTextView = 2131230862;
        public static int previousButton = 2131230863;
        public static int rootLinear = 2131230870;
        public static int seekBar = 2131230885;
        public static int selectedMediaIdTextView = 2131230887;
        public static int sourceNameTextView = 2131230892;
        public static int titleTextView = 2131230922;

        private id() {
        }
    }

    public static final class layout {
        public static int candidate_item = 2131427356;
        public static int change_source = 2131427357;
        public static int floating_layout = 2131427359;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int _0_ms = 2131558400;
        public static int allow = 2131558428;
        public static int always_screen_on = 2131558429;
        public static int api_setting = 2131558431;
        public static int api_setting_description = 2131558432;
        public static int api_type = 2131558433;
        public static int api_type_detail = 2131558434;
        public static int app_name = 2131558435;
        public static int app_up_to_date = 2131558436;
        public static int apply = 2131558437;
        public static int auth_token_detail = 2131558438;
        public static int auth_token_label = 2131558439;
        public static int auth_token_short = 2131558440;
        public static int auto_scroll_timeout = 2131558441;
        public static int auto_scroll_timeout_detail = 2131558442;
        public static int auto_scroll_timeout_short = 2131558443;
        public static int auto_update_auth_token = 2131558444;
        public static int back = 2131558445;
        public static int background_color = 2131558446;
        public static int background_color_detail = 2131558447;
        public static int background_color_short = 2131558448;
        public static int background_highlight_color = 2131558449;
        public static int background_highlight_color_detail = 2131558450;
        public static int background_highlight_color_short = 2131558451;
        public static int backup = 2131558452;
        public static int backup_failed = 2131558453;
        public static int backup_success = 2131558454;
        public static int baseline_shift = 2131558455;
        public static int baseline_shift_detail = 2131558456;
        public static int baseline_shift_short = 2131558457;
        public static int cancel = 2131558465;
        public static int check_update = 2131558466;
        public static int clear_all_logs = 2131558467;
        public static int clear_logs_confirmation_message = 2131558468;
        public static int clear_logs_confirmation_title = 2131558469;
        public static int close = 2131558470;
        public static int confirm = 2131558473;
        public static int confirm_deletion_text = 2131558474;
        public static int confirm_deletion_title = 2131558475;
        public static int continuous_line_mode = 2131558476;
        public static int copy = 2131558477;
        public static int current_line_color = 2131558478;
        public static int current_line_color_detail = 2131558479;
        public static int current_line_color_short = 2131558480;
        public static int dark_brightness_threshold = 2131558481;
        public static int dark_brightness_threshold_detail = 2131558482;
        public static int dark_brightness_threshold_short = 2131558483;
        public static int default_color = 2131558484;
        public static int default_color_detail = 2131558485;
        public static int default_color_short = 2131558486;
        public static int default_text_size = 2131558489;
        public static int default_text_size_detail = 2131558490;
        public static int default_text_size_short = 2131558491;
        public static int delete = 2131558492;
        public static int download = 2131558493;
        public static int download_failed = 2131558494;
        public static int downloading_update = 2131558495;
        public static int downloading_update_started = 2131558496;
        public static int enable_response_cache = 2131558498;
        public static int enter_setting = 2131558499;
        public static int experimental_ruby = 2131558500;
        public static int filter_by_log_method = 2131558501;
        public static int filter_by_log_type = 2131558502;
        public static int floating_window_closed = 2131558503;
        public static int floating_window_running = 2131558504;
        public static int flyrics_token_detail = 2131558505;
        public static int flyrics_token_label = 2131558506;
        public static int flyrics_token_short = 2131558507;
        public static int flyrics_url = 2131558508;
        public static int flyrics_url_detail = 2131558509;
        public static int flyrics_url_short = 2131558510;
        public static int focus_mode_size = 2131558511;
        public static int focus_mode_size_detail = 2131558512;
        public static int focus_mode_size_short = 2131558513;
        public static int full_text_copied = 2131558514;
        public static int group = 2131558515;
        public static int group_color_setting = 2131558516;
        public static int hide = 2131558517;
        public static int hide_filters = 2131558518;
        public static int highlight_color = 2131558519;
        public static int highlight_color_detail = 2131558520;
        public static int highlight_color_short = 2131558521;
        public static int highlight_text_size = 2131558522;
        public static int highlight_text_size_detail = 2131558523;
        public static int highlight_text_size_short = 2131558524;
        public static int home = 2131558525;
        public static int horizontal_focus_ratio = 2131558526;
        public static int horizontal_focus_ratio_detail = 2131558527;
        public static int horizontal_focus_ratio_short = 2131558528;
        public static int horizontal_wipe_highlight = 2131558529;
        public static int info = 2131558532;
        public static int installation_failed = 2131558533;
        public static int later = 2131558534;
        public static int lightness_label = 2131558535;
        public static int log_auto_adjusting_offset = 2131558536;
        public static int log_backup_completed = 2131558537;
        public static int log_backup_failed = 2131558538;
        public static int log_bitmap_file_does_not_exist = 2131558539;
        public static int log_bitmap_loaded_from = 2131558540;
        public static int log_bitmap_saved_to = 2131558541;
        public static int log_close_button_clicked = 2131558542;
        public static int log_config_update_receiver_registered = 2131558543;
        public static int log_created_directory = 2131558544;
        public static int log_details = 2131558545;
        public static int log_exception_occurred = 2131558546;
        public static int log_failed_extract_lyrics_body = 2131558547;
        public static int log_failed_extract_lyrics_parts = 2131558548;
        public static int log_failed_extract_richsync_body = 2131558549;
        public static int log_failed_extract_subtitle_body = 2131558550;
        public static int log_failed_to_create_directory = 2131558551;
        public static int log_failed_to_download_image = 2131558552;
        public static int log_floating_window_service_started = 2131558553;
        public static int log_floating_window_service_stopped = 2131558554;
        public static int log_floating_window_ui_initialized = 2131558555;
        public static int log_image_downloaded_and_saved_to = 2131558556;
        public static int log_image_downloading = 2131558557;
        public static int log_incomplete_metadata = 2131558558;
        public static int log_initial_lyrics_views_prepared = 2131558559;
        public static int log_insufficient_key_info = 2131558560;
        public static int log_local_data_loaded = 2131558561;
        public static int log_lyrics_api_failed = 2131558562;
        public static int log_lyrics_body = 2131558563;
        public static int log_lyrics_file_does_not_exist = 2131558564;
        public static int log_lyrics_loaded_from = 2131558565;
        public static int log_lyrics_manager_initialized = 2131558566;
        public static int log_lyrics_not_found = 2131558567;
        public static int log_lyrics_provided_by = 2131558568;
        public static int log_lyrics_saved_to = 2131558569;
        public static int log_lyrics_view_helper_initialized = 2131558570;
        public static int log_media_info = 2131558571;
        public static int log_message_token_blank = 2131558572;
        public static int log_music_info_receiver_registered = 2131558573;
        public static int log_no_valid_media_sessions = 2131558574;
        public static int log_offset_in_milliseconds = 2131558575;
        public static int log_on_create_called = 2131558576;
        public static int log_restore_completed = 2131558577;
        public static int log_restore_failed = 2131558578;
        public static int log_reusing_previous_lyrics = 2131558579;
        public static int log_richsync_body = 2131558580;
        public static int log_service_destroyed = 2131558581;
        public static int log_skipping_duplicate_lyrics = 2131558582;
        public static int log_skipping_lyrics_due_to_no_flyrics_url = 2131558583;
        public static int log_subtitle_body = 2131558584;
        public static int log_update_runnable_posted = 2131558585;
        public static int log_window_manager_initialized = 2131558586;
        public static int logs = 2131558587;
        public static int logs_cleared = 2131558588;
        public static int media_user_token_detail = 2131558645;
        public static int media_user_token_label = 2131558646;
        public static int media_user_token_short = 2131558647;
        public static int minus_25ms = 2131558648;
        public static int misc_settings_description = 2131558649;
        public static int miscellaneous_settings = 2131558650;
        public static int music_app_detailed_description = 2131558651;
        public static int music_app_label = 2131558652;
        public static int music_app_short_description = 2131558653;
        public static int network_request_message = 2131558655;
        public static int next = 2131558656;
        public static int next_line_text_size = 2131558657;
        public static int next_line_text_size_detail = 2131558658;
        public static int next_line_text_size_short = 2131558659;
        public static int notification_dnd_enabled = 2131558661;
        public static int notification_enable_message = 2131558662;
        public static int notification_enable_title = 2131558663;
        public static int notification_listener_permission_enabled = 2131558664;
        public static int notification_listener_permission_required = 2131558665;
        public static int notification_network_activity = 2131558666;
        public static int notification_permission_message = 2131558667;
        public static int notification_permission_title = 2131558668;
        public static int ok = 2131558670;
        public static int open_in_browser = 2131558672;
        public static int open_settings = 2131558673;
        public static int overlay_permission_message = 2131558674;
        public static int overlay_permission_required = 2131558675;
        public static int overlay_permission_title = 2131558676;
        public static int overwrite_response_cache = 2131558677;
        public static int play_pause = 2131558678;
        public static int plus_25ms = 2131558679;
        public static int previous = 2131558680;
        public static int reset = 2131558683;
        public static int restore = 2131558684;
        public static int restore_failed = 2131558685;
        public static int restore_success = 2131558686;
        public static int saturation_label = 2131558687;
        public static int scroll_stop_delay = 2131558688;
        public static int scroll_stop_delay_detail = 2131558689;
        public static int scroll_stop_delay_short = 2131558690;
        public static int select_api_type = 2131558692;
        public static int select_color_for_setting = 2131558693;
        public static int select_music_app = 2131558694;
        public static int selected_apis_in_order = 2131558696;
        public static int selected_option = 2131558697;
        public static int set_background_artwork = 2131558698;
        public static int setting = 2131558699;
        public static int show = 2131558700;
        public static int show_filters = 2131558701;
        public static int single_line_mode = 2131558702;
        public static int smoothly_animation = 2131558703;
        public static int spotify_sp_dc_detail = 2131558704;
        public static int spotify_sp_dc_label = 2131558705;
        public static int spotify_sp_dc_short = 2131558706;
        public static int text = 2131558711;
        public static int text_color = 2131558712;
        public static int text_color_description = 2131558713;
        public static int text_description = 2131558714;
        public static int toggle_always_screen_on = 2131558715;
        public static int toggle_always_screen_on_detail = 2131558716;
        public static int toggle_auto_update_auth_token = 2131558717;
        public static int toggle_auto_update_auth_token_detail = 2131558718;
        public static int toggle_background_artwork = 2131558719;
        public static int toggle_background_artwork_detail = 2131558720;
        public static int toggle_continuous_line_mode = 2131558721;
        public static int toggle_continuous_line_mode_detail = 2131558722;
        public static int toggle_horizontal_wipe_highlight = 2131558723;
        public static int toggle_horizontal_wipe_highlight_detail = 2131558724;
        public static int toggle_overwrite_response_cache = 2131558725;
        public static int toggle_overwrite_response_cache_detail = 2131558726;
        public static int toggle_response_cache = 2131558727;
        public static int toggle_response_cache_detail = 2131558728;
        public static int toggle_ruby = 2131558729;
        public static int toggle_ruby_detail = 2131558730;
        public static int toggle_single_line_mode = 2131558731;
        public static int toggle_single_line_mode_detail = 2131558732;
        public static int toggle_smoothly_animation = 2131558733;
        public static int toggle_smoothly_animation_detail = 2131558734;
        public static int token_setting = 2131558735;
        public static int token_setting_description = 2131558736;
        public static int type_face = 2131558739;
        public static int type_face_detail = 2131558740;
        public static int type_face_short = 2131558741;
        public static int update_available = 2131558742;
        public static int update_check_failed = 2131558743;
        public static int update_message = 2131558744;
        public static int user_token_detail = 2131558745;
        public static int user_token_label = 2131558746;
        public static int user_token_short = 2131558747;
        public static int voice1 = 2131558748;
        public static int voice1_color_setting = 2131558749;
        public static int voice2 = 2131558750;
        public static int voice2_color_setting = 2131558751;
        public static int window_size = 2131558752;
        public static int window_size_description = 2131558753;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Flyrics = 2131624205;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {
        }
    }
}
