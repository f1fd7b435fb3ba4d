package ch.forwardslash.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "${buildconfig.flavor}";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.2.5";
  public static final boolean IS_DEV = false;
  public static final String API_ORIGIN = "https://app.example";
  public static final boolean LEGACY_NATIVE_CRM = ${buildconfig.legacy};
  public static final String APPLICATION_ID = "ch.forwardslash.android";
}
