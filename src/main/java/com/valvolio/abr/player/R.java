package com.valvolio.abr.player;

public final class R {

    private R() {}

    public static final class id {
        public static int player_root = 0x7f0a0182;
        public static int player_view = 0x7f0a0183;
        public static int overlay_top = 0x7f0a0175;
        public static int scrim_top = 0x7f0a01a5;
        public static int scrim_bottom = 0x7f0a01a4;
        public static int floating_control_bar = 0x7f0a00eb;

        public static int logo = 0x7f0a0116;
        public static int title_text = 0x7f0a01ff;
        public static int live_badge = 0x7f0a0115;

        public static int btn_play_pause = 0x7f0a005c;

        public static int buffering_spinner = 0x7f0a005d;

        public static int btn_aspect = 0x7f0a005a;
        public static int btn_pip = 0x7f0a005b;

        public static int setup_scroll = 0x7f0a01b8;

        public static int controls_container = 0x7f0a0078;

        public static int error_text = 0x7f0a00a6;

        public static int quality_rail = 0x7f0a0192;
        public static int quality_rail_scroll = 0x7f0a0193;
        public static int quality_label = 0x7f0a018e;
        public static int aspect_label = 0x7f0a004d;
        public static int chip_label = 0x7f0a006a;

        public static int quality_list = 0x7f0a018f;
        public static int quality_auto_chip = 0x7f0a018a;
        public static int quality_check = 0x7f0a018b;
        public static int quality_chevron = 0x7f0a018c;
        public static int quality_name = 0x7f0a0191;
        public static int quality_meta = 0x7f0a0190;
        public static int quality_detail = 0x7f0a018d;

        private id() {}
    }

    public static final class layout {
        public static int activity_player = 0x7f0d001d;
        public static int activity_main = 0x7f0d001c;
        public static int item_quality_chip = 0x7f0d003b;
        public static int item_quality_option = 0x7f0d003c;
        public static int dialog_quality_sheet = 0x7f0d002e;

        private layout() {}
    }

    public static final class drawable {

        public static int bg_control_bar = 0x7f08007b;

        public static int bg_control_chip = 0x7f08007c;

        public static int bg_scrim_top = 0x7f080086;
        public static int bg_scrim_bottom = 0x7f080085;

        public static int ic_play = 0x7f0800fc;
        public static int ic_pause = 0x7f0800fa;
        public static int ic_aspect = 0x7f0800e4;
        public static int ic_pip = 0x7f0800fb;
        public static int ic_quality = 0x7f0800fd;
        public static int ic_chevron_up = 0x7f0800ed;
        public static int ic_check = 0x7f0800ec;
        public static int ic_launcher_foreground = 0x7f0800f1;
        public static int ic_launcher_source = 0x7f0800f2;
        public static int bg_live_badge = 0x7f08007f;
        public static int bg_icon_button = 0x7f08007d;

        public static int bg_icon_button_tv = 0x7f08007e;

        public static int ic_buffering_ring = 0x7f0800e5;
        public static int bg_quality_rail = 0x7f080084;

        public static int bg_quality_chip = 0x7f080080;
        public static int bg_quality_chip_tv = 0x7f080083;
        public static int bg_quality_chip_rail = 0x7f080081;
        public static int bg_quality_chip_rail_selected = 0x7f080082;
        public static int bg_chip_rail = 0x7f080079;
        public static int bg_chip_rail_selected = 0x7f08007a;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;

        public static int play_pause = 0x7f1100e2;
        public static int aspect_cycle = 0x7f110020;
        public static int embed_playback_error = 0x7f110036;

        public static int aspect_original = 0x7f110023;
        public static int aspect_16_9 = 0x7f11001e;
        public static int aspect_4_3 = 0x7f11001f;
        public static int aspect_fit = 0x7f110022;
        public static int aspect_fill = 0x7f110021;
        public static int aspect_zoom = 0x7f110024;

        public static int quality = 0x7f1100e3;
        public static int quality_auto = 0x7f1100e5;
        public static int quality_auto_fmt = 0x7f1100e6;
        public static int quality_auto_short = 0x7f1100e7;
        public static int quality_adaptive = 0x7f1100e4;

        public static int quality_title = 0x7f1100ec;
        public static int quality_subtitle = 0x7f1100e9;

        public static int quality_switched_auto = 0x7f1100ea;
        public static int quality_switched_fmt = 0x7f1100eb;
        public static int quality_pick = 0x7f1100e8;

        public static int pip_enter = 0x7f1100e0;
        public static int pip_unavailable = 0x7f1100e1;

        public static int quality_unavailable = 0x7f1100ed;

        public static int status_buffering = 0x7f1100fa;

        public static int status_reconnecting = 0x7f1100fd;

        public static int status_ended = 0x7f1100fc;
        public static int status_downgraded_fmt = 0x7f1100fb;

        public static int error_stream_lost = 0x7f11003a;

        public static int error_no_url = 0x7f110039;
        public static int live = 0x7f110076;

        public static int setup_title = 0x7f1100f6;
        public static int setup_instructions = 0x7f1100f3;
        public static int setup_package_label = 0x7f1100f4;
        public static int setup_package_name = 0x7f1100f5;
        public static int setup_footer = 0x7f1100f2;

        private string() {}
    }

    public static final class style {
        public static int Theme_XtvAbrPlayer = 0x7f120297;
        public static int Theme_XtvAbrPlayer_Fullscreen = 0x7f120298;
        public static int Theme_XtvBottomSheet = 0x7f120299;
        public static int Widget_Xtv_BottomSheet = 0x7f120485;
        public static int ShapeAppearance_Xtv_BottomSheet = 0x7f1201a0;

        private style() {}
    }

    public static final class color {
        public static int bg_black = 0x7f060024;
        public static int bg_deep = 0x7f060025;
        public static int bg_scrim_bottom = 0x7f060026;
        public static int bg_scrim_top = 0x7f060027;
        public static int accent_red = 0x7f06001b;
        public static int accent_red_dim = 0x7f06001c;
        public static int accent_red_glow = 0x7f06001d;

        public static int text_primary = 0x7f060321;

        public static int text_secondary = 0x7f060322;

        public static int text_muted = 0x7f060320;

        public static int chip_bg = 0x7f060036;
        public static int chip_bg_selected = 0x7f060037;
        public static int chip_text_selected = 0x7f060038;
        public static int control_bar_bg = 0x7f060039;
        public static int control_bar_stroke = 0x7f06003a;
        public static int control_chip_bg = 0x7f06003b;
        public static int divider_glass = 0x7f060066;
        public static int glass_border = 0x7f060073;
        public static int glass_highlight = 0x7f060074;
        public static int glass_shadow = 0x7f060075;
        public static int ic_launcher_background = 0x7f060078;
        public static int live_badge = 0x7f060079;
        public static int rail_bg = 0x7f060310;
        public static int ripple_soft = 0x7f060313;
        public static int sheet_bg = 0x7f060318;
        public static int sheet_item_selected = 0x7f060319;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0002;
        public static int ic_launcher_foreground = 0x7f0f0001;

        private mipmap() {}
    }
}
