/*
 * One loaded native ad. The app either reads its texts and image URLs into its own layout, or
 * takes the SDK-drawn express view and calls render. Registering views reports shows and clicks to
 * the listener set with setAlxNativeAdListener.
 */
package com.dravavo.api;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One loaded native ad, as the app sees it.
 */
public interface IAlxNativeInfo {
    void destroy();

    Bitmap getAdLogo();

    String getDescription();

    View getExpressView();

    String getIconUrl();

    String getImageUrl();

    String getInteractionText();

    String getTitle();

    boolean isExpressAd();

    void registerViewForInteraction(ViewGroup parent, View clickView);

    void registerViewForInteraction(ViewGroup parent, List<View> clickViews);

    void render();

    void setAlxNativeAdListener(AlxNativeAdListener listener);

    void setCloseView(View view);

    void unRegisterViewForInteraction(ViewGroup parent, View clickView);

    void unRegisterViewForInteraction(ViewGroup parent, List<View> clickViews);
}
