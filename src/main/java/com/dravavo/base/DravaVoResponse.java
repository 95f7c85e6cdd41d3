package com.dravavo.base;

import java.util.List;

/**
 * A parsed ad server reply: its id, and the ads it holds. A loader that keeps one ad reads
 * adItem; one that keeps every ad reads adItems.
 */
public class DravaVoResponse {
    public String acid;
    public DravaVoItemBean adItem;
    public List<DravaVoItemBean> adItems;
}
