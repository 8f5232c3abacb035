/*
 * Exposes the build's debug flag as the app's logging switches.
 */
package com.zalbevan.android.app.sportsnews;

/** Logging switches, taken from the build's constants. */
public final class Config {
  public static final boolean DEBUG = BuildConfig.DEBUG;
  public static final boolean INFO = BuildConfig.DEBUG;
}
