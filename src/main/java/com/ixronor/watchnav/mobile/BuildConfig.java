package com.ixronor.watchnav.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixronor.watchnav.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huawei";
  public static final int VERSION_CODE = 115;
  public static final String VERSION_NAME = "1.0.17-mobile";

  public static final String HUAWEI_WEARABLE_BUNDLE = "com.ixronor.watchnav";
  public static final String HUAWEI_WEARABLE_FINGERPRINT = "";
}
