package nu.bi.coreapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "nu.bi.coreapp";
  // This field is deprecated.
  @Deprecated
  public static final String APPLICATION_ID = "nu.bi.coreapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.2";
  // Field from build type: release
  public static final String VERSION_TAG = "1.1.2";
  public static final long BUILD_TIMESTAMP = 1582107192857L;
}
