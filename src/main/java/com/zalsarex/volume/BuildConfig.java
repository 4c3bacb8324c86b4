package com.zalsarex.volume;

/**
 * Automatic build information.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zalsarex.volume.dbg";
  public static final String BUILD_TYPE = "debug";
  public static final String APP_PACKAGE = "com.zalsarex.dbg";
  public static final String PLUGIN_CALLERS = "com.zalsarex,com.zalsarex.dbg";
  public static final String PLUGIN_CALLER_CERTS = "895e22285320b5ccbc3f287083e285b3ec86ead138fa69fed96f40640e3c69d3";
  public static final int VERSION_CODE = 1263;
  public static final String VERSION_NAME = "0.1";
}
