package com.hg.coreframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String BUILD_TYPE = "debug";
  public static final String LIBRARY_PACKAGE_NAME = "com.hg.coreframework";
  // Field from coreframework module
  public static final boolean ENABLE_DEBUG_LOGS = true;
}
