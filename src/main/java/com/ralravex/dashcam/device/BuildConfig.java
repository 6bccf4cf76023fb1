package com.ralravex.dashcam.device;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralravex.dashcam.device";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 910;
  public static final String VERSION_NAME = "R00A09V10";
}
