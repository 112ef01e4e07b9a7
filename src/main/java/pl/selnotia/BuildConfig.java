package pl.selnotia;

public final class BuildConfig {
    public static final String APPLICATION_ID = "pl.selnotia";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "en";
    public static final int VERSION_CODE = 51;
    public static final String VERSION_NAME = "5.2.3";
}
