package kr.co.meltevan.remochi;

/**
 * R — RemoChi 리소스 식별자.
 */
public final class R {

    private R() {}

    public static final class color {
        public static int accent            = 0x7f090000;
        public static int accent_soft       = 0x7f090003;
        public static int accent_dark       = 0x7f090001;
        public static int bg                = 0x7f090004;
        public static int card              = 0x7f090006;
        public static int border            = 0x7f090005;
        public static int text              = 0x7f090013;
        public static int sub               = 0x7f090012;
        public static int faint             = 0x7f090008;
        public static int green_bg          = 0x7f09000a;
        public static int green_bd          = 0x7f090009;
        public static int green_tx          = 0x7f09000c;
        public static int green_soft        = 0x7f09000b;
        public static int red_soft          = 0x7f090010;
        public static int red_bd            = 0x7f09000f;
        public static int red_tx            = 0x7f090011;
        public static int info_bg           = 0x7f09000e;
        public static int info_bd           = 0x7f09000d;
        public static int warn_bg           = 0x7f090015;
        public static int warn_bd           = 0x7f090014;
        public static int warn_tx           = 0x7f090016;
        public static int digit_border      = 0x7f090007;
        public static int accent_disabled   = 0x7f090002;

        private color() {}
    }

    public static final class id {
        public static int root               = 0x7f03000d;
        public static int topBar             = 0x7f030019;
        public static int bigLogo            = 0x7f030000;
        public static int connectScreen      = 0x7f03000a;
        public static int sessionScreen      = 0x7f03000f;
        public static int digitInput         = 0x7f03000b;
        public static int connectBtn         = 0x7f030006;
        public static int connectBtnText     = 0x7f030007;
        public static int connectMessage     = 0x7f030009;
        public static int disconnectBtn      = 0x7f03000c;
        public static int statusCard         = 0x7f030011;
        public static int statusDot          = 0x7f030012;
        public static int statusTitle        = 0x7f030015;
        public static int statusSub          = 0x7f030014;
        public static int statusSpinner      = 0x7f030013;
        public static int timer              = 0x7f030016;
        public static int timerBox           = 0x7f030017;
        public static int timerLabel         = 0x7f030018;
        public static int connectControlCard = 0x7f030008;
        public static int sessionControlCard = 0x7f03000e;
        public static int cardIcon           = 0x7f030004;
        public static int cardBadge          = 0x7f030001;
        public static int cardTitle          = 0x7f030005;
        public static int cardDesc           = 0x7f030003;
        public static int cardButton         = 0x7f030002;
        public static int shareCard          = 0x7f030010;

        private id() {}
    }

    public static final class string {
        public static int app_name            = 0x7f060002;
        public static int a11y_label          = 0x7f060001;
        public static int a11y_description   = 0x7f060000;

        private string() {}
    }

    public static final class layout {
        public static int activity_main  = 0x7f040000;
        public static int card_status    = 0x7f040001;

        private layout() {}
    }

    public static final class style {
        public static int Theme_RemoChi = 0x7f070000;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020011;
        public static int ic_logo                = 0x7f020013;
        public static int ic_check               = 0x7f02000f;
        public static int ic_close               = 0x7f020010;
        public static int ic_link                = 0x7f020012;
        public static int ic_shield              = 0x7f020015;
        public static int ic_screen              = 0x7f020014;
        public static int ic_touch               = 0x7f020017;
        public static int ic_stat_remochi        = 0x7f020016;
        public static int bg_card                = 0x7f020003;
        public static int bg_topbar              = 0x7f02000e;
        public static int bg_btn_primary         = 0x7f020002;
        public static int bg_btn_outline         = 0x7f020001;
        public static int bg_btn_danger          = 0x7f020000;
        public static int bg_digit               = 0x7f020005;
        public static int bg_digit_active        = 0x7f020006;
        public static int bg_status_green        = 0x7f02000b;
        public static int bg_status_dot          = 0x7f02000a;
        public static int bg_status_warn         = 0x7f02000d;
        public static int bg_status_info         = 0x7f02000c;
        public static int bg_icon_circle         = 0x7f020007;
        public static int bg_msg_info            = 0x7f020009;
        public static int bg_dash                = 0x7f020004;
        public static int bg_msg_error           = 0x7f020008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f050000;
        public static int ic_launcher_round      = 0x7f050001;

        private mipmap() {}
    }

    public static final class xml {
        public static int remote_control_service = 0x7f080000;

        private xml() {}
    }
}
