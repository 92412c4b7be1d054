package com.zenneto.garvobex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garvobex.iphonelockscreen.devlight";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0";
    public static final int VERSION_CODE = 2;
}
