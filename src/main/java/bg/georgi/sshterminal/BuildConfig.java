package bg.georgi.sshterminal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "bg.georgi.sshterminal";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.3.0";
    public static final String UPDATE_URL = "https://updates.example/sshterminal/check-update";
}
