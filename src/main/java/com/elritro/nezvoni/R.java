package com.elritro.nezvoni;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2130837505;
        public static int surface = 2130837510;
        public static int text = 2130837511;
        public static int text_secondary = 2130837513;
        public static int text_muted = 2130837512;
        public static int accent = 2130837504;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_lucide_badge_check = 2130968577;
        public static int ic_lucide_ban = 2130968578;
        public static int ic_lucide_check = 2130968579;
        public static int ic_lucide_chevron_down = 2130968580;
        public static int ic_lucide_chevron_right = 2130968581;
        public static int ic_lucide_history = 2130968584;
        public static int ic_lucide_log_in = 2130968587;
        public static int ic_lucide_message_circle = 2130968588;
        public static int ic_lucide_moon = 2130968589;
        public static int ic_lucide_paperclip = 2130968591;
        public static int ic_lucide_phone = 2130968592;
        public static int ic_lucide_plus = 2130968594;
        public static int ic_lucide_power = 2130968595;
        public static int ic_lucide_clock_3 = 2130968582;
        public static int ic_lucide_image = 2130968585;
        public static int ic_lucide_settings = 2130968596;
        public static int ic_lucide_shield_check = 2130968597;
        public static int ic_lucide_smile = 2130968598;
        public static int ic_lucide_list_checks = 2130968586;
        public static int ic_lucide_volume_x = 2130968602;
        public static int ic_lucide_app_window = 2130968576;
        public static int ic_lucide_triangle_alert = 2130968600;
        public static int ic_lucide_more_vertical = 2130968590;
        public static int ic_lucide_x = 2130968603;
        public static int ic_notification_status = 2130968604;
        public static int ic_lucide_phone_call = 2130968593;
        public static int ic_lucide_file = 2130968583;
        public static int ic_lucide_timer = 2130968599;
        public static int ic_lucide_user = 2130968601;
        public static int trusted_logo_absolut = 2130968617;
        public static int trusted_logo_akbars = 2130968618;
        public static int trusted_logo_alfabank = 2130968619;
        public static int trusted_logo_avangard = 2130968620;
        public static int trusted_logo_blanc = 2130968621;
        public static int trusted_logo_bspb = 2130968622;
        public static int trusted_logo_cbr = 2130968623;
        public static int trusted_logo_connectgas = 2130968624;
        public static int trusted_logo_delobank = 2130968625;
        public static int trusted_logo_domrf = 2130968626;
        public static int trusted_logo_fns = 2130968627;
        public static int trusted_logo_gazprombank = 2130968628;
        public static int trusted_logo_gosuslugi = 2130968629;
        public static int trusted_logo_home_bank = 2130968630;
        public static int trusted_logo_lockobank = 2130968631;
        public static int trusted_logo_mchs = 2130968632;
        public static int trusted_logo_mkb = 2130968633;
        public static int trusted_logo_modulbank = 2130968634;
        public static int trusted_logo_mtsbank = 2130968635;
        public static int trusted_logo_otpbank = 2130968636;
        public static int trusted_logo_ozon = 2130968637;
        public static int trusted_logo_pochta = 2130968638;
        public static int trusted_logo_pochtabank = 2130968639;
        public static int trusted_logo_psb = 2130968640;
        public static int trusted_logo_qiwi = 2130968641;
        public static int trusted_logo_raiffeisen = 2130968642;
        public static int trusted_logo_renaissance = 2130968643;
        public static int trusted_logo_rgs = 2130968644;
        public static int trusted_logo_rospotrebnadzor = 2130968645;
        public static int trusted_logo_rosseti = 2130968646;
        public static int trusted_logo_rsb = 2130968647;
        public static int trusted_logo_rshb = 2130968648;
        public static int trusted_logo_sber = 2130968649;
        public static int trusted_logo_sdm = 2130968650;
        public static int trusted_logo_sfr = 2130968651;
        public static int trusted_logo_sovcom = 2130968652;
        public static int trusted_logo_tbank = 2130968653;
        public static int trusted_logo_tochka = 2130968654;
        public static int trusted_logo_toyota_bank = 2130968655;
        public static int trusted_logo_unicredit = 2130968656;
        public static int trusted_logo_uralsib = 2130968657;
        public static int trusted_logo_vtb = 2130968658;
        public static int trusted_logo_wb_bank = 2130968659;
        public static int trusted_logo_yandex_bank = 2130968660;
        public static int trusted_logo_yoomoney = 2130968661;
        private drawable() {
        }
    }

    public static final class layout {
        public static int notification_protection_status = 2131165187;
        private layout() {
        }
    }

    public static final class id {
        public static int notification_status_title = 2131034178;
        public static int notification_status_detail = 2131034176;
        public static int notification_status_subtitle = 2131034177;
        public static int notification_stats_row = 2131034175;
        public static int notification_metric_total_value = 2131034172;
        public static int notification_metric_total_label = 2131034171;
        public static int notification_metric_blocked_value = 2131034166;
        public static int notification_metric_blocked_label = 2131034165;
        public static int notification_metric_contacts_value = 2131034168;
        public static int notification_metric_contacts_label = 2131034167;
        public static int notification_metric_silenced_value = 2131034170;
        public static int notification_metric_silenced_label = 2131034169;
        public static int notification_metric_unknown_value = 2131034174;
        public static int notification_metric_unknown_label = 2131034173;
        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427330;
        public static int AppDialog = 2131427328;
        public static int AppDialogButton = 2131427329;
        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int gcm_defaultSenderId = 2131361796;
        public static int google_crash_reporting_api_key = 2131361799;
        public static int google_api_key = 2131361797;
        public static int google_storage_bucket = 2131361800;
        public static int project_id = 2131361801;
        public static int google_app_id = 2131361798;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131361793;
        public static int com_google_firebase_crashlytics_version_control_info = 2131361794;
        private string() {
        }
    }
}
