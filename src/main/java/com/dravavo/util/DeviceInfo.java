package com.dravavo.util;

import android.content.Context;
import android.provider.Settings;

import com.dravavo.core.Logger;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device identifiers that the SDK reads itself.
 */
public class DeviceInfo {

    /**
     * The Wi-Fi interface's hardware address as "aa:bb:cc:dd:ee:ff", or "" when the device
     * doesn't expose it.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] address = nif.getHardwareAddress();
                if (address == null || address.length == 0) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Logger.error("DeviceInfo", "getMacAddress:" + e.getMessage());
        }
        return "";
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
