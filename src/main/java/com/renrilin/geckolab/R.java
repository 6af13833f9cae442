package com.renrilin.geckolab;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int launcher_foreground = 0x7f04001c;
        public static int launcher_monochrome = 0x7f04001d;
        public static int shield = 0x7f04002b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int RenrilinTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f0c0000;

        private xml() {}
    }
}
