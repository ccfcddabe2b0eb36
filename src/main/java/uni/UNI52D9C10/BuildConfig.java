package uni.UNI52D9C10;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.UNI52D9C10";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.10";
  public static final int VERSION_CODE = 1110;
}
