package com.dravavo.core;

/**
 * Callbacks for loading and showing an interstitial ad.
 */
public interface InterstitialAdListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFail(int errorCode, String errorMsg);

    void onInterstitialAdShow();

    void onInterstitialAdClose();

    void onInterstitialAdClicked();
}
