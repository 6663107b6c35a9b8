package com.pelritix.vpn;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_back = 2131165321;
        public static int ic_copy = 2131165330;
        public static int ic_github = 2131165331;
        public static int ic_heart = 2131165332;
        public static int ic_launcher_monochrome = 2131165334;
        public static int ic_notification = 2131165342;
        public static int ic_quavinor = 2131165343;
        public static int ic_refresh = 2131165344;
        public static int ic_set_about = 2131165346;
        public static int ic_set_antidpi = 2131165347;
        public static int ic_set_appearance = 2131165348;
        public static int ic_set_backup = 2131165349;
        public static int ic_set_connection = 2131165350;
        public static int ic_set_default = 2131165351;
        public static int ic_set_profile = 2131165352;
        public static int ic_set_protection = 2131165353;
        public static int ic_set_routing = 2131165354;
        public static int ic_set_routing_data = 2131165355;
        public static int ic_set_shaping = 2131165356;
        public static int ic_set_troubleshooting = 2131165357;
        public static int ic_settings = 2131165358;
        public static int ic_telegram = 2131165359;
        public static int ic_terminal = 2131165360;
        public static int ic_tile_connected = 2131165361;
        public static int ic_tile_disconnected = 2131165362;
        public static int ic_tor = 2131165363;
        public static int pelritix_icon_bg = 2131165387;
        public static int pelritix_icon_fg = 2131165388;
        public static int pelritix_splash_logo = 2131165389;

        private drawable() {}
    }

    public static final class font {
        public static int noto_sc_bold = 2131230720;
        public static int noto_sc_medium = 2131230721;
        public static int noto_sc_regular = 2131230722;
        public static int vazirmatn_bold = 2131230723;
        public static int vazirmatn_extrabold = 2131230724;
        public static int vazirmatn_medium = 2131230725;
        public static int vazirmatn_regular = 2131230726;
        public static int vazirmatn_semibold = 2131230727;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int vpn_channel_name = 2131755175;
        public static int vpn_connected = 2131755176;
        public static int vpn_connecting = 2131755177;
        public static int vpn_disconnect = 2131755178;
        public static int vpn_disconnected = 2131755179;
        public static int vpn_download = 2131755180;
        public static int vpn_notification = 2131755181;
        public static int vpn_tile_label = 2131755182;
        public static int vpn_upload = 2131755183;

        private string() {}
    }

    public static final class style {
        public static int Theme_PelriTix = 2131821180;
        public static int Theme_PelriTix_Invisible = 2131821181;
        public static int Theme_PelriTix_Light = 2131821182;
        public static int Theme_PelriTix_Starting = 2131821183;
        public static int ShapeAppearance_PelriTix_Dialog = 2131820935;
        public static int ThemeOverlay_PelriTix_AlertDialog = 2131821301;
        public static int ThemeOverlay_PelriTix_Light_AlertDialog = 2131821302;

        private style() {}
    }

    public static final class xml {
        public static int update_file_paths = 2131951617;

        private xml() {}
    }
}
