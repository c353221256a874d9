package com.app.friendzone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.friendzone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "2.7.7";
  public static final String goApiKey = "YOUR_GO_API_KEY";
  public static final String intercomApiKey = "YOUR_INTERCOM_API_KEY";
  public static final String intercomAppId = "YOUR_INTERCOM_APP_ID";
  public static final String phpApiKey = "YOUR_PHP_API_KEY";
  // Base URL of the app's API: the API replacement in stubs/ on this machine unless a run points it elsewhere.
  public static final String API_URL = System.getProperty("friendzone.api.url", "http://127.0.0.1:8089/");
}
