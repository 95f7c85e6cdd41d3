/*
 * Produces a per-device identifier and caches it in memory and in preferences. getGuid returns the
 * cached value, else the stored "DoGUID" preference, else builds one from getDeviceId plus the
 * reversed MAC address and saves it. getDeviceId searches system settings, preferences, a hashed
 * settings key and an encrypted file on external storage, in that order. Only when all of these
 * are empty does it generate a random hashed id. Whatever it finds or creates is written back to
 * preferences and the file, so later lookups succeed at an earlier step.
 */
package com.dravavo.core;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.dravavo.util.AesUtil;
import com.dravavo.util.DeviceInfo;
import com.dravavo.util.HashUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceGuid {
    public static String baiduPackage = "com.baidu";
    public static String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Volatile so that a value set under the lock is seen by other threads in the unsynchronised
     * empty check; it starts empty rather than null.
     */
    private static volatile String guid = "";
    private static Object lock = new Object();

    /**
     * Result has the form "deviceId|reversedMac": a MAC of "ab:cd" becomes "dc:ba", and a missing
     * MAC becomes "deviceId|0".
     */
    private static String buildGuid(Context context) {
        String deviceId = getDeviceId(context);
        String mac = DeviceInfo.getMacAddress(context);
        if (TextUtils.isEmpty(mac)) {
            mac = "0";
        }
        String reversedMac = new StringBuffer(mac).reverse().toString();
        return deviceId + "|" + reversedMac;
    }

    // Reads the encrypted "name=value" pair from the shared cuid file on external storage
    private static String readCuid(String name) {
        // An empty result covers every failure: empty name, missing file, failed decryption,
        // malformed content or a name mismatch, since all exceptions are swallowed below.
        String ret = "";
        if (TextUtils.isEmpty(name)) {
            return ret;
        }
        File file = new File(Environment.getExternalStorageDirectory(), "baidu/.cuid");
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);
            String line = null;
            StringBuilder sb = new StringBuilder();
            // Lines are rejoined with CRLF because the Base64 DEFAULT output written by writeCuid
            // is line-wrapped.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\r\n");
            }
            br.close();
            byte[] encrypted = Base64.decode(sb.toString().getBytes(), Base64.DEFAULT);
            byte[] decrypted = AesUtil.decrypt("REPLACE_WITH_KEY", "REPLACE_WITH_KEY", encrypted);
            // The file holds a single pair, so the split must give exactly two parts. A value
            // containing "=" gives more parts, and "name=" gives one part because trailing empty
            // strings are dropped; both return empty.
            String[] pair = new String(decrypted).split("=");
            if (pair != null && pair.length == 2) {
                if (name.equals(pair[0])) {
                    ret = pair[1];
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static void checkPermission(Context context, String permission) {
        context.checkCallingOrSelfPermission(permission);
    }

    // Writes the "name=value" pair encrypted to the shared cuid file on external storage
    private static void writeCuid(String name, String value) {
        // An empty name skips the write entirely. getDeviceId passes the MAC address here as the
        // name.
        if (!TextUtils.isEmpty(name)) {
            String data = name + "=" + value;
            File file = new File(Environment.getExternalStorageDirectory(), "baidu/.cuid");
            FileWriter writer = null;
            try {
                // The parent directory is created first so that opening the writer doesn't fail on
                // a missing folder.
                File dir = new File(file.getParent());
                dir.mkdirs();
                // Append is false, so the file only ever keeps the latest pair.
                writer = new FileWriter(file, false);
                byte[] encrypted = AesUtil.encrypt("REPLACE_WITH_KEY", "REPLACE_WITH_KEY", data.getBytes());
                writer.write(new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8"));
                writer.flush();
                writer.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Looks the id up in preferences, system settings and the cuid file, else creates a new one
    public static String getDeviceId(Context context) {
        checkPermission(context, storagePermission);
        String deviceId = "";
        String mac = DeviceInfo.getMacAddress(context);
        String androidId = DeviceInfo.getAndroidId(context);
        // The same string is used as the system-settings name and as the preferences key under
        // which the id is cached.
        String deviceIdSetting = "com.baidu.deviceid";
        String settingsValue;
        try {
            settingsValue = Settings.System.getString(context.getContentResolver(), deviceIdSetting);
        } catch (Exception e) {
            e.printStackTrace();
            settingsValue = "";
        }
        // A non-empty system setting takes precedence over the cached preference.
        if (TextUtils.isEmpty(settingsValue)) {
            deviceId = PrefsStore.getString(context, deviceIdSetting);
        } else {
            deviceId = settingsValue;
        }
        String settingsKey = null;
        // Second lookup is a system setting whose name is the hash of the package prefix, MAC and
        // Android id. On a hit the id is copied to preferences and to the cuid file.
        if (TextUtils.isEmpty(deviceId)) {
            String seed = baiduPackage + mac + androidId;
            settingsKey = HashUtil.hash(seed.getBytes(), true);
            deviceId = Settings.System.getString(context.getContentResolver(), settingsKey);
            if (!TextUtils.isEmpty(deviceId)) {
                PrefsStore.putString(context, deviceIdSetting, deviceId);
                writeCuid(mac, deviceId);
            }
        }
        // Third lookup is the encrypted file matched by MAC; a hit is copied into preferences.
        if (TextUtils.isEmpty(deviceId)) {
            String cuid = readCuid(mac);
            if (!TextUtils.isEmpty(cuid)) {
                PrefsStore.putString(context, settingsKey, cuid);
                PrefsStore.putString(context, deviceIdSetting, cuid);
                deviceId = cuid;
            }
        }
        // Last resort: a random UUID mixed with MAC and Android id, then hashed. It is saved to
        // preferences and the file, so the next call finds it without generating again.
        if (TextUtils.isEmpty(deviceId)) {
            String seed = mac + androidId + UUID.randomUUID().toString();
            String uuid = HashUtil.hash(seed.getBytes(), true);
            PrefsStore.putString(context, settingsKey, uuid);
            PrefsStore.putString(context, deviceIdSetting, uuid);
            writeCuid(mac, uuid);
            return uuid;
        }
        return deviceId;
    }

    /**
     * Shares the "DoGUID" key with loadGuid.
     */
    private static void saveGuid(Context context, String value) {
        PrefsStore.putString(context, "DoGUID", value);
    }

    /**
     * The outer check and the preference load run without the lock; inside the lock the value is
     * rechecked before building and saving, so concurrent first calls build only once. Any
     * Throwable is logged and the current value, possibly empty, is returned.
     */
    public static String getGuid(Context context) {
        try {
            if (TextUtils.isEmpty(guid)) {
                guid = loadGuid(context);
                if (TextUtils.isEmpty(guid)) {
                    synchronized (lock) {
                        if (guid == null || guid.isEmpty()) {
                            guid = buildGuid(context);
                            saveGuid(context, guid);
                        }
                    }
                }
            }
            Logger.debug("GUID", "GUID:" + guid);
        } catch (Throwable t) {
            Logger.error("", "error guid");
        }
        return guid;
    }

    private static String loadGuid(Context context) {
        return PrefsStore.getString(context, "DoGUID");
    }


}
