package com.evnenix.tv;

// Resource identifiers, grouped by resource type.
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int support_form_categories = 0x7f030003;
  }

  public static final class attr {
    private attr() {}

    public static int stbColorAccent = 0x7f04051d;
    public static int stbColorAccentDark = 0x7f04051e;
    public static int stbColorBadgeBg = 0x7f04051f;
    public static int stbColorBadgeText = 0x7f040520;
    public static int stbColorBg = 0x7f040521;
    public static int stbColorBorder = 0x7f040522;
    public static int stbColorBorderFocus = 0x7f040523;
    public static int stbColorDanger = 0x7f040524;
    public static int stbColorPanel = 0x7f040525;
    public static int stbColorPanelAlt = 0x7f040526;
    public static int stbColorProgressFill = 0x7f040527;
    public static int stbColorProgressTrack = 0x7f040528;
    public static int stbColorScrim = 0x7f040529;
    public static int stbColorText = 0x7f04052a;
    public static int stbColorTextMuted = 0x7f04052b;
    public static int stbColorTextSoft = 0x7f04052c;
    public static int stbColorTextSubtle = 0x7f04052d;
    public static int stbColorWash = 0x7f04052e;
    public static int stbListItemBackground = 0x7f04052f;
    public static int stbPanelBackground = 0x7f040530;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;
    public static int brand_launcher_bg = 0x7f060022;
    public static int epg_close_tint = 0x7f06007b;
    public static int live_category_count_text = 0x7f0600be;
    public static int live_category_title_text = 0x7f0600bf;
    public static int movie_card_title_text = 0x7f060317;
    public static int movie_detail_favorite_icon_tint = 0x7f060318;
    public static int portal_badge_ok = 0x7f060364;
    public static int settings2_switch_thumb_tint = 0x7f060373;
    public static int settings2_switch_track_tint = 0x7f060374;
    public static int settings2_update_download_button_text = 0x7f060375;
    public static int settings_menu_row_chevron = 0x7f060376;
    public static int settings_menu_row_text = 0x7f060377;
  }

  public static final class dimen {
    private dimen() {}

    public static int category_row_count_size = 0x7f070079;
    public static int category_row_padding = 0x7f07007a;
    public static int category_row_text_max = 0x7f07007b;
    public static int category_row_text_size = 0x7f07007c;
    public static int channel_row_min_height = 0x7f07007d;
    public static int channel_row_padding_h = 0x7f07007e;
    public static int channel_row_padding_v = 0x7f07007f;
    public static int channel_row_text_size = 0x7f070080;
    public static int movie_category_row_count_size = 0x7f070387;
    public static int movie_category_row_padding_h = 0x7f070388;
    public static int movie_category_row_padding_v = 0x7f070389;
    public static int movie_category_row_text_max = 0x7f07038a;
    public static int movie_category_row_text_size = 0x7f07038b;
    public static int nav_label_text_size = 0x7f070462;
    public static int nav_rail_width = 0x7f070463;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_banner = 0x7f080077;
    public static int bg_badge = 0x7f08007a;
    public static int bg_button = 0x7f08007b;
    public static int bg_button_accent = 0x7f08007c;
    public static int bg_button_danger = 0x7f08007d;
    public static int bg_button_reset_app = 0x7f08007e;
    public static int bg_category_row = 0x7f08007f;
    public static int bg_cc_tag_removed = 0x7f080080;
    public static int bg_cc_tag_stays = 0x7f080081;
    public static int bg_clear_cache_hero_icon = 0x7f080082;
    public static int bg_dialog_panel = 0x7f080083;
    public static int bg_dialog_rounded = 0x7f080084;
    public static int bg_download_button = 0x7f080085;
    public static int bg_download_ring = 0x7f080086;
    public static int bg_epg_channel_chip = 0x7f080087;
    public static int bg_epg_close = 0x7f080088;
    public static int bg_epg_hero = 0x7f080089;
    public static int bg_epg_progress_fill = 0x7f08008a;
    public static int bg_epg_progress_track = 0x7f08008b;
    public static int bg_epg_row_selected = 0x7f08008c;
    public static int bg_epg_up_next = 0x7f08008d;
    public static int bg_epg_watch_btn = 0x7f08008e;
    public static int bg_field = 0x7f08008f;
    public static int bg_home_demo_portal_notice = 0x7f080090;
    public static int bg_home_stage = 0x7f080091;
    public static int bg_input = 0x7f080092;
    public static int bg_licence_action_icon = 0x7f080093;
    public static int bg_licence_card = 0x7f080094;
    public static int bg_licence_icon = 0x7f080095;
    public static int bg_licence_pill = 0x7f080096;
    public static int bg_list_item = 0x7f080097;
    public static int bg_list_item_broadcast = 0x7f080098;
    public static int bg_list_item_cinema = 0x7f080099;
    public static int bg_list_item_clarity = 0x7f08009a;
    public static int bg_list_item_editorial = 0x7f08009b;
    public static int bg_list_item_focus_only = 0x7f08009c;
    public static int bg_list_item_retro = 0x7f08009d;
    public static int bg_list_item_vivid = 0x7f08009e;
    public static int bg_live_control_card = 0x7f08009f;
    public static int bg_live_control_pill = 0x7f0800a0;
    public static int bg_movie_badge = 0x7f0800a1;
    public static int bg_movie_detail_feedback = 0x7f0800a2;
    public static int bg_movie_detail_icon_button = 0x7f0800a3;
    public static int bg_movie_detail_overlay = 0x7f0800a4;
    public static int bg_movie_detail_play_button = 0x7f0800a5;
    public static int bg_movie_detail_tag = 0x7f0800a6;
    public static int bg_movie_header_action = 0x7f0800a7;
    public static int bg_movie_info_panel = 0x7f0800a8;
    public static int bg_movie_poster_card = 0x7f0800a9;
    public static int bg_movie_progress_fill = 0x7f0800aa;
    public static int bg_movie_progress_track = 0x7f0800ab;
    public static int bg_panel = 0x7f0800ac;
    public static int bg_panel_borderless = 0x7f0800ad;
    public static int bg_panel_broadcast = 0x7f0800ae;
    public static int bg_panel_cinema = 0x7f0800af;
    public static int bg_panel_clarity = 0x7f0800b0;
    public static int bg_panel_editorial = 0x7f0800b1;
    public static int bg_panel_retro = 0x7f0800b2;
    public static int bg_panel_vivid = 0x7f0800b3;
    public static int bg_player_control = 0x7f0800b4;
    public static int bg_portal_dot = 0x7f0800b5;
    public static int bg_reset_app_hero_icon = 0x7f0800b6;
    public static int bg_series_thumb = 0x7f0800b7;
    public static int bg_settings2_color_chip = 0x7f0800b8;
    public static int bg_settings2_update_panel = 0x7f0800b9;
    public static int bg_settings_action_button = 0x7f0800ba;
    public static int bg_settings_menu_group = 0x7f0800bb;
    public static int bg_settings_menu_icon = 0x7f0800bc;
    public static int bg_settings_menu_row = 0x7f0800bd;
    public static int bg_status_dot_bad = 0x7f0800be;
    public static int bg_status_dot_ok = 0x7f0800bf;
    public static int bg_status_pill_bad = 0x7f0800c0;
    public static int bg_status_pill_ok = 0x7f0800c1;
    public static int bg_status_row = 0x7f0800c2;
    public static int bg_support_hero = 0x7f0800c3;
    public static int bg_support_hero_icon = 0x7f0800c4;
    public static int bg_support_soft_icon = 0x7f0800c5;
    public static int bg_tile_art = 0x7f0800c6;
    public static int bg_wire_box = 0x7f0800c7;
    public static int blue_sky = 0x7f0800c8;
    public static int bokeh_lights = 0x7f0800c9;
    public static int brand_icon = 0x7f0800ca;
    public static int brand_launcher_banner = 0x7f0800cb;
    public static int brand_launcher_icon = 0x7f0800cc;
    public static int cherry_blossom = 0x7f08010d;
    public static int city_lights = 0x7f08010e;
    public static int exit_logo_round = 0x7f080127;
    public static int farm_harvest = 0x7f080179;
    public static int fg_category_child_stripe = 0x7f08017a;
    public static int forest_path = 0x7f08017b;
    public static int ic_activation_check = 0x7f08017e;
    public static int ic_arrow_back_black_24 = 0x7f08017f;
    public static int ic_browse_sort = 0x7f080182;
    public static int ic_call_answer = 0x7f080183;
    public static int ic_call_answer_low = 0x7f080184;
    public static int ic_call_answer_video = 0x7f080185;
    public static int ic_call_answer_video_low = 0x7f080186;
    public static int ic_call_decline = 0x7f080187;
    public static int ic_call_decline_low = 0x7f080188;
    public static int ic_category_check_mark = 0x7f080189;
    public static int ic_category_tick = 0x7f08018a;
    public static int ic_cc_clock = 0x7f08018b;
    public static int ic_chevron_down = 0x7f08018d;
    public static int ic_classic_gear = 0x7f08018e;
    public static int ic_clear_black_24 = 0x7f08018f;
    public static int ic_clear_cache_window = 0x7f080190;
    public static int ic_clock_black_24dp = 0x7f080191;
    public static int ic_closed_caption_24 = 0x7f080192;
    public static int ic_content_copy = 0x7f080193;
    public static int ic_delete = 0x7f080194;
    public static int ic_device_box = 0x7f080195;
    public static int ic_device_wifi = 0x7f080196;
    public static int ic_download = 0x7f080199;
    public static int ic_download_done = 0x7f08019a;
    public static int ic_fact_offline = 0x7f08019b;
    public static int ic_fact_queue = 0x7f08019c;
    public static int ic_fact_storage = 0x7f08019d;
    public static int ic_keyboard_black_24dp = 0x7f0801be;
    public static int ic_launcher_foreground = 0x7f0801bf;
    public static int ic_launcher_monochrome = 0x7f0801c0;
    public static int ic_licence_code = 0x7f0801c1;
    public static int ic_licence_link = 0x7f0801c2;
    public static int ic_licence_qr = 0x7f0801c3;
    public static int ic_licence_shield = 0x7f0801c4;
    public static int ic_licence_swap = 0x7f0801c5;
    public static int ic_licence_terms = 0x7f0801c6;
    public static int ic_live_favourite_heart = 0x7f0801c7;
    public static int ic_live_favourite_heart_active = 0x7f0801c8;
    public static int ic_m3_chip_check = 0x7f0801c9;
    public static int ic_m3_chip_checked_circle = 0x7f0801ca;
    public static int ic_m3_chip_close = 0x7f0801cb;
    public static int ic_menu_hint = 0x7f0801d2;
    public static int ic_mic_24 = 0x7f0801d3;
    public static int ic_movie_detail_play = 0x7f0801d4;
    public static int ic_movie_favorite = 0x7f0801d5;
    public static int ic_movie_options = 0x7f0801d6;
    public static int ic_notice_warning = 0x7f08025e;
    public static int ic_parental_backspace = 0x7f08025f;
    public static int ic_parental_biometric = 0x7f080260;
    public static int ic_parental_clock = 0x7f080261;
    public static int ic_parental_device = 0x7f080262;
    public static int ic_parental_face = 0x7f080263;
    public static int ic_parental_fingerprint = 0x7f080264;
    public static int ic_parental_help = 0x7f080265;
    public static int ic_parental_info = 0x7f080266;
    public static int ic_parental_lock = 0x7f080267;
    public static int ic_parental_pin = 0x7f080268;
    public static int ic_parental_user = 0x7f080269;
    public static int ic_pause = 0x7f08026a;
    public static int ic_pb_clock = 0x7f08026b;
    public static int ic_pb_hide = 0x7f08026c;
    public static int ic_pb_next = 0x7f08026d;
    public static int ic_pb_resume = 0x7f08026e;
    public static int ic_pb_saver = 0x7f08026f;
    public static int ic_pb_slow = 0x7f080270;
    public static int ic_player_aspect = 0x7f080271;
    public static int ic_player_brightness = 0x7f080272;
    public static int ic_player_lock = 0x7f080273;
    public static int ic_player_pip = 0x7f080274;
    public static int ic_player_quality = 0x7f080275;
    public static int ic_player_rotate = 0x7f080276;
    public static int ic_player_speed = 0x7f080277;
    public static int ic_player_unlock = 0x7f080278;
    public static int ic_player_volume = 0x7f080279;
    public static int ic_search_black_24 = 0x7f08027a;
    public static int ic_series_play_circle = 0x7f08027b;
    public static int ic_server_nav = 0x7f08027c;
    public static int ic_server_nav_broadcast = 0x7f08027d;
    public static int ic_server_nav_cinema = 0x7f08027e;
    public static int ic_server_nav_clarity = 0x7f08027f;
    public static int ic_server_nav_vivid = 0x7f080280;
    public static int ic_settings2_advanced = 0x7f080281;
    public static int ic_settings2_appearance = 0x7f080282;
    public static int ic_settings2_application_info = 0x7f080283;
    public static int ic_settings2_categories = 0x7f080284;
    public static int ic_settings2_clear_cache = 0x7f080285;
    public static int ic_settings2_device_info = 0x7f080286;
    public static int ic_settings2_layout = 0x7f080287;
    public static int ic_settings2_parental = 0x7f080288;
    public static int ic_settings2_playback = 0x7f080289;
    public static int ic_settings2_support = 0x7f08028a;
    public static int ic_settings2_update_mac = 0x7f08028b;
    public static int ic_settings_menu_chevron = 0x7f08028c;
    public static int ic_support_card = 0x7f08028d;
    public static int ic_support_diag = 0x7f08028e;
    public static int ic_support_diagnostics_consent = 0x7f08028f;
    public static int ic_support_question = 0x7f080290;
    public static int ic_support_speed = 0x7f080291;
    public static int ic_support_store = 0x7f080292;
    public static int ic_vivid_kids = 0x7f080294;
    public static int ic_vivid_live = 0x7f080295;
    public static int ic_vivid_movies = 0x7f080296;
    public static int ic_vivid_series = 0x7f080297;
    public static int ic_vivid_sports = 0x7f080298;
    public static int icon = 0x7f0802a1;
    public static int indeterminate_static = 0x7f0802a2;
    public static int lake_jetty = 0x7f0802a3;
    public static int nav_favorite = 0x7f08032e;
    public static int nav_home = 0x7f08032f;
    public static int nav_refresh = 0x7f080330;
    public static int nav_refresh_broadcast = 0x7f080331;
    public static int nav_refresh_cinema = 0x7f080332;
    public static int nav_refresh_clarity = 0x7f080333;
    public static int nav_refresh_vivid = 0x7f080334;
    public static int nav_server = 0x7f080335;
    public static int nav_setting = 0x7f080336;
    public static int nav_setting_broadcast = 0x7f080337;
    public static int nav_setting_cinema = 0x7f080338;
    public static int nav_setting_clarity = 0x7f080339;
    public static int nav_setting_vivid = 0x7f08033a;
    public static int nav_tv = 0x7f08033b;
    public static int nav_tv_broadcast = 0x7f08033c;
    public static int nav_tv_cinema = 0x7f08033d;
    public static int nav_tv_clarity = 0x7f08033e;
    public static int nav_tv_vivid = 0x7f08033f;
    public static int nav_video = 0x7f080340;
    public static int nav_video_broadcast = 0x7f080341;
    public static int nav_video_cinema = 0x7f080342;
    public static int nav_video_clarity = 0x7f080343;
    public static int nav_video_vivid = 0x7f080344;
    public static int notify_panel_notification_icon_bg = 0x7f080352;
    public static int ocean_rocks = 0x7f080353;
    public static int qr_placeholder = 0x7f080354;
    public static int retro_background = 0x7f08037e;
    public static int retro_tile_fav = 0x7f08037f;
    public static int retro_tile_portal = 0x7f080380;
    public static int retro_tile_search = 0x7f080381;
    public static int retro_tile_settings = 0x7f080382;
    public static int retro_tile_tv = 0x7f080383;
    public static int retro_tile_vod = 0x7f080384;
    public static int search_light = 0x7f080385;
    public static int skip_next_24 = 0x7f080386;
    public static int skip_previous_24 = 0x7f080387;
    public static int snowy_mountains = 0x7f080388;
    public static int splash_screen = 0x7f080389;
    public static int splash_screen_fhd = 0x7f08038a;
    public static int splash_screen_hd = 0x7f08038b;
    public static int splash_screen_sd = 0x7f08038c;
    public static int stage_lights = 0x7f08038d;
    public static int sunset_meadow = 0x7f08038e;
    public static int waterfall = 0x7f080392;
    public static int wifi_off = 0x7f080393;
    public static int wifi_on = 0x7f080394;
  }

  public static final class font {
    private font() {}

    public static int anton_regular = 0x7f090000;
    public static int bricolage_grotesque_variable = 0x7f090001;
    public static int inter_variable = 0x7f090002;
    public static int plus_jakarta_sans_variable = 0x7f090003;
    public static int retro_condensed_bold = 0x7f090004;
    public static int retro_condensed_semibold = 0x7f090005;
    public static int retro_text_medium = 0x7f090006;
    public static int retro_text_semibold = 0x7f090007;
    public static int roboto_medium_numbers = 0x7f090008;
    public static int space_grotesk_variable = 0x7f090009;
  }

  public static final class id {
    private id() {}

    public static int cancelPortalButton = 0x7f0b0095;
    public static int categoriesCountText = 0x7f0b00a7;
    public static int categoriesEmptyText = 0x7f0b00a8;
    public static int categoriesHeader = 0x7f0b00a9;
    public static int categoriesRecycler = 0x7f0b00aa;
    public static int categoryCountText = 0x7f0b00ab;
    public static int categoryEnabledCheck = 0x7f0b00ac;
    public static int categoryTitleText = 0x7f0b00ad;
    public static int channelFavouriteButton = 0x7f0b00b6;
    public static int channelLiveBadge = 0x7f0b00b7;
    public static int channelLogoTile = 0x7f0b00b8;
    public static int channelNumberText = 0x7f0b00b9;
    public static int channelProgrammeText = 0x7f0b00ba;
    public static int channelProgressFill = 0x7f0b00bb;
    public static int channelProgressTrack = 0x7f0b00bc;
    public static int channelTimeText = 0x7f0b00bd;
    public static int channelTitleText = 0x7f0b00be;
    public static int channelsEmptyText = 0x7f0b00bf;
    public static int channelsHeader = 0x7f0b00c0;
    public static int channelsRecycler = 0x7f0b00c1;
    public static int connectButton = 0x7f0b00cf;
    public static int contentColumn = 0x7f0b00d6;
    public static int contentStageFrame = 0x7f0b00d8;
    public static int deletePortalButton = 0x7f0b00f4;
    public static int disconnectPortalButton = 0x7f0b0110;
    public static int favoritesContentView = 0x7f0b0168;
    public static int homeContentView = 0x7f0b01a5;
    public static int homeDemoPortalNoticePanel = 0x7f0b01a6;
    public static int homeDisplayButton = 0x7f0b01a7;
    public static int homeLiveHistoryMetaText = 0x7f0b01a8;
    public static int homeLiveHistoryTitleText = 0x7f0b01a9;
    public static int homeMacBadge = 0x7f0b01aa;
    public static int homeMovieFavoriteBadge = 0x7f0b01ab;
    public static int homeMovieHistoryEmptyText = 0x7f0b01ac;
    public static int homeMovieHistoryPanel = 0x7f0b01ad;
    public static int homeMovieHistoryRecycler = 0x7f0b01ae;
    public static int homeMovieHistoryTitleText = 0x7f0b01af;
    public static int homeMovieInfoPanel = 0x7f0b01b0;
    public static int homeMovieMetaText = 0x7f0b01b1;
    public static int homeMoviePosterFallbackText = 0x7f0b01b2;
    public static int homeMoviePosterFrame = 0x7f0b01b3;
    public static int homeMoviePosterHighlightOverlay = 0x7f0b01b4;
    public static int homeMoviePosterImage = 0x7f0b01b5;
    public static int homeMovieProgressContainer = 0x7f0b01b6;
    public static int homeMovieProgressFill = 0x7f0b01b7;
    public static int homeMovieTitleText = 0x7f0b01b8;
    public static int homeSkinHeroDots = 0x7f0b01b9;
    public static int homeSkinHeroImage = 0x7f0b01ba;
    public static int homeSkinPrimaryText = 0x7f0b01bb;
    public static int homeSkinSecondaryText = 0x7f0b01bc;
    public static int homeStageBodyText = 0x7f0b01bd;
    public static int homeStageButtons = 0x7f0b01be;
    public static int homeStageCancelButton = 0x7f0b01bf;
    public static int homeStagePanel = 0x7f0b01c0;
    public static int homeStageProgress = 0x7f0b01c1;
    public static int homeStageRetryButton = 0x7f0b01c2;
    public static int homeStageTable = 0x7f0b01c3;
    public static int homeStageTitleText = 0x7f0b01c4;
    public static int homeTvHistoryEmptyText = 0x7f0b01c5;
    public static int homeTvHistoryPanel = 0x7f0b01c6;
    public static int homeTvHistoryRecycler = 0x7f0b01c7;
    public static int homeTvHistoryTitleText = 0x7f0b01c8;
    public static int launchSplashImage = 0x7f0b01e6;
    public static int licenseCodeMaskTag = 0x7f0b020b;
    public static int liveBrowseFavouriteButton = 0x7f0b0212;
    public static int liveBrowseFavouriteIcon = 0x7f0b0213;
    public static int liveBrowseFavouriteText = 0x7f0b0214;
    public static int liveBrowseInlineSearchButton = 0x7f0b0215;
    public static int liveBrowseInlineSearchIcon = 0x7f0b0216;
    public static int liveBrowseInlineSearchText = 0x7f0b0217;
    public static int liveBrowsePreviewActionRow = 0x7f0b0218;
    public static int liveBrowsePreviewInfoPanel = 0x7f0b0219;
    public static int liveBrowsePreviewLoading = 0x7f0b021a;
    public static int liveBrowsePreviewMetaText = 0x7f0b021b;
    public static int liveBrowsePreviewOverlay = 0x7f0b021c;
    public static int liveBrowsePreviewPanel = 0x7f0b021d;
    public static int liveBrowsePreviewPlayerView = 0x7f0b021e;
    public static int liveBrowsePreviewSpacer = 0x7f0b021f;
    public static int liveBrowsePreviewStatusText = 0x7f0b0220;
    public static int liveBrowsePreviewTitleText = 0x7f0b0221;
    public static int liveBrowsePreviewVideoPanel = 0x7f0b0222;
    public static int liveBrowseSortButton = 0x7f0b0223;
    public static int liveBrowseSortIcon = 0x7f0b0224;
    public static int liveBrowseSortText = 0x7f0b0225;
    public static int liveCategoriesPanel = 0x7f0b0226;
    public static int liveChannelCountText = 0x7f0b0227;
    public static int liveChannelsContentView = 0x7f0b0228;
    public static int liveContentView = 0x7f0b0229;
    public static int liveControlsNextText = 0x7f0b022a;
    public static int liveControlsOverlay = 0x7f0b022b;
    public static int liveControlsPictureText = 0x7f0b022c;
    public static int liveControlsPreviousText = 0x7f0b022d;
    public static int liveControlsScheduleText = 0x7f0b022e;
    public static int liveEmbeddedChannelCountText = 0x7f0b022f;
    public static int liveEmbeddedChannelsEmptyText = 0x7f0b0230;
    public static int liveEmbeddedChannelsHeader = 0x7f0b0231;
    public static int liveEmbeddedChannelsPanel = 0x7f0b0232;
    public static int liveEmbeddedChannelsRecycler = 0x7f0b0233;
    public static int liveEmbeddedHistoryHintText = 0x7f0b0234;
    public static int liveEpgBody = 0x7f0b0235;
    public static int liveEpgChannelBlock = 0x7f0b0236;
    public static int liveEpgChannelChip = 0x7f0b0237;
    public static int liveEpgChannelText = 0x7f0b0238;
    public static int liveEpgClose = 0x7f0b0239;
    public static int liveEpgDays = 0x7f0b023a;
    public static int liveEpgDaysScroll = 0x7f0b023b;
    public static int liveEpgDaysSlotStacked = 0x7f0b023c;
    public static int liveEpgDaysSlotWide = 0x7f0b023d;
    public static int liveEpgHero = 0x7f0b023e;
    public static int liveEpgHeroBar = 0x7f0b023f;
    public static int liveEpgHeroBarFill = 0x7f0b0240;
    public static int liveEpgHeroBarRest = 0x7f0b0241;
    public static int liveEpgHeroDesc = 0x7f0b0242;
    public static int liveEpgHeroPane = 0x7f0b0243;
    public static int liveEpgHeroStatus = 0x7f0b0244;
    public static int liveEpgHeroStatusRow = 0x7f0b0245;
    public static int liveEpgHeroTime = 0x7f0b0246;
    public static int liveEpgHeroTitle = 0x7f0b0247;
    public static int liveEpgHeroWatch = 0x7f0b0248;
    public static int settings2LicenceNoteText = 2131428551;
    public static int settings2LicencePlanText = 2131428552;
    public static int settings2LicenceRing = 2131428553;
    public static int settings2LicenceSoldByText = 2131428554;
    public static int settings2MacAddressEdit = 2131428555;
    public static int settings2ManageCategoriesColumns = 2131428556;
    public static int settings2ManageCategoriesGroupRow = 2131428557;
    public static int settings2ManageCategoriesGroupSwitch = 2131428558;
    public static int settings2ManageCategoriesMovieCountText = 2131428559;
    public static int settings2ManageCategoriesMovieRecycler = 2131428560;
    public static int settings2ManageCategoriesNoteText = 2131428561;
    public static int settings2ManageCategoriesPanel = 2131428562;
    public static int settings2ManageCategoriesTvCountText = 2131428563;
    public static int settings2ManageCategoriesTvRecycler = 2131428564;
    public static int settings2MenuAdvancedItem = 2131428565;
    public static int settings2MenuAppearanceItem = 2131428566;
    public static int settings2MenuApplicationInfoItem = 2131428567;
    public static int settings2MenuClearCacheItem = 2131428568;
    public static int settings2MenuDeviceInfoItem = 2131428569;
    public static int settings2MenuLayoutItem = 2131428570;
    public static int settings2MenuManageCategoriesItem = 2131428571;
    public static int settings2MenuParentalItem = 2131428572;
    public static int settings2MenuPlaybackItem = 2131428573;
    public static int settings2MenuSupportItem = 2131428574;
    public static int settings2MenuUpdateMacItem = 2131428575;
    public static int settings2PageTitleText = 2131428576;
    public static int settings2ParentalList = 2131428577;
    public static int settings2ParentalPanel = 2131428578;
    public static int settings2PlaybackAutoHideControlsRow = 2131428579;
    public static int settings2PlaybackAutoHideControlsSwitch = 2131428580;
    public static int settings2PlaybackAutoNextRow = 2131428581;
    public static int settings2PlaybackAutoNextSwitch = 2131428582;
    public static int settings2PlaybackClockRow = 2131428583;
    public static int settings2PlaybackClockSwitch = 2131428584;
    public static int settings2PlaybackColumns = 2131428585;
    public static int settings2PlaybackDataSaverRow = 2131428586;
    public static int settings2PlaybackDataSaverSwitch = 2131428587;
    public static int settings2PlaybackExplainBody = 2131428588;
    public static int settings2PlaybackExplainIcon = 2131428589;
    public static int settings2PlaybackExplainState = 2131428590;
    public static int settings2PlaybackExplainTitle = 2131428591;
    public static int settings2PlaybackExplainer = 2131428592;
    public static int settings2PlaybackList = 2131428593;
    public static int settings2PlaybackLowSpeedRow = 2131428594;
    public static int settings2PlaybackLowSpeedSwitch = 2131428595;
    public static int settings2PlaybackPanel = 2131428596;
    public static int settings2PlaybackResumePromptRow = 2131428597;
    public static int settings2PlaybackResumePromptSwitch = 2131428598;
    public static int settings2PosterCornerRow = 2131428599;
    public static int settings2PosterCornerValueText = 2131428600;
    public static int settings2PosterLabelsRow = 2131428601;
    public static int settings2PosterLabelsSwitch = 2131428602;
    public static int settings2PosterSizeRow = 2131428603;
    public static int settings2PosterSizeValueText = 2131428604;
    public static int settings2RailFrame = 2131428605;
    public static int settings2RailItems = 2131428606;
    public static int settings2ResetAppButton = 2131428607;
    public static int settings2SpeedTestButton = 2131428608;
    public static int settings2StyleArt0 = 2131428609;
    public static int settings2StyleArt1 = 2131428610;
    public static int settings2StyleArt2 = 2131428611;
    public static int settings2StyleArt3 = 2131428612;
    public static int settings2StyleOptionsRow = 2131428613;
    public static int settings2StyleOptionsScroll = 2131428614;
    public static int settings2StyleRow = 2131428615;
    public static int settings2StyleValueText = 2131428616;
    public static int settings2SupportAppText = 2131428617;
    public static int settings2SupportChannels = 2131428618;
    public static int settings2SupportColumns = 2131428619;
    public static int settings2SupportDeviceCard = 2131428620;
    public static int settings2SupportDiagnosticsCard = 2131428621;
    public static int settings2SupportFixColumn = 2131428622;
    public static int settings2SupportMacText = 2131428623;
    public static int settings2SupportModelText = 2131428624;
    public static int settings2SupportPanel = 2131428625;
    public static int settings2SupportPickOther = 2131428626;
    public static int settings2SupportPickReseller = 2131428627;
    public static int settings2SupportPickSite = 2131428628;
    public static int settings2SupportSpeedCard = 2131428629;
    public static int settings2SupportTalkColumn = 2131428630;
    public static int settings2ThemeAmberBadge = 2131428631;
    public static int settings2ThemeAmberCard = 2131428632;
    public static int settings2ThemeArt0 = 2131428633;
    public static int settings2ThemeArt1 = 2131428634;
    public static int settings2ThemeArt2 = 2131428635;
    public static int settings2ThemeArt3 = 2131428636;
    public static int settings2ThemeArt4 = 2131428637;
    public static int settings2ThemeArt5 = 2131428638;
    public static int settings2ThemeArt6 = 2131428639;
    public static int settings2ThemeCrimsonBadge = 2131428640;
    public static int settings2ThemeCrimsonCard = 2131428641;
    public static int settings2ThemeEmeraldBadge = 2131428642;
    public static int settings2ThemeEmeraldCard = 2131428643;
    public static int settings2ThemeOceanBadge = 2131428644;
    public static int settings2ThemeOceanCard = 2131428645;
    public static int settings2ThemeOptionsRow = 2131428646;
    public static int settings2ThemeOptionsScroll = 2131428647;
    public static int settings2ThemeRoseBadge = 2131428648;
    public static int settings2ThemeRoseCard = 2131428649;
    public static int settings2ThemeRow = 2131428650;
    public static int settings2ThemeValueText = 2131428651;
    public static int settings2ThemeVioletBadge = 2131428652;
    public static int settings2ThemeVioletCard = 2131428653;
    public static int settings2ThemeWhiteBadge = 2131428654;
    public static int settings2ThemeWhiteCard = 2131428655;
    public static int settings2UpdateMacActionButton = 2131428656;
    public static int settings2UpdateMacPanel = 2131428657;
    public static int settings2UpdateMacQrImage = 2131428658;
    public static int settings2UpdateMacQrPanel = 2131428659;
    public static int settings2UpdateMacQrProgress = 2131428660;
    public static int settings2UpdateMacQrStatusText = 2131428661;
    public static int settings2UpdateMacQrTitleText = 2131428662;
    public static int settings2UpdateMacStatusText = 2131428663;
    public static int settings2ViewSizeArt0 = 2131428664;
    public static int settings2ViewSizeArt1 = 2131428665;
    public static int settings2ViewSizeArt2 = 2131428666;
    public static int settings2ViewSizeArt3 = 2131428667;
    public static int settings2ViewSizeRow = 2131428668;
    public static int settings2ViewSizeValueText = 2131428669;
    public static int settingsActivationActivateButton = 2131428670;
    public static int settingsActivationCodeEdit = 2131428671;
    public static int settingsActivationDeviceCodeCopy = 2131428672;
    public static int settingsActivationDeviceCodeRow = 2131428673;
    public static int settingsActivationDeviceCodeValueText = 2131428674;
    public static int settingsActivationDeviceIdCopy = 2131428675;
    public static int settingsActivationDeviceIdValueText = 2131428676;
    public static int settingsActivationExpiryValueText = 2131428677;
    public static int settingsActivationMessageText = 2131428678;
    public static int settingsActivationQrHintText = 2131428679;
    public static int settingsActivationQrImage = 2131428680;
    public static int settingsActivationResellerNoteText = 2131428681;
    public static int settingsActivationStatusValueText = 2131428682;
    public static int settingsActivationStepsPanel = 2131428683;
    public static int settingsApiInfoText = 2131428684;
    public static int settingsApiPanel = 2131428685;
    public static int settingsApplicationInfoPanel = 2131428686;
    public static int settingsApplicationInfoText = 2131428687;
    public static int settingsComingSoonPanel = 2131428688;
    public static int settingsComingSoonText = 2131428689;
    public static int settingsContentView = 2131428690;
    public static int settingsCurrentMacText = 2131428691;
    public static int settingsDeviceInfoPanel = 2131428692;
    public static int settingsDeviceInfoText = 2131428693;
    public static int settingsHeaderTimeText = 2131428694;
    public static int settingsMacAddressEdit = 2131428695;
    public static int settingsManageCategoriesMovieRecycler = 2131428696;
    public static int settingsManageCategoriesPanel = 2131428697;
    public static int settingsManageCategoriesTvRecycler = 2131428698;
    public static int settingsMenuApiButton = 2131428699;
    public static int settingsMenuApplicationInfoButton = 2131428700;
    public static int settingsMenuComingSoonButton = 2131428701;
    public static int settingsMenuDeviceInfoButton = 2131428702;
    public static int settingsMenuManageCategoriesButton = 2131428703;
    public static int settingsMenuSupportButton = 2131428704;
    public static int settingsMenuThemeButton = 2131428705;
    public static int settingsMenuUpdateMacButton = 2131428706;
    public static int settingsPageContentFrame = 2131428707;
    public static int settingsPageInlineNoteText = 2131428708;
    public static int settingsPageSubtitleText = 2131428709;
    public static int settingsPageTitleText = 2131428710;
    public static int settingsSupportBodyText = 2131428711;
    public static int settingsSupportIntroText = 2131428712;
    public static int settingsSupportJoinButton = 2131428713;
    public static int settingsSupportOptionalText = 2131428714;
    public static int settingsSupportPanel = 2131428715;
    public static int settingsSupportQrImage = 2131428716;
    public static int settingsThemeApplyButton = 2131428717;
    public static int settingsThemeCinematicRadio = 2131428718;
    public static int settingsThemeNativeDarkRadio = 2131428719;
    public static int settingsThemePanel = 2131428720;
    public static int settingsThemeRadioGroup = 2131428721;
    public static int settingsThemeSimpleBottomRadio = 2131428722;
    public static int settingsTvCategoriesRecycler = 2131428723;
    public static int settingsUpdateMacActionButton = 2131428724;
    public static int settingsUpdateMacPanel = 2131428725;
    public static int settingsUpdateMacQrImage = 2131428726;
    public static int settingsUpdateMacQrPanel = 2131428727;
    public static int settingsUpdateMacQrProgress = 2131428728;
    public static int settingsUpdateMacQrStatusText = 2131428729;
    public static int settingsUpdateMacQrTitleText = 2131428730;
    public static int stageBusyMessageText = 2131428758;
    public static int stageBusyOverlay = 2131428759;
    public static int statusRow = 2131428769;
    public static int statusText = 2131428770;
    public static int stbOriginalTypefaceTag = 2131428773;
    public static int supportFormCategorySpinner = 2131428780;
    public static int supportFormEmailEdit = 2131428781;
    public static int supportFormMessageEdit = 2131428782;
    public static int supportFormNameEdit = 2131428783;
    public static int supportFormSendButton = 2131428784;
    public static int supportFormStatusText = 2131428785;
    public static int systemTimeText = 2131428791;
    public static int tag_app_font_base_text_size_px = 2131428798;
    public static int tag_app_original_hint_text_color = 2131428799;
    public static int tag_app_original_text_color = 2131428800;
    public static int tag_row_stack_state = 2131428804;
    public static int tag_touch_back_bottom_offset = 2131428807;
    public static int touchBackButton = 2131428849;
    public static int videoSurfaceContainer = 2131428870;
    public static int vividFeaturedFill = 2131428882;
    public static int vividFeaturedSub = 2131428883;
    public static int vividFeaturedTile = 2131428884;
    public static int vividFeaturedTimes = 2131428885;
    public static int vividFeaturedTitle = 2131428886;
    public static int vividFeaturedTrack = 2131428887;
    public static int vlcVideoContainer = 2131428888;
    public static int wifiStatusIcon = 2131428893;
    public static int wifiStatusText = 2131428894;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131623964;
    public static int activity_player = 2131623965;
    public static int activity_settings2 = 2131623966;
    public static int dialog_server_portal_editor = 2131623989;
    public static int item_category = 2131624002;
    public static int item_channel = 2131624003;
    public static int item_home_live_history = 2131624004;
    public static int item_home_movie_history = 2131624005;
    public static int item_movie = 2131624006;
    public static int item_movie_category = 2131624007;
    public static int item_series_browser = 2131624008;
    public static int item_server_portal = 2131624009;
    public static int item_server_portal_hero = 2131624010;
    public static int item_settings_category_toggle = 2131624011;
    public static int player_remote = 2131624152;
    public static int settings2_panel_advanced = 2131624156;
    public static int settings2_panel_appearance = 2131624157;
    public static int settings2_panel_application_info = 2131624158;
    public static int settings2_panel_clear_cache = 2131624159;
    public static int settings2_panel_device_info = 2131624160;
    public static int settings2_panel_layout = 2131624161;
    public static int settings2_panel_manage_categories = 2131624162;
    public static int settings2_panel_parental = 2131624163;
    public static int settings2_panel_playback = 2131624164;
    public static int settings2_panel_support = 2131624165;
    public static int settings2_panel_update_mac = 2131624166;
    public static int settings2_rail_items = 2131624167;
    public static int support_form = 2131624168;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_round = 2131755009;
  }

  public static final class plurals {
    private plurals() {}

    public static int channel_number_entry_countdown = 2131820544;
    public static int downloads_count = 2131820545;
    public static int parental_forgot_wait_body = 2131820549;
    public static int parental_forgot_wait_start = 2131820550;
    public static int parental_pin_wrong = 2131820551;
    public static int subscription_days = 2131820552;
  }

  public static final class raw {
    private raw() {}

    public static int launch_phone = 2131886080;
    public static int launch_tv = 2131886081;
  }

  public static final class string {
    private string() {}

    public static int account_link_code_hint = 2131951643;
    public static int account_link_code_label = 2131951644;
    public static int account_link_copied = 2131951645;
    public static int account_link_copy = 2131951646;
    public static int account_link_done = 2131951647;
    public static int account_link_expired = 2131951648;
    public static int account_link_failed = 2131951649;
    public static int account_link_loading = 2131951650;
    public static int account_link_open_browser = 2131951651;
    public static int account_link_or_code = 2131951652;
    public static int account_link_scan = 2131951653;
    public static int account_link_share = 2131951654;
    public static int account_link_share_message = 2131951655;
    public static int account_link_submit = 2131951656;
    public static int account_link_time_left = 2131951657;
    public static int account_link_title = 2131951658;
    public static int activation_done_lifetime = 2131951659;
    public static int activation_done_ok = 2131951660;
    public static int activation_done_plan = 2131951661;
    public static int activation_done_reseller_note = 2131951662;
    public static int activation_done_reseller_plan = 2131951663;
    public static int activation_done_title = 2131951664;
    public static int activation_done_until = 2131951665;
    public static int activation_expired_contact_provider = 2131951666;
    public static int activation_inactive_contact_provider = 2131951667;
    public static int activation_licence_moved_message = 2131951668;
    public static int activation_licence_moved_message_nodate = 2131951669;
    public static int add_to_favourite = 2131951670;
    public static int announcement_default_title = 2131951672;
    public static int announcement_open_link = 2131951673;
    public static int app_name = 2131951674;
    public static int app_view_size_extra_small = 2131951676;
    public static int app_view_size_large = 2131951677;
    public static int app_view_size_medium = 2131951678;
    public static int app_view_size_small = 2131951679;
    public static int appearance_art_language = 2131951681;
    public static int appearance_art_none = 2131951682;
    public static int auto_update_allow_install = 2131951683;
    public static int auto_update_permission_allow = 2131951684;
    public static int auto_update_permission_later = 2131951685;
    public static int auto_update_permission_message = 2131951686;
    public static int auto_update_permission_title = 2131951687;
    public static int cast_channel_name = 2131951705;
    public static int cast_notification_live = 2131951731;
    public static int cast_notification_progress = 2131951732;
    public static int cast_notification_progress_paused = 2131951733;
    public static int cast_notification_text = 2131951734;
    public static int cast_notification_title = 2131951735;
    public static int categories_title = 2131951754;
    public static int channel_number_entry_cancel = 2131951755;
    public static int channel_number_entry_go = 2131951756;
    public static int channel_number_entry_missing = 2131951757;
    public static int channel_number_entry_title = 2131951758;
    public static int channels_position_count = 2131951759;
    public static int channels_title = 2131951760;
    public static int cinema_menu_channels = 2131951764;
    public static int cinema_menu_portal = 2131951765;
    public static int cinema_menu_settings = 2131951766;
    public static int cinema_menu_videos = 2131951767;
    public static int cinema_sheet_all_of = 2131951768;
    public static int cinema_sheet_empty = 2131951769;
    public static int cinema_sheet_hint = 2131951770;
    public static int cinema_sheet_now = 2131951771;
    public static int cinema_sheet_playing = 2131951772;
    public static int cinema_sheet_position = 2131951773;
    public static int cinema_sheet_title = 2131951774;
    public static int classic_home_recent_tv = 2131951775;
    public static int classic_home_recent_vod = 2131951776;
    public static int classic_live_my_groups = 2131951777;
    public static int classic_tv_because = 2131951778;
    public static int classic_tv_categories = 2131951779;
    public static int classic_tv_channels_count = 2131951780;
    public static int classic_tv_choose_version = 2131951781;
    public static int classic_tv_details = 2131951782;
    public static int classic_tv_episodes = 2131951783;
    public static int classic_tv_episodes_down = 2131951784;
    public static int classic_tv_episodes_up = 2131951785;
    public static int classic_tv_latest = 2131951786;
    public static int classic_tv_layout_name = 2131951787;
    public static int classic_tv_live_categories = 2131951788;
    public static int classic_tv_live_hint = 2131951789;
    public static int classic_tv_locked = 2131951790;
    public static int classic_tv_next = 2131951791;
    public static int classic_tv_off = 2131951792;
    public static int classic_tv_on = 2131951793;
    public static int classic_tv_pick_episode_download = 2131951794;
    public static int classic_tv_popular = 2131951795;
    public static int classic_tv_remove_row = 2131951796;
    public static int classic_tv_search_added = 2131951797;
    public static int classic_tv_search_channel = 2131951798;
    public static int classic_tv_search_clear = 2131951799;
    public static int classic_tv_search_series = 2131951800;
    public static int classic_tv_search_start = 2131951801;
    public static int classic_tv_shows = 2131951802;
    public static int classic_tv_suggestions = 2131951803;
    public static int classic_tv_titles_page = 2131951804;
    public static int classic_tv_top10 = 2131951805;
    public static int classic_tv_top10_rank = 2131951806;
    public static int classic_tv_top10_sub = 2131951807;
    public static int classic_tv_vod_hint = 2131951808;
    public static int classic_vod_loading = 2131951809;
    public static int connect = 2131951829;
    public static int delete_data_confirm_action = 2131951831;
    public static int delete_data_confirm_message = 2131951832;
    public static int delete_data_confirm_title = 2131951833;
    public static int delete_data_done = 2131951834;
    public static int delete_data_failed = 2131951835;
    public static int delete_data_working = 2131951836;
    public static int device_info_account_email = 2131951837;
    public static int device_info_account_link_hint = 2131951838;
    public static int device_info_account_not_linked = 2131951839;
    public static int device_info_card_title = 2131951840;
    public static int device_info_label_app_version = 2131951841;
    public static int device_info_label_connection = 2131951842;
    public static int device_info_label_device_id = 2131951843;
    public static int device_info_label_ip = 2131951844;
    public static int device_info_label_model = 2131951845;
    public static int device_info_label_network = 2131951846;
    public static int device_info_label_website = 2131951847;
    public static int device_verify_banner = 2131951848;
    public static int device_verify_button = 2131951849;
    public static int device_verify_done = 2131951850;
    public static int device_verify_failed = 2131951851;
    public static int device_verify_progress = 2131951852;
    public static int diag_consent_fact_private = 2131951853;
    public static int diag_consent_fact_what = 2131951854;
    public static int diag_consent_failed = 2131951855;
    public static int diag_consent_message = 2131951856;
    public static int diag_consent_not_now = 2131951857;
    public static int diag_consent_send = 2131951858;
    public static int diag_consent_sent = 2131951859;
    public static int diag_consent_title_crash = 2131951860;
    public static int diag_consent_title_hang = 2131951861;
    public static int diag_consent_title_support = 2131951862;
    public static int diagnostics_body = 2131951863;
    public static int diagnostics_button = 2131951864;
    public static int diagnostics_code_hint = 2131951865;
    public static int diagnostics_code_label = 2131951866;
    public static int diagnostics_failed = 2131951867;
    public static int diagnostics_idle_hint = 2131951868;
    public static int diagnostics_sending = 2131951869;
    public static int diagnostics_sent = 2131951870;
    public static int diagnostics_title = 2131951871;
    public static int dlc_cancel_fact = 2131951872;
    public static int dlc_cancel_title = 2131951873;
    public static int dlc_delete_fact = 2131951874;
    public static int dlc_delete_title = 2131951875;
    public static int dlc_episode_title = 2131951876;
    public static int dlc_fact_offline = 2131951877;
    public static int dlc_fact_queue = 2131951878;
    public static int dlc_fact_storage = 2131951879;
    public static int dlc_fact_storage_plain = 2131951880;
    public static int dlc_film_title = 2131951881;
    public static int server_portal_editor_demo_body = 0x7f130559;
    public static int server_portal_editor_demo_title = 0x7f13055a;
    public static int server_portal_editor_portal_header = 0x7f13055b;
    public static int server_portal_editor_portal_title = 0x7f13055c;
    public static int server_portal_epg_hint = 0x7f13055d;
    public static int server_portal_epg_label = 0x7f13055e;
    public static int server_portal_epg_offset_hint = 0x7f13055f;
    public static int server_portal_epg_offset_label = 0x7f130560;
    public static int server_portal_hero_default = 0x7f130561;
    public static int server_portal_hero_mac = 0x7f130562;
    public static int server_portal_hero_options = 0x7f130563;
    public static int server_portal_hero_url = 0x7f130564;
    public static int server_portal_key_shift = 0x7f130565;
    public static int server_portal_key_space = 0x7f130566;
    public static int server_portal_kind_label = 0x7f130567;
    public static int server_portal_kind_m3u = 0x7f130568;
    public static int server_portal_kind_stalker = 0x7f130569;
    public static int server_portal_kind_xtream = 0x7f13056a;
    public static int server_portal_login_request_label = 0x7f13056b;
    public static int server_portal_mac_hint = 0x7f13056c;
    public static int server_portal_mac_hint_optional = 0x7f13056d;
    public static int server_portal_mac_invalid = 0x7f13056e;
    public static int server_portal_mac_key_clear = 0x7f13056f;
    public static int server_portal_mac_key_delete = 0x7f130570;
    public static int server_portal_name_hint = 0x7f130571;
    public static int server_portal_name_label = 0x7f130572;
    public static int server_portal_other_title = 0x7f130573;
    public static int server_portal_password_hide = 0x7f130574;
    public static int server_portal_password_label = 0x7f130575;
    public static int server_portal_password_show = 0x7f130576;
    public static int server_portal_playlist_hint = 0x7f130577;
    public static int server_portal_qr_added_status = 0x7f130578;
    public static int server_portal_qr_expired = 0x7f130579;
    public static int server_portal_qr_instruction = 0x7f13057a;
    public static int server_portal_qr_loading = 0x7f13057b;
    public static int server_portal_qr_missing_device_id = 0x7f13057c;
    public static int server_portal_qr_title = 0x7f13057d;
    public static int server_portal_qr_updated_status = 0x7f13057e;
    public static int server_portal_qr_waiting = 0x7f13057f;
    public static int server_portal_save_and_connect_button = 0x7f130580;
    public static int server_portal_save_button = 0x7f130581;
    public static int server_portal_saved_status = 0x7f130582;
    public static int server_portal_slot_title = 0x7f130583;
    public static int server_portal_stream_format_hls = 0x7f130584;
    public static int server_portal_stream_format_label = 0x7f130585;
    public static int server_portal_stream_format_ts = 0x7f130586;
    public static int server_portal_updated_status = 0x7f130587;
    public static int server_portal_username_label = 0x7f130588;
    public static int server_portal_virtual_mac_label = 0x7f130589;
    public static int server_portals_body = 0x7f13058a;
    public static int server_portals_limit_warning = 0x7f13058b;
    public static int server_portals_title = 0x7f13058c;
    public static int server_saved_title = 0x7f13058d;
    public static int service_setup_code_expired = 0x7f13058e;
    public static int service_setup_code_hint = 0x7f13058f;
    public static int service_setup_code_subtitle = 0x7f130590;
    public static int service_setup_code_time_left = 0x7f130591;
    public static int service_setup_code_title = 0x7f130592;
    public static int service_setup_intro = 0x7f130593;
    public static int service_setup_move_allowed = 0x7f130594;
    public static int service_setup_move_button = 0x7f130595;
    public static int service_setup_move_choice_title = 0x7f130596;
    public static int service_setup_move_enter_option = 0x7f130597;
    public static int service_setup_move_enter_sub = 0x7f130598;
    public static int service_setup_move_scan_option = 0x7f130599;
    public static int service_setup_move_scan_sub = 0x7f13059a;
    public static int service_setup_no_code = 0x7f13059b;
    public static int settings2_advanced_device_id2_title = 0x7f13059c;
    public static int settings2_advanced_device_id_title = 0x7f13059d;
    public static int settings2_advanced_edit_hint = 0x7f13059e;
    public static int settings2_advanced_environment_title = 0x7f13059f;
    public static int settings2_advanced_hint = 0x7f1305a0;
    public static int settings2_advanced_hw_version_title = 0x7f1305a1;
    public static int settings2_advanced_identity_title = 0x7f1305a2;
    public static int settings2_advanced_image_version_title = 0x7f1305a3;
    public static int settings2_advanced_invalid_blank = 0x7f1305a4;
    public static int settings2_advanced_invalid_hex = 0x7f1305a5;
    public static int settings2_advanced_invalid_serial = 0x7f1305a6;
    public static int settings2_advanced_invalid_value = 0x7f1305a7;
    public static int settings2_advanced_language_title = 0x7f1305a8;
    public static int settings2_advanced_model_title = 0x7f1305a9;
    public static int settings2_advanced_reset_done = 0x7f1305aa;
    public static int settings2_advanced_reset_summary = 0x7f1305ab;
    public static int settings2_advanced_reset_title = 0x7f1305ac;
    public static int settings2_advanced_saved = 0x7f1305ad;
    public static int settings2_advanced_serial_title = 0x7f1305ae;
    public static int settings2_advanced_signature_title = 0x7f1305af;
    public static int settings2_advanced_timezone_title = 0x7f1305b0;
    public static int settings2_advanced_title = 0x7f1305b1;
    public static int settings2_advanced_user_agent_title = 0x7f1305b2;
    public static int settings2_appearance_title = 0x7f1305b3;
    public static int settings2_background_blue_sky = 0x7f1305b4;
    public static int settings2_background_bokeh_lights = 0x7f1305b5;
    public static int settings2_background_cherry_blossom = 0x7f1305b6;
    public static int settings2_background_city_lights = 0x7f1305b7;
    public static int settings2_background_default = 0x7f1305b8;
    public static int settings2_background_farm_harvest = 0x7f1305b9;
    public static int settings2_background_forest_path = 0x7f1305ba;
    public static int settings2_background_lake_jetty = 0x7f1305bb;
    public static int settings2_background_ocean_rocks = 0x7f1305bc;
    public static int settings2_background_picker_subtitle = 0x7f1305bd;
    public static int settings2_background_snowy_mountains = 0x7f1305be;
    public static int settings2_background_stage_lights = 0x7f1305bf;
    public static int settings2_background_sunset_meadow = 0x7f1305c0;
    public static int settings2_background_title = 0x7f1305c1;
    public static int settings2_background_waterfall = 0x7f1305c2;
    public static int settings2_browse_layout_classic = 0x7f1305c3;
    public static int settings2_browse_layout_full = 0x7f1305c4;
    public static int settings2_browse_layout_title = 0x7f1305c5;
    public static int settings2_cc_chart_row_cache = 0x7f1305c6;
    public static int settings2_cc_chart_row_downloads = 0x7f1305c7;
    public static int settings2_cc_chart_row_favch = 0x7f1305c8;
    public static int settings2_cc_chart_row_histset = 0x7f1305c9;
    public static int settings2_clear_cache_button = 0x7f1305ca;
    public static int settings2_clear_cache_dialog_message = 0x7f1305cb;
    public static int settings2_clear_cache_dialog_title = 0x7f1305cc;
    public static int settings2_clear_cache_hero_body = 0x7f1305cd;
    public static int settings2_clear_cache_hero_confirm = 0x7f1305ce;
    public static int settings2_clear_cache_hero_title = 0x7f1305cf;
    public static int settings2_clear_cache_list_title = 0x7f1305d0;
    public static int settings2_clear_cache_success = 0x7f1305d1;
    public static int settings2_clear_cache_tag_removed = 0x7f1305d2;
    public static int settings2_clear_cache_tag_stays = 0x7f1305d3;
    public static int settings2_clear_cache_title = 0x7f1305d4;
    public static int settings2_color_cinema = 0x7f1305d5;
    public static int settings2_color_crimson = 0x7f1305d6;
    public static int settings2_color_emerald = 0x7f1305d7;
    public static int settings2_color_ocean = 0x7f1305d8;
    public static int settings2_color_rose = 0x7f1305d9;
    public static int settings2_color_slate = 0x7f1305da;
    public static int settings2_color_white = 0x7f1305db;
    public static int settings2_corner_classic = 0x7f1305dc;
    public static int settings2_corner_rounded = 0x7f1305dd;
    public static int settings2_corner_sharp = 0x7f1305de;
    public static int settings2_corner_title = 0x7f1305df;
    public static int settings2_font_casual = 0x7f1305e0;
    public static int settings2_font_color_amber = 0x7f1305e1;
    public static int settings2_font_color_aubergine = 0x7f1305e2;
    public static int settings2_font_color_black = 0x7f1305e3;
    public static int settings2_font_color_blue = 0x7f1305e4;
    public static int settings2_font_color_burgundy = 0x7f1305e5;
    public static int settings2_font_color_charcoal = 0x7f1305e6;
    public static int settings2_font_color_chocolate = 0x7f1305e7;
    public static int settings2_font_color_coral = 0x7f1305e8;
    public static int settings2_font_color_cyan = 0x7f1305e9;
    public static int settings2_font_color_dark_slate = 0x7f1305ea;
    public static int settings2_font_color_dark_teal = 0x7f1305eb;
    public static int settings2_font_color_deep_blue = 0x7f1305ec;
    public static int settings2_font_color_default = 0x7f1305ed;
    public static int settings2_font_color_electric_blue = 0x7f1305ee;
    public static int settings2_font_color_emerald = 0x7f1305ef;
    public static int settings2_font_color_espresso = 0x7f1305f0;
    public static int settings2_font_color_forest = 0x7f1305f1;
    public static int settings2_font_color_fuchsia = 0x7f1305f2;
    public static int settings2_font_color_gold = 0x7f1305f3;
    public static int settings2_font_color_graphite = 0x7f1305f4;
    public static int settings2_font_color_hot_pink = 0x7f1305f5;
    public static int settings2_font_color_indigo = 0x7f1305f6;
    public static int settings2_font_color_lavender = 0x7f1305f7;
    public static int settings2_font_color_lime = 0x7f1305f8;
    public static int settings2_font_color_magenta = 0x7f1305f9;
    public static int settings2_font_color_midnight = 0x7f1305fa;
    public static int settings2_font_color_navy = 0x7f1305fb;
    public static int settings2_font_color_neon_green = 0x7f1305fc;
    public static int settings2_font_color_olive = 0x7f1305fd;
    public static int settings2_font_color_orange = 0x7f1305fe;
    public static int settings2_font_color_pearl = 0x7f1305ff;
    public static int settings2_font_color_picker_subtitle = 0x7f130600;
    public static int settings2_font_color_pine = 0x7f130601;
    public static int settings2_font_color_plum = 0x7f130602;
    public static int settings2_font_color_red = 0x7f130603;
    public static int settings2_font_color_rose = 0x7f130604;
    public static int settings2_font_color_silver = 0x7f130605;
    public static int settings2_font_color_sky = 0x7f130606;
    public static int settings2_font_color_slate = 0x7f130607;
    public static int settings2_font_color_teal = 0x7f130608;
    public static int settings2_font_color_title = 0x7f130609;
    public static int settings2_font_color_turquoise = 0x7f13060a;
    public static int settings2_font_color_violet = 0x7f13060b;
    public static int settings2_font_color_white = 0x7f13060c;
    public static int settings2_font_color_yellow = 0x7f13060d;
    public static int settings2_font_condensed = 0x7f13060e;
    public static int settings2_font_condensed_light = 0x7f13060f;
    public static int settings2_font_condensed_medium = 0x7f130610;
    public static int settings2_font_cursive = 0x7f130611;
    public static int settings2_font_elegant_serif = 0x7f130612;
    public static int settings2_font_fantasy = 0x7f130613;
    public static int settings2_font_inter = 0x7f130614;
    public static int settings2_font_monospace = 0x7f130615;
    public static int settings2_font_picker_subtitle = 0x7f130616;
    public static int settings2_font_sans = 0x7f130617;
    public static int settings2_font_sans_black = 0x7f130618;
    public static int settings2_font_sans_light = 0x7f130619;
    public static int settings2_font_sans_medium = 0x7f13061a;
    public static int settings2_font_sans_thin = 0x7f13061b;
    public static int settings2_font_serif = 0x7f13061c;
    public static int settings2_font_serif_monospace = 0x7f13061d;
    public static int settings2_font_size_title = 0x7f13061e;
    public static int settings2_font_small_caps = 0x7f13061f;
    public static int settings2_font_system = 0x7f130620;
    public static int settings2_font_tech_mono = 0x7f130621;
    public static int settings2_font_title = 0x7f130622;
    public static int settings2_highlight_color_picker_subtitle = 0x7f130623;
    public static int settings2_highlight_color_title = 0x7f130624;
    public static int settings2_home_layout_classic = 0x7f130625;
    public static int settings2_home_layout_classic_summary = 0x7f130626;
    public static int settings2_home_layout_grid = 0x7f130627;
    public static int settings2_home_layout_grid_summary = 0x7f130628;
    public static int settings2_home_layout_modern = 0x7f130629;
    public static int settings2_home_layout_modern_summary = 0x7f13062a;
    public static int settings2_home_layout_title = 0x7f13062b;
    public static int settings2_language_english = 0x7f13062c;
    public static int settings2_language_gujarati = 0x7f13062d;
    public static int settings2_language_hindi = 0x7f13062e;
    public static int settings2_language_punjabi = 0x7f13062f;
    public static int settings2_language_spanish = 0x7f130630;
    public static int settings2_language_system = 0x7f130631;
    public static int settings2_language_title = 0x7f130632;
    public static int settings2_language_urdu = 0x7f130633;
    public static int settings2_layout_title = 0x7f130634;
    public static int settings2_manage_categories_group_body = 0x7f130635;
    public static int settings2_manage_categories_group_title = 0x7f130636;
    public static int settings2_manage_categories_shown = 0x7f130637;
    public static int settings2_menu_advanced = 0x7f130638;
    public static int settings2_menu_appearance = 0x7f130639;
    public static int settings2_menu_clear_cache = 0x7f13063a;
    public static int settings2_menu_group_account = 0x7f13063b;
    public static int settings2_menu_group_portal_storage = 0x7f13063c;
    public static int settings2_menu_group_storage = 0x7f13063d;
    public static int settings2_menu_group_watching = 0x7f13063e;
    public static int settings2_menu_layout = 0x7f13063f;
    public static int settings2_menu_playback = 0x7f130640;
    public static int settings2_picker_close = 0x7f130641;
    public static int settings2_picker_hint = 0x7f130642;
    public static int settings2_picker_hint_touch = 0x7f130643;
    public static int settings2_playback_auto_hide_explain = 0x7f130644;
    public static int settings2_playback_auto_hide_sub = 0x7f130645;
    public static int settings2_playback_auto_hide_title = 0x7f130646;
    public static int settings2_playback_auto_next_explain = 0x7f130647;
    public static int settings2_playback_auto_next_sub = 0x7f130648;
    public static int settings2_playback_auto_next_title = 0x7f130649;
    public static int settings2_playback_behavior_title = 0x7f13064a;
    public static int settings2_playback_clock_explain = 0x7f13064b;
    public static int settings2_playback_clock_sub = 0x7f13064c;
    public static int settings2_playback_clock_title = 0x7f13064d;
    public static int settings2_playback_data_saver_explain = 0x7f13064e;
    public static int settings2_playback_data_saver_short = 0x7f13064f;
    public static int settings2_playback_data_saver_sub = 0x7f130650;
    public static int settings2_playback_low_speed_explain = 0x7f130651;
    public static int settings2_playback_low_speed_short = 0x7f130652;
    public static int settings2_playback_low_speed_sub = 0x7f130653;
    public static int settings2_playback_network_title = 0x7f130654;
    public static int settings2_playback_overlay_title = 0x7f130655;
    public static int settings2_playback_resume_prompt_explain = 0x7f130656;
    public static int settings2_playback_resume_prompt_sub = 0x7f130657;
    public static int settings2_playback_resume_prompt_title = 0x7f130658;
    public static int settings2_playback_state_off = 0x7f130659;
    public static int settings2_playback_state_off_touch = 0x7f13065a;
    public static int settings2_playback_state_on = 0x7f13065b;
    public static int settings2_playback_state_on_touch = 0x7f13065c;
    public static int settings2_playback_title = 0x7f13065d;
    public static int settings2_poster_labels_title = 0x7f13065e;
    public static int settings2_poster_section_title = 0x7f13065f;
    public static int settings2_poster_size_title = 0x7f130660;
    public static int settings2_refresh_deferred = 0x7f130661;
    public static int settings2_reset_app_body = 0x7f130662;
    public static int settings2_reset_app_button = 0x7f130663;
    public static int settings2_reset_app_confirm = 0x7f130664;
    public static int settings2_reset_app_confirm_action = 0x7f130665;
    public static int settings2_reset_app_dialog_message = 0x7f130666;
    public static int settings2_reset_app_dialog_title = 0x7f130667;
    public static int settings2_reset_app_list_title = 0x7f130668;
    public static int settings2_reset_app_success = 0x7f130669;
    public static int settings2_reset_app_title = 0x7f13066a;
    public static int settings2_reset_chart_row_downloads = 0x7f13066b;
    public static int settings2_reset_chart_row_favhist = 0x7f13066c;
    public static int settings2_reset_chart_row_portals = 0x7f13066d;
    public static int settings2_reset_chart_row_settings = 0x7f13066e;
    public static int settings2_selected_badge = 0x7f13066f;
    public static int settings2_style_classic = 0x7f130670;
    public static int settings2_style_page_subtitle = 0x7f130671;
    public static int settings2_style_retro = 0x7f130672;
    public static int settings2_style_summary_broadcast = 0x7f130673;
    public static int settings2_style_summary_cinema = 0x7f130674;
    public static int settings2_style_summary_clarity = 0x7f130675;
    public static int settings2_style_summary_classic = 0x7f130676;
    public static int settings2_style_summary_classic_tv = 0x7f130677;
    public static int settings2_style_summary_editorial = 0x7f130678;
    public static int settings2_style_summary_retro = 0x7f130679;
    public static int settings2_style_summary_vivid = 0x7f13067a;
    public static int settings2_style_tag_broadcast = 0x7f13067b;
    public static int settings2_style_tag_cinema = 0x7f13067c;
    public static int settings2_style_tag_clarity = 0x7f13067d;
    public static int settings2_style_tag_classic = 0x7f13067e;
    public static int settings2_style_tag_classic_tv = 0x7f13067f;
    public static int settings2_style_tag_current = 0x7f130680;
    public static int settings2_style_tag_editorial = 0x7f130681;
    public static int settings2_style_tag_retro = 0x7f130682;
    public static int settings2_style_tag_vivid = 0x7f130683;
    public static int settings2_style_title = 0x7f130684;
    public static int settings2_style_vivid = 0x7f130685;
    public static int settings2_theme_amber = 0x7f130686;
    public static int settings2_theme_aqua = 0x7f130687;
    public static int settings2_theme_aurora = 0x7f130688;
    public static int settings2_theme_broadcast = 0x7f130689;
    public static int settings2_theme_champagne = 0x7f13068a;
    public static int settings2_theme_cinema = 0x7f13068b;
    public static int settings2_theme_clarity = 0x7f13068c;
    public static int settings2_theme_crimson = 0x7f13068d;
    public static int settings2_theme_editorial = 0x7f13068e;
    public static int settings2_theme_emerald = 0x7f13068f;
    public static int settings2_theme_family_cool = 0x7f130690;
    public static int settings2_theme_family_dark = 0x7f130691;
    public static int settings2_theme_family_nature = 0x7f130692;
    public static int settings2_theme_family_warm = 0x7f130693;
    public static int settings2_theme_fox = 0x7f130694;
    public static int settings2_theme_ice = 0x7f130695;
    public static int settings2_theme_lavender = 0x7f130696;
    public static int settings2_theme_mahogany = 0x7f130697;
    public static int settings2_theme_mint = 0x7f130698;
    public static int settings2_theme_ocean = 0x7f130699;
    public static int settings2_theme_orange = 0x7f13069a;
    public static int settings2_theme_peach = 0x7f13069b;
    public static int settings2_theme_reset = 0x7f13069c;
    public static int settings2_theme_rose = 0x7f13069d;
    public static int settings2_theme_sample_body = 0x7f13069e;
    public static int settings2_theme_sample_title = 0x7f13069f;
    public static int settings2_theme_sky = 0x7f1306a0;
    public static int settings2_theme_title = 0x7f1306a1;
    public static int settings2_theme_violet = 0x7f1306a2;
    public static int settings2_theme_white = 0x7f1306a3;
    public static int settings2_title = 0x7f1306a4;
    public static int settings2_tv_shell_cinema = 0x7f1306a5;
    public static int settings2_tv_shell_cinema_summary = 0x7f1306a6;
    public static int settings2_tv_shell_rail = 0x7f1306a7;
    public static int settings2_tv_shell_rail_summary = 0x7f1306a8;
    public static int settings2_tv_shell_tabs = 0x7f1306a9;
    public static int settings2_tv_shell_tabs_summary = 0x7f1306aa;
    public static int settings2_update_install_button = 0x7f1306ab;
    public static int settings2_update_install_file_missing = 0x7f1306ac;
    public static int settings2_update_install_message = 0x7f1306ad;
    public static int settings2_update_install_open_failed = 0x7f1306ae;
    public static int settings2_update_install_permission_button = 0x7f1306af;
    public static int settings2_update_install_permission_message = 0x7f1306b0;
    public static int settings2_update_install_permission_title = 0x7f1306b1;
    public static int settings2_update_install_title = 0x7f1306b2;
    public static int settings2_update_notice_download_button = 0x7f1306b3;
    public static int settings2_update_notice_download_complete = 0x7f1306b4;
    public static int settings2_update_notice_download_failed = 0x7f1306b5;
    public static int settings2_update_notice_download_started = 0x7f1306b6;
    public static int settings2_update_notice_title = 0x7f1306b7;
    public static int settings2_view_size_title = 0x7f1306b8;
    public static int settings_activation_activate_button = 0x7f1306b9;
    public static int settings_activation_blocked_add_portal = 0x7f1306ba;
    public static int settings_activation_code_hint = 0x7f1306bb;
    public static int settings_activation_code_label = 0x7f1306bc;
    public static int settings_activation_demo_only_blocked = 0x7f1306bd;
    public static int settings_activation_demo_only_expired = 0x7f1306be;
    public static int settings_activation_demo_only_unverified = 0x7f1306bf;
    public static int settings_activation_device_code_label = 0x7f1306c0;
    public static int settings_activation_device_id_label = 0x7f1306c1;
    public static int settings_activation_expired_on = 0x7f1306c2;
    public static int settings_activation_expires_on = 0x7f1306c3;
    public static int settings_activation_expiry_label = 0x7f1306c4;
    public static int settings_activation_expiry_lifetime = 0x7f1306c5;
    public static int settings_activation_expiry_reseller = 0x7f1306c6;
    public static int settings_activation_identity_error = 0x7f1306c7;
    public static int settings_activation_message_code_required = 0x7f1306c8;
    public static int settings_activation_progress_activate = 0x7f1306c9;
    public static int settings_activation_progress_check = 0x7f1306ca;
    public static int settings_activation_qr_body = 0x7f1306cb;
    public static int settings_activation_qr_title = 0x7f1306cc;
    public static int settings_activation_reseller_note = 0x7f1306cd;
    public static int settings_activation_reseller_note_contact = 0x7f1306ce;
    public static int settings_activation_status_label = 0x7f1306cf;
    public static int settings_activation_status_unknown = 0x7f1306d0;
    public static int settings_activation_step_enter_title = 0x7f1306d1;
    public static int settings_activation_step_open_title = 0x7f1306d2;
    public static int settings_activation_step_purchase_title = 0x7f1306d3;
    public static int settings_activation_steps_title = 0x7f1306d4;
    public static int settings_activation_transfer_button = 0x7f1306d5;
    public static int settings_activation_transfer_message = 0x7f1306d6;
    public static int settings_activation_transfer_title = 0x7f1306d7;
    public static int settings_body = 0x7f1306d8;
    public static int settings_coming_soon_text = 0x7f1306d9;
    public static int settings_device_update_applied_status = 0x7f1306da;
    public static int settings_device_update_mac_invalid = 0x7f1306db;
    public static int settings_device_update_qr_cancelled = 0x7f1306dc;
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
    private style() {}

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
