package nu.bi.binuapp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tutorial.bi.nu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.1";
  public static final long BUILD_TIMESTAMP = 1589484733689L;
  public static final String VERSION_TAG = "4.0.0";
  public static final String PROXY_NAME = "production";
}
