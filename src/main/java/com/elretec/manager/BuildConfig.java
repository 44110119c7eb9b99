package com.elretec.manager;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elretec.manager";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 516;
    public static final String VERSION_NAME = "5.00.20230416";
}
