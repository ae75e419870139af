package com.selvivan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selvivan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gm";
  public static final int VERSION_CODE = 70;
  public static final String VERSION_NAME = "6.7.0";
}
