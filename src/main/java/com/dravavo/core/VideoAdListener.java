/*
 * Callbacks for a video ad's lifecycle, from loading and playback through quarter-point milestones
 * to closing; failures carry an integer code and a message.
 */
package com.dravavo.core;

public interface VideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdLoaderError(int code, String errMsg);

    void onVideoAdPlayShow();

    void onVideoAdPlayStart();

    void onVideoAdPlayStop();

    void onVideoAdPlayEnd();

    void onVideoAdPlayClicked();

    void onVideoAdPlayOffset(int offset);

    void onVideoAdPlayFailed(int code, String errMsg);

    void onVideoAdPlayProgress(int pos);

    void onVideoAdPlayOneQuarter();

    void onVideoAdPlayMiddlePoint();

    void onVideoAdPlayThreeQuarter();

    void onVideoAdClosed();
}
