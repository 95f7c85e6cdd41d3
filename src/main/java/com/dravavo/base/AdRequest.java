package com.dravavo.base;

import android.content.Context;
import android.text.TextUtils;

import com.dravavo.core.UserAgentProvider;
import com.dravavo.util.DeviceInfo;

/**
 * One ad request: the placement, its request type and the bid request JSON that BaseAdLoader
 * posts to AdConfig.serverUrl. Making one fills the device ids the app left empty in AdConfig,
 * so the JSON built right after holds them.
 */
public class AdRequest {
    final Context context;
    final String adUnitId;
    final int requestType;
    private final String url;
    private final String userAgent;
    private String requestJson;

    public AdRequest(Context context, String adUnitId, int requestType) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestType = requestType;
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
