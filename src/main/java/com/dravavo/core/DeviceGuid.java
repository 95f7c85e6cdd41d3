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

/**
 * Builds and caches a device GUID. Its id part is shared across apps through system settings and
 * an external-storage file.
 */
public class DeviceGuid {
    public static String baiduPackage = "com.baidu";
    public static String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";

    private static volatile String guid = "";
    private static Object lock = new Object();

    /**
     * The result is "<deviceId>|<reversed MAC>". An empty MAC becomes "0", giving "<deviceId>|0".
     */
    private static String buildGuid(Context context) {
        String Settings = getDeviceId(context);
        String MAC = DeviceInfo.getMacAddress(context);
        if (TextUtils.isEmpty(MAC)) {
            MAC = "0";
        }
        // For example, "ab:cd" becomes "dc:ba".
        String MACRevers = new StringBuffer(MAC).reverse().toString();
        return Settings + "|" + MACRevers;
    }

    // Reads the encrypted "name=value" pair from the shared cuid file on external storage
    private static String readCuid(String name) {
        String ret = "";
        if (TextUtils.isEmpty(name)) {
            return ret;
        }
        // The file holds a single Base64 text of an AES-encrypted "name=value" pair. The line
        // breaks appended below are ignored by Base64.DEFAULT decoding.
        File file = new File(Environment.getExternalStorageDirectory(), "baidu/.cuid");
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\r\n");
            }
            br.close();
            byte[] temp0 = Base64.decode(sb.toString().getBytes(), Base64.DEFAULT);
            byte[] temp1 = AesUtil.decrypt("REPLACE_WITH_KEY", "REPLACE_WITH_KEY", temp0);
            // The value is returned only if there is exactly one "=" and the name matches. A value
            // containing "=" is rejected, and any other failure returns "".
            String[] arr = new String(temp1).split("=");
            if (arr != null && arr.length == 2) {
                if (name.equals(arr[0])) {
                    ret = arr[1];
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

    private static void requirePermission(Context context, String permission) {
        context.checkCallingOrSelfPermission(permission);
    }

    // Writes the "name=value" pair encrypted to the shared cuid file on external storage
    private static void writeCuid(String name, String value) {
        if (!TextUtils.isEmpty(name)) {
            String data = name + "=" + value;
            File file = new File(Environment.getExternalStorageDirectory(), "baidu/.cuid");
            FileWriter os = null;
            try {
                File dir = new File(file.getParent());
                dir.mkdirs();
                // Overwrites the whole file, so only the most recent pair is kept.
                os = new FileWriter(file, false);
                byte[] temp = data.getBytes();
                temp = AesUtil.encrypt("REPLACE_WITH_KEY", "REPLACE_WITH_KEY", temp);
                String ss = new String(Base64.encode(temp, Base64.DEFAULT), "UTF-8");
                os.write(ss);
                os.flush();
                os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Looks the id up in preferences, system settings and the cuid file, else creates a new one
    public static String getDeviceId(Context context) {
        requirePermission(context, storagePermission);
        String deviceId = "";
        String mac = DeviceInfo.getMacAddress(context);
        String androidID = DeviceInfo.getAndroidId(context);
        String SETTINGS_DOGSSECURE = "com.baidu.deviceid";
        String settingsValue;
        try {
            settingsValue = Settings.System.getString(context.getContentResolver(), SETTINGS_DOGSSECURE);
        } catch (Exception throwable) {
            throwable.printStackTrace();
            settingsValue = "";
        }
        if (TextUtils.isEmpty(settingsValue)) {
            deviceId = PrefsStore.getString(context, SETTINGS_DOGSSECURE);
        } else {
            deviceId = settingsValue;
        }
        String settingsKey = null;
        // Fallback: look up a settings key hashed from the baiduPackage prefix, MAC and Android
        // id. A hit is also copied to preferences and the file.
        if (TextUtils.isEmpty(deviceId)) {
            String seed = baiduPackage + mac + androidID;
            settingsKey = HashUtil.hash(seed.getBytes(), true);
            deviceId = Settings.System.getString(context.getContentResolver(), settingsKey);
            if (!TextUtils.isEmpty(deviceId)) {
                PrefsStore.putString(context, SETTINGS_DOGSSECURE, deviceId);
                writeCuid(mac, deviceId);
            }
        }
        // Reaching here with no id means the branch above ran, so settingsKey is set.
        if (TextUtils.isEmpty(deviceId)) {
            String cuid = readCuid(mac);
            if (!TextUtils.isEmpty(cuid)) {
                PrefsStore.putString(context, settingsKey, cuid);
                PrefsStore.putString(context, SETTINGS_DOGSSECURE, cuid);
                deviceId = cuid;
            }
        }
        // No stored id was found anywhere, so a random one is created. It is persisted to every
        // store so later calls return the same id.
        if (TextUtils.isEmpty(deviceId)) {
            String seed = mac + androidID + UUID.randomUUID().toString();
            String uuid = HashUtil.hash(seed.getBytes(), true);
            PrefsStore.putString(context, settingsKey, uuid);
            PrefsStore.putString(context, SETTINGS_DOGSSECURE, uuid);
            writeCuid(mac, uuid);
            return uuid;
        }
        return deviceId;
    }

    private static void saveGuid(Context context, String value) {
        PrefsStore.putString(context, "DoGUID", value);
    }

    /**
     * Returns the cached GUID. Otherwise it loads it from preferences, or builds and saves a new
     * one. On any error it returns whatever guid holds.
     */
    public static String getGuid(Context context) {
        try {
            if (TextUtils.isEmpty(guid)) {
                guid = loadGuid(context);
                if (TextUtils.isEmpty(guid)) {
                    // Double-checked under the lock so that concurrent first calls build and save
                    // only once. guid is volatile for the unlocked reads.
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
