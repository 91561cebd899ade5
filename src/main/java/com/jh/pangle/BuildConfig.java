package com.jh.pangle;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "boss.ceo.idle.manager.simulator";
  public static final String BUILD_TYPE = "release";
}
