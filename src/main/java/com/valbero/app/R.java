package com.valbero.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_accent=0x7f03000f;
    public static int ic_launcher_bg=0x7f030010;
    public static int ic_launcher_fg=0x7f030011;

    private color() {}
  }

  public static final class drawable {
    public static int ic_logo=0x7f05001c;
    public static int ic_platform_acfun=0x7f05001d;
    public static int ic_platform_bilibili=0x7f05001e;
    public static int ic_platform_bluesky=0x7f05001f;
    public static int ic_platform_douyin=0x7f050020;
    public static int ic_platform_haikan=0x7f050021;
    public static int ic_platform_kuaishou=0x7f050022;
    public static int ic_platform_pinterest=0x7f050023;
    public static int ic_platform_tiktok=0x7f050024;
    public static int ic_platform_toutiao=0x7f050025;
    public static int ic_platform_weibo=0x7f050026;
    public static int ic_platform_x=0x7f050027;
    public static int ic_platform_xiaohongshu=0x7f050028;
    public static int ic_platform_xigua=0x7f050029;
    public static int ic_stat_download=0x7f05002a;
    public static int ic_tab_account=0x7f05002b;
    public static int ic_tab_downloads=0x7f05002c;
    public static int ic_tab_home=0x7f05002d;
    public static int ic_tab_settings=0x7f05002e;
    public static int x_logo=0x7f05003c;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int account_ready=0x7f0b0000;
    public static int action_agree=0x7f0b0001;
    public static int action_back=0x7f0b0002;
    public static int action_cancel=0x7f0b0003;
    public static int action_close=0x7f0b0004;
    public static int action_decline=0x7f0b0005;
    public static int action_delete=0x7f0b0006;
    public static int action_download=0x7f0b0007;
    public static int action_go_login=0x7f0b0008;
    public static int action_refresh=0x7f0b0009;
    public static int action_retry=0x7f0b000a;
    public static int action_share=0x7f0b000b;
    public static int analytics_consent_body=0x7f0b000c;
    public static int analytics_consent_title=0x7f0b000d;
    public static int app_author=0x7f0b000f;
    public static int app_name=0x7f0b0010;
    public static int app_organization=0x7f0b0011;
    public static int app_website=0x7f0b0012;
    public static int best_quality_note=0x7f0b0013;
    public static int best_quality_photo_note=0x7f0b0014;
    public static int bilibili_account=0x7f0b0015;
    public static int bilibili_account_ready=0x7f0b0016;
    public static int bilibili_logged_benefit_1=0x7f0b0017;
    public static int bilibili_logged_benefit_2=0x7f0b0018;
    public static int bilibili_logged_benefit_3=0x7f0b0019;
    public static int bilibili_logged_benefit_4=0x7f0b001a;
    public static int bilibili_logged_in=0x7f0b001b;
    public static int bilibili_login_prompt_go=0x7f0b001c;
    public static int bilibili_login_prompt_message=0x7f0b001d;
    public static int bilibili_login_prompt_not_now=0x7f0b001e;
    public static int bilibili_login_prompt_title=0x7f0b001f;
    public static int bilibili_login_return_note=0x7f0b0020;
    public static int bilibili_login_use_brief=0x7f0b0021;
    public static int bilibili_login_web_done=0x7f0b0022;
    public static int bilibili_login_web_not_detected=0x7f0b0023;
    public static int bilibili_login_web_title=0x7f0b0024;
    public static int bilibili_login_with=0x7f0b0025;
    public static int bilibili_login_with_desc=0x7f0b0026;
    public static int bilibili_login_without=0x7f0b0027;
    public static int bilibili_login_without_desc=0x7f0b0028;
    public static int bilibili_open_login_page=0x7f0b0029;
    public static int clipboard_media_photo=0x7f0b0031;
    public static int clipboard_media_video=0x7f0b0032;
    public static int clipboard_prompt_question=0x7f0b0033;
    public static int clipboard_prompt_title=0x7f0b0034;
    public static int delete_dialog_message=0x7f0b004b;
    public static int delete_dialog_title=0x7f0b004c;
    public static int dismiss=0x7f0b000e;
    public static int downloaded_check=0x7f0b004d;
    public static int downloads_empty_subtitle=0x7f0b004e;
    public static int downloads_empty_title=0x7f0b004f;
    public static int downloads_title=0x7f0b0050;
    public static int empty_subtitle=0x7f0b0052;
    public static int empty_title=0x7f0b0053;
    public static int err_cancelled=0x7f0b0054;
    public static int err_connection_aborted=0x7f0b0055;
    public static int err_image_empty=0x7f0b0056;
    public static int err_network_io=0x7f0b0057;
    public static int err_no_download_url=0x7f0b0058;
    public static int err_no_hls=0x7f0b0059;
    public static int err_no_segments=0x7f0b005a;
    public static int err_no_stream=0x7f0b005b;
    public static int err_repo_access_limited=0x7f0b005c;
    public static int err_repo_http_failed=0x7f0b005d;
    public static int err_repo_not_found=0x7f0b005e;
    public static int err_repo_rate_limited=0x7f0b005f;
    public static int err_save_failed=0x7f0b0060;
    public static int error_access_limited=0x7f0b0061;
    public static int error_access_limited_platform=0x7f0b0062;
    public static int error_connect=0x7f0b0063;
    public static int error_connect_platform=0x7f0b0064;
    public static int error_dns=0x7f0b0065;
    public static int error_dns_platform=0x7f0b0066;
    public static int error_no_tweet_id=0x7f0b0067;
    public static int error_no_video=0x7f0b0068;
    public static int error_not_found=0x7f0b0069;
    public static int error_parse_failed=0x7f0b006a;
    public static int error_rate_limited=0x7f0b006b;
    public static int error_timeout=0x7f0b006c;
    public static int error_timeout_platform=0x7f0b006d;
    public static int error_unknown=0x7f0b006e;
    public static int failed=0x7f0b006f;
    public static int feedback_add_screenshot=0x7f0b0070;
    public static int feedback_auto_note=0x7f0b0071;
    public static int feedback_content_hint=0x7f0b002b;
    public static int feedback_content_label=0x7f0b0072;
    public static int feedback_content_placeholder=0x7f0b0073;
    public static int feedback_error_content_short=0x7f0b0074;
    public static int feedback_error_generic=0x7f0b0075;
    public static int feedback_remove=0x7f0b0076;
    public static int feedback_screenshot_section=0x7f0b0077;
    public static int feedback_submit=0x7f0b0078;
    public static int feedback_submitting=0x7f0b0079;
    public static int feedback_success=0x7f0b007a;
    public static int feedback_success_id=0x7f0b007b;
    public static int gcm_defaultSenderId=0x7f0b007c;
    public static int google_api_key=0x7f0b007d;
    public static int google_app_id=0x7f0b007e;
    public static int google_crash_reporting_api_key=0x7f0b007f;
    public static int google_storage_bucket=0x7f0b0080;
    public static int home_header_subtitle=0x7f0b0081;
    public static int home_paste_placeholder=0x7f0b0082;
    public static int import_empty=0x7f0b0083;
    public static int import_failed=0x7f0b0084;
    public static int import_success=0x7f0b0085;
    public static int language_en=0x7f0b0088;
    public static int language_follow_system=0x7f0b0089;
    public static int language_zh=0x7f0b008a;
    public static int logged_benefit_1=0x7f0b008b;
    public static int logged_benefit_2=0x7f0b008c;
    public static int logged_benefit_3=0x7f0b008d;
    public static int logged_benefit_4=0x7f0b008e;
    public static int logged_in_x=0x7f0b008f;
    public static int login_required_message=0x7f0b0090;
    public static int login_required_title=0x7f0b0091;
    public static int login_return_note=0x7f0b0092;
    public static int login_use_brief=0x7f0b0093;
    public static int login_web_done=0x7f0b0094;
    public static int login_web_not_detected=0x7f0b0095;
    public static int login_web_title=0x7f0b0096;
    public static int login_with=0x7f0b0097;
    public static int login_with_desc=0x7f0b0098;
    public static int login_without=0x7f0b0099;
    public static int login_without_desc=0x7f0b009a;
    public static int logout=0x7f0b009b;
    public static int media_photo=0x7f0b00d5;
    public static int notif_channel_desc=0x7f0b00d8;
    public static int notif_channel_name=0x7f0b00d9;
    public static int notif_download_progress=0x7f0b00da;
    public static int notif_download_progress_speed=0x7f0b00db;
    public static int notif_download_title=0x7f0b00dc;
    public static int notif_download_waiting=0x7f0b00dd;
    public static int open_login_page=0x7f0b00de;
    public static int parse_banner_default_stage=0x7f0b00df;
    public static int parse_banner_title=0x7f0b00e0;
    public static int paste_action_parse=0x7f0b00e1;
    public static int paste_action_parsing=0x7f0b00e2;
    public static int paste_action_paste=0x7f0b00e3;
    public static int paste_hint=0x7f0b002a;
    public static int paused_tap_thumbnail=0x7f0b00e4;
    public static int perm_background=0x7f0b00e5;
    public static int perm_background_desc=0x7f0b00e6;
    public static int perm_background_hint=0x7f0b00e7;
    public static int perm_battery=0x7f0b00e8;
    public static int perm_battery_desc=0x7f0b00e9;
    public static int perm_battery_off=0x7f0b00ea;
    public static int perm_battery_ok=0x7f0b00eb;
    public static int perm_notification=0x7f0b00ec;
    public static int perm_notification_desc=0x7f0b00ed;
    public static int perm_off=0x7f0b00ee;
    public static int perm_on=0x7f0b00ef;
    public static int phase_analyzing=0x7f0b00f0;
    public static int phase_merging=0x7f0b00f1;
    public static int phase_saving=0x7f0b00f2;
    public static int platform_acfun=0x7f0b00f3;
    public static int platform_bilibili=0x7f0b00f4;
    public static int platform_bluesky=0x7f0b00f5;
    public static int platform_douyin=0x7f0b00f6;
    public static int platform_haikan=0x7f0b00f7;
    public static int platform_kuaishou=0x7f0b00f8;
    public static int platform_pinterest=0x7f0b00f9;
    public static int platform_tiktok=0x7f0b00fa;
    public static int platform_toutiao=0x7f0b00fb;
    public static int platform_weibo=0x7f0b00fc;
    public static int platform_x=0x7f0b00fd;
    public static int platform_xiaohongshu=0x7f0b00fe;
    public static int platform_xigua=0x7f0b00ff;
    public static int privacy_item_1=0x7f0b0100;
    public static int privacy_item_2=0x7f0b0101;
    public static int privacy_item_3=0x7f0b0102;
    public static int privacy_item_4=0x7f0b0103;
    public static int privacy_title=0x7f0b0104;
    public static int project_id=0x7f0b0105;
    public static int saved_check=0x7f0b0108;
    public static int settings_about=0x7f0b010a;
    public static int settings_about_tagline=0x7f0b010b;
    public static int settings_analytics=0x7f0b010c;
    public static int settings_analytics_desc=0x7f0b010d;
    public static int settings_app_version=0x7f0b010e;
    public static int settings_author=0x7f0b010f;
    public static int settings_background_section=0x7f0b0110;
    public static int settings_clipboard_auto=0x7f0b0111;
    public static int settings_clipboard_auto_desc=0x7f0b0112;
    public static int settings_download_images=0x7f0b0113;
    public static int settings_download_images_desc=0x7f0b0114;
    public static int settings_feedback=0x7f0b0115;
    public static int settings_general_section=0x7f0b0116;
    public static int settings_language=0x7f0b0117;
    public static int settings_organization=0x7f0b0118;
    public static int settings_supported_platforms=0x7f0b0119;
    public static int settings_theme=0x7f0b011a;
    public static int settings_title=0x7f0b011b;
    public static int settings_website=0x7f0b011c;
    public static int share_action_copy=0x7f0b011d;
    public static int share_action_direct=0x7f0b011e;
    public static int share_action_qr=0x7f0b011f;
    public static int share_app=0x7f0b0120;
    public static int share_copied_toast=0x7f0b0121;
    public static int share_dialog_subtitle=0x7f0b0122;
    public static int share_dialog_title=0x7f0b0123;
    public static int share_media=0x7f0b0124;
    public static int share_qr_failed_toast=0x7f0b0125;
    public static int share_qr_saved_toast=0x7f0b0126;
    public static int share_video=0x7f0b0127;
    public static int stage_fetching_post=0x7f0b0128;
    public static int stage_parsing_media=0x7f0b0129;
    public static int stage_parsing_video=0x7f0b012a;
    public static int tab_downloads=0x7f0b0131;
    public static int tab_home=0x7f0b0132;
    public static int tab_login=0x7f0b0133;
    public static int tab_settings=0x7f0b0134;
    public static int theme_mode_dark=0x7f0b0136;
    public static int theme_mode_light=0x7f0b0137;
    public static int theme_mode_system=0x7f0b0138;
    public static int update_available_title=0x7f0b013b;
    public static int update_button=0x7f0b013c;
    public static int update_changelog=0x7f0b013d;
    public static int update_channel_name=0x7f0b013e;
    public static int update_check_now=0x7f0b013f;
    public static int update_checking=0x7f0b0140;
    public static int update_downloaded=0x7f0b0141;
    public static int update_downloading=0x7f0b0142;
    public static int update_error_no_space=0x7f0b0143;
    public static int update_failed=0x7f0b0144;
    public static int update_install=0x7f0b0145;
    public static int update_installing=0x7f0b0146;
    public static int update_interrupt_confirm=0x7f0b0147;
    public static int update_interrupt_message=0x7f0b0148;
    public static int update_interrupt_title=0x7f0b0149;
    public static int update_notify_ready_text=0x7f0b014a;
    public static int update_notify_ready_title=0x7f0b014b;
    public static int update_notify_title=0x7f0b014c;
    public static int update_permission_needed=0x7f0b014d;
    public static int update_section_title=0x7f0b014e;
    public static int update_signature_mismatch=0x7f0b014f;
    public static int update_size=0x7f0b0150;
    public static int update_up_to_date=0x7f0b0151;
    public static int video=0x7f0b0152;
    public static int videos_count=0x7f0b0153;
    public static int x_account=0x7f0b0154;
    public static int xiaohongshu_need_full_share_link=0x7f0b0155;
    public static int xiaohongshu_no_media=0x7f0b0156;
    public static int xiaohongshu_not_found=0x7f0b0157;

    private string() {}
  }

  public static final class style {
    public static int Theme_ValbeRo=0x7f0c000a;

    private style() {}
  }

  public static final class xml {
    public static int update_file_paths=0x7f0e0000;

    private xml() {}
  }
}
