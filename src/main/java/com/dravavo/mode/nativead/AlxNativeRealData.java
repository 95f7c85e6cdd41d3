package com.dravavo.mode.nativead;

import java.util.List;

/**
 * What one native ad shows and reports. imageData and iconData hold the pre-downloaded body
 * texts; mImgFile and mIconFile are paths of local image files, used in place of the URLs when
 * set.
 */
public class AlxNativeRealData {
    public String acid;
    public String crid;
    public String targetUrl;
    public List<String> impressionTrackers;
    public List<String> clickTrackers;
    /** 1 image ad, 2 video ad. */
    public int fillType;
    public String title;
    public String description;
    public String iconUrl;
    public String imageUrl;
    public int imageWidth;
    public int imageHeight;
    public String imageData;
    public String iconData;
    public String mImgFile;
    public String mIconFile;
}
