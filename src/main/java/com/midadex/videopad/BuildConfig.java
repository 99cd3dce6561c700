package com.midadex.videopad;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.midadex.videopad";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 148;
    public static final String VERSION_NAME = "@string/version_name";
}
