package in.net.telneren.activity;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "in.net.telneren";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "7.0.7";
    public static final int VERSION_CODE = 77;
}
