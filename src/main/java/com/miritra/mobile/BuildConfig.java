package com.miritra.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = true;

    public static final String MIRITRA_BASE_URL = "";
}
