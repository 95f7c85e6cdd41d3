/*
 * Callbacks an AlxNativeBigView sends its host about rendering, display, clicks and closing.
 */
package com.dravavo.view.nativead;

import android.view.View;

public interface NativeBigViewListener {

    /**
     * 渲染成功回调
     */
    void onRenderSuccess(View view);

    /**
     * 渲染失败
     */
    void onRenderFail(int errorCode, String msg);

    void onAdShow();

    void onAdClick();

    void onAdClose();
}
