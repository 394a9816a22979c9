package com.example.flamingocurrency;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int editAmount = 0x7f080050;

        public static int radioSAR = 0x7f080077;
        public static int radioUSD = 0x7f080078;
        public static int radioBHD = 0x7f080075;
        public static int radioMAD = 0x7f080076;

        public static int txtSAR = 0x7f0800b2;
        public static int txtUSD = 0x7f0800b3;
        public static int txtBHD = 0x7f0800af;
        public static int txtMAD = 0x7f0800b0;

        public static int txtRateStatus = 0x7f0800b1;
        public static int currencyGroup = 0x7f080049;
        public static int txtVersion = 0x7f0800b4;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int version_format = 0x7f0d0026;
    }

    public static final class drawable {
        private drawable() {}
        public static int currency_selector_background = 0x7f070058;
        public static int currency_selected = 0x7f070057;
        public static int currency_unselected = 0x7f070059;
        public static int flag_bahrain = 0x7f07005a;
        public static int flag_morocco = 0x7f07005b;
        public static int flag_saudi = 0x7f07005c;
        public static int flag_usa = 0x7f07005d;
        public static int input_background = 0x7f070064;
        public static int result_card_background = 0x7f070072;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int background = 0x7f05001d;
        public static int card = 0x7f05002f;
        public static int text_primary = 0x7f05005e;
        public static int text_secondary = 0x7f05005f;
        public static int blue = 0x7f050022;
        public static int blue_light = 0x7f050023;
        public static int border = 0x7f050024;
        public static int green_online = 0x7f050038;
        public static int orange_offline = 0x7f050049;
    }

    public static final class style {
        private style() {}
        public static int Theme_FlamingoCurrency = 0x7f0e010a;
    }
}
