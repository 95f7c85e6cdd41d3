package com.dravavo.core;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The user agent that the SDK's requests send: the system WebView's, else the platform's HTTP
 * agent. Read once and kept.
 */
public class UserAgentProvider {
    private static volatile String userAgent;

    public static String getUserAgent(Context context) {
        if (userAgent == null) {
            String agent = null;
            try {
                agent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                Logger.error("UserAgentProvider", "getUserAgent:" + e.getMessage());
            }
            if (agent == null || agent.isEmpty()) {
                agent = System.getProperty("http.agent", "");
            }
            userAgent = agent;
        }
        return userAgent;
    }
}
