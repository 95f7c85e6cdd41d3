package com.dravavo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dravavo.base.ThreadExecutor;
import com.dravavo.core.CachePaths;
import com.dravavo.util.BitmapUtils;
import com.dravavo.util.HashUtil;

import java.io.File;

/**
 * Loads an image URL for an ImageView through the image cache folder: downloads off the main
 * thread (a file already cached is reused) and answers on the main thread, where the callback
 * sets the bitmap.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * @param imageView gives the context.
     * @param reqWidth  unused: every caller passes 0, the image is decoded at its own size.
     * @param reqHeight unused, as reqWidth.
     */
    public void load(final String url, final ImageView imageView, int reqWidth, int reqHeight,
                     final ImageLoadCallback callback) {
        final Context context = imageView.getContext();
        ThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(url, context, callback);
            }
        });
    }

    private void download(final String url, Context context, final ImageLoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            fail(url, -1, "empty url", callback);
            return;
        }
        String name = HashUtil.hash(url);
        String dir = CachePaths.getImageDir(context);
        File file = new File(dir + name);
        if (!file.exists()) {
            FileDownloadTask task = new FileDownloadTask(new HttpRequest.Builder(url)
                    .setMethod(AlxHttpMethod.GET).setDownloadDir(dir).build(), null);
            task.setFileName(name);
            AlxHttpResponse response = task.execute();
            if (!response.isOk()) {
                fail(url, response.responseCode, response.responseMsg, callback);
                return;
            }
        }
        final Bitmap bitmap = BitmapUtils.decodeFile(file.getPath());
        if (bitmap == null) {
            fail(url, -1, "cannot decode " + file.getPath(), callback);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(url, bitmap);
            }
        });
    }

    private void fail(final String url, final int code, final String msg, final ImageLoadCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(url, code, msg);
            }
        });
    }
}
