package me.openlight.shhy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.openlight.shhy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PlayStoreLive";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.2.1";
  public static final String API_SERVER_URL = "http://recorder-api.example:9214";
  public static final boolean CHAJANG_DEBUG = false;
  public static final boolean CHAJANG_LOG = false;
  public static final String STORE_ID = "me.openlight.shhy";
  public static final String STORE_TYPE = "play_store";
}
