package com.dravavo.view.video;

import java.io.Serializable;
import java.util.List;

/**
 * A video ad as VideoCacheLoader leaves it: the chosen media file, the companion and icon images
 * (URLs and cached paths), and the trackers of the InLine ad and of every Wrapper above it.
 */
public class AlxVideoRealData implements Serializable {
    public String adId;
    public String description;
    public String shortDescription;
    /** The Linear's Duration text, HH:MM:SS(.mmm). */
    public String duration;
    public String ext;
    public int videoWidth;
    public int videoHeight;
    public String videoUrl;
    public String iconUrl;
    public String imageUrl;
    public String iconPath;
    public String imagePath;
    public String companionClickThroughUrl;
    public String companionClickTrackingUrl;

    public List<String> impressionUrls;
    public List<String> clickUrls;
    public List<String> clickTrackingUrls;
    public List<String> errorUrls;
    public List<String> startUrls;
    public List<String> firstQuartileUrls;
    public List<String> midpointUrls;
    public List<String> thirdQuartileUrls;
    public List<String> completeUrls;
    public List<String> muteUrls;
    public List<String> unmuteUrls;
    public List<String> pauseUrls;
    public List<String> resumeUrls;
    public List<ProgressReportData> progressList;

    /**
     * The progress trackers that share one offset, in whole seconds from the start.
     */
    public static class ProgressReportData implements Serializable {
        public int offset;
        public List<String> urls;
    }
}
