package com.dravavo.base;

import java.util.List;

/**
 * The "native_ad" object of one ad: where a click goes, its trackers and its assets.
 */
public class AlxInterstitialNewAdBean {
    public String targetUrl;
    public List<String> impTrackers;
    public List<String> clickTrackers;
    public List<AlxAssetsBean> assets;

    /**
     * One asset: id 1 title, 2 icon, 3 main image, 4 description, 5 video (a VAST tag).
     */
    public static class AlxAssetsBean {
        public int id;
        public int required;
        public int width;
        public int height;
        public String url;
        public String title;
        public String dataValue;
        public String vastTag;
    }
}
