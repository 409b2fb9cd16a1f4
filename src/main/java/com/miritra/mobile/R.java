package com.miritra.mobile;

public final class R {
    public static final class string { public static final int app_name = 0x7F020000; }
    public static final class drawable { public static final int miritra_icon = 0x7F010000; }
    public static final class style { public static final int MiriTraTheme = 0x7F030000; }
}
