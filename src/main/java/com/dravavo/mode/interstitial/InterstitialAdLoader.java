/*
 * Loads one interstitial ad. The constructor builds a request sized to the screen orientation, and
 * setAdListener stores the listener and passes that request to loadAd. parseNativeAd maps each
 * returned item's "native_ad" JSON into asset beans. onResponse then runs buildRealData, which
 * flattens the assets into an AlxInterstitialNewRealData: it either downloads the image and icon,
 * or, when an asset carries a VAST tag, parses and caches the video. The errorCode and errorMsg
 * fields carry the reason for a failed build back to onResponse, which calls either
 * onInterstitialAdLoaded or onInterstitialAdLoadFail on the listener.
 */
package com.dravavo.mode.interstitial;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dravavo.base.AdRequest;
import com.dravavo.base.AdRequestParams;
import com.dravavo.base.DravaVoItemBean;
import com.dravavo.base.AlxInterstitialNewAdBean;
import com.dravavo.base.BaseAdLoader;
import com.dravavo.core.InterstitialAdListener;
import com.dravavo.core.Logger;
import com.dravavo.core.UserAgentProvider;
import com.dravavo.http.AlxHttpMethod;
import com.dravavo.http.AlxHttpResponse;
import com.dravavo.http.HttpRequest;
import com.dravavo.http.HttpTask;
import com.dravavo.mode.video.VastDataSource;
import com.dravavo.mode.video.VideoCacheLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdLoader extends BaseAdLoader {
    Context context;
    AdRequest request;
    /**
     * Declared volatile, so a thread reading isLoaded sees the latest write; it becomes true only
     * after buildRealData succeeds.
     */
    volatile boolean loaded = false;
    /**
     * Failure code and message left by buildRealData or parseVideoAsset for onResponse to report;
     * an empty message makes onResponse fall back to 1102.
     */
    private int errorCode;
    private String errorMsg;
    public InterstitialAdListener listener;
    /**
     * Assigned partway through buildRealData, before its later checks, so it can hold partial data
     * even when the load fails.
     */
    private AlxInterstitialNewRealData realData;

    public InterstitialAdLoader(Context context, String adUnitId) {
        // Only prepares the request; nothing is sent until setAdListener calls loadAd.
        this.requestAd(context, adUnitId);
    }

    private void requestAd(Context context, String adUnitId) {
        if (context == null) {
            throw new NullPointerException("context is a null object");
        }
        this.context = context;
        this.loaded = false;
        // Portrait size by default; every orientation other than portrait, including undefined,
        // takes the else branch and swaps to 1280x720.
        int width = 720;
        int height = 1280;
        int requestType = 2003;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.info(TAG, "竖屏播放");
        } else {
            Logger.info(TAG, "横屏播放");
            width = 1280;
            height = 720;
        }
        // Kept in a field so setAdListener can hand the same prepared request to loadAd later.
        request = new AdRequest(context, adUnitId,requestType);
        String params = AdRequestParams.getParams(AdRequestParams.getInterstitialNewParams(adUnitId,width, height));
        Logger.info(TAG,"AlxInterstitialNewAD width :" + width + " height: " + height);
        Logger.info(TAG,"AlxInterstitialNewAD request json:" + params);
        request.setRequestJson(params);
    }

    /**
     * Parses one asset's VAST tag and caches its video; on failure it leaves videoData unset and
     * records a code and message.
     */
    private void parseVideoAsset(AlxInterstitialNewAdBean.AlxAssetsBean alxAssetsBean) {
        // Errors are reset on every call, so when several assets carry VAST tags, only the last
        // one's outcome remains in errorCode and errorMsg.
        this.errorCode = 0;
        this.errorMsg = null;

        VastDataSource dataSource = new VastDataSource(context, alxAssetsBean.vastTag);
        dataSource.parse();
        // A VAST document that cannot be parsed stops here, before any video download, with code
        // 1106.
        if(dataSource.getVastData() == null) {
            this.errorCode = 1106;
            this.errorMsg = "Parse Vast Xml error";
            return;
        }
        VideoCacheLoader loader = new VideoCacheLoader(context);
        // The cache loader receives the current ad item along with the parsed VAST data.
        loader.load(dataSource, this.adResponse.adItem);
        String error = loader.getErrorMessage();
        // A non-null message from the cache loader means failure, and its own code is passed on
        // instead of a fixed one.
        if(error != null) {
            this.errorCode = loader.getErrorCode();
            this.errorMsg = error;
            return;
        }
        this.realData.videoData = loader.getVideoData();
    }

    private void notifyLoadFail(int errorCode, String errorMsg) {
        if (this.listener != null) {
            this.listener.onInterstitialAdLoadFail(errorCode, errorMsg);
        }
    }


    /* 构建realData
     */
    private boolean buildRealData() {
        // Each failure here and below records its reason in the error fields and returns false, so
        // that onResponse can report it.
        if (adResponse == null || adResponse.adItem == null || adResponse.adItem.nativeAdBean == null) {
            this.errorCode = 1102;
            this.errorMsg = "error:No fill, null response!";
            return false;
        }
        AlxInterstitialNewAdBean interstitialNewAdBean = adResponse.adItem.nativeAdBean;
        if (interstitialNewAdBean.assets == null || interstitialNewAdBean.assets.isEmpty()) {
            this.errorCode = 1102;
            this.errorMsg = "error:No fill";
            return false;
        }
        this.realData = new AlxInterstitialNewRealData();

        realData.acid = adResponse.acid;
        realData.crid = adResponse.adItem.crid;
        realData.targetUrl = interstitialNewAdBean.targetUrl;
        realData.impressionTrackers = interstitialNewAdBean.impTrackers;
        realData.clickTrackers = interstitialNewAdBean.clickTrackers;

        // Image fill is assumed until an asset with a VAST tag switches it to video.
        realData.fillType = 1; // 图片素材
        List<AlxInterstitialNewAdBean.AlxAssetsBean> assets = interstitialNewAdBean.assets;
        // Later assets overwrite fields set by earlier ones, so with two title assets the second
        // title wins.
        for (AlxInterstitialNewAdBean.AlxAssetsBean bean : assets) {
            if (!TextUtils.isEmpty(bean.title)) {
                realData.title = bean.title;    // title
            }
            if (!TextUtils.isEmpty(bean.dataValue)) {
                realData.description = bean.dataValue;    // desc
            }
            // An asset with id 2 supplies the icon URL, and one with id 3 supplies the image URL
            // and its size; other ids only contribute a title, a description or a VAST tag.
            if (bean.id == 2) { // icon
                realData.iconUrl = bean.url;
            } else if (bean.id == 3) { // image
                realData.imageUrl = bean.url;
                realData.imageWidth = bean.width;
                realData.imageHeight = bean.height;
            }
            // One asset with a VAST tag anywhere in the list makes the whole ad a video fill.
            if (!TextUtils.isEmpty(bean.vastTag)) {
                realData.fillType = 2; // 视频
                parseVideoAsset(bean);
            }
        }
        if (realData.fillType == 1) {
            // An image fill needs an image URL; the icon is optional.
            if (TextUtils.isEmpty(realData.imageUrl)) {
                this.errorCode = 1102;
                this.errorMsg = "error:No fill, null response!";
                return false;
            }
            String agent = UserAgentProvider.getUserAgent(context);
            HttpRequest imgReq = new HttpRequest.Builder(realData.imageUrl)
                    .setMethod(AlxHttpMethod.GET)
                    .setUserAgent(agent)
                    .build();
            // execute returns the response directly to this method; a failed or empty download
            // only leaves imageData null, and the load still succeeds.
            HttpTask imgNetWork = new HttpTask(imgReq,null);
            AlxHttpResponse imgResponse = imgNetWork.execute();
            if (imgResponse.isOk()) {
                if (!TextUtils.isEmpty(imgResponse.responseMsg)) {
                    realData.imageData = imgResponse.responseMsg;
                }
            }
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
        } else if(realData.fillType == 2){
            // A video fill fails when parseVideoAsset stored no video data; the error it recorded,
            // if any, is what onResponse reports.
            if (realData.videoData == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResponse() {
        boolean result;
        try{
            result = buildRealData();
        }catch(Exception e){
            result = false;
            this.errorCode = 1103;
            this.errorMsg = "error: "+e.getMessage();
        }
        if (result) {
            // loaded is set before the callback, so the listener already sees isLoaded() return
            // true.
            this.loaded = true;
            if (this.listener != null) {
                listener.onInterstitialAdLoaded();
            }
        } else {
            int errorCode = 1102;
            String errorMsg = "error: No fill, null response!";
            // Example: if parseVideoAsset recorded 1106 "Parse Vast Xml error", that pair is
            // reported; if no message was recorded, 1102 and the generic no-fill text are used.
            if (!TextUtils.isEmpty(this.errorMsg)) {
                errorCode = this.errorCode;
                errorMsg = this.errorMsg;
            }
            if (this.listener != null) {
                listener.onInterstitialAdLoadFail(errorCode, errorMsg);
            }
        }
    }

    @Override
    protected void onError(int errorCode, String errorMsg) {
        Logger.info(TAG, "errorCode: " + errorCode + " errorMsg: "+errorMsg);
        notifyLoadFail(errorCode,errorMsg);

    }

    @Override
    protected void parseNativeAd(DravaVoItemBean adItemBean, JSONObject nativeJSON) throws JSONException {
        AlxInterstitialNewAdBean interstitialNewAdBean = new AlxInterstitialNewAdBean();
        JSONObject nativeAd = nativeJSON.getJSONObject("native_ad");
        interstitialNewAdBean.targetUrl = nativeAd.optString("target_url", null);
        interstitialNewAdBean.impTrackers = jsonArrayToList(nativeAd.optJSONArray("imptrackers"));
        interstitialNewAdBean.clickTrackers = jsonArrayToList(nativeAd.optJSONArray("clicktrackers"));

        JSONArray assets = nativeAd.optJSONArray("assets");
        // assets stays unset when the array is missing or empty, which buildRealData then reports
        // as no fill.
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
                // Asset order from the JSON is kept, and that order decides which value wins when
                // buildRealData overwrites fields.
                assetsBeans.add(assetsBean);
            }
            interstitialNewAdBean.assets = assetsBeans;
        }
        adItemBean.nativeAdBean = interstitialNewAdBean;
    }


    /* 对外方法
     */
    public void setAdListener(InterstitialAdListener listener) {
        // Setting the listener is what starts the load; the listener is stored first so the result
        // callbacks can reach it.
        this.listener = listener;
        loadAd(request);
    }

    public AlxInterstitialNewRealData getRealData(){
        // Null until a response has been built, and possibly partial after a failure, so check
        // isLoaded first.
        return realData;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
