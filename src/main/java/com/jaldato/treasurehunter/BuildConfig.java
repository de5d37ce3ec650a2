package com.jaldato.treasurehunter;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jaldato.treasurehunter";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.68";
    public static final int VERSION_CODE = 68;
}
