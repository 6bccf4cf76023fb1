package com.ralravex.dashcam.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralravex.dashcam.common";
  public static final String BUILD_TYPE = "release";
  public static final String DEVICE_NAME = "CV200";
  public static final String DEVICE_NAME_SUFFIX = "";
  public static final String PLATFORM = "";
  public static final String PLATFORM_WITH_SUFFIX_UNDERLINE = "";
  public static final boolean IS_TRACK_AIR_PRO = false;
  public static final String RELEASE_TIME = "20240919 21:13:37";
  public static final String QMS_VERSION = "0501";
  public static final String TRACK_AIR_VERSION = "0217";
}
