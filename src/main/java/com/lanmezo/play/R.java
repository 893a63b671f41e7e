package com.lanmezo.play;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
        public static int loading_bg = 2131689475;
        public static int logo = 2131689476;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {
        }
    }

    public static final class id {
        public static int main = 2131296576;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int facebook_id = 2131886191;
        public static int facebook_token = 2131886192;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034260;

        private color() {
        }
    }
}
