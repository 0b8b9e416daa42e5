package com.misavan.sjrcjf;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.misavan.sjrcjf";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11000;
  public static final String VERSION_NAME = "1.1.0";
  public static final boolean IS_DEBUG = true;
  public static final String PBX_SERVER = "203.0.113.10";
  public static final String REQUEST_URL = "https://203.0.113.10";
  public static final String SERVER_IP = "203.0.113.10";
}
