package com.dortezo.bolton;

/** Application resources
 * @noinspection unused
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int md_theme_background = 0x7f0502b6;

        public static int md_theme_error = 0x7f0502b7;

        public static int md_theme_errorContainer = 0x7f0502b8;

        public static int md_theme_inverseOnSurface = 0x7f0502b9;

        public static int md_theme_inversePrimary = 0x7f0502ba;

        public static int md_theme_inverseSurface = 0x7f0502bb;

        public static int md_theme_onBackground = 0x7f0502bc;

        public static int md_theme_onError = 0x7f0502bd;

        public static int md_theme_onErrorContainer = 0x7f0502be;

        public static int md_theme_onPrimary = 0x7f0502bf;

        public static int md_theme_onPrimaryContainer = 0x7f0502c0;

        public static int md_theme_onSecondary = 0x7f0502c1;

        public static int md_theme_onSecondaryContainer = 0x7f0502c2;

        public static int md_theme_onSurface = 0x7f0502c3;

        public static int md_theme_onSurfaceVariant = 0x7f0502c4;

        public static int md_theme_onTertiary = 0x7f0502c5;

        public static int md_theme_onTertiaryContainer = 0x7f0502c6;

        public static int md_theme_outline = 0x7f0502c7;

        public static int md_theme_outlineVariant = 0x7f0502c8;

        public static int md_theme_primary = 0x7f0502c9;

        public static int md_theme_primaryContainer = 0x7f0502ca;

        public static int md_theme_scrim = 0x7f0502cb;

        public static int md_theme_secondary = 0x7f0502cc;

        public static int md_theme_secondaryContainer = 0x7f0502cd;

        public static int md_theme_shadow = 0x7f0502ce;

        public static int md_theme_surface = 0x7f0502cf;

        public static int md_theme_surfaceContainer = 0x7f0502d0;

        public static int md_theme_surfaceContainerHigh = 0x7f0502d1;

        public static int md_theme_surfaceContainerHighest = 0x7f0502d2;

        public static int md_theme_surfaceContainerLow = 0x7f0502d3;

        public static int md_theme_surfaceContainerLowest = 0x7f0502d4;

        public static int md_theme_surfaceTint = 0x7f0502d5;

        public static int md_theme_surfaceVariant = 0x7f0502d6;

        public static int md_theme_tertiary = 0x7f0502d7;

        public static int md_theme_tertiaryContainer = 0x7f0502d8;
    }

    public static final class drawable {
        private drawable() {}

        public static int back_icon = 0x7f070079;

        public static int bolton_icon = 0x7f07007a;

        public static int bolton_icon_monochrome = 0x7f07007b;

        public static int delete_icon = 0x7f070084;

        public static int directory_icon = 0x7f07008a;

        public static int download_icon = 0x7f07008b;

        public static int exit_icon = 0x7f07008c;

        public static int file_icon = 0x7f07008d;

        public static int home_icon = 0x7f07008e;

        public static int notification_icon = 0x7f0700e4;

        public static int plans_icon = 0x7f0700eb;

        public static int routes_icon = 0x7f0700ec;

        public static int send_icon = 0x7f0700ed;

        public static int send_shared = 0x7f0700ee;

        public static int start_activity_icon = 0x7f0700ef;

        public static int usb_icon = 0x7f0700f3;
    }

    public static final class id {
        private id() {}

        public static int app_bar_layout = 0x7f08004a;

        public static int back_button = 0x7f080052;

        public static int entry_icon = 0x7f08009f;

        public static int file_action_info = 0x7f0800a5;

        public static int file_action_progress = 0x7f0800a6;

        public static int file_action_status = 0x7f0800a7;

        public static int file_details = 0x7f0800a8;

        public static int file_list_navigation = 0x7f0800a9;

        public static int file_listing_pager = 0x7f0800aa;

        public static int file_listing_view = 0x7f0800ab;

        public static int file_name = 0x7f0800ac;

        public static int get_file_icon = 0x7f0800bc;

        public static int navigation_internal_plans = 0x7f080125;

        public static int navigation_internal_routes = 0x7f080126;

        public static int navigation_usb = 0x7f080127;

        public static int path_view = 0x7f08014c;

        public static int play_file = 0x7f080150;

        public static int send_button = 0x7f080179;

        public static int send_shared = 0x7f08017a;

        public static int swipe_container = 0x7f08019b;

        public static int toolbar = 0x7f0801c0;
    }

    public static final class layout {
        private layout() {}

        public static int bolt_activity = 0x7f0b001c;

        public static int file_entry = 0x7f0b002d;

        public static int fragment_file_listing = 0x7f0b002e;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class menu {
        private menu() {}

        public static int file_listing_navigation = 0x7f0d0000;

        public static int main_menu = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int android_app_settings_button = 0x7f10001b;

        public static int ask_fit_to_gpx = 0x7f10001e;

        public static int ask_fit_to_gpx_title = 0x7f10001f;

        public static int bluetooth_denied_msg = 0x7f100020;

        public static int bluetooth_disabled = 0x7f100021;

        public static int channel_description = 0x7f10002f;

        public static int channel_name = 0x7f100030;

        public static int click_connect = 0x7f100035;

        public static int confirm_delete = 0x7f100036;

        public static int connecting = 0x7f100037;

        public static int connection_open_message = 0x7f100038;

        public static int connection_open_title = 0x7f100039;

        public static int delete_description = 0x7f10003a;

        public static int directory_back_description = 0x7f10003b;

        public static int directory_description = 0x7f10003c;

        public static int entries = 0x7f10003d;

        public static int exit = 0x7f100040;

        public static int file_action_failed = 0x7f100044;

        public static int file_description = 0x7f100045;

        public static int file_details = 0x7f100046;

        public static int file_getting = 0x7f100047;

        public static int file_sending = 0x7f100048;

        public static int get_description = 0x7f100049;

        public static int internal_plans = 0x7f10004c;

        public static int internal_routes = 0x7f10004d;

        public static int no = 0x7f1000b3;

        public static int notifications_request = 0x7f1000b4;

        public static int notifications_request_rationale = 0x7f1000b5;

        public static int scanning = 0x7f1000bb;

        public static int send_description = 0x7f1000c0;

        public static int send_shared = 0x7f1000c1;

        public static int start_activity_description = 0x7f1000c4;

        public static int top_level = 0x7f1000c6;

        public static int usb_storage = 0x7f1000c7;

        public static int yes = 0x7f1000c8;
    }

    public static final class style {
        private style() {}

        public static int Theme_BoltOn = 0x7f110221;

        public static int Theme_BoltOn_AppBarLayout = 0x7f110222;

        public static int Theme_BoltOn_Button = 0x7f110223;

        public static int Theme_BoltOn_DayNightBase = 0x7f110224;

        public static int Theme_BoltOn_Toolbar = 0x7f110225;
    }
}
