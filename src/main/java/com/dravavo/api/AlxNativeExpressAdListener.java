package com.dravavo.api;

import android.view.View;

/**
 * Events of an express native ad, which the SDK renders itself.
 */
public interface AlxNativeExpressAdListener extends AlxNativeAdListener {
    void onRenderSuccess(View view);

    void onRenderFail(int errorCode, String msg);
}
