package com.dravavo.base;

/**
 * Settings the bid request is built from (read by AdRequestParams), plus the ad server's address.
 * The app sets them before loading ads; empty strings and zeros mean "not set".
 */
public class AdConfig {
    // Ad server the bid request is POSTed to, e.g. "http://host:port/bid"
    public static String serverUrl = "";

    // App
    public static String appId = "";
    public static String appBundleId = "";
    public static String appName = "";
    public static String appCategory = "";

    // Slot
    public static String displayManager = "";
    public static String displayManagerVer = "";

    // Video slot
    public static int instl = 0;
    public static int minDuration = 0;
    public static int maxDuration = 0;
    public static int startDelay = 0;
    public static int placement = 0;
    public static int linearity = 0;
    public static int skip = 0;
    public static int skipMin = 0;
    public static int skipAfter = 0;
    public static int boxingAllowed = 0;
    public static int playbackEnd = 0;
    public static int pos = 0;

    // User
    public static String userId = "";
    public static String ip = "";
    public static String gender = "";

    // Device ids (AdRequest fills userAgent, androidId and mac when left empty)
    public static String userAgent = "";
    public static String imei = "";
    public static String androidId = "";
    public static String mac = "";
    public static String oaid = "";
    public static String advertisingId = "";

    // Location; 999.0 = not set
    public static double lat = 999.0;
    public static double lon = 999.0;
    public static String country = "";

    // Device
    public static int deviceType = 0;
    public static String language = "";
    public static String os = "android";
    public static String osVersion = "";
    public static String brand = "";
    public static String model = "";
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int screenDensity = 0;
    public static String carrierId = "";
    public static int wirelessNetworkType = 0;

    // Regulations (1 = applies)
    public static int coppa = 0;
    public static int gdpr = 0;
}
