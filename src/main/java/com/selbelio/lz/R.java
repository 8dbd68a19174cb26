package com.selbelio.lz;

public final class R {
    public static final class layout { public static final int activity_main = 0x7f030000; }
    public static final class id { public static final int webView = 0x7f020001; public static final int bgImg = 0x7f020000; }
    public static final class string { public static final int app_name = 0x7f050000; }
    public static final class style {
        public static final int Theme_Selbelio = 0x7f060000;
        public static final int Theme_Selbelio_Splash = 0x7f060001;
    }
    public static final class xml { public static final int network_security_config = 0x7f070000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f040000; }
    public static final class color { public static final int black = 0x7f010000; public static final int white = 0x7f010001; }
}
