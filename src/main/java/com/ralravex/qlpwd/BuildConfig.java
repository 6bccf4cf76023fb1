package com.ralravex.qlpwd;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralravex.qlpwd";
  public static final String BUILD_TYPE = "debug";
}
