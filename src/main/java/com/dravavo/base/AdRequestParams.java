/*
 * Builds the JSON body of an ad bid request from static AdConfig values. A caller first builds one
 * ad slot object with a public slot builder (banner, video, native or interstitial). Each of those
 * starts from the shared slot fields and adds one media key. The caller then passes that slot to
 * getParams, which wraps it with app, user, device and compliance sections and serialises the
 * result. Nothing is cached: every call reads AdConfig afresh, so those fields must be set
 * beforehand. Each builder catches its own exceptions, logs them and returns whatever it had
 * filled so far, and only getParams can return null.
 */
package com.dravavo.base;

import com.dravavo.core.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static builders; it keeps no fields of its own.
 */
public class AdRequestParams {

    /**
     * Returns the request as a JSON string, or null if any put fails, because params keeps its
     * initial null until toString succeeds. The adslot argument is placed as given, and a null
     * adslot drops the key, since org.json removes a mapping when put receives null.
     */
    public static String getParams(JSONObject adslot) {
        String params = null;
        try{
            // Example: userId "u1" at 1234567890123 ms gives "u1|1234567890123". Two requests for
            // the same user within one millisecond get the same id, and a null userId is
            // concatenated as the text null.
            String id = AdConfig.userId + "|" + System.currentTimeMillis();
            JSONObject object = new JSONObject();
            object.put("id", id);// Bid request id，用户ID|系统时间戳
            // The section builders never let an exception out, so a failure inside one leaves a
            // partial section rather than aborting the whole request.
            object.put("app", getApp());
            object.put("adslot", adslot);
            object.put("user", getUser());
            object.put("device", getDevice());
            object.put("regs", getRegs());// 合规
            params = object.toString();
        }catch (Exception e){
            Logger.error("DravaVoParams","getParams():error:"+e.getMessage());
        }
        return params;
    }
    private static JSONObject getApp(){
        JSONObject innerObject = new JSONObject();
        try {
            innerObject.put("app_id", AdConfig.appId);
            innerObject.put("app_bundle_id", AdConfig.appBundleId);
            innerObject.put("app_name", AdConfig.appName);//App名称
            // store_url is derived by appending the bundle id to a fixed store page prefix, so it
            // only points somewhere meaningful when appBundleId is set.
            innerObject.put("store_url", "https://play.google.com/store/apps/details?id="+AdConfig.appBundleId);//Appstore的store_url
            innerObject.put("app_category", AdConfig.appCategory);
        }catch (Exception e){
            Logger.error("DravaVoParams","getApp():error:"+e.getMessage());
            // The private section builders print the stack trace after logging, while the public
            // slot builders only log.
            e.printStackTrace();
        }
        return innerObject;
    }
    /**
     * Fields common to every slot type, where instl is the only caller-chosen value besides the
     * slot id. Banner, native and interstitial pass 0, and video passes AdConfig.instl.
     */
    private static JSONObject getAdvertCommonParams(String adSlotId,int instl){
        JSONObject outerObject = new JSONObject();
        try {
            outerObject.put("adslot_id",adSlotId);
            outerObject.put("instl",instl);
            outerObject.put("displaymanagerver",AdConfig.displayManagerVer);
            outerObject.put("displaymanager",AdConfig.displayManager);
        } catch (Exception e) {
            Logger.error("DravaVoParams","getAdvertCommonParams():error:"+e.getMessage());
            e.printStackTrace();
        }
        return outerObject;
    }
    /**
     * Requests the same four required assets as getNativeParams, except that asset 2 asks for
     * 80x80 rather than 75x75, plus an optional fifth video asset. custWidth and custHeight size
     * both asset 3 and the video, so for example 320 and 480 request a 320x480 image and a 320x480
     * video.
     */
    public static JSONObject getInterstitialNewParams(String adSlotId,int custWidth,int custHeight) {
        JSONObject outerObject = getAdvertCommonParams(adSlotId,0);
        try {
            JSONObject nativeObj = new JSONObject();
            nativeObj.put("plcmttype",1);
            JSONArray assets = new JSONArray();

            JSONObject assets1 = new JSONObject();
            assets1.put("id",1);
            assets1.put("required",1);
            JSONObject assets1Inner = new JSONObject();
            assets1Inner.put("len",256);
            assets1.put("title",assets1Inner);
            assets.put(assets1);

            JSONObject assets2 = new JSONObject();
            assets2.put("id",2);
            assets2.put("required",1);
            JSONObject assets2Inner = new JSONObject();
            assets2Inner.put("type",1);
            assets2Inner.put("width",80);
            assets2Inner.put("height",80);
            assets2.put("img",assets2Inner);
            assets.put(assets2);

            JSONObject assets3 = new JSONObject();
            assets3.put("id",3);
            assets3.put("required",1);
            JSONObject assets3Inner = new JSONObject();
            assets3Inner.put("type",3);
            assets3Inner.put("width",custWidth);
            assets3Inner.put("height",custHeight);
            assets3.put("img",assets3Inner);
            assets.put(assets3);

            JSONObject assets4 = new JSONObject();
            assets4.put("id",4);
            assets4.put("required",1);
            JSONObject assets4Inner = new JSONObject();
            assets4Inner.put("type",2);
            assets4Inner.put("len",256);
            assets4.put("data",assets4Inner);
            assets.put(assets4);

            // required 0 makes the video asset optional, unlike assets 1 to 4. Its protocols and
            // mimes lists match getVideoParams, but its durations are fixed at 10 to 60 rather
            // than read from AdConfig.
            JSONObject assets5 = new JSONObject();
            assets5.put("id",5);
            assets5.put("required",0);
            JSONObject assets5Inner = new JSONObject();
            assets5Inner.put("minduration",10);
            assets5Inner.put("maxduration",60);

            JSONArray protocols = new JSONArray();
            protocols.put( 2);
            protocols.put( 3);
            protocols.put( 5);
            protocols.put( 6);
            protocols.put( 7);
            protocols.put( 8);
            assets5Inner.put("protocols",protocols);

            JSONArray mimes = new JSONArray();
            mimes.put("video/mp4");
            mimes.put("video/webm");
            mimes.put("video/3gp");
            mimes.put("video/3gpp");
            mimes.put("video/mkv");
            assets5Inner.put("mimes",mimes);

            assets5Inner.put("w",custWidth);
            assets5Inner.put("h",custHeight);
            assets5.put("video",assets5Inner);
            assets.put(assets5);

            nativeObj.put("assets",assets);
            // The native key is set only after every asset is built, so if any put above throws,
            // the returned slot has the common fields but no native section.
            outerObject.put("native",nativeObj);
        } catch (Exception e) {
            Logger.error("DravaVoParams","getInterstitialNewParams():error:"+e.getMessage());
        }
        return outerObject;
    }
    /**
     * width, height and positionId are passed through unchecked, and the mimes list limits the
     * creative to JPEG, GIF and PNG images.
     */
    public static JSONObject getBannerParams(String adSlotId,int width, int height,int positionId) {
        JSONObject outerObject = getAdvertCommonParams(adSlotId,0);
        try {
            JSONObject innerObject = new JSONObject();
            innerObject.put("width",width);
            innerObject.put("height",height);
            innerObject.put("position",positionId);
            JSONArray mimes = new JSONArray();
            mimes.put("image/jpeg");
            mimes.put("image/gif");
            mimes.put("image/png");
            innerObject.put("mimes",mimes);
            outerObject.put("banner",innerObject);
        } catch (Exception e) {
            Logger.error("DravaVoParams","getBannerParams():error:"+e.getMessage());
        }
        return outerObject;
    }
    /**
     * rewarded is sent as ext.rewarded, and isVertical only picks the companion size. instl comes
     * from AdConfig, unlike the other slot types.
     */
    public static JSONObject getVideoParams(String adSlotId,int width, int height,boolean rewarded,boolean isVertical) {
        // Most video fields come from AdConfig; only the mimes, protocols, playbackmethod and
        // companiontype lists and the companion size are fixed here.
        JSONObject outerObject = getAdvertCommonParams(adSlotId, AdConfig.instl);
        try {
            JSONObject innerObject = new JSONObject();
            JSONArray mimes = new JSONArray();
            //----01 mimes
            mimes.put("video/mp4");
            mimes.put("video/webm");
            mimes.put("video/3gp");
            mimes.put("video/3gpp");
            mimes.put("video/mkv");
            innerObject.put("mimes", mimes);
            //----02 min max duration
            innerObject.put("minduration", AdConfig.minDuration);//视频最小播放时长
            innerObject.put("maxduration", AdConfig.maxDuration);//视频最大播放时长
            //----03 protocols
            JSONArray protocols = new JSONArray();
            protocols.put( 2);
            protocols.put( 3);
            protocols.put( 5);
            protocols.put( 6);
            protocols.put( 7);
            protocols.put( 8);
            innerObject.put("protocols",protocols);
            //----04 宽高
            innerObject.put("w", width);
            innerObject.put("h", height);
            //----05 startdelay
            innerObject.put("startdelay", AdConfig.startDelay);
            //----06 placement
            innerObject.put("placement", AdConfig.placement);
            //----07 linearity
            innerObject.put("linearity", AdConfig.linearity);
            //----08 skip
            innerObject.put("skip", AdConfig.skip);
            //----09 skipmin
            innerObject.put("skipmin", AdConfig.skipMin);
            //----10 skipafter
            innerObject.put("skipafter", AdConfig.skipAfter);
            //----11 boxingallowed
            innerObject.put("boxingallowed", AdConfig.boxingAllowed);
            //----12 playbackmethod
            JSONArray playbackMethod = new JSONArray();
            playbackMethod.put( 1);
            innerObject.put("playbackmethod", playbackMethod);
            //----13 playbackend
            innerObject.put("playbackend", AdConfig.playbackEnd);
            //----14 pos
            innerObject.put("pos", AdConfig.pos);
            //----15 companionad
            JSONArray companionads = new JSONArray();
            // The companion id is the string "1", whereas the native asset ids are numbers. Its
            // size ignores the width and height arguments.
            JSONObject companionad0 = new JSONObject();
            companionad0.put("id","1");
            if(isVertical){
                companionad0.put("w",320);
                companionad0.put("h",480);
            }else{
                companionad0.put("w",480);
                companionad0.put("h",320);
            }
            companionads.put(companionad0);
            innerObject.put("companionad", companionads);
            //----16 companion type
            JSONArray companiontypes = new JSONArray();
            companiontypes.put(1);
            innerObject.put("companiontype", companiontypes);

            JSONObject extInner = new JSONObject();
            extInner.put("rewarded", rewarded);
            innerObject.put("ext", extInner);

            // video is attached last, so a failure above leaves only the common slot fields in the
            // returned object.
            outerObject.put("video", innerObject);
        } catch (Exception e) {
            Logger.error("DravaVoParams","getVideoParams():error:"+e.getMessage());
        }
        return outerObject;
    }
    /**
     * Reads only AdConfig. device_id always lists four entries in type order 1 to 4, pairing imei,
     * androidId, mac and oaid. A null AdConfig value leaves its entry with only a type, since
     * org.json drops null values.
     */
    private static JSONObject getDevice() {
        JSONObject outerObject = new JSONObject();
        try {
            outerObject.put("user_agent", AdConfig.userAgent);

            JSONArray deviceId = new JSONArray();
            JSONObject deviceIdItem1 = new JSONObject();
            deviceIdItem1.put("type",1);
            deviceIdItem1.put("id",AdConfig.imei);
            deviceId.put(deviceIdItem1);

            JSONObject deviceIdItem2 = new JSONObject();
            deviceIdItem2.put("type",2);
            deviceIdItem2.put("id",AdConfig.androidId);
            deviceId.put(deviceIdItem2);

            JSONObject deviceIdItem3 = new JSONObject();
            deviceIdItem3.put("type",3);
            deviceIdItem3.put("id",AdConfig.mac);
            deviceId.put(deviceIdItem3);

            JSONObject deviceIdItem4 = new JSONObject();
            deviceIdItem4.put("type",4);
            deviceIdItem4.put("id",AdConfig.oaid);
            deviceId.put(deviceIdItem4);

            outerObject.put("device_id", deviceId);


            // advertising_id reuses type 4, the same type code the oaid entry carries in
            // device_id.
            JSONObject advertisingId = new JSONObject();
            advertisingId.put("type",4);
            advertisingId.put("id",AdConfig.advertisingId);
            outerObject.put("advertising_id", advertisingId);


            // 999.0 means the location is not set
            JSONObject geo = new JSONObject();
            // Coordinates are sent as strings. The 999.0 sentinel is sent as an empty string, not
            // a number.
            geo.put("lat", AdConfig.lat == 999.0 ? "" : AdConfig.lat + "");
            // Example: a lat of 31.25 is sent as "31.25". The comparison is exact, so only
            // precisely 999.0 counts as unset, and a value such as 999.0001 is still sent.
            geo.put("lon", AdConfig.lon == 999.0 ? "" : AdConfig.lon + "");
            geo.put("country", AdConfig.country);
            outerObject.put("geo", geo);


            outerObject.put("device_type", AdConfig.deviceType);
            outerObject.put("language", AdConfig.language);
            outerObject.put("os", AdConfig.os);
            outerObject.put("os_version", AdConfig.osVersion);
            outerObject.put("brand", AdConfig.brand);
            outerObject.put("model", AdConfig.model);
            outerObject.put("screen_width", AdConfig.screenWidth);
            outerObject.put("screen_height", AdConfig.screenHeight);
            outerObject.put("screen_density", AdConfig.screenDensity);
            outerObject.put("carrier_id", AdConfig.carrierId);//网络运营商code字段
            outerObject.put("wireless_network_type", AdConfig.wirelessNetworkType);
        } catch (Exception e) {
            Logger.error("DravaVoParams","getDevice():error:"+e.getMessage());
            e.printStackTrace();
        }
        return outerObject;
    }
    /**
     * Builds a four-asset native request in which every asset is required. Asset 2 has fixed 75x75
     * dimensions, asset 3 takes custWidth and custHeight, and assets 1 and 4 each ask for a length
     * of 256.
     */
    public static JSONObject getNativeParams(String adSlotId,int custWidth,int custHeight) {
        JSONObject outerObject = getAdvertCommonParams(adSlotId,0);
        try {
            JSONObject nativeObj = new JSONObject();
            nativeObj.put("plcmttype",1);
            JSONArray assets = new JSONArray();

            JSONObject assets1 = new JSONObject();
            assets1.put("id",1);
            assets1.put("required",1);
            JSONObject assets1Inner = new JSONObject();
            assets1Inner.put("len",256);
            assets1.put("title",assets1Inner);
            assets.put(assets1);

            JSONObject assets2 = new JSONObject();
            assets2.put("id",2);
            assets2.put("required",1);
            JSONObject assets2Inner = new JSONObject();
            assets2Inner.put("type",1);
            assets2Inner.put("width",75);
            assets2Inner.put("height",75);
            assets2.put("img",assets2Inner);
            assets.put(assets2);

            JSONObject assets3 = new JSONObject();
            assets3.put("id",3);
            assets3.put("required",1);
            JSONObject assets3Inner = new JSONObject();
            assets3Inner.put("type",3);
            assets3Inner.put("width",custWidth);
            assets3Inner.put("height",custHeight);
            assets3.put("img",assets3Inner);
            assets.put(assets3);

            JSONObject assets4 = new JSONObject();
            assets4.put("id",4);
            assets4.put("required",1);
            JSONObject assets4Inner = new JSONObject();
            assets4Inner.put("type",2);
            assets4Inner.put("len",256);
            assets4.put("data",assets4Inner);
            assets.put(assets4);

            nativeObj.put("assets",assets);

            // As in the interstitial builder, native is attached only after the assets array is
            // complete.
            outerObject.put("native",nativeObj);

        } catch (Exception e) {
            Logger.error("DravaVoParams","getNativeParams():error:"+e.getMessage());
        }
        return outerObject;
    }
    /**
     * Copies coppa and gdpr from AdConfig with no defaulting, so they are sent as stored.
     */
    private static JSONObject getRegs() {
        JSONObject outerObject = new JSONObject();
        try {
            outerObject.put("coppa",AdConfig.coppa);
            outerObject.put("gdpr",AdConfig.gdpr);
        }catch (Exception e){
            Logger.error("DravaVoParams","getRegs():error:"+e.getMessage());
            e.printStackTrace();
        }
        return outerObject;
    }
    /**
     * ip and gender come straight from AdConfig, and user_id is the same value that prefixes the
     * request id in getParams.
     */
    private static JSONObject getUser() {
        JSONObject outerObject = new JSONObject();
        try {
            outerObject.put("user_id",AdConfig.userId);
            outerObject.put("ip",AdConfig.ip);
            outerObject.put("gender",AdConfig.gender);
        }catch (Exception e){
            Logger.error("DravaVoParams","getUser():error:"+e.getMessage());
            e.printStackTrace();
        }
        return outerObject;
    }
}
