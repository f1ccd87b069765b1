package se.bellelin.bredoren;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int overview_hero = 2130968612;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296261;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Bredoren = 2131361801;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131492864;
    }
}
