package com.dravavo.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.dravavo.core.Logger;

/**
 * Device identifiers that the SDK reads itself.
 */
public class DeviceInfo {

    /**
     * The Wi-Fi MAC address that the system reports, or "" when it reports none.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            Logger.error("DeviceInfo", "getMacAddress:" + e.getMessage());
            return "";
        }
    }

    /**
     * Settings.Secure.ANDROID_ID, or "" when it can't be read.
     */
    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            Logger.error("DeviceInfo", "getAndroidId:" + e.getMessage());
            return "";
        }
    }
}
