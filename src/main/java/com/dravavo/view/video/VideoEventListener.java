/*
 * Callbacks for the player's playback steps, close and error, plus progress as percent, remaining
 * and total.
 */
package com.dravavo.view.video;

/**
 * Playback events of AlxPlayer.
 */
public interface VideoEventListener {
    void onVideoStart();

    void onVideoPlay();

    void onFirstQuartile();

    void onMidpoint();

    void onThirdQuartile();

    void onComplete();

    void onVideoClose();

    void onVideoError();

    void onProgress(int percent, int remain, int total);
}
