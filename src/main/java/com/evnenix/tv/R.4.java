package com.evnenix.tv;

// Resource-id holder; this file covers the string and style ids.
public final class R {

    public static final class string {
        private string() {}

        public static int settings_device_update_qr_completed =
                0x7f1306dd;
        public static int settings_device_update_qr_connecting =
                0x7f1306de;
        public static int settings_device_update_qr_error =
                0x7f1306df;
        public static int settings_device_update_qr_expired =
                0x7f1306e0;
        public static int settings_device_update_qr_idle =
                0x7f1306e1;
        public static int settings_device_update_qr_inline_title =
                0x7f1306e2;
        public static int settings_device_update_qr_instruction =
                0x7f1306e3;
        public static int settings_device_update_qr_invalid_payload =
                0x7f1306e4;
        public static int settings_device_update_qr_loading =
                0x7f1306e5;
        public static int settings_device_update_qr_missing_device_id =
                0x7f1306e6;
        public static int settings_device_update_qr_moved_in =
                0x7f1306e7;
        public static int settings_device_update_qr_moved_in_none =
                0x7f1306e8;
        public static int settings_device_update_qr_moved_out =
                0x7f1306e9;
        public static int settings_device_update_qr_moving =
                0x7f1306ea;
        public static int settings_device_update_qr_no_code =
                0x7f1306eb;
        public static int settings_device_update_qr_other_device =
                0x7f1306ec;
        public static int settings_device_update_qr_portal_deleted =
                0x7f1306ed;
        public static int settings_device_update_qr_portal_locked =
                0x7f1306ee;
        public static int settings_device_update_qr_portal_missing =
                0x7f1306ef;
        public static int settings_device_update_qr_reconnecting =
                0x7f1306f0;
        public static int settings_device_update_qr_refreshing =
                0x7f1306f1;
        public static int settings_device_update_qr_restarting =
                0x7f1306f2;
        public static int settings_device_update_qr_reusable =
                0x7f1306f3;
        public static int settings_device_update_qr_waiting =
                0x7f1306f4;
        public static int settings_manage_categories_title_movie =
                0x7f1306f5;
        public static int settings_manage_categories_title_tv =
                0x7f1306f6;
        public static int settings_menu_api =
                0x7f1306f7;
        public static int settings_menu_application_info =
                0x7f1306f8;
        public static int settings_menu_coming_soon =
                0x7f1306f9;
        public static int settings_menu_device_info =
                0x7f1306fa;
        public static int settings_menu_manage_categories =
                0x7f1306fb;
        public static int settings_menu_manage_categories_note =
                0x7f1306fc;
        public static int settings_menu_support =
                0x7f1306fd;
        public static int settings_menu_theme =
                0x7f1306fe;
        public static int settings_menu_update_mac =
                0x7f1306ff;
        public static int settings_page_subtitle_api =
                0x7f130700;
        public static int settings_page_subtitle_application_info =
                0x7f130701;
        public static int settings_page_subtitle_coming_soon =
                0x7f130702;
        public static int settings_page_subtitle_device_info =
                0x7f130703;
        public static int settings_page_subtitle_manage_categories =
                0x7f130704;
        public static int settings_page_subtitle_support =
                0x7f130705;
        public static int settings_page_subtitle_theme =
                0x7f130706;
        public static int settings_page_subtitle_update_mac =
                0x7f130707;
        public static int settings_page_title_api =
                0x7f130708;
        public static int settings_page_title_application_info =
                0x7f130709;
        public static int settings_page_title_coming_soon =
                0x7f13070a;
        public static int settings_page_title_device_info =
                0x7f13070b;
        public static int settings_page_title_manage_categories =
                0x7f13070c;
        public static int settings_page_title_support =
                0x7f13070d;
        public static int settings_page_title_theme =
                0x7f13070e;
        public static int settings_page_title_update_mac =
                0x7f13070f;
        public static int settings_preview_in_use =
                0x7f130710;
        public static int settings_preview_mac =
                0x7f130711;
        public static int settings_preview_portal_count =
                0x7f130712;
        public static int settings_preview_portal_n =
                0x7f130713;
        public static int settings_preview_portal_ok =
                0x7f130714;
        public static int settings_preview_refresh_body =
                0x7f130715;
        public static int settings_preview_refresh_ok =
                0x7f130716;
        public static int settings_support_body =
                0x7f130717;
        public static int settings_support_intro =
                0x7f130718;
        public static int settings_support_join_button =
                0x7f130719;
        public static int settings_support_optional =
                0x7f13071a;
        public static int settings_support_qr_title =
                0x7f13071b;
        public static int settings_theme_apply_button =
                0x7f13071c;
        public static int settings_theme_option_cinematic =
                0x7f13071d;
        public static int settings_theme_option_native_dark =
                0x7f13071e;
        public static int settings_theme_option_simple_bottom =
                0x7f13071f;
        public static int settings_title =
                0x7f130720;
        public static int settings_update_mac_already_synced =
                0x7f130721;
        public static int settings_update_mac_blank =
                0x7f130722;
        public static int settings_update_mac_button =
                0x7f130723;
        public static int settings_update_mac_conflict =
                0x7f130724;
        public static int settings_update_mac_current =
                0x7f130725;
        public static int settings_update_mac_device_not_found =
                0x7f130726;
        public static int settings_update_mac_dialog_message =
                0x7f130727;
        public static int settings_update_mac_dialog_title =
                0x7f130728;
        public static int settings_update_mac_hint =
                0x7f130729;
        public static int settings_update_mac_invalid =
                0x7f13072a;
        public static int settings_update_mac_missing_response =
                0x7f13072b;
        public static int settings_update_mac_progress_sync =
                0x7f13072c;
        public static int settings_update_mac_saved =
                0x7f13072d;
        public static int settings_update_mac_server_error =
                0x7f13072e;
        public static int settings_virtual_mac_provider_hint =
                0x7f13072f;
        public static int sort_action_a_to_z =
                0x7f130732;
        public static int speed_test_again =
                0x7f130733;
        public static int speed_test_busy =
                0x7f130734;
        public static int speed_test_button =
                0x7f130735;
        public static int speed_test_detail =
                0x7f130736;
        public static int speed_test_expect_title =
                0x7f130737;
        public static int speed_test_failed =
                0x7f130738;
        public static int speed_test_need_4k =
                0x7f130739;
        public static int speed_test_need_fhd =
                0x7f13073a;
        public static int speed_test_need_from =
                0x7f13073b;
        public static int speed_test_need_hd =
                0x7f13073c;
        public static int speed_test_need_sd =
                0x7f13073d;
        public static int speed_test_running =
                0x7f13073e;
        public static int speed_test_running_hint =
                0x7f13073f;
        public static int speed_test_screens_many =
                0x7f130740;
        public static int speed_test_screens_none =
                0x7f130741;
        public static int speed_test_screens_one =
                0x7f130742;
        public static int speed_test_state_borderline =
                0x7f130743;
        public static int speed_test_state_no =
                0x7f130744;
        public static int speed_test_state_ok =
                0x7f130745;
        public static int speed_test_state_pending =
                0x7f130746;
        public static int speed_test_support_body =
                0x7f130747;
        public static int speed_test_title =
                0x7f130748;
        public static int speed_test_verdict_4k =
                0x7f130749;
        public static int speed_test_verdict_hd =
                0x7f13074a;
        public static int speed_test_verdict_sd =
                0x7f13074b;
        public static int speed_test_verdict_slow =
                0x7f13074c;
        public static int status_connect_before_movies =
                0x7f13074e;
        public static int status_connect_portal_first =
                0x7f13074f;
        public static int status_connected_loaded_live =
                0x7f130750;
        public static int status_connected_to_host =
                0x7f130751;
        public static int status_connecting =
                0x7f130752;
        public static int status_favourite_added =
                0x7f130753;
        public static int status_favourite_failed =
                0x7f130754;
        public static int status_favourite_removed =
                0x7f130755;
        public static int status_idle =
                0x7f130756;
        public static int status_live_group_collapsed =
                0x7f130757;
        public static int status_live_group_expanded =
                0x7f130758;
        public static int status_live_history_remove_failed =
                0x7f130759;
        public static int status_live_history_removed =
                0x7f13075a;
        public static int status_live_search_blank =
                0x7f13075b;
        public static int status_live_search_empty =
                0x7f13075c;
        public static int status_live_search_results =
                0x7f13075d;
        public static int status_live_sort_a_to_z =
                0x7f13075e;
        public static int status_live_sort_z_to_a =
                0x7f13075f;
        public static int status_loading_live =
                0x7f130760;
        public static int status_loading_movie_group =
                0x7f130761;
        public static int status_loading_movies =
                0x7f130762;
        public static int status_loading_series =
                0x7f130763;
        public static int status_loading_series_episodes_for_season =
                0x7f130764;
        public static int status_loading_series_qualities =
                0x7f130765;
        public static int status_movie_favorite_added =
                0x7f130766;
        public static int status_movie_favorite_removed =
                0x7f130767;
        public static int status_movie_filters_reset =
                0x7f130768;
        public static int status_movie_group_collapsed =
                0x7f130769;
        public static int status_movie_group_expanded =
                0x7f13076a;
        public static int status_movie_history_remove_failed =
                0x7f13076b;
        public static int status_movie_history_removed =
                0x7f13076c;
        public static int status_movie_load_failed =
                0x7f13076d;
        public static int status_movie_options_applied =
                0x7f13076e;
        public static int status_movie_search_blank =
                0x7f13076f;
        public static int status_movie_search_empty =
                0x7f130770;
        public static int status_movie_search_results =
                0x7f130771;
        public static int status_movie_sort_applied =
                0x7f130772;
        public static int status_movies_catalog_loaded =
                0x7f130773;
        public static int status_resolving =
                0x7f130774;
        public static int status_resolving_movie =
                0x7f130775;
        public static int status_searching_live =
                0x7f130776;
        public static int status_searching_movies =
                0x7f130777;
        public static int status_selected_channel_no_playback_command =
                0x7f130778;
        public static int status_selected_movie_no_playback_command =
                0x7f130779;
        public static int status_series_quality_empty_episode =
                0x7f13077a;
        public static int status_starting_title =
                0x7f13077b;
        public static int status_subscription_expires_soon =
                0x7f13077c;
        public static int status_updating_favourite =
                0x7f13077d;
        public static int subscription_today =
                0x7f13077e;
        public static int support_back =
                0x7f13077f;
        public static int support_close =
                0x7f130780;
        public static int support_device_app =
                0x7f130781;
        public static int support_device_model =
                0x7f130782;
        public static int support_device_title =
                0x7f130783;
        public static int support_fix_title =
                0x7f130784;
        public static int support_form_bad_email =
                0x7f130785;
        public static int support_form_body =
                0x7f130786;
        public static int support_form_email_hint =
                0x7f130787;
        public static int support_form_failed =
                0x7f130788;
        public static int support_form_lead_app =
                0x7f130789;
        public static int support_form_lead_other =
                0x7f13078a;
        public static int support_form_lead_site =
                0x7f13078b;
        public static int support_form_message_hint =
                0x7f13078c;
        public static int support_form_name_hint =
                0x7f13078d;
        public static int support_form_need_message =
                0x7f13078e;
        public static int support_form_send =
                0x7f13078f;
        public static int support_form_sending =
                0x7f130790;
        public static int support_form_sent =
                0x7f130791;
        public static int support_form_title =
                0x7f130792;
        public static int support_hero_kicker =
                0x7f130793;
        public static int support_message_lead =
                0x7f130794;
        public static int support_pick_body =
                0x7f130795;
        public static int support_pick_other_body =
                0x7f130796;
        public static int support_pick_other_go =
                0x7f130797;
        public static int support_pick_other_title =
                0x7f130798;
        public static int support_pick_reseller_body =
                0x7f130799;
        public static int support_pick_reseller_go =
                0x7f13079a;
        public static int support_pick_reseller_title =
                0x7f13079b;
        public static int support_pick_site_body =
                0x7f13079c;
        public static int support_pick_site_go =
                0x7f13079d;
        public static int support_pick_site_title =
                0x7f13079e;
        public static int support_pick_title =
                0x7f13079f;
        public static int support_reseller_app_button =
                0x7f1307a0;
        public static int support_reseller_known =
                0x7f1307a1;
        public static int support_reseller_lead =
                0x7f1307a2;
        public static int support_reseller_points =
                0x7f1307a3;
        public static int support_reseller_title =
                0x7f1307a4;
        public static int support_reseller_unknown =
                0x7f1307a5;
        public static int support_talk_title =
                0x7f1307a6;
        public static int svc_close =
                0x7f1307a7;
        public static int svc_enter_code =
                0x7f1307a8;
        public static int svc_expired_on =
                0x7f1307a9;
        public static int svc_has_expired =
                0x7f1307aa;
        public static int svc_pill_expired =
                0x7f1307ab;
        public static int svc_pill_expired_sentence =
                0x7f1307ac;
        public static int svc_pill_working =
                0x7f1307ad;
        public static int svc_provider_body =
                0x7f1307ae;
        public static int svc_provider_generic =
                0x7f1307af;
        public static int svc_provider_title =
                0x7f1307b0;
        public static int svc_refresh =
                0x7f1307b1;
        public static int svc_row_expired_on =
                0x7f1307b2;
        public static int svc_row_provider =
                0x7f1307b3;
        public static int svc_row_evnenix =
                0x7f1307b4;
        public static int svc_row_valid_until =
                0x7f1307b5;
        public static int svc_row_working =
                0x7f1307b6;
        public static int svc_evnenix_body =
                0x7f1307b7;
        public static int svc_evnenix_body_noportal =
                0x7f1307b8;
        public static int svc_evnenix_title =
                0x7f1307b9;
        public static int system_time_badge =
                0x7f1307ba;
        public static int tampered_close =
                0x7f1307bb;
        public static int tampered_message =
                0x7f1307bc;
        public static int tampered_title =
                0x7f1307bd;
        public static int time_placeholder =
                0x7f1307be;
        public static int touch_back_description =
                0x7f1307bf;
        public static int update_now_button =
                0x7f1307c0;
        public static int update_now_downloading =
                0x7f1307c1;
        public static int update_now_failed =
                0x7f1307c2;
        public static int update_now_installing =
                0x7f1307c3;
        public static int update_now_needs_permission =
                0x7f1307c4;
        public static int update_now_up_to_date =
                0x7f1307c5;
        public static int virtual_mac_checking =
                0x7f1307c6;
        public static int vivid_also_like =
                0x7f1307c7;
        public static int vivid_continue_watching =
                0x7f1307c8;
        public static int vivid_featured =
                0x7f1307c9;
        public static int vivid_home_subtitle =
                0x7f1307ca;
        public static int vivid_home_title =
                0x7f1307cb;
        public static int vivid_live_badge =
                0x7f1307cc;
        public static int vivid_live_subtitle =
                0x7f1307cd;
        public static int vivid_live_title =
                0x7f1307ce;
        public static int vivid_new_releases =
                0x7f1307cf;
        public static int vivid_on_air =
                0x7f1307d0;
        public static int vivid_recommended =
                0x7f1307d1;
        public static int vivid_search_hint =
                0x7f1307d2;
        public static int vivid_see_all =
                0x7f1307d3;
        public static int vivid_tile_kids =
                0x7f1307d4;
        public static int vivid_tile_live =
                0x7f1307d5;
        public static int vivid_tile_movies =
                0x7f1307d6;
        public static int vivid_tile_series =
                0x7f1307d7;
        public static int vivid_tile_sports =
                0x7f1307d8;
        public static int wifi_offline =
                0x7f1307d9;
        public static int wifi_online =
                0x7f1307da;
        public static int wifi_placeholder =
                0x7f1307db;
    }

