package com.renvivia.mobile;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int text_secondary = 2131099776;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int vehicle_damage_front = 2131165314;
        public static int vehicle_damage_rear = 2131165315;
        public static int vehicle_damage_side = 2131165317;
        public static int vehicle_damage_top = 2131165318;
        public static int vehicle_damage_sheet = 2131165316;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131558405;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131689472;
    }
}
