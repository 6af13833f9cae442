package com.renrilin.geckolab;

public final class R {

    public static final class color {
        public static int launcher_background = 2130837519;

        private color() {
        }
    }

    public static final class drawable {
        public static int launcher_foreground = 2130968604;
        public static int launcher_monochrome = 2130968605;
        public static int shield = 2130968619;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class style {
        public static int RenrilinTheme = 2131361792;

        private style() {
        }
    }

    private R() {
    }
}
