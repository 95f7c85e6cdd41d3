/*
 * Drives one native ad request. loadAd stores the context and slot, picks an image size, creates a
 * NativeAdLoader and attaches a wrapping listener. When the loader reports success, the wrapper
 * builds one NativeAdInfoImpl per non-null loaded record through buildNativeInfoList, keeps that
 * list and forwards it to the caller's listener. Errors are logged and forwarded unchanged.
 * destroyAds later destroys each kept item and drops the list.
 */
package com.dravavo.core;

import android.content.Context;

import com.dravavo.api.AlxNativeAD;
import com.dravavo.api.IAlxNativeInfo;
import com.dravavo.mode.nativead.AlxNativeRealData;
import com.dravavo.mode.nativead.NativeAdInfoImpl;
import com.dravavo.mode.nativead.NativeAdLoader;

import java.util.ArrayList;
import java.util.List;

public class NativeAdControl {

    /**
     * Wrapper listener created by loadAd, replaced on every call.
     */
    public NativeAdListener listener;
    private NativeAdLoader nativeAdLoader;
    private Context context;
    private AlxNativeAD.DravaVoSlot adSlot;
    private List<IAlxNativeInfo> adInfoList;

    /**
     * Destroys each item from the last successful load, then clears and nulls the list, so a
     * repeated call does nothing. An exception stops the loop and is only logged.
     */
    public void destroyAds() {
        try {
            if (adInfoList != null) {
                for (IAlxNativeInfo adInfo : adInfoList) {
                    adInfo.destroy();
                }
                adInfoList.clear();
                adInfoList = null;
            }
        } catch (Exception e) {
            Logger.error("AlxNativeADControl", e.getMessage());
        }
    }

    public void loadAd(Context context, String posId, AlxNativeAD.DravaVoSlot adSlot, NativeAdListener adListener) {
        this.context = context;
        this.adSlot = adSlot;
        this.listener = new NativeAdListener() {
            @Override
            public void onAdLoaded(List<IAlxNativeInfo> nativeAdInfoList) {
                Logger.debug("AlxNativeADControl", "onAdLoaded");
                // The list argument from the loader is not used. Items are rebuilt from the
                // loader's own data, and the result is null if nothing usable was loaded.
                adInfoList = buildNativeInfoList();
                if (adListener != null) {
                    adListener.onAdLoaded(adInfoList);
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                Logger.debug("AlxNativeADControl", "onError:" + errorCode + ";" + errorInfo);
                if (adListener != null) {
                    adListener.onError(errorCode, errorInfo);
                }
            }
        };

        // The default is 1200 by 627 when there is no slot, or when either slot dimension is zero
        // or negative. For example, a slot of 0 by 500 falls back to 1200 by 627 for both
        // dimensions.
        int width = 1200;
        int height = 627;
        if (adSlot != null) {
            width = adSlot.getAdImageWidth();
            height = adSlot.getAdImageHeight();

            if (width <= 0 || height <= 0) {
                width = 1200;
                height = 627;
            }
        }

        // The context and slot fields are set before this point because buildNativeInfoList reads
        // them when the loader reports back.
        nativeAdLoader = new NativeAdLoader(context, posId, width, height);
        nativeAdLoader.setAdListener(this.listener);
    }

    /**
     * 获取到广告数据，生成对应实例
     */
    public List<IAlxNativeInfo> buildNativeInfoList() {

        try {
            // Returns null unless the loader exists, reports loaded and holds at least one record.
            // Null records are skipped, so all-null data gives an empty list, and any exception
            // also ends in null.
            if (nativeAdLoader != null && nativeAdLoader.isLoaded()) {
                List<AlxNativeRealData> realDataList = nativeAdLoader.getRealDataList();
                if (realDataList != null && !realDataList.isEmpty()) {
                    List<IAlxNativeInfo> nativeInfoList = new ArrayList<>();

                    for (AlxNativeRealData realData : realDataList) {
                        if (realData != null) {
                            // Sizes are taken from the loader's width and height fields, not from
                            // the slot.
                            NativeAdInfoImpl nativeInfo = new NativeAdInfoImpl(context,
                                    realData, adSlot, nativeAdLoader.width, nativeAdLoader.height);
                            nativeInfoList.add(nativeInfo);
                        }
                    }
                    return nativeInfoList;
                }
            }
        } catch (Exception e) {

        }
        return null;
    }
}
