package br.com.brivevex;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int rs_bg = 0x7f050308;
        public static int rs_cyan = 0x7f050309;
        public static int rs_muted = 0x7f05030a;
        public static int rs_panel = 0x7f05030b;
        public static int rs_panel_light = 0x7f05030c;
        public static int rs_white = 0x7f05030d;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int brand_logo = 0x7f070079;
        public static int ic_rota_segura = 0x7f0700b0;
        public static int ic_rs_car = 0x7f0700b1;
        public static int ic_rs_chart = 0x7f0700b2;
        public static int ic_rs_crown = 0x7f0700b3;
        public static int ic_rs_doc = 0x7f0700b4;
        public static int ic_rs_gear = 0x7f0700b5;
        public static int ic_rs_help = 0x7f0700b6;
        public static int ic_rs_home = 0x7f0700b7;
        public static int ic_rs_pin = 0x7f0700b8;
        public static int rs_bottom_nav = 0x7f070103;
        public static int rs_button = 0x7f070104;
        public static int rs_button_secondary = 0x7f070105;
        public static int rs_card = 0x7f070106;
        public static int rs_dark_card = 0x7f070107;
        public static int rs_glow_card = 0x7f070108;
        public static int rs_gradient = 0x7f070109;
        public static int rs_header_icon = 0x7f07010a;
        public static int rs_nav_active = 0x7f07010b;
        public static int rs_nav_idle = 0x7f07010c;
        public static int rs_official_wordmark = 0x7f07010d;
        public static int rs_premium_banner = 0x7f07010e;
        public static int rs_premium_tile = 0x7f07010f;
        public static int rs_splash_bg = 0x7f070110;
        public static int rs_stitch_background = 0x7f070111;
        public static int rs_stitch_card = 0x7f070112;
        public static int rs_stitch_gold = 0x7f070113;
        public static int rs_stitch_tile = 0x7f070114;
    }

    public static final class id {
        private id() {
        }

        public static int btnAccessibility = 0x7f08005f;
        public static int btnClear = 0x7f080060;
        public static int btnClearReport = 0x7f080061;
        public static int btnCopy = 0x7f080062;
        public static int btnEmailSupport = 0x7f080063;
        public static int btnExport = 0x7f080064;
        public static int btnGoDiagnostics = 0x7f080065;
        public static int btnGoHelp = 0x7f080066;
        public static int btnGoHistory = 0x7f080067;
        public static int btnGoProfile = 0x7f080068;
        public static int btnGoSettings = 0x7f080069;
        public static int btnGoSubscription = 0x7f08006a;
        public static int btnGoVehicle = 0x7f08006b;
        public static int btnOverlay = 0x7f08006c;
        public static int btnQuickAccessibility = 0x7f08006d;
        public static int btnQuickExport = 0x7f08006e;
        public static int btnQuickOverlay = 0x7f08006f;
        public static int btnSettingsTile = 0x7f080070;
        public static int btnTest = 0x7f080071;
        public static int captured = 0x7f080074;
        public static int dashboardScroll = 0x7f080093;
        public static int diagnosticsPanel = 0x7f08009f;
        public static int helpPanel = 0x7f0800d6;
        public static int historyFilter30Days = 0x7f0800d9;
        public static int historyFilter7Days = 0x7f0800da;
        public static int historyFilterAll = 0x7f0800db;
        public static int historyFilterBar = 0x7f0800dc;
        public static int historyFilterToday = 0x7f0800dd;
        public static int historyOfferList = 0x7f0800de;
        public static int historyPanel = 0x7f0800df;
        public static int historySummary = 0x7f0800e0;
        public static int navHelp = 0x7f080139;
        public static int navHistory = 0x7f08013a;
        public static int navHome = 0x7f08013b;
        public static int navMap = 0x7f08013c;
        public static int premiumBanner = 0x7f08016b;
        public static int premiumIcon = 0x7f08016c;
        public static int profileDetails = 0x7f08016e;
        public static int profilePanel = 0x7f08016f;
        public static int settingsPanel = 0x7f080194;
        public static int sizeCompact = 0x7f08019a;
        public static int sizeGroup = 0x7f08019b;
        public static int sizeLarge = 0x7f08019c;
        public static int sizeNormal = 0x7f08019d;
        public static int statusDot = 0x7f0801b5;
        public static int statusSubtitle = 0x7f0801b6;
        public static int statusTitle = 0x7f0801b7;
        public static int subscriptionDetails = 0x7f0801bc;
        public static int subscriptionPanel = 0x7f0801bd;
        public static int switchFieldLog = 0x7f0801be;
        public static int switchSecurity = 0x7f0801bf;
        public static int vehicleEfficiency = 0x7f0801f6;
        public static int vehicleEfficiencyLabel = 0x7f0801f7;
        public static int vehicleFuelType = 0x7f0801f8;
        public static int vehiclePanel = 0x7f0801f9;
        public static int vehiclePrice = 0x7f0801fa;
        public static int vehiclePriceLabel = 0x7f0801fb;
        public static int vehicleSave = 0x7f0801fc;
        public static int vehicleShowOverlay = 0x7f0801fd;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_desc = 0x7f10001b;
        public static int app_name = 0x7f10001f;
        public static int gcm_defaultSenderId = 0x7f10004d;
        public static int google_api_key = 0x7f10004e;
        public static int google_app_id = 0x7f10004f;
        public static int google_crash_reporting_api_key = 0x7f100050;
        public static int google_storage_bucket = 0x7f100051;
        public static int project_id = 0x7f1000be;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Copiloto = 0x7f110221;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 0x7f130000;
        public static int file_paths = 0x7f130001;
    }
}
