package com.dravavo.base;

/**
 * One ad of a reply: its creative id, its ext text, and the native ad that the loader parsed.
 */
public class DravaVoItemBean {
    public String crid;
    public String ext;
    public AlxInterstitialNewAdBean nativeAdBean;
}
