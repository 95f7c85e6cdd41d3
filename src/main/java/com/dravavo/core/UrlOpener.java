package com.dravavo.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dravavo.base.ThreadExecutor;
import com.dravavo.util.ReportUtil;

import java.util.List;
import java.util.Locale;

/**
 * Opens an ad's target URL in whatever app handles it, and tells app-download targets apart.
 */
public class UrlOpener {

    /**
     * True for an app download: a path ending in ".apk", a market:// URL or a Play Store link.
     */
    public static boolean isDownloadUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        return "market".equalsIgnoreCase(uri.getScheme())
                || path.endsWith(".apk")
                || ("play.google.com".equalsIgnoreCase(uri.getHost()) && path.startsWith("/store"));
    }

    public static void open(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.error("UrlOpener", "open: empty url");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("UrlOpener", "open " + url + ": " + e.getMessage());
        }
    }

    /**
     * Reports the click trackers in the background, then opens the URL.
     */
    public static void open(final Context context, String url, final List<String> clickTrackers) {
        if (clickTrackers != null && !clickTrackers.isEmpty()) {
            ThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (String tracker : clickTrackers) {
                        ReportUtil.reportUrl(context, tracker);
                    }
                }
            });
        }
        open(context, url);
    }
}
