/*
 * Holds integer identifiers for the app's text entries as public static final int fields, which
 * other classes pass wherever such an ID is expected. Most fields get their value in their own
 * declaration, which makes them compile-time constants that javac copies into each class that
 * reads them. Forty fields are declared blank and assigned in the static initializer at the end,
 * so callers read those from this class at run time instead. There are no methods and no mutable
 * state, and the only ordering involved is the JVM initializing the class before a blank field is
 * first read.
 */
package com.cylenex.sync;

/**
 * Constants holding the app's string resource IDs.
 */
public final class SyncStringResources {

    /**
     * Fields are declared in alphabetical order by name, but their values do not follow that
     * order: this one is 2131165184, the next field is 2131165624, and the one after it is
     * 2131165185. Code must therefore name each field it needs and never derive an ID from a
     * neighbour by arithmetic or by its position in this list.
     */
    public final static int abc_action_bar_home_description = 2131165184;
    public final static int abc_action_bar_home_description_format = 2131165624;
    public final static int abc_action_bar_home_subtitle_description_format = 2131165625;
    public final static int abc_action_bar_up_description = 2131165185;
    public final static int abc_action_menu_overflow_description = 2131165186;
    public final static int abc_action_mode_done = 2131165187;
    public final static int abc_activity_chooser_view_see_all = 2131165188;
    public final static int abc_activitychooserview_choose_application = 2131165189;
    /**
     * Like the two _format fields above, this value sits far from its alphabetical neighbours:
     * 2131165626 lies between 2131165189 and 2131165190, so sorting these IDs numerically would
     * not keep the abc_ fields together.
     */
    public final static int abc_search_hint = 2131165626;
    public final static int abc_searchview_description_clear = 2131165190;
    public final static int abc_searchview_description_query = 2131165191;
    public final static int abc_searchview_description_search = 2131165192;
    public final static int abc_searchview_description_submit = 2131165193;
    public final static int abc_searchview_description_voice = 2131165194;
    public final static int abc_shareactionprovider_share_with = 2131165195;
    public final static int abc_shareactionprovider_share_with_application = 2131165196;
    public final static int abc_toolbar_collapse_description = 2131165627;
    /**
     * The three app_name variants hold consecutive values 2131165225 to 2131165227; nothing in
     * this class maps a variant to its field, so the caller has to pick the field itself.
     */
    public final static int app_name = 2131165225;
    public final static int app_name_pro = 2131165226;
    public final static int app_name_ultimate = 2131165227;
    /**
     * The autosync_interval fields are ordered by name, not by duration: 12 hours is 2131165228
     * and 15 minutes is 2131165229. Sorting these IDs numerically therefore does not sort the
     * intervals by length, and any list shown to the user needs an order of its own.
     */
    public final static int autosync_interval_12_hours = 2131165228;
    public final static int autosync_interval_15_minutes = 2131165229;
    public final static int autosync_interval_1_hour = 2131165230;
    public final static int autosync_interval_24_hours = 2131165231;
    public final static int autosync_interval_2_hours = 2131165232;
    public final static int autosync_interval_30_minutes = 2131165233;
    public final static int autosync_interval_4_hours = 2131165234;
    public final static int autosync_interval_5_minutes = 2131165235;
    public final static int autosync_interval_6_hours = 2131165236;
    public final static int battery_level_zero = 2131165237;
    /**
     * Declared without an initializer, so this is a blank final and not a constant expression. It
     * cannot be used as a switch case label or as an annotation value, and readers see 2131165630
     * only after the static initializer has run. Deleting its assignment there is a compile error,
     * because a blank static final must be definitely assigned exactly once.
     */
    public final static int cloud_name;
    /**
     * Inline initializers resume from here, so javac copies these values into every caller.
     * Changing one means recompiling each class that uses it; otherwise the old number stays in
     * that class's bytecode.
     */
    public final static int dash = 2131165238;
    public final static int dirchooser_intro_dropbox = 2131165239;
    public final static int dirchooser_intro_local = 2131165240;
    /**
     * download_file_size_limit_no_limit (2131165241) and file_size_limit_no_limit (2131165243) are
     * separate IDs despite the shared suffix. Using one in place of the other still compiles and
     * only loads a different entry.
     */
    public final static int download_file_size_limit_no_limit = 2131165241;
    public final static int file_size_limit_more_in_pro_version = 2131165242;
    public final static int file_size_limit_no_limit = 2131165243;
    /**
     * Many hint_ fields pair by suffix with a title_ field further down, for example hint_language
     * 2131165254 and title_language 2131165580. The pairing exists only in the names, so code that
     * shows both must reference each field explicitly.
     */
    public final static int hint_about_pro_version = 2131165244;
    public final static int hint_backup_settings = 2131165245;
    public final static int hint_contact_developer = 2131165246;
    public final static int hint_delete_records_older_than = 2131165247;
    public final static int hint_dropbox_account = 2131165248;
    public final static int hint_enable_autosync = 2131165249;
    public final static int hint_enable_logging = 2131165250;
    public final static int hint_exclude_name_patterns = 2131165251;
    public final static int hint_follow_twitter = 2131165252;
    public final static int hint_instant_upload = 2131165253;
    public final static int hint_language = 2131165254;
    public final static int hint_manual_sync_warn_3g = 2131165255;
    public final static int hint_monitor_service_in_foreground = 2131165256;
    public final static int hint_notify_about_changes = 2131165257;
    public final static int hint_notify_about_sync_errors = 2131165258;
    public final static int hint_notify_when_sync = 2131165259;
    public final static int hint_protect_settings = 2131165260;
    public final static int hint_rate_app = 2131165261;
    public final static int hint_restore_settings = 2131165262;
    public final static int hint_roaming_mobile = 2131165263;
    public final static int hint_sd_card_access = 2131165264;
    public final static int hint_send_log_file = 2131165265;
    public final static int hint_settings_passcode = 2131165266;
    public final static int hint_settings_passcode_timeout = 2131165267;
    public final static int hint_skip_hidden_files = 2131165268;
    public final static int hint_smart_change_detection = 2131165269;
    public final static int hint_special_unlock_code = 2131165270;
    public final static int hint_ssid_blacklist = 2131165271;
    public final static int hint_ssid_whitelist = 2131165272;
    public final static int hint_support = 2131165273;
    public final static int hint_synced_folders = 2131165274;
    public final static int hint_translate_this_app = 2131165275;
    public final static int hint_ui_theme = 2131165276;
    public final static int hint_whats_new = 2131165277;
    /**
     * The numeric-suffix fields run from 1 to 7 days at 2131165278 to 2131165284, so here numeric
     * order matches the day count, unlike the autosync_interval and retry_delay groups.
     */
    public final static int history_max_age_1_day = 2131165278;
    public final static int history_max_age_2_days = 2131165279;
    public final static int history_max_age_3_days = 2131165280;
    public final static int history_max_age_4_days = 2131165281;
    public final static int history_max_age_5_days = 2131165282;
    public final static int history_max_age_6_days = 2131165283;
    public final static int history_max_age_7_days = 2131165284;
    /**
     * history_max_age_one_day (2131165285) and history_max_age_1_day (2131165278) are distinct
     * values, and so are the two_ and three_ spellings. They are not aliases, and swapping a
     * spelled form for a numeric one changes which entry is loaded.
     */
    public final static int history_max_age_one_day = 2131165285;
    public final static int history_max_age_three_days = 2131165286;
    public final static int history_max_age_two_days = 2131165287;
    /**
     * From app_name (2131165225) up to this field (2131165290), the inline values rise by exactly
     * one per field. cloud_name is skipped because its value comes from the static initializer.
     * The run breaks right after this field, since the next one is 2131165292.
     */
    public final static int html_cookie_policy = 2131165288;
    public final static int html_translation = 2131165289;
    public final static int html_whats_new_intro = 2131165290;
    /**
     * The value 2131165291 is held by no field in this class, so an ID computed by adding one to
     * html_whats_new_intro would match nothing declared here.
     */
    public final static int kikat_extsd_startup_warning_message = 2131165292;
    public final static int kikat_extsd_warning_message = 2131165293;
    /**
     * The label_ block has several such holes. For example, label_dropbox_account (2131165307) is
     * followed by label_duration (2131165309), and label_follow_twitter (2131165317) by
     * label_get_pro_key (2131165319). The difference between two IDs therefore says nothing about
     * how many fields lie between them.
     */
    public final static int label_add_pattern = 2131165295;
    public final static int label_add_synced_folders = 2131165296;
    public final static int label_cancel = 2131165297;
    public final static int label_choose_email_app = 2131165298;
    public final static int label_clear_history = 2131165299;
    public final static int label_close = 2131165300;
    public final static int label_damaged_app_installation = 2131165301;
    public final static int label_delete = 2131165302;
    public final static int label_disable = 2131165303;
    public final static int label_done = 2131165304;
    public final static int label_dont_warn_again = 2131165305;
    public final static int label_download = 2131165306;
    public final static int label_dropbox_account = 2131165307;
    public final static int label_duration = 2131165309;
    public final static int label_edit = 2131165310;
    public final static int label_email = 2131165311;
    public final static int label_enable = 2131165312;
    public final static int label_enable_disable_sync = 2131165313;
    public final static int label_enabled = 2131165314;
    public final static int label_ended_at = 2131165315;
    public final static int label_exclude_name_patterns = 2131165316;
    public final static int label_follow_twitter = 2131165317;
    public final static int label_get_pro_key = 2131165319;
    public final static int label_go_up_to_parent_folder = 2131165320;
    public final static int label_hide_file_exclusions = 2131165321;
    public final static int label_instant_sync_service = 2131165322;
    public final static int label_kitkat_extsd_more_info = 2131165323;
    public final static int label_last_sync = 2131165324;
    public final static int label_later = 2131165325;
    public final static int label_link_with_dropbox = 2131165326;
    public final static int label_local_deleted = 2131165327;
    public final static int label_local_folder = 2131165328;
    public final static int label_lollipop_enable_sd_card_write_access = 2131165329;
    public final static int label_move_down = 2131165330;
    public final static int label_move_up = 2131165331;
    public final static int label_name = 2131165332;
    public final static int label_name_pattern = 2131165333;
    public final static int label_new_folder = 2131165334;
    public final static int label_new_folder_name = 2131165335;
    public final static int label_next = 2131165336;
    public final static int label_next_sync_scheduled = 2131165337;
    public final static int label_no = 2131165338;
    public final static int label_no_sync_has_been_run = 2131165339;
    public final static int label_ok = 2131165340;
    public final static int label_power_source_monitor = 2131165342;
    public final static int label_rate_app = 2131165344;
    public final static int label_remote_deleted = 2131165345;
    public final static int label_sd_card_access = 2131165346;
    public final static int label_sd_card_online_help_link = 2131165347;
    public final static int label_select = 2131165348;
    public final static int label_select_dropbox_folder = 2131165349;
    public final static int label_select_local_folder = 2131165350;
    public final static int label_settings = 2131165351;
    public final static int label_setup_complete = 2131165352;
    public final static int label_show_all_logs = 2131165353;
    public final static int label_status = 2131165354;
    public final static int label_stop_sync = 2131165355;
    public final static int label_storage_available = 2131165356;
    public final static int label_storage_quota = 2131165357;
    public final static int label_storage_shared = 2131165358;
    public final static int label_storage_used = 2131165359;
    /**
     * label_sync_duration_seconds (2131165360) and label_sync_duration_seconds_so_far (2131165361)
     * are separate consecutive IDs. Nothing in this class ties either one to a state, so each call
     * site chooses explicitly.
     */
    public final static int label_sync_duration_seconds = 2131165360;
    public final static int label_sync_duration_seconds_so_far = 2131165361;
    public final static int label_sync_enabled = 2131165362;
    public final static int label_sync_history = 2131165363;
    public final static int label_sync_method = 2131165364;
    public final static int label_sync_now = 2131165365;
    public final static int label_sync_now_shotcut_name = 2131165366;
    public final static int label_sync_service = 2131165367;
    public final static int label_sync_status = 2131165368;
    /**
     * The six label_sync_status_ values run from 2131165369 to 2131165374 in alphabetical order.
     * Code that maps a status to one of them should map each case by name rather than add an
     * offset to label_sync_status_canceled.
     */
    public final static int label_sync_status_canceled = 2131165369;
    public final static int label_sync_status_completed = 2131165370;
    public final static int label_sync_status_error = 2131165371;
    public final static int label_sync_status_network_error = 2131165372;
    public final static int label_sync_status_running = 2131165373;
    public final static int label_sync_status_stopping = 2131165374;
    public final static int label_synced_folders = 2131165375;
    public final static int label_the_whole_dropbox = 2131165376;
    public final static int label_these_two_folders_will_be_kept_in_sync = 2131165377;
    public final static int label_unlink_dialog_title = 2131165378;
    public final static int label_update_pro_key = 2131165379;
    /**
     * The upgrade labels occupy 2131165380 to 2131165384 in name order, and they are ordinary
     * inline constants, so any of them can serve as a switch case label.
     */
    public final static int label_upgrade = 2131165380;
    public final static int label_upgrade_noads = 2131165381;
    public final static int label_upgrade_now = 2131165382;
    public final static int label_upgrade_pro = 2131165383;
    public final static int label_upgrade_ultimate = 2131165384;
    public final static int label_upload = 2131165385;
    public final static int label_version = 2131165386;
    public final static int label_whats_new = 2131165387;
    public final static int label_yes = 2131165388;
    public final static int language_system_default = 2131165389;
    public final static int lollipop_extsd_warning_message = 2131165390;
    /**
     * message_autosync_not_allowed (2131165392) and message_autosync_unallowed (2131165393) differ
     * by one and are not aliases; each call site selects one by name.
     */
    public final static int message_autosync_disabled = 2131165391;
    public final static int message_autosync_not_allowed = 2131165392;
    public final static int message_autosync_unallowed = 2131165393;
    public final static int message_bad_folder_name = 2131165394;
    /**
     * This is the first blank message_ field, and the static initializer sets it to 2131165395. A
     * switch over message IDs cannot use it as a case label, although its inline neighbours
     * 2131165394 and 2131165396 can.
     */
    public final static int message_bad_remote_file_name;
    public final static int message_cannot_create_new_dropbox_folder = 2131165396;
    public final static int message_cannot_create_new_folder = 2131165397;
    /**
     * This field is also blank and gets 2131165398 in the static initializer. Its inline
     * neighbours are 2131165397 and 2131165399, so the numbering stays unbroken even though the
     * two kinds of declaration are mixed.
     */
    public final static int message_cannot_download_folder_with_trailing_space_in_name;
    public final static int message_cannot_find_app_to_send_mail = 2131165399;
    public final static int message_cannot_find_settings_backup = 2131165400;
    public final static int message_cannot_sync_unwriteable_folder = 2131165401;
    /**
     * Reading this field from another class triggers initialization of this class if it has not
     * happened yet. Unlike an inline constant, a blank static final is a real field access and not
     * a value copied in by the compiler.
     */
    public final static int message_change_conflict_rename_local_file;
    public final static int message_change_requires_app_relaunch = 2131165403;
    public final static int message_damaged_app_installation = 2131165404;
    /**
     * Both deleting messages are read from this class at run time, so a changed value takes effect
     * in callers without recompiling them. That does not hold for the inline fields around them.
     */
    public final static int message_deleting_file_in_dropbox;
    public final static int message_deleting_local_file;
    public final static int message_device_is_not_linked_with_dropbox = 2131165407;
    /**
     * No field in this class holds 2131165409, which lies between this value (2131165408) and
     * message_downloading_size (2131165410).
     */
    public final static int message_device_storage_is_full;
    public final static int message_downloading_size;
    /**
     * The three dropbox_change IDs are entries 2131165411, none 2131165412 and one 2131165413.
     * Choosing among them by count is left to the caller, since this class only stores the
     * numbers.
     */
    public final static int message_dropbox_change_entries = 2131165411;
    public final static int message_dropbox_change_none = 2131165412;
    public final static int message_dropbox_change_one = 2131165413;
    public final static int message_dropbox_rejects_too_large_file;
    public final static int message_empty_passcode = 2131165415;
    public final static int message_error_loading_folder_listings_from_dropbox = 2131165416;
    /**
     * Both examining messages are blank finals (2131165417 and 2131165418), so code that compares
     * a message ID against them has to use if/else and not case labels.
     */
    public final static int message_examining_dropbox;
    public final static int message_examining_local_folders;
    public final static int message_fail_to_sync_nonexistent_folder = 2131165419;
    public final static int message_fail_to_sync_unwriteable_folder = 2131165420;
    public final static int message_file_does_not_exist_anymore;
    public final static int message_file_unreadable;
    /**
     * message_files (2131165423) and message_one_file (2131165439) are far apart, so a choice
     * between them must name both fields rather than step from one to the other.
     */
    public final static int message_files = 2131165423;
    public final static int message_firsttime_done_1 = 2131165424;
    public final static int message_firsttime_done_2 = 2131165425;
    public final static int message_folder_cannot_be_in_multiple_sync_pairs = 2131165426;
    public final static int message_folder_created = 2131165427;
    public final static int message_follow_twitter = 2131165428;
    public final static int message_inapp_purchase_confirmation = 2131165429;
    /**
     * The blank message_instant_uploading (2131165430) sits directly before the inline
     * message_instant_uploading_starts (2131165431). Only the second is a compile-time constant,
     * so the two behave differently when used in switch labels or when recompiling.
     */
    public final static int message_instant_uploading;
    public final static int message_instant_uploading_starts = 2131165431;
    public final static int message_link_dropsync_to_dropbox_account = 2131165432;
    public final static int message_manual_sync_over_3g_warning = 2131165433;
    public final static int message_network_connection_error = 2131165434;
    public final static int message_new_version_available_please_update = 2131165435;
    public final static int message_no_sd_card = 2131165436;
    public final static int message_no_sync_pair_enabled = 2131165437;
    public final static int message_not_enough_free_space_to_download_new_file;
    public final static int message_one_file = 2131165439;
    /**
     * The value 2131165440 falls between message_one_file and this field and belongs to no field
     * in this class.
     */
    public final static int message_only_pro_version_can_sync_remote_root_folder = 2131165441;
    public final static int message_passcode_mismatch = 2131165442;
    public final static int message_please_wait = 2131165443;
    /**
     * message_processing is assigned 2131165444 in the static initializer, between the inline
     * message_please_wait (2131165443) and message_rate_app (2131165445).
     */
    public final static int message_processing;
    public final static int message_rate_app = 2131165445;
    public final static int message_sd_card_access = 2131165446;
    public final static int message_sd_card_must_select_root_folder = 2131165447;
    public final static int message_sd_card_online_help_must_read = 2131165448;
    public final static int message_sd_card_path = 2131165449;
    public final static int message_sd_card_write_status_bad = 2131165450;
    public final static int message_sd_card_write_status_good = 2131165451;
    public final static int message_sdcard_not_writeable_or_full = 2131165452;
    public final static int message_settings_backup_fail = 2131165453;
    public final static int message_settings_backup_success = 2131165454;
    public final static int message_settings_restore_fail = 2131165455;
    public final static int message_settings_restore_success = 2131165456;
    /**
     * This field is blank and receives 2131165457 in the static initializer. Its inline neighbours
     * 2131165456 and 2131165458 surround it.
     */
    public final static int message_stop_autosync_power_network_conditions_are_not_met;
    public final static int message_sync_is_already_in_progress = 2131165458;
    public final static int message_sync_local_folders_with_dropbox = 2131165459;
    public final static int message_sync_method_unwriteable_folder = 2131165460;
    public final static int message_sync_starts = 2131165461;
    public final static int message_syncpair_active = 2131165462;
    public final static int message_syncpair_method = 2131165463;
    public final static int message_this_is_pro_feature_please_upgrade = 2131165464;
    public final static int message_unlink_this_device_warning = 2131165465;
    public final static int message_upgrade_confirmation = 2131165466;
    public final static int message_upgrade_intro = 2131165467;
    public final static int message_upgrade_noads = 2131165468;
    public final static int message_upgrade_onetime_payment = 2131165469;
    public final static int message_upgrade_pro = 2131165470;
    public final static int message_upgrade_ultimate = 2131165471;
    /**
     * The upload and download size messages are both blank finals (2131165472 and 2131165410), so
     * code that treats them symmetrically must compare them with if/else and not case labels.
     */
    public final static int message_uploading_size;
    public final static int message_why_upgrade_to_pro = 2131165473;
    public final static int message_wrong_passcode = 2131165474;
    /**
     * network_any (2131165475) and network_wifi_only (2131165476) are adjacent constants, and the
     * notification_ fields follow at 2131165477 onward without a hole.
     */
    public final static int network_any = 2131165475;
    public final static int network_wifi_only = 2131165476;
    public final static int notification_invalid_unlock_code = 2131165477;
    public final static int notification_monitoring_local_folders = 2131165478;
    public final static int notification_some_changes_were_synced = 2131165479;
    public final static int notification_sync_failed = 2131165480;
    public final static int notification_synchronizing_data = 2131165481;
    public final static int notification_title = 2131165482;
    public final static int notification_you_were_logged_out_of_dropbox_account = 2131165483;
    /**
     * The passcode_timeout fields follow name order, not duration: 10 minutes is 2131165484 and 15
     * seconds is 2131165485. Numeric order therefore does not rank the timeouts by length.
     */
    public final static int passcode_timeout_10_minutes = 2131165484;
    public final static int passcode_timeout_15_seconds = 2131165485;
    public final static int passcode_timeout_1_minute = 2131165486;
    public final static int passcode_timeout_2_minutes = 2131165487;
    public final static int passcode_timeout_30_seconds = 2131165488;
    public final static int passcode_timeout_5_minutes = 2131165489;
    public final static int pattern_usage = 2131165490;
    public final static int power_source_ac = 2131165491;
    public final static int power_source_any = 2131165492;
    public final static int privacy_policy_url = 2131165493;
    /**
     * The retry_delay fields are in name order as well: 10 minutes is 2131165494, 12 hours is
     * 2131165495 and 2 minutes is 2131165498. A list sorted by ID would mix short and long delays.
     */
    public final static int retry_delay_10_minutes = 2131165494;
    public final static int retry_delay_12_hours = 2131165495;
    public final static int retry_delay_1_hour = 2131165496;
    public final static int retry_delay_24_hour = 2131165497;
    public final static int retry_delay_2_minutes = 2131165498;
    public final static int retry_delay_30_minutes = 2131165499;
    public final static int retry_delay_5_minutes = 2131165500;
    /**
     * The rta_ values have holes: 2131165506 follows rta_dialog_title (2131165505) with no field,
     * and 2131165510 and 2131165511 are absent before rta_message_thankyou (2131165512).
     */
    public final static int rta_dialog_cancel = 2131165501;
    public final static int rta_dialog_message = 2131165502;
    public final static int rta_dialog_no = 2131165503;
    public final static int rta_dialog_ok = 2131165504;
    public final static int rta_dialog_title = 2131165505;
    public final static int rta_label_already_rated = 2131165507;
    public final static int rta_label_feedback = 2131165508;
    public final static int rta_label_no_thanks = 2131165509;
    public final static int rta_message_thankyou = 2131165512;
    public final static int rta_title_sorry = 2131165513;
    public final static int rta_title_thankyou = 2131165514;
    /**
     * At 2131165634 this is the highest value in its stretch and far above the sync_history_
     * fields that follow, which start at 2131165515.
     */
    public final static int status_bar_notification_info_overflow = 2131165634;
    /**
     * These three sync_history_ fields are inline constants, but the item_type fields declared
     * after them are blank and are set in the static initializer.
     */
    public final static int sync_history_exclude_pattern_matched = 2131165515;
    public final static int sync_history_file_too_large = 2131165516;
    public final static int sync_history_first_time_hint = 2131165517;
    /**
     * Each of the 22 sync_history_item_type_ fields is a blank final, so none of them can label a
     * switch case. Converting a history item type to one of these IDs requires if/else chains or a
     * mapping filled at run time.
     */
    public final static int sync_history_item_type_autosync_starts;
    public final static int sync_history_item_type_download;
    public final static int sync_history_item_type_download_failed;
    public final static int sync_history_item_type_download_skipped_exclude_pattern_matched;
    public final static int sync_history_item_type_download_skipped_file_too_large;
    public final static int sync_history_item_type_error;
    public final static int sync_history_item_type_info;
    public final static int sync_history_item_type_instant_upload;
    public final static int sync_history_item_type_instant_upload_start;
    public final static int sync_history_item_type_local_delete;
    public final static int sync_history_item_type_manual_sync_start;
    public final static int sync_history_item_type_remote_delete;
    public final static int sync_history_item_type_sync_cancel;
    public final static int sync_history_item_type_sync_finish;
    public final static int sync_history_item_type_sync_interrupted;
    public final static int sync_history_item_type_tasker_sync_start;
    public final static int sync_history_item_type_unknown;
    public final static int sync_history_item_type_upload;
    public final static int sync_history_item_type_upload_failed;
    public final static int sync_history_item_type_upload_skipped_exclude_pattern_matched;
    public final static int sync_history_item_type_upload_skipped_file_too_large;
    public final static int sync_history_item_type_warning;
    /**
     * In this block each sync method and its _explain field are consecutive, for example
     * download_mirror 2131165540 and download_mirror_explain 2131165541. The one exception in the
     * run is explain_caption at 2131165546. The plus-one relation is a property of these literals
     * only, so code should still name both fields.
     */
    public final static int sync_method_download_mirror = 2131165540;
    public final static int sync_method_download_mirror_explain = 2131165541;
    public final static int sync_method_download_only = 2131165542;
    public final static int sync_method_download_only_explain = 2131165543;
    public final static int sync_method_download_then_delete = 2131165544;
    public final static int sync_method_download_then_delete_explain = 2131165545;
    public final static int sync_method_explain_caption = 2131165546;
    public final static int sync_method_two_way = 2131165547;
    public final static int sync_method_two_way_explain = 2131165548;
    public final static int sync_method_upload_mirror = 2131165549;
    public final static int sync_method_upload_mirror_explain = 2131165550;
    public final static int sync_method_upload_only = 2131165551;
    public final static int sync_method_upload_only_explain = 2131165552;
    public final static int sync_method_upload_then_delete = 2131165553;
    public final static int sync_method_upload_then_delete_explain = 2131165554;
    /**
     * The tasker_ constants run from 2131165555 to 2131165558 and can be used directly as case
     * labels.
     */
    public final static int tasker_choose_action = 2131165555;
    public final static int tasker_disable_autosync = 2131165556;
    public final static int tasker_enable_autosync = 2131165557;
    public final static int tasker_sync_now = 2131165558;
    /**
     * theme_dark (2131165559) and theme_light (2131165560) are adjacent, and the title_ block that
     * follows runs without a hole from 2131165561 to 2131165614.
     */
    public final static int theme_dark = 2131165559;
    public final static int theme_light = 2131165560;
    public final static int title_about_app = 2131165561;
    public final static int title_about_pro_version = 2131165562;
    public final static int title_account = 2131165563;
    public final static int title_autosync = 2131165564;
    public final static int title_autosync_interval = 2131165565;
    public final static int title_backup_restore_settings = 2131165566;
    public final static int title_backup_settings = 2131165567;
    public final static int title_contact_developer = 2131165568;
    public final static int title_download_file_size_limit = 2131165569;
    public final static int title_dropbox_account = 2131165570;
    public final static int title_dropsync_version = 2131165571;
    public final static int title_enable_autosync = 2131165572;
    public final static int title_enable_logging = 2131165573;
    public final static int title_enter_passcode = 2131165574;
    public final static int title_exclude_name_patterns = 2131165575;
    public final static int title_files_and_folders = 2131165576;
    public final static int title_follow_twitter = 2131165577;
    public final static int title_instant_upload = 2131165578;
    public final static int title_internet_connection = 2131165579;
    public final static int title_language = 2131165580;
    public final static int title_manual_sync_warn_3g = 2131165581;
    public final static int title_monitor_service_in_foreground = 2131165582;
    public final static int title_notify_about_changes = 2131165583;
    public final static int title_notify_about_sync_errors = 2131165584;
    public final static int title_notify_when_sync = 2131165585;
    public final static int title_on_battery_only_if_battery_level = 2131165586;
    public final static int title_power_source = 2131165587;
    public final static int title_protect_settings = 2131165588;
    public final static int title_rate_app = 2131165589;
    public final static int title_restore_settings = 2131165590;
    public final static int title_retry_delay = 2131165591;
    public final static int title_retype_passcode = 2131165592;
    public final static int title_roaming_mobile = 2131165593;
    public final static int title_sd_card_access = 2131165594;
    public final static int title_security = 2131165595;
    public final static int title_send_log_file = 2131165596;
    public final static int title_set_passcode = 2131165597;
    public final static int title_settings_passcode = 2131165598;
    public final static int title_settings_passcode_timeout = 2131165599;
    public final static int title_skip_hidden_files = 2131165600;
    public final static int title_smart_change_detection = 2131165601;
    public final static int title_special_unlock_code = 2131165602;
    public final static int title_ssid_blacklist = 2131165603;
    public final static int title_ssid_whitelist = 2131165604;
    public final static int title_support = 2131165605;
    public final static int title_sync_history = 2131165606;
    public final static int title_sync_history_max_age = 2131165607;
    public final static int title_sync_method = 2131165608;
    public final static int title_synced_folders = 2131165609;
    public final static int title_theme = 2131165610;
    public final static int title_translate_this_app = 2131165611;
    public final static int title_upload_file_size_limit = 2131165612;
    public final static int title_user_interface = 2131165613;
    public final static int title_whats_new = 2131165614;
    /**
     * The value 2131165615 is followed by welcome_ok_button at 2131165617, and no field holds
     * 2131165616.
     */
    public final static int upload_file_size_limit_more_in_pro_version = 2131165615;
    public final static int welcome_ok_button = 2131165617;
    /**
     * The welcome subtitles (2131165618 to 2131165620) and titles (2131165621 to 2131165623) pair
     * by suffix, not by adjacency: the local-folder subtitle and title are three apart.
     */
    public final static int welcome_subtitle_select_local_folder = 2131165618;
    public final static int welcome_subtitle_select_remote_folder = 2131165619;
    public final static int welcome_subtitle_select_sync_method = 2131165620;
    public final static int welcome_title_select_local_folder = 2131165621;
    public final static int welcome_title_select_remote_folder = 2131165622;
    public final static int welcome_title_select_sync_method = 2131165623;

