package com.evsalor.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_stat_family = 0x7f040009;
        public static int logo = 0x7f04000a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}

        public static int nf_bg = 0x7f020004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_EvsaLor = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0c0000;
    }
}
