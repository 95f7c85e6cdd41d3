package com.dravavo.base;

import android.content.Context;
import android.text.TextUtils;

import com.dravavo.core.UserAgentProvider;
import com.dravavo.util.DeviceInfo;

/**
 * One ad request: the bid request JSON that BaseAdLoader posts to AdConfig.serverUrl, and the user
 * agent. The placement id travels inside that JSON; the request type is not sent. Making one fills
 * the device ids the app left empty in AdConfig, so the JSON built right after holds them.
 */
public class AdRequest {
    private final String url;
    private final String userAgent;
    private String requestJson;

    public AdRequest(Context context, String adUnitId, int requestType) {
        if (TextUtils.isEmpty(AdConfig.userAgent)) {
            AdConfig.userAgent = UserAgentProvider.getUserAgent(context);
        }
        if (TextUtils.isEmpty(AdConfig.androidId)) {
            AdConfig.androidId = DeviceInfo.getAndroidId(context);
        }
        if (TextUtils.isEmpty(AdConfig.mac)) {
            AdConfig.mac = DeviceInfo.getMacAddress(context);
        }
        this.url = AdConfig.serverUrl;
        this.userAgent = AdConfig.userAgent;
    }

    public void setRequestJson(String requestJson) {
        this.requestJson = requestJson;
    }

    public String getRequestJson() {
        return requestJson;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
