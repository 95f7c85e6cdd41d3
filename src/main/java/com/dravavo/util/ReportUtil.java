/*
 * Sends one tracker URL as a GET carrying the app's user agent, then logs success or the response
 * code. The call waits for HttpTask.execute to return the response, so the caller's thread blocks
 * until the request ends.
 */
package com.dravavo.util;

import android.content.Context;
import android.text.TextUtils;

import com.dravavo.core.Logger;
import com.dravavo.core.UserAgentProvider;
import com.dravavo.http.AlxHttpMethod;
import com.dravavo.http.AlxHttpResponse;
import com.dravavo.http.HttpRequest;
import com.dravavo.http.HttpTask;

/**
 * Sends tracker URLs (impressions, clicks) with a GET on the calling thread.
 */
public class ReportUtil {

    public static void reportUrl(Context context, String url) {
        // A null or empty URL sends no request and logs nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpRequest request = new HttpRequest.Builder(url)
                .setMethod(AlxHttpMethod.GET)
                .setUserAgent(UserAgentProvider.getUserAgent(context))
                .build();
        AlxHttpResponse response = new HttpTask(request, null).execute();
        if (response.isOk()) {
            Logger.info("ReportUtil", "reported " + url);
        } else {
            Logger.error("ReportUtil", "report failed " + url + ": " + response.responseCode);
        }
    }
}
