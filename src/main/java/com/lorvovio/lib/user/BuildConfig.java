package com.lorvovio.lib.user;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorvovio.lib.user";
  public static final String BUILD_TYPE = "release";
}