    public static final class style {
        public static int ShapeAppearance_EvneNix_Thumb =
                0x7f1401a4;
        public static int TextAppearance_EvneNix_FireTV_CardMeta =
                0x7f140259;
        public static int TextAppearance_EvneNix_FireTV_CardTitle =
                0x7f14025a;
        public static int TextAppearance_EvneNix_FireTV_DialogBody =
                0x7f14025b;
        public static int TextAppearance_EvneNix_FireTV_DialogTitle =
                0x7f14025c;
        public static int TextAppearance_EvneNix_FireTV_Hint =
                0x7f14025d;
        public static int TextAppearance_EvneNix_FireTV_ScreenTitle =
                0x7f14025e;
        public static int TextAppearance_EvneNix_FireTV_SectionMeta =
                0x7f14025f;
        public static int TextAppearance_EvneNix_FireTV_SectionTitle =
                0x7f140260;
        public static int Theme_EvneNix_AuroraPalette =
                0x7f1402dc;
        public static int Theme_EvneNix_FireTV =
                0x7f1402dd;
        public static int Theme_EvneNix_FireTV_Amber =
                0x7f1402de;
        public static int Theme_EvneNix_FireTV_Amber_Dialog =
                0x7f1402df;
        public static int Theme_EvneNix_FireTV_Amber_Launch =
                0x7f1402e0;
        public static int Theme_EvneNix_FireTV_Aqua =
                0x7f1402e1;
        public static int Theme_EvneNix_FireTV_Aqua_Dialog =
                0x7f1402e2;
        public static int Theme_EvneNix_FireTV_Aqua_Launch =
                0x7f1402e3;
        public static int Theme_EvneNix_FireTV_Aurora =
                0x7f1402e4;
        public static int Theme_EvneNix_FireTV_Aurora_Dialog =
                0x7f1402e5;
        public static int Theme_EvneNix_FireTV_Aurora_Launch =
                0x7f1402e6;
        public static int Theme_EvneNix_FireTV_Base =
                0x7f1402e7;
        public static int Theme_EvneNix_FireTV_Broadcast =
                0x7f1402e8;
        public static int Theme_EvneNix_FireTV_Broadcast_Dialog =
                0x7f1402e9;
        public static int Theme_EvneNix_FireTV_Broadcast_Launch =
                0x7f1402ea;
        public static int Theme_EvneNix_FireTV_Champagne =
                0x7f1402eb;
        public static int Theme_EvneNix_FireTV_Champagne_Dialog =
                0x7f1402ec;
        public static int Theme_EvneNix_FireTV_Champagne_Launch =
                0x7f1402ed;
        public static int Theme_EvneNix_FireTV_Cinema =
                0x7f1402ee;
        public static int Theme_EvneNix_FireTV_Cinema_Dialog =
                0x7f1402ef;
        public static int Theme_EvneNix_FireTV_Cinema_Launch =
                0x7f1402f0;
        public static int Theme_EvneNix_FireTV_Clarity =
                0x7f1402f1;
        public static int Theme_EvneNix_FireTV_Clarity_Dialog =
                0x7f1402f2;
        public static int Theme_EvneNix_FireTV_Clarity_Launch =
                0x7f1402f3;
        public static int Theme_EvneNix_FireTV_ClassicTv =
                0x7f1402f4;
        public static int Theme_EvneNix_FireTV_ClassicTv_Dialog =
                0x7f1402f5;
        public static int Theme_EvneNix_FireTV_ClassicTv_Launch =
                0x7f1402f6;
        public static int Theme_EvneNix_FireTV_Crimson =
                0x7f1402f7;
        public static int Theme_EvneNix_FireTV_Crimson_Dialog =
                0x7f1402f8;
        public static int Theme_EvneNix_FireTV_Crimson_Launch =
                0x7f1402f9;
        public static int Theme_EvneNix_FireTV_Dialog =
                0x7f1402fa;
        public static int Theme_EvneNix_FireTV_Dialog_Base =
                0x7f1402fb;
        public static int Theme_EvneNix_FireTV_Editorial =
                0x7f1402fc;
        public static int Theme_EvneNix_FireTV_Editorial_Dialog =
                0x7f1402fd;
        public static int Theme_EvneNix_FireTV_Editorial_Launch =
                0x7f1402fe;
        public static int Theme_EvneNix_FireTV_Emerald =
                0x7f1402ff;
        public static int Theme_EvneNix_FireTV_Emerald_Dialog =
                0x7f140300;
        public static int Theme_EvneNix_FireTV_Emerald_Launch =
                0x7f140301;
        public static int Theme_EvneNix_FireTV_Fox =
                0x7f140302;
        public static int Theme_EvneNix_FireTV_Fox_Dialog =
                0x7f140303;
        public static int Theme_EvneNix_FireTV_Fox_Launch =
                0x7f140304;
        public static int Theme_EvneNix_FireTV_Ice =
                0x7f140305;
        public static int Theme_EvneNix_FireTV_Ice_Dialog =
                0x7f140306;
        public static int Theme_EvneNix_FireTV_Ice_Launch =
                0x7f140307;
        public static int Theme_EvneNix_FireTV_Launch =
                0x7f140308;
        public static int Theme_EvneNix_FireTV_Lavender =
                0x7f140309;
        public static int Theme_EvneNix_FireTV_Lavender_Dialog =
                0x7f14030a;
        public static int Theme_EvneNix_FireTV_Lavender_Launch =
                0x7f14030b;
        public static int Theme_EvneNix_FireTV_Mahogany =
                0x7f14030c;
        public static int Theme_EvneNix_FireTV_Mahogany_Dialog =
                0x7f14030d;
        public static int Theme_EvneNix_FireTV_Mahogany_Launch =
                0x7f14030e;
        public static int Theme_EvneNix_FireTV_Mint =
                0x7f14030f;
        public static int Theme_EvneNix_FireTV_Mint_Dialog =
                0x7f140310;
        public static int Theme_EvneNix_FireTV_Mint_Launch =
                0x7f140311;
        public static int Theme_EvneNix_FireTV_Ocean =
                0x7f140312;
        public static int Theme_EvneNix_FireTV_Ocean_Dialog =
                0x7f140313;
        public static int Theme_EvneNix_FireTV_Ocean_Launch =
                0x7f140314;
        public static int Theme_EvneNix_FireTV_Orange =
                0x7f140315;
        public static int Theme_EvneNix_FireTV_Orange_Dialog =
                0x7f140316;
        public static int Theme_EvneNix_FireTV_Orange_Launch =
                0x7f140317;
        public static int Theme_EvneNix_FireTV_Peach =
                0x7f140318;
        public static int Theme_EvneNix_FireTV_Peach_Dialog =
                0x7f140319;
        public static int Theme_EvneNix_FireTV_Peach_Launch =
                0x7f14031a;
        public static int Theme_EvneNix_FireTV_Retro =
                0x7f14031b;
        public static int Theme_EvneNix_FireTV_Retro_Dialog =
                0x7f14031c;
        public static int Theme_EvneNix_FireTV_Retro_Launch =
                0x7f14031d;
        public static int Theme_EvneNix_FireTV_Rose =
                0x7f14031e;
        public static int Theme_EvneNix_FireTV_Rose_Dialog =
                0x7f14031f;
        public static int Theme_EvneNix_FireTV_Rose_Launch =
                0x7f140320;
        public static int Theme_EvneNix_FireTV_Sky =
                0x7f140321;
        public static int Theme_EvneNix_FireTV_Sky_Dialog =
                0x7f140322;
        public static int Theme_EvneNix_FireTV_Sky_Launch =
                0x7f140323;
        public static int Theme_EvneNix_FireTV_Violet =
                0x7f140324;
        public static int Theme_EvneNix_FireTV_Violet_Dialog =
                0x7f140325;
        public static int Theme_EvneNix_FireTV_Violet_Launch =
                0x7f140326;
        public static int Theme_EvneNix_FireTV_Vivid =
                0x7f140327;
        public static int Theme_EvneNix_FireTV_Vivid_Dialog =
                0x7f140328;
        public static int Theme_EvneNix_FireTV_Vivid_Launch =
                0x7f140329;
        public static int Theme_EvneNix_FireTV_White =
                0x7f14032a;
        public static int Theme_EvneNix_FireTV_White_Dialog =
                0x7f14032b;
        public static int Theme_EvneNix_FireTV_White_Launch =
                0x7f14032c;
        public static int Theme_EvneNix_FoxPalette =
                0x7f14032d;
        public static int Theme_EvneNix_Look_Broadcast_Amber =
                0x7f14032e;
        public static int Theme_EvneNix_Look_Broadcast_Amber_Dialog =
                0x7f14032f;
        public static int Theme_EvneNix_Look_Broadcast_Amber_Launch =
                0x7f140330;
        public static int Theme_EvneNix_Look_Broadcast_Aqua =
                0x7f140331;
        public static int Theme_EvneNix_Look_Broadcast_Aqua_Dialog =
                0x7f140332;
        public static int Theme_EvneNix_Look_Broadcast_Aqua_Launch =
                0x7f140333;
        public static int Theme_EvneNix_Look_Broadcast_Aurora =
                0x7f140334;
        public static int Theme_EvneNix_Look_Broadcast_Aurora_Dialog =
                0x7f140335;
        public static int Theme_EvneNix_Look_Broadcast_Aurora_Launch =
                0x7f140336;
        public static int Theme_EvneNix_Look_Broadcast_Champagne =
                0x7f140337;
        public static int Theme_EvneNix_Look_Broadcast_Champagne_Dialog =
                0x7f140338;
        public static int Theme_EvneNix_Look_Broadcast_Champagne_Launch =
                0x7f140339;
        public static int Theme_EvneNix_Look_Broadcast_Crimson =
                0x7f14033a;
        public static int Theme_EvneNix_Look_Broadcast_Crimson_Dialog =
                0x7f14033b;
    }
}
