package com.midadex.videopaden_free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.midadex.videopad";
  public static final String BUILD_TYPE = "release";
}
