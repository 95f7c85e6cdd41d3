/*
 * Callback for one ad load, receiving either the parsed response or an error code and message.
 */
package com.dravavo.base;

public interface AdLoadListener {
    void onSuccess(DravaVoResponse adResponse);
    void onError(int errorCode,String errorMsg);
}
