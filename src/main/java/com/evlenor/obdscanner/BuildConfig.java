package com.evlenor.obdscanner;

/**
 * BuildConfig - Build configuration constants
 * تنظیمات ثابت ساخت پروژه
 */
public final class BuildConfig {
    
    /**
     * Application ID
     * شناسه برنامه
     */
    public static final String APPLICATION_ID = "com.evlenor.obdscanner";
    
    /**
     * Build type (debug or release)
     * نوع build
     */
    public static final String BUILD_TYPE = "debug";
    
    /**
     * Debug mode - اطلاعات دیباگ
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    
    /**
     * Version code - کد نسخه
     */
    public static final int VERSION_CODE = 11400;
    
    /**
     * Version name - نام نسخه
     */
    public static final String VERSION_NAME = "1.14.0";
    
    /**
     * Flavor - نوع محصول
     */
    public static final String FLAVOR = "scanner";
}
