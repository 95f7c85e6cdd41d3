package com.dravavo.core;

import android.content.Context;

import java.io.File;

/**
 * The SDK's cache folders under the app's cache dir, created when missing and returned ending in
 * a separator (callers append file names).
 */
public class CachePaths {

    public static String getVideoDir(Context context) {
        return dir(context, "video");
    }

    public static String getImageDir(Context context) {
        return dir(context, "image");
    }

    private static String dir(Context context, String name) {
        File dir = new File(new File(context.getCacheDir(), "dravavo"), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + File.separator;
    }
}
