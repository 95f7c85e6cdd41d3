/*
 * Turns a VAST XML tag into an AlxVastInline. parse loops: readDocument pulls the first Ad out of
 * one document, and a Wrapper ad is recorded and the document at its VASTAdTagURI is fetched and
 * read next. The loop ends at an InLine ad or a failure. All reading goes through one
 * XmlPullParser kept in a field and replaced per document. readAd, readCreatives, readLinear and
 * readResource each walk the children of the element the parser sits on and leave it on that
 * element's end tag, so the caller's loop resumes at the right level. child, text and skip are the
 * cursor steps this descent is built from.
 */
package com.dravavo.mode.video;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.dravavo.core.Logger;
import com.dravavo.core.UserAgentProvider;
import com.dravavo.http.AlxHttpMethod;
import com.dravavo.http.AlxHttpResponse;
import com.dravavo.http.HttpRequest;
import com.dravavo.http.HttpTask;
import com.dravavo.mode.video.AlxVastInline.AlxCreateAdType;
import com.dravavo.mode.video.AlxVastInline.ClickTracking;
import com.dravavo.mode.video.AlxVastInline.Companion;
import com.dravavo.mode.video.AlxVastInline.CompanionClickThrough;
import com.dravavo.mode.video.AlxVastInline.CompanionClickTracking;
import com.dravavo.mode.video.AlxVastInline.Creative;
import com.dravavo.mode.video.AlxVastInline.ErrorTracking;
import com.dravavo.mode.video.AlxVastInline.Icon;
import com.dravavo.mode.video.AlxVastInline.Linear;
import com.dravavo.mode.video.AlxVastInline.MediaFile;
import com.dravavo.mode.video.AlxVastInline.NonLinear;
import com.dravavo.mode.video.AlxVastInline.StaticResource;
import com.dravavo.mode.video.AlxVastInline.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a VAST tag (XML text): the first Ad of the document, following Wrapper ads through their
 * VASTAdTagURI (fetched on the calling thread, so parse blocks) until an InLine ad.
 */
public class VastDataSource {
    private static final String TAG = "VastDataSource";
    /** The usual VAST limit on Wrapper layers above the InLine ad. */
    private static final int MAX_WRAPPERS = 5;

    /**
     * Used only to get the user agent for wrapper fetches.
     */
    private final Context context;
    private final String vastTag;
    private final List<VastWrapper> wrappers = new ArrayList<>();
    private AlxVastInline inline;
    /**
     * Shared by every reading helper; each expects it on the start tag of the element it reads.
     */
    private XmlPullParser parser;

    public VastDataSource(Context context, String vastTag) {
        this.context = context;
        this.vastTag = vastTag;
    }

    /** Parses the tag and every Wrapper it leads to; afterwards getVastData is null on failure. */
    public void parse() {
        // Clears the results of any earlier call, so parse can run again and a failure never
        // leaves an old ad behind.
        inline = null;
        wrappers.clear();
        if (TextUtils.isEmpty(vastTag)) {
            Logger.error(TAG, "empty VAST tag");
            return;
        }
        String xml = vastTag;
        try {
            // xml becomes null when a wrapper's fetch fails (fetch logs why).
            while (xml != null) {
                AlxVastInline ad = readDocument(xml);
                if (ad == null) {
                    Logger.error(TAG, "no Ad in VAST document");
                    return;
                }
                // readDocument builds only these two types, so anything that is not a VastWrapper
                // is the InLine that ends the chain.
                if (!(ad instanceof VastWrapper)) {
                    inline = ad;
                    return;
                }
                // Checked before adding, so at most MAX_WRAPPERS are kept: with five in the list,
                // a sixth Wrapper makes parse give up with inline null.
                if (wrappers.size() == MAX_WRAPPERS) {
                    Logger.error(TAG, "more than " + MAX_WRAPPERS + " wrappers");
                    return;
                }
                wrappers.add((VastWrapper) ad);
                xml = fetch(((VastWrapper) ad).vastAdTagUri);
            }
        } catch (XmlPullParserException | IOException e) {
            Logger.error(TAG, "bad VAST xml: " + e.getMessage());
        }
    }

    /** The parsed InLine ad, null when parsing failed. */
    public AlxVastInline getVastData() {
        return inline;
    }

    /**
     * Returns the same value as getVastData.
     */
    public AlxVastInline getInline() {
        return inline;
    }

    /** The Wrapper layers met on the way to the InLine ad, outermost first. */
    public List<VastWrapper> getWrappers() {
        // Returns the field itself, which the next parse clears; after a failure it still holds
        // the layers read before it.
        return wrappers;
    }

