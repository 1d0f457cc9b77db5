package net.fenvitia.app;

public final class R {

    public static final class anim {
        public static int fade_in = 0x7f010000;
        public static int fade_out = 0x7f010001;
        public static int spin = 0x7f010002;

        private anim() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f050000;
        public static int ic_launcher_background = 0x7f05001d;
        public static int ic_launcher_foreground = 0x7f05001e;
        public static int topbar_bg = 0x7f05002c;

        private drawable() {}
    }

    public static final class id {
        public static int loadingLogo = 0x7f060039;
        public static int mainRoot = 0x7f06003a;
        public static int navBack = 0x7f06003b;
        public static int navForward = 0x7f06003c;
        public static int progressBar = 0x7f060042;
        public static int splashLogo = 0x7f060045;
        public static int splashOverlay = 0x7f060046;
        public static int splashRoot = 0x7f060047;
        public static int titleText = 0x7f06005c;
        public static int topBar = 0x7f06005d;
        public static int webView = 0x7f060061;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f080000;
        public static int splash_screen = 0x7f08000a;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_FenviTia = 0x7f0b0005;

        private style() {}
    }

    private R() {}
}
