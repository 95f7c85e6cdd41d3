package com.dravavo.api;

/**
 * Events of one native ad shown by the app.
 */
public interface AlxNativeAdListener {
    void onAdClick();

    void onAdShow();

    void onAdClose();
}
