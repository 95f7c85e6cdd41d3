/*
 * Wraps one AlxNativeRealData for display. It is shown either as an express ad drawn by an
 * AlxNativeBigView, or as raw fields the host app lays out itself; isExpressAd decides which from
 * the slot's style type. In express mode, getExpressView creates the view, render fills it, and
 * the view's click, show and close events come back through viewListener. Otherwise, initFields
 * caches the title, description and URLs for the getters, and registerViewForInteraction attaches
 * click handlers. Both paths meet in handleClick, handleShow and handleClose, which queue tracker
 * URLs through reportUrls and then notify the listener.
 */
package com.dravavo.mode.nativead;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.dravavo.R;
import com.dravavo.api.AlxNativeAD;
import com.dravavo.api.AlxNativeAdListener;
import com.dravavo.api.AlxNativeExpressAdListener;
import com.dravavo.api.IAlxNativeInfo;
import com.dravavo.base.ThreadExecutor;
import com.dravavo.core.Logger;
import com.dravavo.core.UrlOpener;
import com.dravavo.util.ReportUtil;
import com.dravavo.view.nativead.AlxNativeBigView;
import com.dravavo.view.nativead.NativeBigViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告物料API
 */
public class NativeAdInfoImpl implements IAlxNativeInfo {
    private Context context;
    private AlxNativeAD.DravaVoSlot adSlot;
    private AlxNativeAdListener listener;
    /**
     * Size handed to the express view when render runs.
     */
    private int width, height;
    private AlxNativeRealData realData;
    // 缓存信息
    private String title;
    private String description;
    private String iconUrl;
    private String imageUrl;

    private AlxNativeBigView bigView;
    /**
     * Time of the last click, updated even for suppressed clicks; it starts at 0, so the first
     * click always passes.
     */
    private long lastClickTime = 0;
    /**
     * Makes the impression trackers fire at most once per instance, even if show is signalled
     * again by the view or by another registration.
     */
    private boolean impressionReported = false;
    /**
     * Routes events from the express view into the same handlers used for host-registered views;
     * render results reach the listener only if it implements the express interface.
     */
    private NativeBigViewListener viewListener = new NativeBigViewListener() {
        @Override
        public void onAdClick() {
            handleClick();
        }

        @Override
        public void onAdShow() {
            handleShow();
        }

        @Override
        public void onAdClose() {
            handleClose();
        }

        @Override
        public void onRenderFail(int code, String msg) {
            if (listener instanceof AlxNativeExpressAdListener) {
                ((AlxNativeExpressAdListener) listener).onRenderFail(code, msg);
            }
        }

        @Override
        public void onRenderSuccess(View view) {
            if (listener instanceof AlxNativeExpressAdListener) {
                ((AlxNativeExpressAdListener) listener).onRenderSuccess(view);
            }
        }
    };

    public NativeAdInfoImpl(Context context, AlxNativeRealData realData,
                            AlxNativeAD.DravaVoSlot slot, int width, int height) {
        this.context = context;
        this.realData = realData;
        this.adSlot = slot;
        this.width = width;
        this.height = height;
        initFields();
    }

    /**
     * Returns the download label when UrlOpener recognises the target URL as a download link, and
     * the open label otherwise. It returns null when the context, the data or the target URL is
     * missing, or when a lookup throws.
     */
    public static String buildActionText(Context context, AlxNativeRealData realData) {
        if (context == null || realData == null) {
            return null;
        }
        try {
            if (realData.targetUrl == null)
                return null;
            String ret = null;
            if (UrlOpener.isDownloadUrl(realData.targetUrl)) {
                ret = context.getString(R.string.alx_btn_download);
            } else {
                ret = context.getString(R.string.alx_btn_open);
            }
            return ret;
        } catch (Exception e) {
            Logger.error("AlxNative", "getTargetType()" + e.getMessage());
        }
        return null;
    }

    private void handleClick(){
        // A suppressed click fires no trackers, does not notify the listener and opens nothing.
        if (isRepeatClick()) {
            Logger.info("AlxNativeInfoImpl", "onAdClicked::repeat");
            return;
        }

        Logger.info("AlxNativeInfoImpl", "onAdClicked");
        // Click trackers are queued before the listener is told and before the target URL is
        // opened.
        reportClick(); // 点击上报
        if (listener != null) {
            listener.onAdClick();
        }
        if (realData != null) {
            UrlOpener.open(context, realData.targetUrl);
        }
    }

    private void handleClose() {
        Logger.info("AlxNativeInfoImpl", "doAdClose");
        if (listener != null) {
            listener.onAdClose();
        }
    }

    private void handleShow() {
        Logger.info("AlxNativeInfoImpl", "onAdShow");
        reportShow();
        if (listener != null) {
            listener.onAdShow();
        }
    }

    /**
     * Treats a click within 1500 ms of the previous call as a repeat, measured from that call even
     * if it was itself suppressed. Example: taps at 10000, 11000 and 12000 ms; the first passes,
     * the second is 1000 ms later and is dropped, and the third is also dropped because it is
     * measured from 11000.
     */
    private boolean isRepeatClick() {
        boolean ret = false;
        long cur = System.currentTimeMillis();
        if (cur - lastClickTime < 1500) {
            ret = true;
        }
        lastClickTime = cur;
        return ret;
    }

