/*
 * Callback for native ad results: the built list, or an error code with text.
 */
package com.dravavo.core;

import com.dravavo.api.IAlxNativeInfo;

import java.util.List;

public interface NativeAdListener {
    void onAdLoaded(List<IAlxNativeInfo> nativeAdInfoList);

    void onError(int errorCode, String errorInfo);
}
