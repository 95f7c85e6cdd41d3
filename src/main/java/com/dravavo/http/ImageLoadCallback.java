package com.dravavo.http;

import android.graphics.Bitmap;

/**
 * Result of ImageLoader.load, delivered on the main thread.
 */
public interface ImageLoadCallback {
    void onSuccess(String url, Bitmap bitmap);

    void onFailure(String url, int code, String msg);
}