    private void reportClick() {
        try {
            if (realData != null) {
                // Click trackers fire on every accepted click, unlike impression trackers.
                reportUrls(realData.clickTrackers);
            }
        } catch (Exception e) {
            Logger.error("AlxNativeInfoImpl", "onAdClicked:" + e.getMessage());
        }
    }

    private void reportShow() {
        try {
            if (impressionReported) {
                return;
            }
            if (realData != null) {
                reportUrls(realData.impressionTrackers);
                // The flag is set once the URLs are queued, not after delivery; with no realData
                // it stays false, so a later show can still report.
                impressionReported = true;
            }
        } catch (Exception e) {
            Logger.error("AlxNativeInfoImpl", "reportShow():" + e.getMessage());
        }
    }

    // 初始化，做一个缓存
    private void initFields() {
        if (realData == null) {
            return;
        }
        // Express ads read realData directly when rendering, so the cached fields are left empty.
        if (isExpressAd()) {
            return;
        }
        title = realData.title; // 标题
        description = realData.description; // 描述
        iconUrl = realData.iconUrl; // icon
        imageUrl = realData.imageUrl; // 图片

    }

    public void bindClickViews(ViewGroup parent, List<View> clickViews) {
        if (parent == null || clickViews == null) {
            return;
        }
        try {
            // Every bound view calls handleClick, so all of them share one repeat-click timer.
            for (View view : clickViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleClick();
                    }
                });
            }
            // Binding counts as showing the ad, so the impression is reported here; an exception
            // while binding is logged, and this step is skipped.
            handleShow();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("AlxNativeInfoImpl", e.getMessage());
        }
    }

    /**
     * Queues one ThreadExecutor task that sends each URL in turn through ReportUtil; a null or
     * empty list queues nothing.
     */
    public void reportUrls(final List<String> urls) {
        if (urls != null && urls.size() > 0) {
            ThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (String url : urls) {
                        Logger.info("AlxNativeInfoImpl", "report url:" + url);
                        ReportUtil.reportUrl(context, url);
                    }
                }
            });

        }
    }

    @Override
    public void destroy() {
        try {
            if (bigView != null) {
                // Clearing the reference means a later getExpressView call builds a new view.
                bigView.releaseBitmaps();
                bigView = null;
            }
        } catch (Exception e) {
            Logger.error("AlxNativeInfoImpl", e.getMessage());
        }
    }

    @Override
    public Bitmap getAdLogo() {
        Bitmap bitmap = null;
        try {
            if (context != null) {
                Resources res = context.getResources();
                // Decoded anew on each call; the result is null when there is no context or when
                // decoding throws.
                bitmap = BitmapFactory.decodeResource(res, R.drawable.alx_ad_logo);
            }
        } catch (Exception e) {
            Logger.error("AlxNativeInfoImpl", e.getMessage());
        }
        return bitmap;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public View getExpressView() {
        if (!isExpressAd())
            return null;

        // Created once and then reused; without a context the result stays null.
        if (bigView == null && context != null) {
            bigView = new AlxNativeBigView(context);
            bigView.setEventListener(viewListener);
        }
        return bigView;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getInteractionText() {
        return buildActionText(context, realData);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isExpressAd() {
        // Only style type 1 makes this an express ad; any other value, or a missing slot, means
        // the host renders the ad.
        if (adSlot != null && adSlot.getAdStyleType() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void registerViewForInteraction(ViewGroup parent, View clickView) {
        Logger.debug("AlxNativeInfoImpl", "registerViewForInteraction");
        List<View> viewList = new ArrayList<View>();
        // Wraps the single view in a list so both overloads share bindClickViews, including its
        // impression report.
        viewList.add(clickView);
        bindClickViews(parent, viewList);
    }

    @Override
    public void registerViewForInteraction(ViewGroup parent, List<View> clickViews) {
        Logger.debug("AlxNativeInfoImpl", "registerViewForInteraction");
        bindClickViews(parent, clickViews);
    }

    @Override
    public void render() {
        if (!isExpressAd()) {
            return;
        }
        // getExpressView must be called before render; otherwise an express listener receives 1012
        // and nothing is drawn.
        if (bigView != null) {
            bigView.render(realData, width, height);
        } else if (listener instanceof AlxNativeExpressAdListener) {
            ((AlxNativeExpressAdListener) listener).onRenderFail(1012,
                    "express view is empty");
        }
    }

    @Override
    public void setAlxNativeAdListener(AlxNativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void setCloseView(View view) {
        if (view != null) {
            try {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close views only notify the listener; no tracker is sent.
                        handleClose();
                    }
                });
            } catch (Exception e) {
                Logger.error("AlxNativeInfoImpl", e.getMessage());
            }
        }
    }

    @Override
    public void unRegisterViewForInteraction(ViewGroup parent, View clickView) {
        if (parent == null || clickView == null) {
            return;
        }
        // Only the click listener is removed; the parent is checked for null but not otherwise
        // used.
        clickView.setOnClickListener(null);
    }

    @Override
    public void unRegisterViewForInteraction(ViewGroup parent, List<View> clickViews) {
        if (parent == null || clickViews == null) {
            return;
        }
        // Each view goes through the single-view overload, which repeats the parent check and
        // skips null views.
        for (View clickView : clickViews) {
            unRegisterViewForInteraction(parent, clickView);
        }
    }

}
