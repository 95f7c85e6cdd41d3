package com.dravavo.mode.video;

/**
 * A Wrapper layer of a VAST chain: the same trackers as an InLine ad, plus the address of the
 * next VAST document.
 */
public class VastWrapper extends AlxVastInline {
    /** The VASTAdTagURI text. */
    public String vastAdTagUri;
}
