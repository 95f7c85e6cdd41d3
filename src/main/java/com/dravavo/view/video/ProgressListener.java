package com.dravavo.view.video;

/**
 * The running second of AlxPlayer's playback, and its buffering state.
 */
public interface ProgressListener {
    void onProgress(int second);

    void showLoading();

    void hideLoading();
}
