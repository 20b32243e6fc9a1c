package com.fenterex.capyguide;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2130837506;
        public static int danger = 2130837507;
        public static int danger_bg = 2130837508;
        public static int gold = 2130837509;
        public static int line = 2130837510;
        public static int muted = 2130837511;
        public static int panel = 2130837514;
        public static int text = 2130837515;

        private color() {
        }
    }

    public static final class drawable {
        public static int card_bg = 2130968576;
        public static int col_active = 2130968577;
        public static int col_idle = 2130968578;
        public static int gold_button = 2130968579;
        public static int input_bg = 2130968580;
        public static int logo_mark = 2130968581;
        public static int nav_item = 2130968582;
        public static int poster_bg = 2130968595;
        public static int row_bg = 2130968596;
        public static int tile_bg = 2130968597;
        public static int tv_banner = 2130968598;

        private drawable() {
        }
    }

    public static final class id {
        public static int categories = 2131034152;
        public static int category_header = 2131034153;
        public static int category_list = 2131034154;
        public static int category_pane = 2131034155;
        public static int continue_label = 2131034157;
        public static int count_catchup = 2131034158;
        public static int count_favorites = 2131034159;
        public static int count_live = 2131034160;
        public static int count_movies = 2131034161;
        public static int count_shows = 2131034162;
        public static int digit_overlay = 2131034164;
        public static int epg_grid = 2131034165;
        public static int episodes_list = 2131034166;
        public static int episodes_status = 2131034167;
        public static int episodes_title = 2131034168;
        public static int error = 2131034169;
        public static int fmt_hls = 2131034170;
        public static int fmt_ts = 2131034171;
        public static int format = 2131034173;
        public static int grid = 2131034174;
        public static int hello = 2131034175;
        public static int list_rows = 2131034182;
        public static int list_status = 2131034183;
        public static int list_title = 2131034184;
        public static int live_hint = 2131034185;
        public static int loading_detail = 2131034186;
        public static int loading_experience = 2131034187;
        public static int logo_row = 2131034188;
        public static int logo_text = 2131034189;
        public static int meta = 2131034190;
        public static int nav_icon = 2131034191;
        public static int nav_label = 2131034192;
        public static int nav_list = 2131034193;
        public static int nav_movies = 2131034194;
        public static int nav_phone_guide = 2131034195;
        public static int nav_recordings = 2131034196;
        public static int nav_search = 2131034197;
        public static int nav_settings = 2131034198;
        public static int nav_shows = 2131034199;
        public static int nav_tv = 2131034200;
        public static int open_search = 2131034205;
        public static int open_settings = 2131034206;
        public static int osd = 2131034207;
        public static int osd_name = 2131034208;
        public static int osd_next = 2131034209;
        public static int osd_now = 2131034210;
        public static int osd_number = 2131034211;
        public static int osd_playlist = 2131034212;
        public static int osd_progress = 2131034213;
        public static int pair_code = 2131034214;
        public static int pair_hint = 2131034215;
        public static int pane_episodes = 2131034216;
        public static int pane_list = 2131034217;
        public static int pane_search = 2131034218;
        public static int pane_settings = 2131034219;
        public static int pane_tv = 2131034220;
        public static int pane_vod = 2131034221;
        public static int panel = 2131034222;
        public static int password = 2131034223;
        public static int phone_guide_badge = 2131034224;
        public static int phone_guide_label = 2131034225;
        public static int phone_guide_large = 2131034226;
        public static int phone_guide_large_label = 2131034227;
        public static int phone_guide_large_qr = 2131034228;
        public static int phone_guide_qr = 2131034229;
        public static int playlists = 2131034230;
        public static int poster_image = 2131034231;
        public static int poster_title = 2131034232;
        public static int preview_desc = 2131034233;
        public static int preview_row = 2131034234;
        public static int preview_slot = 2131034235;
        public static int preview_time = 2131034236;
        public static int preview_title = 2131034237;
        public static int qr = 2131034238;
        public static int query = 2131034239;
        public static int results = 2131034240;
        public static int root = 2131034243;
        public static int row_sub = 2131034244;
        public static int row_title = 2131034245;
        public static int search_query = 2131034246;
        public static int search_results = 2131034247;
        public static int search_status = 2131034248;
        public static int settings_format = 2131034249;
        public static int settings_panel = 2131034250;
        public static int settings_playlists = 2131034251;
        public static int settings_version = 2131034252;
        public static int shell = 2131034253;
        public static int sidebar = 2131034254;
        public static int sign_in = 2131034255;
        public static int sign_out = 2131034256;
        public static int status = 2131034257;
        public static int tile_catchup = 2131034273;
        public static int tile_favorites = 2131034274;
        public static int tile_guide = 2131034275;
        public static int tile_live = 2131034276;
        public static int tile_movies = 2131034277;
        public static int tile_shows = 2131034278;
        public static int title = 2131034280;
        public static int username = 2131034281;
        public static int version = 2131034282;
        public static int video = 2131034283;
        public static int video_box = 2131034284;
        public static int vod_cat = 2131034286;
        public static int vod_count = 2131034287;
        public static int vod_fanart = 2131034288;
        public static int vod_meta = 2131034289;
        public static int vod_plot = 2131034290;
        public static int vod_row = 2131034291;
        public static int vod_scroll = 2131034292;
        public static int vod_title = 2131034293;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_categories = 2131165184;
        public static int activity_home = 2131165185;
        public static int activity_library = 2131165186;
        public static int activity_login = 2131165187;
        public static int activity_player = 2131165188;
        public static int activity_playlists = 2131165189;
        public static int activity_search = 2131165190;
        public static int activity_settings = 2131165191;
        public static int row_channel = 2131165199;
        public static int row_nav = 2131165200;
        public static int row_playlist = 2131165201;
        public static int row_poster = 2131165202;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296256;
        public static int brand_kicker = 2131296257;
        public static int empty_live = 2131296258;
        public static int login_heading = 2131296268;
        public static int login_or_type = 2131296269;
        public static int login_qr_hint = 2131296270;
        public static int reach_error = 2131296271;
        public static int settings_panel = 2131296272;
        public static int signing_in = 2131296273;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131492864;

        private xml() {
        }
    }
}
