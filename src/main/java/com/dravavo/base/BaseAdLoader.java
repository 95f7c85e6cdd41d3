package com.dravavo.base;

import com.dravavo.core.Logger;
import com.dravavo.http.AlxHttpMethod;
import com.dravavo.http.AlxHttpResponse;
import com.dravavo.http.HttpRequest;
import com.dravavo.http.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an AdRequest to the ad server on the background pool and parses the reply
 * ({"acid": ..., "ads": [ad, ...]}) into adResponse, then calls onResponse() on that thread.
 * Errors: 1101 network/HTTP failure, 1103 reply or ad that can't be parsed.
 */
public abstract class BaseAdLoader {
    protected final String TAG = getClass().getSimpleName();
    protected DravaVoResponse adResponse;

    protected abstract void onResponse();

    protected abstract void onError(int errorCode, String errorMsg);

    /**
     * Reads one ad object of the reply (it holds "native_ad") into the item.
     */
    protected abstract void parseNativeAd(DravaVoItemBean item, JSONObject adObject) throws JSONException;

    public void loadAd(AdRequest request) {
        loadAdWithFlag(request, true);
    }

    /**
     * @param singleAd true keeps the first ad in adResponse.adItem, false keeps every ad in
     *                 adResponse.adItems (empty on no fill).
     */
    public void loadAdWithFlag(final AdRequest request, final boolean singleAd) {
        final AdLoadListener listener = new AdLoadListener() {
            @Override
            public void onSuccess(DravaVoResponse response) {
                adResponse = response;
                onResponse();
            }

            @Override
            public void onError(int code, String msg) {
                BaseAdLoader.this.onError(code, msg);
            }
        };
        ThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                request(request, singleAd, listener);
            }
        });
    }

    private void request(AdRequest request, boolean singleAd, AdLoadListener listener) {
        Logger.info(TAG, "POST " + request.getUrl());
        HttpRequest httpRequest = new HttpRequest.Builder(request.getUrl())
                .setMethod(AlxHttpMethod.POST)
                .setUserAgent(request.getUserAgent())
                .setBody(request.getRequestJson())
                .build();
        AlxHttpResponse response = new HttpTask(httpRequest, null).execute();
        if (!response.isOk()) {
            Logger.error(TAG, "request failed: " + response.responseCode + " " + response.responseMsg);
            listener.onError(1101, "error: http " + response.responseCode + " " + response.responseMsg);
            return;
        }
        DravaVoResponse result;
        try {
            result = parseResponse(response.responseMsg, singleAd);
        } catch (Exception e) {
            Logger.error(TAG, "parse failed: " + e.getMessage());
            listener.onError(1103, "error: " + e.getMessage());
            return;
        }
        listener.onSuccess(result);
    }

    private DravaVoResponse parseResponse(String text, boolean singleAd) throws JSONException {
        JSONObject root = new JSONObject(text);
        DravaVoResponse result = new DravaVoResponse();
        result.acid = root.optString("acid", null);
        List<DravaVoItemBean> items = new ArrayList<>();
        JSONArray ads = root.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject adObject = ads.getJSONObject(i);
            DravaVoItemBean item = new DravaVoItemBean();
            item.crid = adObject.optString("crid", null);
            item.ext = adObject.optString("ext", null);
            parseNativeAd(item, adObject);
            items.add(item);
            if (singleAd) {
                break;
            }
        }
        if (singleAd) {
            result.adItem = items.isEmpty() ? null : items.get(0);
        } else {
            result.adItems = items;
        }
        return result;
    }

    /**
     * The array's strings; an empty list for a missing array, so trackers can always be iterated.
     */
    protected List<String> jsonArrayToList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