    static {
        // The JVM runs this block once, when it initializes the class, and the block assigns the
        // forty blank finals declared above, each exactly once, in declaration order. No
        // assignment reads another field, so their order carries no meaning. The compiler rejects
        // a blank field that is left unassigned here or assigned twice.
        cloud_name = 2131165630;
        message_bad_remote_file_name = 2131165395;
        message_cannot_download_folder_with_trailing_space_in_name = 2131165398;
        message_change_conflict_rename_local_file = 2131165402;
        message_deleting_file_in_dropbox = 2131165405;
        message_deleting_local_file = 2131165406;
        message_device_storage_is_full = 2131165408;
        message_downloading_size = 2131165410;
        message_dropbox_rejects_too_large_file = 2131165414;
        message_examining_dropbox = 2131165417;
        message_examining_local_folders = 2131165418;
        message_file_does_not_exist_anymore = 2131165421;
        message_file_unreadable = 2131165422;
        message_instant_uploading = 2131165430;
        message_not_enough_free_space_to_download_new_file = 2131165438;
        message_processing = 2131165444;
        message_stop_autosync_power_network_conditions_are_not_met = 2131165457;
        message_uploading_size = 2131165472;
        // From here on, the item_type values run from 2131165518 to 2131165539 without a hole, one
        // per field in declaration order. They sit right after sync_history_first_time_hint
        // (2131165517) and before sync_method_download_mirror (2131165540).
        sync_history_item_type_autosync_starts = 2131165518;
        sync_history_item_type_download = 2131165519;
        sync_history_item_type_download_failed = 2131165520;
        sync_history_item_type_download_skipped_exclude_pattern_matched = 2131165521;
        sync_history_item_type_download_skipped_file_too_large = 2131165522;
        sync_history_item_type_error = 2131165523;
        sync_history_item_type_info = 2131165524;
        sync_history_item_type_instant_upload = 2131165525;
        sync_history_item_type_instant_upload_start = 2131165526;
        sync_history_item_type_local_delete = 2131165527;
        sync_history_item_type_manual_sync_start = 2131165528;
        sync_history_item_type_remote_delete = 2131165529;
        sync_history_item_type_sync_cancel = 2131165530;
        sync_history_item_type_sync_finish = 2131165531;
        sync_history_item_type_sync_interrupted = 2131165532;
        sync_history_item_type_tasker_sync_start = 2131165533;
        sync_history_item_type_unknown = 2131165534;
        sync_history_item_type_upload = 2131165535;
        sync_history_item_type_upload_failed = 2131165536;
        sync_history_item_type_upload_skipped_exclude_pattern_matched = 2131165537;
        sync_history_item_type_upload_skipped_file_too_large = 2131165538;
        // After this assignment the class counts as initialized. Under the JVM's
        // class-initialization locking, another thread that reads a blank field while this block
        // is running waits for it to finish, so it sees the assigned value and not the default 0.
        sync_history_item_type_warning = 2131165539;
    }
}
