/*
 * Loads native ads. The constructor stores the requested size and builds the request, and
 * setAdListener starts loading with it. parseNativeAd maps each returned item's "native_ad" JSON
 * into asset beans. onResponse then runs parseResponse, which builds one AlxNativeRealData per
 * usable item into realDataList. It reports success with onAdLoaded, or failure with onError using
 * the code and message left in errorCode and errorMsg. Images and icons are downloaded in advance
 * only when the response holds exactly one item, and video assets are not turned into video fills.
 */
package com.dravavo.mode.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.dravavo.base.AdRequest;
import com.dravavo.base.AdRequestParams;
import com.dravavo.base.DravaVoItemBean;
import com.dravavo.base.AlxInterstitialNewAdBean;
import com.dravavo.base.BaseAdLoader;
import com.dravavo.core.Logger;
import com.dravavo.core.UserAgentProvider;
import com.dravavo.core.NativeAdListener;
import com.dravavo.http.AlxHttpMethod;
import com.dravavo.http.AlxHttpResponse;
import com.dravavo.http.HttpRequest;
import com.dravavo.http.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdLoader extends BaseAdLoader {
    Context context;
    AdRequest request;
    /**
     * Reason recorded by parseResponse or onResponse; an empty message makes onResponse use the
     * default 1102 pair.
     */
    private int errorCode;
    private String errorMsg;
    /**
     * Declared volatile, so a thread reading isLoaded sees the latest write; it becomes true only
     * after parseResponse returns true.
     */
    private volatile boolean loaded = false;
    /**
     * Requested ad size sent in the request JSON.
     */
    public int width;
    public int height;
    public NativeAdListener listener;

    /**
     * Replaced by a new list on each parseResponse call; it is null before the first response.
     */
    private List<AlxNativeRealData> realDataList;          //广告数据素材 从网络请求结果中解析得到

    public NativeAdLoader(Context context, String adUnitId, int width, int height) {
        // Width and height must be stored before requestAd, which reads these fields to build the
        // request JSON.
        this.width = width;
        this.height = height;
        this.requestAd(context, adUnitId);
    }

    private void requestAd(Context context, String adUnitId) {
        if (context == null) {
            throw new NullPointerException("context is a null object");
        }
        this.context = context;
        request = new AdRequest(context, adUnitId, 2001);
        // Reset here; only a successful onResponse sets it back to true.
        this.loaded = false;
        String requestJson = AdRequestParams.getParams(AdRequestParams.getNativeParams(adUnitId, width, height));
        request.setRequestJson(requestJson);
    }

    private void notifyError(int errorCode, String errorMsg) {
        if (this.listener != null) {
            this.listener.onError(errorCode, errorMsg);
        }
    }

    @Override
    protected void onError(int errorCode, String errorMsg) {
        Logger.info(TAG, "errorCode: " + errorCode + " errorMsg: " + errorMsg);
        notifyError(errorCode, errorMsg);
    }

    @Override
    protected void onResponse() {
        boolean result = false;
        try {
            result = parseResponse();
        } catch (Exception e) {
            result = false;
            this.errorCode = 1103;
            this.errorMsg = "error: " + e.getMessage();
        }
        if (result) {
            this.loaded = true;
            if (this.listener != null) {
                // onAdLoaded receives null; the ads are read through getRealDataList instead.
                this.listener.onAdLoaded(null);
            }
        } else {
            int errorCode = 1102;
            String errorMsg = "error: No fill, null response!";
            // A recorded message overrides the default, so a failure from the no-fill checks
            // reports 1102 with that check's own text.
            if (!TextUtils.isEmpty(this.errorMsg)) {
                errorCode = this.errorCode;
                errorMsg = this.errorMsg;
            }
            notifyError(errorCode, errorMsg);
        }
    }

    private boolean parseResponse() {
        if (adResponse == null || adResponse.adItems == null || adResponse.adItems.size() < 1) {
            this.errorCode = 1102;
            this.errorMsg = "error:No fill, null response!";
            return false;
        }
        this.realDataList = new ArrayList<>();   //解析结果： 每个adItem的response解析成一个realData

        int count = adResponse.adItems.size();
        // A single item gets its image and icon downloaded now; with several items, none are
        // pre-cached and only their URLs are kept.
        if (count == 1) {
            AlxNativeRealData realData = buildRealData(adResponse.adItems.get(0), true);
            if (realData != null) {
                realDataList.add(realData);
            }
        } else {
            // Items that yield null are skipped, so a partial batch still succeeds. Example: with
            // three items, one of which has no assets, the list holds two entries and the load
            // succeeds.
            for (DravaVoItemBean bean : adResponse.adItems) {
                AlxNativeRealData realData = buildRealData(bean, false);
                if (realData != null) {
                    realDataList.add(realData);
                }
            }
        }

        // The load fails only when every item was dropped, and it reports 1102.
        if (realDataList == null || realDataList.size() < 1) {
            this.errorCode = 1102;
            this.errorMsg = "error:No fill";
            return false;
        }
        return true;
    }


    /**
     * Returns null for a missing item, missing or empty assets, or any exception, so one bad item
     * never fails the whole response.
     */
    private AlxNativeRealData buildRealData(DravaVoItemBean item, boolean preCache) {
        if (item == null) {
            return null;
        }
        try {
            AlxInterstitialNewAdBean interstitialNewAdBean = item.nativeAdBean;
            if (interstitialNewAdBean == null || interstitialNewAdBean.assets == null || interstitialNewAdBean.assets.isEmpty()) {
                return null;
            }
            //构建一个数据bean
            AlxNativeRealData realData = new AlxNativeRealData();
            // acid comes from the response and is shared by every item, while crid is taken from
            // each item.
            realData.acid = adResponse.acid;
            realData.crid = item.crid;
            realData.targetUrl = interstitialNewAdBean.targetUrl; // 跳转地址
            realData.impressionTrackers = interstitialNewAdBean.impTrackers; // impress track
            realData.clickTrackers = interstitialNewAdBean.clickTrackers; // click track
            // Always an image fill here; VAST tags parsed into the assets are never read by this
            // method.
            realData.fillType = 1;
            List<AlxInterstitialNewAdBean.AlxAssetsBean> assets = interstitialNewAdBean.assets;
            // Later assets overwrite earlier ones for the same field; id 2 gives the icon, and id
            // 3 gives the image and its size.
            for (AlxInterstitialNewAdBean.AlxAssetsBean bean : assets) {
                if (!TextUtils.isEmpty(bean.title)) {
                    realData.title = bean.title; // title
                }
                if (!TextUtils.isEmpty(bean.dataValue)) {
                    realData.description = bean.dataValue; // desc
                }
                if (bean.id == 2) { // icon
                    realData.iconUrl = bean.url;
                } else if (bean.id == 3) { // image
                    realData.imageUrl = bean.url;
                    realData.imageWidth = bean.width;
                    realData.imageHeight = bean.height;
                }
            }
            if (preCache) {
                String agent = UserAgentProvider.getUserAgent(context);
                // 对icon和image进行预缓存
                if (!TextUtils.isEmpty(realData.imageUrl)) {
                    HttpRequest imgReq = new HttpRequest.Builder(realData.imageUrl)
                            .setMethod(AlxHttpMethod.GET)
                            .setUserAgent(agent)
                            .build();
                    HttpTask imgNetWork = new HttpTask(imgReq,null);
                    AlxHttpResponse response = imgNetWork.execute();
                    if (response.isOk()) {
                        if (!TextUtils.isEmpty(response.responseMsg)) {
                            realData.imageData = response.responseMsg;
                        }
                    }
                }
                // The icon download follows the same rule and is independent of whether the image
                // download succeeded.
                if (!TextUtils.isEmpty(realData.iconUrl)) {
                    HttpRequest reqIcon = new HttpRequest.Builder(realData.iconUrl)
                            .setMethod(AlxHttpMethod.GET)
                            .setUserAgent(agent)
                            .build();
                    HttpTask netWork = new HttpTask(reqIcon,null);
                    AlxHttpResponse response = netWork.execute();
                    if (response.isOk()) {
                        if (!TextUtils.isEmpty(response.responseMsg)) {
                            realData.iconData = response.responseMsg;
                        }
                    }
                }
            }
            return realData;

        } catch (Exception e) {
            Logger.error(TAG, "handleItem():" + e.getMessage());
        }
        return null;
    }


    @Override
    protected void parseNativeAd(DravaVoItemBean adItemBean, JSONObject nativeJSON) throws JSONException {
        AlxInterstitialNewAdBean interstitialNewAdBean = new AlxInterstitialNewAdBean();
        JSONObject nativeAd = nativeJSON.getJSONObject("native_ad");
        interstitialNewAdBean.targetUrl = nativeAd.optString("target_url", null);
        interstitialNewAdBean.impTrackers = jsonArrayToList(nativeAd.optJSONArray("imptrackers"));
        interstitialNewAdBean.clickTrackers = jsonArrayToList(nativeAd.optJSONArray("clicktrackers"));

        JSONArray assets = nativeAd.optJSONArray("assets");
        if (assets != null && assets.length() > 0) {
            List<AlxInterstitialNewAdBean.AlxAssetsBean> assetsBeans = new ArrayList<>();
            for (int i = 0; i < assets.length(); i++) {
                AlxInterstitialNewAdBean.AlxAssetsBean assetsBean = new AlxInterstitialNewAdBean.AlxAssetsBean();
                JSONObject jsonObject = assets.optJSONObject(i);
                assetsBean.id = jsonObject.optInt("id", -1);
                assetsBean.required = jsonObject.optInt("required", -1);
                JSONObject img = jsonObject.optJSONObject("img");
                if (img != null) {
                    assetsBean.width = img.optInt("width", -1);
                    assetsBean.height = img.optInt("height", -1);
                    assetsBean.url = img.optString("url", null);
                }
                JSONObject title = jsonObject.optJSONObject("title");
                if (title != null) {
                    assetsBean.title = title.optString("title", null);
                }
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    assetsBean.dataValue = data.optString("value", null);
                }
                JSONObject video = jsonObject.optJSONObject("video");
                if (video != null) {
                    assetsBean.vastTag = video.optString("vasttag", null);
                }
                // JSON order is kept, which decides which asset wins when buildRealData overwrites
                // fields.
                assetsBeans.add(assetsBean);
            }
            interstitialNewAdBean.assets = assetsBeans;
        }
        adItemBean.nativeAdBean = interstitialNewAdBean;
    }


    public void setAdListener(NativeAdListener listener) {
        // The listener is stored before loading starts, so the result callbacks can reach it.
        this.listener = listener;
        loadAdWithFlag(request, false);
    }

    public List<AlxNativeRealData> getRealDataList(){
        // Null until a response has been parsed; it may hold fewer entries than the response had
        // items.
        return realDataList;
    }

    public boolean isLoaded() {
        return loaded;
    }

}
