package com.prilalor.demo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0500a4;
        public static int purple_500 = 0x7f0500a5;
        public static int purple_700 = 0x7f0500a6;
        public static int teal_200 = 0x7f0500b4;
        public static int teal_700 = 0x7f0500b5;
        public static int white = 0x7f0500d5;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07008a;
        public static int ic_launcher_foreground = 0x7f07008b;

        private drawable() {
        }
    }

    public static final class id {
        public static int amountEdit = 0x7f08004b;
        public static int currencyType = 0x7f080097;
        public static int entryGameBtn = 0x7f0800bf;
        public static int initBtn = 0x7f0800e8;
        public static int loginBtn = 0x7f080106;
        public static int logoutBtn = 0x7f080107;
        public static int payBtn = 0x7f08012b;
        public static int productEdit = 0x7f080130;
        public static int queryProductsBtn = 0x7f080145;
        public static int reportLoginBtn = 0x7f08014b;

        public static int showUserCenterBtn = 0x7f08016f;


        public static int tvLog = 0x7f0801ba;
        public static int tv_a = 0x7f0801bc;
        public static int tv_c = 0x7f0801be;
        public static int tv_p = 0x7f0801c6;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0005;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f002c;
        public static int ld_app_id = 0x7f0f0071;
        public static int ld_app_key = 0x7f0f0072;
        public static int ld_channel_id = 0x7f0f0073;
        public static int ld_sub_channel_id = 0x7f0f0077;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 0x7f100005;
        public static int AppTheme = 0x7f100006;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120002;
        public static int network = 0x7f120005;

        private xml() {
        }
    }

}
