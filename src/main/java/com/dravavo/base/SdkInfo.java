/*
 * Holds the SDK version string and a mutable static debug flag.
 */
package com.dravavo.base;

public class SdkInfo {
    public static String version = "2.4.3";
    public static Boolean debugEnabled = false;
}
