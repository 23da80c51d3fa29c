package nu.bi.binuproxy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "nu.bi.binuproxy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.2.1";
  // Field from default config.
  public static final long BUILD_TIMESTAMP = 1581734784890L;
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "nu.bi.binuproxy";
  // Field from default config.
  public static final String VERSION_TAG = "1.2.1";
}
