package com.valbero.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_accent = 2130837519;
        public static int ic_launcher_bg = 2130837520;
        public static int ic_launcher_fg = 2130837521;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_logo = 2130968604;
        public static int ic_stat_download = 2130968605;
        public static int x_logo = 2130968619;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int account_ready = 2131361792;
        public static int action_agree = 2131361793;
        public static int action_back = 2131361794;
        public static int action_cancel = 2131361795;
        public static int action_close = 2131361796;
        public static int action_decline = 2131361797;
        public static int action_delete = 2131361798;
        public static int action_go_login = 2131361799;
        public static int action_refresh = 2131361800;
        public static int action_retry = 2131361801;
        public static int action_share = 2131361802;
        public static int analytics_consent_body = 2131361803;
        public static int analytics_consent_title = 2131361804;
        public static int app_author = 2131361806;
        public static int app_name = 2131361807;
        public static int app_organization = 2131361808;
        public static int app_website = 2131361809;
        public static int best_quality_note = 2131361810;
        public static int delete_dialog_message = 2131361840;
        public static int delete_dialog_title = 2131361841;
        public static int downloaded_check = 2131361842;
        public static int downloads_empty_subtitle = 2131361843;
        public static int downloads_empty_title = 2131361844;
        public static int downloads_title = 2131361845;
        public static int empty_subtitle = 2131361847;
        public static int empty_title = 2131361848;
        public static int err_cancelled = 2131361849;
        public static int err_connection_aborted = 2131361850;
        public static int err_network_io = 2131361851;
        public static int err_no_download_url = 2131361852;
        public static int err_no_hls = 2131361853;
        public static int err_no_segments = 2131361854;
        public static int err_no_stream = 2131361855;
        public static int err_repo_access_limited = 2131361856;
        public static int err_repo_http_failed = 2131361857;
        public static int err_repo_not_found = 2131361858;
        public static int err_repo_rate_limited = 2131361859;
        public static int err_save_failed = 2131361860;
        public static int error_access_limited = 2131361861;
        public static int error_connect = 2131361862;
        public static int error_dns = 2131361863;
        public static int error_no_tweet_id = 2131361864;
        public static int error_no_video = 2131361865;
        public static int error_not_found = 2131361866;
        public static int error_parse_failed = 2131361867;
        public static int error_rate_limited = 2131361868;
        public static int error_timeout = 2131361869;
        public static int error_unknown = 2131361870;
        public static int failed = 2131361871;
        public static int feedback_add_screenshot = 2131361872;
        public static int feedback_auto_note = 2131361873;
        public static int feedback_content_label = 2131361874;
        public static int feedback_content_placeholder = 2131361875;
        public static int feedback_error_content_short = 2131361876;
        public static int feedback_error_generic = 2131361877;
        public static int feedback_remove = 2131361878;
        public static int feedback_screenshot_section = 2131361879;
        public static int feedback_submit = 2131361880;
        public static int feedback_submitting = 2131361881;
        public static int feedback_success = 2131361882;
        public static int feedback_success_id = 2131361883;
        public static int gcm_defaultSenderId = 2131361884;
        public static int google_api_key = 2131361885;
        public static int google_app_id = 2131361886;
        public static int google_crash_reporting_api_key = 2131361887;
        public static int google_storage_bucket = 2131361888;
        public static int home_header_subtitle = 2131361889;
        public static int home_paste_placeholder = 2131361890;
        public static int import_empty = 2131361891;
        public static int import_failed = 2131361892;
        public static int import_success = 2131361893;
        public static int language_en = 2131361896;
        public static int language_follow_system = 2131361897;
        public static int language_zh = 2131361898;
        public static int logged_benefit_1 = 2131361899;
        public static int logged_benefit_2 = 2131361900;
        public static int logged_benefit_3 = 2131361901;
        public static int logged_benefit_4 = 2131361902;
        public static int logged_in_x = 2131361903;
        public static int login_required_message = 2131361904;
        public static int login_required_title = 2131361905;
        public static int login_return_note = 2131361906;
        public static int login_use_brief = 2131361907;
        public static int login_web_done = 2131361908;
        public static int login_web_not_detected = 2131361909;
        public static int login_web_title = 2131361910;
        public static int login_with = 2131361911;
        public static int login_with_desc = 2131361912;
        public static int login_without = 2131361913;
        public static int login_without_desc = 2131361914;
        public static int logout = 2131361915;
        public static int notif_channel_desc = 2131361975;
        public static int notif_channel_name = 2131361976;
        public static int notif_download_progress = 2131361977;
        public static int notif_download_progress_speed = 2131361978;
        public static int notif_download_title = 2131361979;
        public static int notif_download_waiting = 2131361980;
        public static int open_login_page = 2131361981;
        public static int parse_banner_default_stage = 2131361982;
        public static int parse_banner_title = 2131361983;
        public static int paste_action_parse = 2131361984;
        public static int paste_action_parsing = 2131361985;
        public static int paste_action_paste = 2131361986;
        public static int paused_tap_thumbnail = 2131361987;
        public static int perm_background = 2131361988;
        public static int perm_background_desc = 2131361989;
        public static int perm_background_hint = 2131361990;
        public static int perm_battery = 2131361991;
        public static int perm_battery_desc = 2131361992;
        public static int perm_battery_off = 2131361993;
        public static int perm_battery_ok = 2131361994;
        public static int perm_notification = 2131361995;
        public static int perm_notification_desc = 2131361996;
        public static int perm_off = 2131361997;
        public static int perm_on = 2131361998;
        public static int phase_analyzing = 2131361999;
        public static int phase_merging = 2131362000;
        public static int phase_saving = 2131362001;
        public static int privacy_item_1 = 2131362002;
        public static int privacy_item_2 = 2131362003;
        public static int privacy_item_3 = 2131362004;
        public static int privacy_item_4 = 2131362005;
        public static int privacy_title = 2131362006;
        public static int project_id = 2131362007;
        public static int saved_check = 2131362010;
        public static int settings_about = 2131362012;
        public static int settings_about_tagline = 2131362013;
        public static int settings_analytics = 2131362014;
        public static int settings_analytics_desc = 2131362015;
        public static int settings_app_version = 2131362016;
        public static int settings_author = 2131362017;
        public static int settings_background_section = 2131362018;
        public static int settings_feedback = 2131362019;
        public static int settings_general_section = 2131362020;
        public static int settings_language = 2131362021;
        public static int settings_organization = 2131362022;
        public static int settings_theme = 2131362023;
        public static int settings_title = 2131362024;
        public static int settings_website = 2131362025;
        public static int share_video = 2131362026;
        public static int stage_fetching_post = 2131362027;
        public static int stage_parsing_video = 2131362028;
        public static int tab_downloads = 2131362035;
        public static int tab_home = 2131362036;
        public static int tab_login = 2131362037;
        public static int tab_settings = 2131362038;
        public static int theme_mode_dark = 2131362040;
        public static int theme_mode_light = 2131362041;
        public static int theme_mode_system = 2131362042;
        public static int video = 2131362045;
        public static int videos_count = 2131362046;
        public static int x_account = 2131362047;
    }

    public static final class style {
        private style() {}

        public static int Theme_ValbeRo = 2131427338;
    }
}
