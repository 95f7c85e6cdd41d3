/*
 * Checks that a video interstitial whose only asset is a VAST tag loads through
 * InterstitialAdLoader, caches its media and keeps its trackers. Each test points
 * AdConfig.serverUrl at a local TestServer, which also serves the clip, the companion image and
 * the icon. load() routes /bid to a reply that wraps the given VAST XML and waits for the
 * listener, which records the outcome in result. The tests then read the loader's real data, the
 * CachePaths directories and the server's request log.
 */
package com.dravavo.mode.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravavo.TestServer;
import com.dravavo.base.AdConfig;
import com.dravavo.core.CachePaths;
import com.dravavo.core.InterstitialAdListener;
import com.dravavo.mode.interstitial.InterstitialAdLoader;
import com.dravavo.util.HashUtil;
import com.dravavo.view.video.AlxVideoRealData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Video interstitials: the VAST tag of the reply is parsed, its media cached and its trackers kept. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * Robolectric's application context; CachePaths resolves its cache directories against it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    /**
     * Holds the outcome of the latest load, either "loaded" or "fail " plus the code. Each load
     * overwrites it, so a test reads it right after each call.
     */
    private String result;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Sends every bid request in these tests to the local server.
        AdConfig.serverUrl = server.url("/bid");
        // The media routes answer with short text bodies. The tests check that files appear and
        // that requests are made, not what the files contain.
        server.route("/clip.mp4", 200, "video bytes").route("/end.png", 200, "end").route("/icon.png", 200, "icon");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Gives an absolute URL on the test server. Media and tracker URLs are all built with it, so
     * the assertions can compare exact strings.
     */
    private String u(String path) {
        return server.url(path);
    }

    /**
     * A VAST 3 InLine ad (without an id for null) with one media file of the given type, all
     * trackers, an icon and a companion.
     */
    private String inline(String adId, String mediaType) {
        // The XML is built on one line with no whitespace between tags. The failure test edits it
        // by cutting at substrings such as "<Icons>" and the clip URL, so changing these literals
        // can break that test.
        return "<VAST version=\"3.0\"><Ad" + (adId == null ? "" : " id=\"" + adId + "\"") + "><InLine><Impression>" + u("/imp")
                + "</Impression><Error>" + u("/err") + "</Error><Creatives><Creative><Linear>"
                + "<Duration>00:00:10</Duration><TrackingEvents>" + track("start") + track("firstQuartile")
                + track("midpoint") + track("thirdQuartile") + track("complete")
                + "<Tracking event=\"progress\" offset=\"00:00:05\">" + u("/p5") + "</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>https://shop.example/v</ClickThrough><ClickTracking>" + u("/vclick")
                + "</ClickTracking></VideoClicks><MediaFiles><MediaFile type=\"" + mediaType
                + "\" width=\"640\" height=\"360\">" + u("/clip.mp4") + "</MediaFile></MediaFiles>"
                + "<Icons><Icon><StaticResource>" + u("/icon.png") + "</StaticResource></Icon></Icons></Linear>"
                + "</Creative><Creative><CompanionAds><Companion><StaticResource>" + u("/end.png")
                + "</StaticResource></Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    private String track(String event) {
        // For example, track("start") gives a start Tracking element holding the server's /start
        // URL, so each tracker's path matches its event name.
        return "<Tracking event=\"" + event + "\">" + u("/" + event) + "</Tracking>";
    }

    /** Serves an interstitial whose only asset is the VAST tag and loads it; returns the loader. */
    private InterstitialAdLoader load(String vast) throws Exception {
        // JSONObject.quote escapes the XML so it fits inside a JSON string. Asset 5 is the only
        // asset, so everything the ad shows comes from the VAST tag.
        server.route("/bid", 200, "{\"acid\":\"r1\",\"ads\":[{\"crid\":\"c1\",\"native_ad\":{\"assets\":"
                + "[{\"id\":5,\"video\":{\"vasttag\":" + JSONObject.quote(vast) + "}}]}}]}");
        // Either callback releases the latch, so a failed load ends the wait just as a successful
        // one does.
        final CountDownLatch done = new CountDownLatch(1);
        // No explicit load call follows; the test relies on the loader reporting to the listener
        // that is set next.
        InterstitialAdLoader loader = new InterstitialAdLoader(context, "slot1");
        loader.setAdListener(new InterstitialAdListener() {
            public void onInterstitialAdLoaded() { result = "loaded"; done.countDown(); }
            public void onInterstitialAdLoadFail(int code, String msg) { result = "fail " + code; done.countDown(); }
            public void onInterstitialAdShow() { }
            public void onInterstitialAdClose() { }
            public void onInterstitialAdClicked() { }
        });
        // Fails the test if neither callback arrives within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return loader;
    }

    @Test
    public void videoAdLoadsCachesMediaAndKeepsTrackers() throws Exception {
        InterstitialAdLoader loader = load(inline("vid1", "video/mp4"));
        assertEquals("loaded", result);
        assertEquals(2, loader.getRealData().fillType);
        AlxVideoRealData video = loader.getRealData().videoData;
        assertEquals(u("/clip.mp4"), video.videoUrl);
        // The clip is cached in the video directory under the Ad id, here "vid1", with no
        // extension. The path is built by plain concatenation, so getVideoDir is expected to end
        // in a separator.
        assertTrue(new File(CachePaths.getVideoDir(context) + "vid1").isFile());
        String images = CachePaths.getImageDir(context);
        // The icon and the companion image (imagePath) are both downloaded as files into the image
        // directory.
        assertTrue(video.iconPath.startsWith(images) && new File(video.iconPath).isFile());
        assertTrue(video.imagePath.startsWith(images) && new File(video.imagePath).isFile());
        assertEquals(Arrays.asList(u("/imp")), video.impressionUrls);
        assertEquals(Arrays.asList(u("/vclick")), video.clickTrackingUrls);
        assertEquals(Arrays.asList(u("/err")), video.errorUrls);
        assertEquals(Arrays.asList(u("/start")), video.startUrls);
        assertEquals(Arrays.asList(u("/firstQuartile")), video.firstQuartileUrls);
        assertEquals(Arrays.asList(u("/midpoint")), video.midpointUrls);
        assertEquals(Arrays.asList(u("/thirdQuartile")), video.thirdQuartileUrls);
        assertEquals(Arrays.asList(u("/complete")), video.completeUrls);
        // The progress tracker with offset 00:00:05 becomes a single entry with offset 5, the
        // offset in seconds. It is kept separate from the quartile lists.
        assertEquals(1, video.progressList.size());
        assertEquals(5, video.progressList.get(0).offset);
        assertEquals(Arrays.asList(u("/p5")), video.progressList.get(0).urls);
    }

    @Test
    public void wrapperTrackersAreMergedWithInline() throws Exception {
        // This inline ad has no id. The chain runs from the outer wrapper to /wrap2.xml and then
        // to /inline.xml.
        server.route("/inline.xml", 200, inline(null, "video/mp4"));
        // The inner wrapper's only creative is not linear: it adds its impression and no trackers.
        server.route("/wrap2.xml", 200, "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>" + u("/inline.xml")
                + "</VASTAdTagURI><Impression>" + u("/wimp2") + "</Impression><Creatives><Creative><CompanionAds>"
                + "<Companion><StaticResource>" + u("/end.png") + "</StaticResource></Companion></CompanionAds>"
                + "</Creative></Creatives></Wrapper></Ad></VAST>");
        // The outer wrapper carries the id w1 and adds its own start and click trackers.
        AlxVideoRealData video = load("<VAST version=\"3.0\"><Ad id=\"w1\"><Wrapper><VASTAdTagURI>"
                + u("/wrap2.xml") + "</VASTAdTagURI><Impression>" + u("/wimp") + "</Impression><Creatives>"
                + "<Creative><Linear><TrackingEvents><Tracking event=\"start\">" + u("/wstart") + "</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickTracking>" + u("/wclick") + "</ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>").getRealData().videoData;
        assertEquals("loaded", result);
        // Shows that the second wrapper's VASTAdTagURI was followed to the inline document.
        assertTrue(server.requests.contains("GET /inline.xml"));
        assertEquals(u("/clip.mp4"), video.videoUrl);
        // An ad without an id is still downloaded, under a file name of its own.
        assertTrue(server.requests.contains("GET /clip.mp4"));
        // The file is looked up under HashUtil.hash of a null id, even though the outer wrapper
        // has the id w1.
        assertTrue(new File(CachePaths.getVideoDir(context) + HashUtil.hash((String) null)).isFile());
        // Traced merge order: the inline ad's /imp comes first, then the outer wrapper's /wimp,
        // then the inner wrapper's /wimp2.
        assertEquals(Arrays.asList(u("/imp"), u("/wimp"), u("/wimp2")), video.impressionUrls);
        // The inner wrapper adds nothing to these two lists, because it has no Linear creative.
        assertEquals(Arrays.asList(u("/vclick"), u("/wclick")), video.clickTrackingUrls);
        assertEquals(Arrays.asList(u("/start"), u("/wstart")), video.startUrls);
    }

    @Test
    public void cachedVideoIsNotDownloadedAgain() throws Exception {
        // A single byte is enough: the test expects any existing file under the ad's id to count
        // as cached.
        try (FileOutputStream out = new FileOutputStream(CachePaths.getVideoDir(context) + "vid3")) {
            out.write(1);
        }
        load(inline("vid3", "video/mp4"));
        assertEquals("loaded", result);
        // No request for the clip proves the cached file was used instead of a new download.
        assertFalse(server.requests.contains("GET /clip.mp4"));
    }

    @Test
    public void unsupportedMediaFails1009EmptyUrl1010AndTruncatedXml1106() throws Exception {
        // A media type other than video/mp4 leaves no playable media file, and the load fails with
        // 1009.
        load(inline("vid4", "application/x-mpegURL"));
        assertEquals("fail 1009", result);
        // The regex removes the whole MediaFile element, leaving MediaFiles empty. This gives the
        // same 1009 as an unsupported type.
        load(inline("vid7", "video/mp4").replaceAll("<MediaFile .*</MediaFile>", ""));
        assertEquals("fail 1009", result);
        // The MediaFile stays, with type video/mp4, but its URL text is empty, which gives the
        // separate code 1010.
        load(inline("vid5", "video/mp4").replace(u("/clip.mp4"), ""));
        assertEquals("fail 1010", result);
        String full = inline("vid6", "video/mp4");
        // Cut just before "<Icons>", the XML leaves Linear, Creative and the outer elements
        // unclosed, so it cannot be parsed and the load fails with 1106.
        load(full.substring(0, full.indexOf("<Icons>")));
        assertEquals("fail 1106", result);
        // The request log covers the whole test, so this checks that none of the four failing ads
        // downloaded the clip.
        assertFalse(server.requests.contains("GET /clip.mp4"));
    }
}
