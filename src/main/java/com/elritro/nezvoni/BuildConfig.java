package com.elritro.nezvoni;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.antispamzvonki.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "0.1.32";
  public static final String BILLING_CHANNEL = "web";
  public static final String DEFAULT_BACKEND_BASE_URL = "https://api.service.example";
  public static final String RUSTORE_CONSOLE_APP_ID = "";
  public static final String SITE_BASE_URL = "https://service.example";
}
