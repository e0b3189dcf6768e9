package com.garneria.mobile.beta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garneria.mobile.beta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "overseas";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "0.31.15";
  public static final String ORBUY_MARKET = "HK_OVERSEAS";
  public static final String HMS_APP_ID = "YOUR_HMS_APP_ID";
}
