package se.bellelin.bredoren;

public final class BuildConfig {
    public static final String VERSION_NAME = "5.9";
    public static final int VERSION_CODE = 1;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "se.bellelin.bredoren";
    public static final String BUILD_DATE = "2026-10-14 17:35 UTC";
    public static final String GIT_HASH = "473f2ae";
}
