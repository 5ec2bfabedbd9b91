package net.fenmeno.voicenotes;

public final class R {
    private R() { }

    public static final class style {
        private style() { }
        public static int AppTheme = 0x7f0b0000;
        public static int Record = 0x7f0b0001;
    }

    public static final class layout {
        private layout() { }
        public static int widget = 0x7f080009;
    }

    public static final class id {
        private id() { }
        public static int w_root = 0x7f06004b;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_bg = 0x7f050000;
        public static int ic_fg = 0x7f050007;
        public static int ic_mic = 0x7f050008;
        public static int widget_bg = 0x7f050016;
    }

    public static final class xml {
        private xml() { }
        public static int files = 0x7f0d0000;
        public static int widget = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f090000;
    }
}
