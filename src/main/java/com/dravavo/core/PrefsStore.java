package com.dravavo.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's private settings file "dravavo_sdk".
 */
public class PrefsStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dravavo_sdk", Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or null when absent.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
