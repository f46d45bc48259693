package vn.sylerix.safedistance;

public final class BuildConfig {
    public static final String APPLICATION_ID = "vn.sylerix.safedistance";
    public static final String BUILD_TYPE = "debug";
    public static final String PLATFORM_ORIGIN = "https://api.platform.example";

    public static final String VERSION_NAME = "1.0.10";
    public static final int VERSION_CODE = 11;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
