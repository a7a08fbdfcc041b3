/*
 * Compile-time constants naming this build's application id, build type, flavor, and version code
 * and name.
 */
package com.solnerel.kaoshi.teacher;

/**
 * 构建信息
 */
public final class BuildInfo {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solnerel.kaoshi.teacher";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "channel_xm";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "6.0";

}
