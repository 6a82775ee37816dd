package com.dordenor.xiaodaomuyu;

/**
 * 自动生成的打包常量配置类
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dordenor.xiaodaomuyu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "360";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.8";
}