    /**
     * Returns the fetched document's body, or null after logging when the URI is empty or the
     * response is not OK.
     */
    private String fetch(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.error(TAG, "wrapper without VASTAdTagURI");
            return null;
        }
        HttpRequest request = new HttpRequest.Builder(url).setMethod(AlxHttpMethod.GET)
                .setUserAgent(UserAgentProvider.getUserAgent(context)).build();
        AlxHttpResponse response = new HttpTask(request, null).execute();
        if (!response.isOk()) {
            Logger.error(TAG, "wrapper fetch failed: " + response.responseCode + " " + url);
            return null;
        }
        return response.responseMsg;
    }

    /** The first Ad's InLine, or its Wrapper as a VastWrapper; null when there is neither. */
    private AlxVastInline readDocument(String xml) throws XmlPullParserException, IOException {
        parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag moves to the root start tag; require throws XmlPullParserException unless the
        // root is VAST, and parse catches it.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "VAST");
        // The VAST root is depth 1, so child(1) walks its direct children; elements other than Ad
        // are skipped whole.
        while (child(1)) {
            if (!"Ad".equals(parser.getName())) {
                skip();
                continue;
            }
            String id = parser.getAttributeValue(null, "id");
            while (child(2)) {
                String name = parser.getName();
                if ("InLine".equals(name) || "Wrapper".equals(name)) {
                    // The subclass lets parse tell a wrapper apart with instanceof and lets readAd
                    // store its VASTAdTagURI.
                    AlxVastInline ad = "Wrapper".equals(name) ? new VastWrapper() : new AlxVastInline();
                    ad.adId = id;
                    // The document is abandoned after this ad; nothing past its end tag is read.
                    readAd(ad);
                    return ad;
                }
                skip();
            }
            // Only the first Ad is examined: when it holds neither InLine nor Wrapper, later Ads
            // are not tried.
            return null;
        }
        // Reached when the VAST root has no Ad child.
        return null;
    }

    private void readAd(AlxVastInline ad) throws XmlPullParserException, IOException {
        // Error URLs are collected across the whole ad and attached only after every child is
        // read, so an Error placed after Creatives still reaches the Linears.
        List<String> errors = new ArrayList<>();
        // Depth of the InLine or Wrapper start tag; child(depth) turns false at its end tag.
        int depth = parser.getDepth();
        while (child(depth)) {
            switch (parser.getName()) {
                case "Description":
                    ad.description = text();
                    break;
                case "ShortDescription":
                    ad.shortDescription = text();
                    break;
                case "Impression":
                    addUrl(ad.impressionUrls, text());
                    break;
                case "Error":
                    addUrl(errors, text());
                    break;
                case "Creatives":
                    readCreatives(ad);
                    break;
                case "VASTAdTagURI":
                    String uri = text();
                    // The text is read in both cases so the parser moves past the element; an
                    // InLine's VASTAdTagURI is dropped.
                    if (ad instanceof VastWrapper) {
                        ((VastWrapper) ad).vastAdTagUri = uri;
                    }
                    break;
                default:
                    skip();
                    break;
            }
        }
        // VideoCacheLoader reads error trackers only from linear.videoClicks.errorTrackings, so the
        // ad's Error URLs go there, on every Linear of the ad.
        for (Creative creative : ad.creatives.creativeList) {
            // Example: two Error URLs and Creatives holding one Linear and one CompanionAds give
            // the Linear two ErrorTrackings; the linear null check passes over the companion
            // creative.
            for (int i = 0; creative.linear != null && i < errors.size(); i++) {
                ErrorTracking error = new ErrorTracking();
                error.url = errors.get(i);
                creative.linear.videoClicks.errorTrackings.add(error);
            }
        }
    }

    /** Reads Creatives; a Creative's type follows the child it holds, one with none known is dropped. */
    private void readCreatives(AlxVastInline ad) throws XmlPullParserException, IOException {
        // child(depth), child(depth + 1) and child(depth + 2) walk the children of Creatives, of
        // one Creative and of one CompanionAds or NonLinearAds.
        int depth = parser.getDepth();
        while (child(depth)) {
            if (!"Creative".equals(parser.getName())) {
                skip();
                continue;
            }
            Creative creative = new Creative();
            while (child(depth + 1)) {
                String name = parser.getName();
                if ("Linear".equals(name)) {
                    // When a Creative holds several known children, type follows the last one
                    // read, while linear and the lists keep what earlier ones set.
                    creative.type = AlxCreateAdType.LINEAR;
                    creative.linear = readLinear(ad);
                } else if ("CompanionAds".equals(name) || "NonLinearAds".equals(name)) {
                    creative.type = "CompanionAds".equals(name) ? AlxCreateAdType.COMPANION : AlxCreateAdType.NON_LINEAR;
                    while (child(depth + 2)) {
                        if ("Companion".equals(parser.getName())) {
                            Companion companion = new Companion();
                            // Passing the companion lets readResource also fill its click-through
                            // and click-tracking.
                            companion.staticResource = readResource(companion);
                            creative.companionAds.companionList.add(companion);
                        } else if ("NonLinear".equals(parser.getName())) {
                            NonLinear nonLinear = new NonLinear();
                            // With null, readResource skips click elements, for which NonLinear
                            // has no fields.
                            nonLinear.staticResource = readResource(null);
                            creative.nonLinearAds.nonLinearList.add(nonLinear);
                        } else {
                            skip();
                        }
                    }
                } else {
                    skip();
                }
            }
            if (creative.type != null) {
                ad.creatives.creativeList.add(creative);
            }
        }
    }

    /** Reads a Linear; its ClickThrough becomes the ad's clickUrl (the first one met wins). */
    private Linear readLinear(AlxVastInline ad) throws XmlPullParserException, IOException {
        Linear linear = new Linear();
        // child(depth) walks the groups; child(depth + 1) then walks one group's items.
        int depth = parser.getDepth();
        while (child(depth)) {
            String group = parser.getName();
            if ("Duration".equals(group)) {
                linear.duration = text();
                // text has already moved to Duration's end tag, so the loop goes on to the next
                // sibling.
                continue;
            }
            if (!"MediaFiles".equals(group) && !"VideoClicks".equals(group)
                    && !"TrackingEvents".equals(group) && !"Icons".equals(group)) {
                skip();
                continue;
            }
            // The children of these four groups have distinct names, so one switch serves them all.
            while (child(depth + 1)) {
                switch (parser.getName()) {
                    case "MediaFile":
                        MediaFile media = new MediaFile();
                        media.type = parser.getAttributeValue(null, "type");
                        // Attributes are read while the parser is still on the start tag; text,
                        // called last, moves it to the end tag.
                        media.width = toInt(parser.getAttributeValue(null, "width"));
                        media.height = toInt(parser.getAttributeValue(null, "height"));
                        media.url = text();
                        linear.mediaFiles.mediaFileList.add(media);
                        break;
                    case "ClickThrough":
                        String click = text();
                        // An empty ClickThrough does not block a later non-empty one.
                        if (TextUtils.isEmpty(ad.clickUrl) && !TextUtils.isEmpty(click)) {
                            ad.clickUrl = click;
                        }
                        break;
                    case "ClickTracking":
                        ClickTracking clickTracking = new ClickTracking();
                        clickTracking.url = text();
                        linear.videoClicks.clickTrackings.add(clickTracking);
                        break;
                    case "Tracking":
                        Tracking tracking = new Tracking();
                        tracking.event = parser.getAttributeValue(null, "event");
                        // null when the Tracking element has no offset attribute.
                        tracking.offset = parser.getAttributeValue(null, "offset");
                        tracking.url = text();
                        linear.trackingEvents.trackingList.add(tracking);
                        break;
                    case "Icon":
                        Icon icon = new Icon();
                        icon.staticResource = readResource(null);
                        linear.icons.iconList.add(icon);
                        break;
                    default:
                        skip();
                        break;
                }
            }
        }
        return linear;
    }

    /**
     * Reads an Icon, NonLinear or Companion and returns its StaticResource (null when it has
     * none); for a Companion also fills its click-through and first click-tracking.
     */
    private StaticResource readResource(Companion companion) throws XmlPullParserException, IOException {
        // Only the first StaticResource, CompanionClickThrough and CompanionClickTracking are
        // read; repeats are skipped.
        StaticResource resource = null;
        int depth = parser.getDepth();
        while (child(depth)) {
            String name = parser.getName();
            if ("StaticResource".equals(name) && resource == null) {
                resource = new StaticResource();
                resource.url = text();
            } else if (companion != null && "CompanionClickThrough".equals(name) && companion.clickThrough == null) {
                companion.clickThrough = new CompanionClickThrough();
                companion.clickThrough.url = text();
            } else if (companion != null && "CompanionClickTracking".equals(name) && companion.clickTracking == null) {
                companion.clickTracking = new CompanionClickTracking();
                companion.clickTracking.url = text();
            } else {
                skip();
            }
        }
        return resource;
    }

    /**
     * Moves to the next child start tag of the element at depth; false at that element's end.
     * A document that ends before it is refused.
     */
    private boolean child(int depth) throws XmlPullParserException, IOException {
        // Example: on an Ad at depth 2 holding only InLine, the first call returns true at InLine;
        // once InLine is consumed, the next end tag is the Ad's, at depth 2, so the call returns
        // false.
        while (true) {
            int event = parser.next();
            // Any start tag counts, so callers must consume each child (read, skip or descend)
            // before calling again, or a grandchild would be taken for a child.
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                // Without this, a truncated document would loop forever, as next keeps returning
                // END_DOCUMENT.
                throw new XmlPullParserException("unexpected end of document");
            }
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return false;
            }
        }
    }

    /** Reads the current element's text (plain or CDATA, trimmed) and moves to its end tag. */
    private String text() throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event;
        // Stops at the end tag at the start tag's own depth; text of nested elements is appended
        // too, and next reports CDATA as TEXT.
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        // Example: an element holding a space, CDATA with x inside, and a newline gives "x".
        return text.toString().trim();
    }

    /** Skips the current element with everything inside it. */
    private void skip() throws XmlPullParserException, IOException {
        // Reusing text walks to the matching end tag at any nesting depth; the gathered text is
        // discarded.
        text();
    }

    private static void addUrl(List<String> urls, String url) {
        // Empty Impression or Error elements add nothing.
        if (!TextUtils.isEmpty(url)) {
            urls.add(url);
        }
    }

    private static int toInt(String value) {
        try {
            // Example: " 640 " gives 640; null, "640px" or a value too large for an int gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
