/*
 * Turns a parsed VAST ad into an AlxVideoRealData and caches its video, icon and image files on
 * disk before the caller plays it. load stores its inputs and calls parseVast, which picks the
 * first linear creative and its first supported media file, then gets the companion URLs from
 * extractAdUrls. cacheMedia then starts background downloads and blocks on a CountDownLatch until
 * they finish or waitTime runs out. Only if that succeeds are the impression, click, error and
 * event tracker URLs gathered from the inline ad and every wrapper. Results are read afterwards
 * through getVideoData, getErrorCode and getErrorMessage.
 */
package com.dravavo.mode.video;

import android.content.Context;
import android.text.TextUtils;

import com.dravavo.base.DravaVoItemBean;
import com.dravavo.base.ThreadExecutor;
import com.dravavo.core.CachePaths;
import com.dravavo.core.Logger;
import com.dravavo.http.AlxHttpMethod;
import com.dravavo.http.FileDownloadTask;
import com.dravavo.http.HttpRequest;
import com.dravavo.util.BitmapUtils;
import com.dravavo.util.HashUtil;
import com.dravavo.view.video.AlxVideoRealData;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCacheLoader {
    private final String logTag = VideoCacheLoader.class.getSimpleName();
    /**
     * Read only here to seed waitTime when the class loads, and later in a log message. Changing
     * it after the class is loaded does not change waitTime.
     */
    public static int timeoutSeconds = 45;

    /**
     * Upper bound that adjustWaitTime never reaches. A step of 10 is refused when the result would
     * be equal to or above this value.
     */
    public static int maxWaitTime = 120;
    /**
     * Static, so every loader instance shares one latch timeout. A slow load on one instance
     * lengthens the wait for every later load.
     */
    public static int waitTime = timeoutSeconds;
    private Context context;
    private DravaVoItemBean adItem = null;
    private VastDataSource vastProvider = null;
    private AlxVideoRealData videoData = null;

    /**
     * Stays 0 unless a step fails. parseVast sets 1106 or 1009, and cacheMedia sets 1010 or 1008.
     * errorMessage is set together with it.
     */
    private int errorCode = 0;
    private String errorMessage = null;

    public VideoCacheLoader(Context context) {
        this.context = context;
    }
    /**
     * Grows the shared wait by 10 seconds when a load took more than waitTime minus 10 seconds,
     * counted in whole seconds since runTime. Example: waitTime is 45 and the load took 38 s;
     * 38 > 35, so waitTime becomes 55. A step is skipped once the new value would reach
     * maxWaitTime, so starting from 45 the largest value is 115. It never shrinks.
     */
    private void adjustWaitTime(long runTime) {
        // 每次超过时每次加10秒
        long elapsedSeconds = (System.currentTimeMillis() - runTime) / 1000;
        if(elapsedSeconds > waitTime - 10){
            int newTimeOut = waitTime+10;
            if(newTimeOut < maxWaitTime){
                waitTime = newTimeOut;
            }
        }
    }

    /**
     * One file to fetch. The worker thread writes success and the loading thread reads it after
     * the latch wait, which is why it is an AtomicBoolean.
     */
    private class DownloadItem implements Serializable {
        // 1 icon, 2 video image, 3 video
        public int type;

        public String url;

        public String directory;

        public String fileName;

        public AtomicBoolean success = new AtomicBoolean(false);
    }

    /**
     * Downloads its items one after another on a ThreadExecutor thread. It counts the latch down
     * once when all are done. It keeps every FileDownloadTask it creates so that cancel can stop
     * them from the loading thread.
     */
    class DownloadTask implements Runnable {
        private CountDownLatch latch;
        private List<DownloadItem> items;
        private List<FileDownloadTask> httpRequests = new ArrayList<>();

        /**
         * A null item leaves items null. run then only counts the latch down.
         */
        public DownloadTask(CountDownLatch latch, DownloadItem item) {
            this.latch = latch;
            if (item != null) {
                items = new ArrayList<>();
                items.add(item);
            }
        }

        public DownloadTask(CountDownLatch latch, List<DownloadItem> items) {
            this.latch = latch;
            this.items = items;
        }

        /**
         * Cancels every request started so far. Items the loop has not reached yet are not in
         * httpRequests, so cancel cannot reach them.
         */
        public void cancel(){
            try
            {
                if(httpRequests == null || httpRequests.isEmpty()){
                    return;
                }
                for (FileDownloadTask http:httpRequests) {
                    if(null == http){
                        continue;
                    }
                    http.cancel();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                Logger.info(logTag, "cache-file-Runnable:" + Thread.currentThread().getName());
                if (items == null || items.isEmpty()) {
                    latch.countDown();
                } else {
                    // Items run in sequence, so in the image task the icon, which is added first,
                    // finishes before the image starts.
                    for (DownloadItem item : items) {
                        HttpRequest request = new HttpRequest.Builder(item.url)
                                .setMethod(AlxHttpMethod.GET)
                                .setDownloadDir(item.directory)
                                .build();
                        FileDownloadTask httpTask = new FileDownloadTask(request, null);
                        httpTask.setFileName(item.fileName);
                        httpRequests.add(httpTask);
                        boolean ok = httpTask.execute().isOk();
                        item.success.set(ok);
                        if (!ok) {
                            // The path is built by plain concatenation, as in cacheMedia, so the
                            // directory strings are taken to end with a separator. A failed
                            // download deletes any partial file, so a later load does not take it
                            // for a cached one.
                            File file = new File(item.directory + item.fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    // One countDown per task, not per item, which is why the icon and the image
                    // share a single latch count. If an exception escapes the loop, the catch
                    // counts down instead, so the caller does not wait the full waitTime.
                    latch.countDown();
                }
            }
            catch (Exception e) {
                Logger.error(logTag, "cache-file-Runnable-error:" + e.getMessage());
                latch.countDown();
            }
        }
    }

    /**
     * Groups progress tracker URLs by the offset that BitmapUtils.parseOffset returns. An empty
     * offset or a negative parse result drops the URL. For example, two progress trackers whose
     * offsets parse to the same value end up as one ProgressReportData with two URLs, not as two
     * entries.
     */
    private void addProgressTracker(String url, String offset, AlxVideoRealData videoData) {
        if (TextUtils.isEmpty(offset)) {
            return;
        }
        int time = BitmapUtils.parseOffset(offset);
        if (time < 0) {
            return;
        }
        if (videoData.progressList == null) {
            videoData.progressList = new ArrayList<>();
        }
        boolean isAdd = true;
        AlxVideoRealData.ProgressReportData progressData = null;
        if (!videoData.progressList.isEmpty()) {
            for (AlxVideoRealData.ProgressReportData item : videoData.progressList) {
                // The first entry with an equal offset is reused. isAdd then stops it from being
                // added to the list a second time.
                if (item.offset == time) {
                    progressData = item;
                    isAdd = false;
                    break;
                }
            }
        }
        if (progressData == null) {
            progressData = new AlxVideoRealData.ProgressReportData();
            progressData.offset = time;
        }
        if (progressData.urls == null) {
            progressData.urls = new ArrayList<>();
        }
        progressData.urls.add(url);
        if (isAdd) {
            videoData.progressList.add(progressData);
        }
    }

    /**
     * Sends one tracking URL to the list for its event and creates the list on first use. Event
     * names must match exactly, case included. Unknown events are ignored. A progress event goes
     * to addProgressTracker, which leaves trackerUrls null so nothing is added twice.
     */
    private void addTracker(String event, String url, String offset, AlxVideoRealData videoData) {
        if (event == null || videoData == null) {
            return;
        }
        List<String> trackerUrls = null;
        switch (event) {
            case "start":
                if (videoData.startUrls == null) {
                    videoData.startUrls = new ArrayList<>();
                }
                trackerUrls = videoData.startUrls;
                break;
            case "firstQuartile":
                if (videoData.firstQuartileUrls == null) {
                    videoData.firstQuartileUrls = new ArrayList<>();
                }
                trackerUrls = videoData.firstQuartileUrls;
                break;
            case "midpoint":
                if (videoData.midpointUrls == null) {
                    videoData.midpointUrls = new ArrayList<>();
                }
                trackerUrls = videoData.midpointUrls;
                break;
            case "thirdQuartile":
                if (videoData.thirdQuartileUrls == null) {
                    videoData.thirdQuartileUrls = new ArrayList<>();
                }
                trackerUrls = videoData.thirdQuartileUrls;
                break;
            case "complete":
                if (videoData.completeUrls == null) {
                    videoData.completeUrls = new ArrayList<>();
                }
                trackerUrls = videoData.completeUrls;
                break;
            case "progress":
                addProgressTracker(url, offset, videoData);
                break;
            case "mute":
                if (videoData.muteUrls == null) {
                    videoData.muteUrls = new ArrayList<>();
                }
                trackerUrls = videoData.muteUrls;
                break;
            case "unmute":
                if (videoData.unmuteUrls == null) {
                    videoData.unmuteUrls = new ArrayList<>();
                }
                trackerUrls = videoData.unmuteUrls;
                break;
            case "pause":
                if (videoData.pauseUrls == null) {
                    videoData.pauseUrls = new ArrayList<>();
                }
                trackerUrls = videoData.pauseUrls;
                break;
            case "resume":
                if (videoData.resumeUrls == null) {
                    videoData.resumeUrls = new ArrayList<>();
                }
                trackerUrls = videoData.resumeUrls;
                break;
            default:
                break;
        }
        if (trackerUrls != null) {
            trackerUrls.add(url);
        }
    }

    /**
     * Makes sure the video, image and icon files exist locally and stores their paths in
     * videoData. It returns false only when there is no video URL or when a reported-successful
     * video download left no file. A failed or timed-out video download still returns true, with
     * no local video path set, so the caller keeps only the remote videoUrl.
     */
    private boolean cacheMedia(AlxVastInline vast, long startTime) {
        if (null == videoData || TextUtils.isEmpty(videoData.videoUrl)) {
            errorCode = 1010;
            errorMessage = "video url error";
            return false;
        }
        Logger.info(logTag, "video-url:" + videoData.videoUrl);
        // The raw adId is used as the file name only when it resolves to a direct child of the
        // video directory. Any other adId is replaced by its hash.
        String videoFileName = vast.adId;
        if (!isFileInDir(CachePaths.getVideoDir(context), videoFileName)) {
            videoFileName = HashUtil.hash(vast.adId);
        }
        File videoFile = new File(CachePaths.getVideoDir(context) + videoFileName);
        boolean isVideoDown = false;
        int downNum = 0;
        // An existing video file counts as cached, and nothing is downloaded for it.
        if (!videoFile.exists()) {
            isVideoDown = true;
            downNum++;
        }
        boolean isIconDown = false;
        boolean isLandImageDown = false;

        String iconFileName = null;
        File iconFile = null;
        String imageFileName = null;
        File imageFile = null;
        if (!TextUtils.isEmpty(videoData.imageUrl)) {
            imageFileName = HashUtil.hash(videoData.imageUrl);
            imageFile = new File(CachePaths.getImageDir(context) + imageFileName);
            if (!imageFile.exists()) {
                isLandImageDown = true;
            } else {
                videoData.imagePath = imageFile.getPath();
            }
        }

        // When the icon and the image share a URL, the icon gets no download of its own. It reuses
        // the image path, now if the image is already cached, or in the image handling below if
        // the image is downloaded.
        if (videoData.iconUrl != null && videoData.iconUrl.equals(videoData.imageUrl)) {
            if (!TextUtils.isEmpty(videoData.imagePath)) {
                videoData.iconPath = videoData.imagePath;
            }
        } else if (!TextUtils.isEmpty(videoData.iconUrl)) {
            iconFileName = HashUtil.hash(videoData.iconUrl);
            iconFile = new File(CachePaths.getImageDir(context) + iconFileName);
            if (!iconFile.exists()) {
                isIconDown = true;
            } else {
                videoData.iconPath = iconFile.getPath();
            }
        }
        // 图标和图片在同一个下载任务里，只占一个计数
        if (isLandImageDown || isIconDown) {
            downNum++;
        }
        // Everything is already on disk, so no thread is started and no waiting happens.
        if (downNum < 1) {
            Logger.info(logTag, "downNum==0   视频资源存在 直接回调onVideoAdLoaded");
            return true;
        }
        Logger.info(logTag, "cache-file-downCount: waitTime="+ waitTime+";isVideoDown=" + isVideoDown + ";isIconDown=" + isIconDown + ";isLandImage=" + isLandImageDown);
        // 拼装下载视频资源
        CountDownLatch latch = new CountDownLatch(downNum);
        DownloadItem item = null;
        DownloadTask task = null;
        if (isVideoDown) {
            item = new DownloadItem();
            item.type = 3;
            item.url = videoData.videoUrl;
            item.directory = CachePaths.getVideoDir(context);
            item.fileName = videoFileName;
            task = new DownloadTask(latch, item);
            ThreadExecutor.execute(task);
        }
        List<DownloadItem> items = new ArrayList<>();
        if (isIconDown) {
            DownloadItem iconItem = new DownloadItem();
            iconItem.type = 1;
            iconItem.url = videoData.iconUrl;
            iconItem.directory = CachePaths.getImageDir(context);
            iconItem.fileName = iconFileName;
            items.add(iconItem);
        }

        if (isLandImageDown) {
            DownloadItem imageItem = new DownloadItem();
            imageItem.type = 2;
            imageItem.url = videoData.imageUrl;
            imageItem.directory = CachePaths.getImageDir(context);
            imageItem.fileName = imageFileName;
            items.add(imageItem);
        }
        if (items.size() > 0) {
            DownloadTask imageTask = new DownloadTask(latch, items);
            ThreadExecutor.execute(imageTask);
        }
        try {
            // The timed-out return value is ignored. Each item is instead judged by its success
            // flag, which is still false for a download that has not finished.
            latch.await(waitTime, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Logger.error(logTag, "cache-file-await-error:" + e.getMessage());
        }
        // Runs after the wait and uses the time since parseVast started. A load that nearly used
        // up the wait lengthens it for the next call.
        adjustWaitTime(startTime);
        if (isVideoDown && item != null) {
            if (item.success.get()) {
                Logger.error(logTag, "下载成功，回调onVideoAdLoaded  实现本地播放");

                // The request reported success but the file is not at the expected path, so the
                // load fails with 1008.
                if (!videoFile.exists()) {
                    long runTime = System.currentTimeMillis() - startTime;
                    Logger.info(logTag, "cache-file-end: file is empty. time-duration=" + runTime);
                    errorCode = 1008;
                    errorMessage = "video download error";
                    return false;
                }
            } else {
                // The video failed or has not finished in time. The partial file is removed and
                // the request is cancelled. The method still goes on and returns true.
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                if (task != null) {
                    task.cancel();
                }
                Logger.error(logTag, "下载超时，回调onVideoAdLoaded  实现在线播放，超时时间为" + timeoutSeconds + "秒");
            }

        }
        // Applies the icon and image results. The icon item is always handled before the image
        // item because of the order in which they were added.
        if (items.size() > 0) {
            for (DownloadItem downloadItem : items) {
                switch (downloadItem.type) {
                    case 1: // icon
                        if (downloadItem.success.get()) {
                            // If the icon succeeded but its file is missing, the icon falls back
                            // to an image path that is already known. Only a cached image can
                            // supply that path at this point.
                            if (iconFile.exists()) {
                                videoData.iconPath = iconFile.getPath();
                            } else {
                                if (!TextUtils.isEmpty(videoData.imagePath)) {
                                    videoData.iconPath = videoData.imagePath;
                                }
                            }
                        } else if (iconFile.exists()) {
                            iconFile.delete();
                        }
                        break;
                    case 2: // video Image
                        if (downloadItem.success.get()) {
                            if (imageFile.exists()) {
                                videoData.imagePath = imageFile.getPath();
                                // When no icon download was queued in this call, the downloaded
                                // image also becomes the icon path.
                                if (!isIconDown) {
                                    videoData.iconPath = imageFile.getPath();
                                }
                            }
                        } else if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * True only when dir plus fileName, after resolving, has dir itself as its parent. For
     * example, "ab" resolves to dir/ab and passes. "x/ab" resolves with parent dir/x and fails.
     * ".." resolves above dir and fails. An IOException from resolving counts as false.
     */
    private static boolean isFileInDir(String dir, String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            File base = new File(dir == null ? "" : dir).getCanonicalFile();
            File target = new File((dir == null ? "" : dir) + fileName).getCanonicalFile();
            File parent = target.getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns four slots: icon, companion media, companion click-through and companion
     * click-tracking. A slot is null when nothing is found. Each one takes the first non-empty
     * value met while walking the creatives in order. The three companion fields are chosen
     * independently, so they can come from different companions or creatives.
     */
    private String[] extractAdUrls(AlxVastInline vast) {
        String[] vastUrls = new String[4];
        String iconUrl = null;
        String companionMediaUrl = null;
        String nonLinearMediaUrl = null;
        String clickThroughUrl = null;
        String clickTrackingUrl = null;
        if (vast != null && vast.creatives != null
                && vast.creatives.creativeList != null
                && !vast.creatives.creativeList.isEmpty()) {

            for (AlxVastInline.Creative ad : vast.creatives.creativeList) {
                // The icon comes from the first creative whose linear part has an icon with a
                // usable static resource. After that, this check skips all later creatives.
                if (TextUtils.isEmpty(iconUrl) && ad.linear != null && ad.linear.icons != null) {
                    List<AlxVastInline.Icon> icons = ad.linear.icons.iconList;
                    if (icons != null && !icons.isEmpty()) {
                        // 遍历 Icons，取第一个非空地址
                        for (AlxVastInline.Icon icon : icons) {
                            if (TextUtils.isEmpty(iconUrl) && icon != null && icon.staticResource != null) {
                                String url = icon.staticResource.getUrl();
                                if (!TextUtils.isEmpty(url)) {
                                    iconUrl = url;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Companion 信息 companionMediaUrl clickThroughUrl clickTrackingUrl
                if (ad.companionAds != null && ad.companionAds.companionList != null
                        && !ad.companionAds.companionList.isEmpty()) {
                    // No break here, because the loop keeps going until each of the three
                    // companion fields has been found or the list ends.
                    for (AlxVastInline.Companion companion : ad.companionAds.companionList) {
                        AlxVastInline.StaticResource mediaElement = companion.staticResource;
                        AlxVastInline.CompanionClickThrough clickThrough = companion.clickThrough;
                        AlxVastInline.CompanionClickTracking clickTracking = companion.clickTracking;
                        if (TextUtils.isEmpty(companionMediaUrl) && mediaElement != null) {
                            String url = mediaElement.getUrl();
                            if (!TextUtils.isEmpty(url)) {
                                companionMediaUrl = url;
                            }
                        }
                        if (TextUtils.isEmpty(clickThroughUrl) && clickThrough != null) {
                            if (!TextUtils.isEmpty(clickThrough.url)) {
                                clickThroughUrl = clickThrough.url;
                            }
                        }
                        if (TextUtils.isEmpty(clickTrackingUrl) && clickTracking != null) {
                            if (!TextUtils.isEmpty(clickTracking.url)) {
                                clickTrackingUrl = clickTracking.url;
                            }
                        }
                    }
                }


                if (TextUtils.isEmpty(nonLinearMediaUrl) && ad.nonLinearAds != null && ad.nonLinearAds.nonLinearList != null
                        && !ad.nonLinearAds.nonLinearList.isEmpty()) {

                    for (AlxVastInline.NonLinear nonLinear : ad.nonLinearAds.nonLinearList) {
                        if (TextUtils.isEmpty(nonLinearMediaUrl) && nonLinear.staticResource != null) {
                            String url = nonLinear.staticResource.getUrl();
                            if (!TextUtils.isEmpty(url)) {
                                nonLinearMediaUrl = url;
                                break;
                            }
                        }
                    }
                }
            }

        }
        // Example: there are no companions but a non-linear static resource exists. The companion
        // media slot and, if no icon was found, the icon slot both get that non-linear URL.
        if (TextUtils.isEmpty(companionMediaUrl) && !TextUtils.isEmpty(nonLinearMediaUrl)) {
            // companionMediaUrl 不存在，用nonLinearMediaUrl
            companionMediaUrl = nonLinearMediaUrl;
        }
        // An icon that is missing falls back to the companion media URL. For example, with no icon
        // but a companion image, slots 0 and 1 both hold the companion URL, and cacheMedia then
        // downloads it only once.
        vastUrls[0] = TextUtils.isEmpty(iconUrl) && !TextUtils.isEmpty(companionMediaUrl) ? companionMediaUrl : iconUrl;
        vastUrls[1] = companionMediaUrl;
        vastUrls[2] = clickThroughUrl;
        vastUrls[3] = clickTrackingUrl;

        return vastUrls;
    }

    /**
     * Fills videoData step by step and stops at the first failure, leaving errorCode and
     * errorMessage set. Tracker lists are filled only after cacheMedia succeeds, so a failed cache
     * leaves them unset.
     */
    private void parseVast() {
        if (vastProvider == null || adItem == null) {
            errorCode = 1106;
            errorMessage = "Parse Vast xml error -3";
            return;
        }
        // videoData is replaced only after the first check passes. A -3 failure therefore leaves
        // getVideoData returning whatever an earlier load on this instance produced.
        videoData = new AlxVideoRealData();
        long startTime = System.currentTimeMillis();
        AlxVastInline vast = vastProvider.getInline();
        if (vast == null || vast.creatives == null || vast.creatives.creativeList == null
                || vast.creatives.creativeList.isEmpty()) {
            errorCode = 1106;
            errorMessage = "Parse Vast xml error -4";
            return;
        }

        AlxVastInline.Linear videoAd = null;
        for (AlxVastInline.Creative ad : vast.creatives.creativeList) {
            // Only the first LINEAR creative that has a non-null linear part is used. Creatives of
            // any other type are skipped.
            if (AlxVastInline.AlxCreateAdType.LINEAR == ad.type) {
                if (ad.linear != null) {
                    videoAd = ad.linear;
                    break;
                }
            }
        }

        if (videoAd == null) {
            errorCode = 1106;
            errorMessage = "Parse Vast xml error -5";
            return;
        }

        videoData.duration = videoAd.duration;
        videoData.ext = adItem.ext;
        // 选择第一个支持的视频
        List<AlxVastInline.MediaFile> mediaList = videoAd.mediaFiles.mediaFileList;

        // Only a starting value. isSuccess makes sure a supported file is the one used, else error
        // 1009, also for an empty list.
        AlxVastInline.MediaFile mediaItem = null;
        boolean isSuccess = false;
        for (AlxVastInline.MediaFile item : mediaList) {
            if (item.isSupported()) {
                mediaItem = item;
                isSuccess = true;
                break;
            }
        }
        if (!isSuccess) {
            errorCode = 1009;
            errorMessage = "This video format is not supported,Parse Vast Xml error";
            return;
        }

        videoData.adId = vast.adId;
        videoData.description = vast.description;
        videoData.shortDescription = vast.shortDescription;

        videoData.videoWidth = mediaItem.width;
        videoData.videoHeight = mediaItem.height;
        videoData.videoUrl = mediaItem.url;

        String[] urls = extractAdUrls(vast);
        // The mapping follows the fixed slot order of extractAdUrls.
        if (urls != null && urls.length >= 4) {
            videoData.iconUrl = urls[0];
            videoData.imageUrl = urls[1];
            videoData.companionClickThroughUrl = urls[2];
            videoData.companionClickTrackingUrl = urls[3];
        }

        // Downloads happen here, before the trackers are gathered. This is the part of load that
        // can block for up to waitTime seconds.
        if (!cacheMedia(vast, startTime)) {
            return;
        }

        List<String> impressionList = new ArrayList<>();
        List<String> clickTrackingList = new ArrayList<>();
        List<String> errorList = new ArrayList<>();
        List<String> clickList = new ArrayList<>();

        // Inline URLs go first, then each wrapper's URLs in the order getWrappers returns them.
        // Nothing is de-duplicated, so repeated URLs stay repeated.
        impressionList.addAll(vast.impressionUrls);
        clickList.add(vast.clickUrl);
        for (AlxVastInline.ClickTracking item : videoAd.videoClicks.clickTrackings) {
            clickTrackingList.add(item.url);
        }

        for (AlxVastInline.ErrorTracking item : videoAd.videoClicks.errorTrackings) {
            errorList.add(item.url);
        }

        for (AlxVastInline.Tracking item : videoAd.trackingEvents.trackingList) {
            addTracker(item.event, item.url, item.offset, videoData);
        }

        // Wrapper impressions and click URLs are collected for every wrapper, even one whose
        // trackers are skipped below.
        List<VastWrapper> wraps = vastProvider.getWrappers();
        for (VastWrapper wrapAd : wraps) {
            impressionList.addAll(wrapAd.impressionUrls);
            clickList.add(wrapAd.clickUrl);
            // Only the first creative's linear part of each wrapper is read. Its trackers are
            // merged with the inline ones, so one event can hold URLs from several layers. A
            // wrapper without creatives, or whose first creative is not linear, adds no trackers.
            List<AlxVastInline.Creative> wrapCreatives = wrapAd.creatives.creativeList;
            VastWrapper.Linear wrapCreative = wrapCreatives.isEmpty() ? null : wrapCreatives.get(0).linear;
            if (wrapCreative == null) {
                continue;
            }
            for (VastWrapper.ClickTracking item : wrapCreative.videoClicks.clickTrackings) {
                clickTrackingList.add(item.url);
            }
            for (VastWrapper.Tracking item : wrapCreative.trackingEvents.trackingList) {
                addTracker(item.event, item.url, item.offset, videoData);
            }
        }
        // The lists are assigned only at the end, so the tracker fields are never left half-filled
        // by this method.
        videoData.impressionUrls = impressionList;
        videoData.clickTrackingUrls = clickTrackingList;
        videoData.errorUrls = errorList;
        videoData.clickUrls = clickList;
    }


    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Runs synchronously, so the calling thread waits for parsing and any downloads. The three
     * getters are meant to be read after it returns.
     */
    public void load(VastDataSource vasts, DravaVoItemBean adItem) {
        this.adItem = adItem;
        this.vastProvider = vasts;
        parseVast();
    }

    /**
     * Returns null if load was never called. After a failed load it can return a partly filled or
     * earlier object, so check getErrorCode first.
     */
    public AlxVideoRealData getVideoData() {
        return videoData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
