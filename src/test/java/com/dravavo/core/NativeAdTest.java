/*
 * Runs NativeAdControl against a TestServer that serves bid replies, PNG images and tracker paths.
 * The tests check the loaded items and what was fetched during the load. They also check an item
 * shown in the app's own view and one shown as an express view. Each test builds a reply from
 * ad(), loads it through load(), and then checks the requests the server saw and the events Rec
 * recorded. setUp and tearDown make a new server for each test, so routes and request logs never
 * carry over.
 */
package com.dravavo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavo.R;
import com.dravavo.TestServer;
import com.dravavo.api.AlxNativeAD;
import com.dravavo.api.AlxNativeExpressAdListener;
import com.dravavo.api.IAlxNativeInfo;
import com.dravavo.base.AdConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Native ads through NativeAdControl against a local ad server: loading, the app's own layout,
 * the express view, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * A target treated as a web page, for which the item must offer "Open".
     */
    private static final String WEB = "http://x.test/page";
    /**
     * A target ending in .apk, for which the item must offer "Download".
     */
    private static final String APK = "http://x.test/app.apk";
    private Application ctx;
    private TestServer server;
    /**
     * The server's requests copied when onAdLoaded fires. This separates what was fetched during
     * the load from what came later.
     */
    private List<String> loadRequests;
    /**
     * Set by onError. load returns null in that case.
     */
    private int errorCode;

    /** Records every callback of an ad or of an express view, in order. */
    static class Rec implements AlxNativeExpressAdListener {
        /**
         * Copy-on-write, because callbacks may add entries on other threads while the test reads
         * the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onRenderSuccess(View view) { events.add("success"); }
        public void onRenderFail(int code, String msg) { events.add("fail" + code); }
        public void onAdShow() { events.add("show"); }
        public void onAdClick() { events.add("click"); }
        public void onAdClose() { events.add("close"); }
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Only ad 1's image and icon are served. The image is 4 pixels wide and the icon 2, so the
        // express test can tell which bitmap landed in which view.
        server = new TestServer().route("/img1.png", 200, png(4)).route("/icon1.png", 200, png(2));
    }

    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A width x 2 ARGB bitmap encoded as PNG. Its width later marks which image a view shows.
        Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** One ad of the reply: tracker paths /imp{n} and /clk{n}, image asset only when asked. */
    private String ad(int n, String target, boolean image) {
        // Written with single quotes, then turned into double quotes. For n=1 this gives crid c1,
        // trackers /imp1 and /clk1, title T1, icon /icon1.png and description D1. With image true
        // it also adds /img1.png declared as 1200x627.
        return ("{'crid':'c" + n + "','native_ad':{'target_url':'" + target + "','imptrackers':['"
                + server.url("/imp" + n) + "'],'clicktrackers':['" + server.url("/clk" + n)
                + "'],'assets':[{'id':1,'required':1,'title':{'title':'T" + n + "'}},"
                + "{'id':2,'img':{'url':'" + server.url("/icon" + n + ".png") + "'}},"
                + (image ? "{'id':3,'img':{'url':'" + server.url("/img" + n + ".png")
                + "','width':1200,'height':627}}," : "")
                + "{'id':4,'data':{'value':'D" + n + "'}}]}}").replace('\'', '"');
    }

    /** Loads through NativeAdControl; the list, or null with errorCode set. */
    private List<IAlxNativeInfo> load(int style, String... ads) throws Exception {
        // Every ad string goes into one reply with acid a1. With no ads the list is empty.
        server.route("/bid", 200, "{\"acid\":\"a1\",\"ads\":[" + String.join(",", ads) + "]}");
        AdConfig.serverUrl = server.url("/bid");
        final CountDownLatch done = new CountDownLatch(1);
        final List<List<IAlxNativeInfo>> result = new ArrayList<>();
        // Style 0 is used here for the app's own layout and 1 for express views. The slot size
        // matches the 1200x627 the ads declare.
        new NativeAdControl().loadAd(ctx, "pos1", new AlxNativeAD.DravaVoSlot(1200, 627, style),
                new NativeAdListener() {
                    public void onAdLoaded(List<IAlxNativeInfo> list) {
                        // Copied at this moment, so tracker and image requests that come later
                        // don't change what the load is judged by.
                        loadRequests = new ArrayList<>(server.requests);
                        result.add(list);
                        done.countDown();
                    }

                    public void onError(int code, String msg) {
                        errorCode = code;
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.isEmpty() ? null : result.get(0);
    }

    /** Waits for a request to reach the server, then returns how often it came. */
    private int hits(String request) throws Exception {
        // Polls for up to ten seconds until the request first arrives, then waits 200 ms more so
        // that late duplicates are counted too.
        long end = System.currentTimeMillis() + 10000;
        while (!server.requests.contains(request) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return Collections.frequency(server.requests, request);
    }

    @Test
    public void loadsEveryAdOfTheReplyOrReportsNoFill() throws Exception {
        List<IAlxNativeInfo> ads = load(0, ad(1, WEB, true), ad(2, APK, true));
        assertEquals(2, ads.size());
        for (int n = 1; n <= 2; n++) {
            IAlxNativeInfo a = ads.get(n - 1);
            assertEquals("T" + n, a.getTitle());
            assertEquals("D" + n, a.getDescription());
            assertEquals(server.url("/icon" + n + ".png"), a.getIconUrl());
            assertEquals(server.url("/img" + n + ".png"), a.getImageUrl());
        }
        // Several ads: nothing is pre-downloaded during the load.
        assertEquals(Collections.singletonList("POST /bid"), loadRequests);

        // A reply with no ads must end in onError with 1102 and no list.
        assertNull(load(0));
        assertEquals(1102, errorCode);
    }

    @Test
    public void singleAdIsPreCachedBeforeItLoads() throws Exception {
        // With just one ad, the load must fetch both its image and its icon before onAdLoaded
        // fires.
        load(0, ad(1, WEB, true));
        assertTrue(loadRequests.contains("GET /img1.png"));
        assertTrue(loadRequests.contains("GET /icon1.png"));
    }

    @Test
    public void ownLayoutAdReportsOnceOpensTargetAndCloses() throws Exception {
        List<IAlxNativeInfo> ads = load(0, ad(1, WEB, true), ad(2, APK, true));
        IAlxNativeInfo info = ads.get(0);
        assertEquals("Open", info.getInteractionText());
        assertEquals("Download", ads.get(1).getInteractionText());
        assertNotNull(info.getAdLogo());

        Rec rec = new Rec();
        info.setAlxNativeAdListener(rec);
        FrameLayout parent = new FrameLayout(ctx);
        View view = new View(ctx);
        parent.addView(view);
        // Registering the same view twice must still give one impression, so the server sees /imp1
        // only once.
        info.registerViewForInteraction(parent, view);
        info.registerViewForInteraction(parent, view);
        // Two quick clicks: only the first reaches the click tracker, the listener and the
        // activity start.
        view.performClick();
        view.performClick(); // within 1.5 s: dropped
        assertEquals(1, hits("GET /imp1"));
        assertEquals(1, hits("GET /clk1"));
        assertEquals(1, Collections.frequency(rec.events, "click"));
        // The click opens the target with ACTION_VIEW. A second started activity would mean the
        // dropped click still went through.
        Intent opened = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(WEB, opened.getDataString());
        assertNull(shadowOf(ctx).getNextStartedActivity());

        View close = new View(ctx);
        // The close view set here forwards its click to the listener as close.
        info.setCloseView(close);
        close.performClick();
        assertTrue(rec.events.contains("close"));
    }

    @Test
    public void expressAdRendersAndForwardsClickAndClose() throws Exception {
        // Two ads, so nothing is pre-cached, and the express view has to fetch its images after
        // render.
        IAlxNativeInfo info = load(1, ad(1, WEB, true), ad(2, WEB, true)).get(0);
        Rec rec = new Rec();
        info.setAlxNativeAdListener(rec);
        View view = info.getExpressView();
        info.render();
        assertEquals("T1", ((TextView) view.findViewById(R.id.alx_express_title)).getText().toString());
        assertEquals("D1", ((TextView) view.findViewById(R.id.alx_express_desc)).getText().toString());
        ImageView image = view.findViewById(R.id.alx_express_image);
        ImageView icon = view.findViewById(R.id.alx_express_icon);
        // Idles the main looper, where the drawables get set, until both are present or ten
        // seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while ((image.getDrawable() == null || icon.getDrawable() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The widths 4 and 2 show that the image view got img1.png and the icon view got
        // icon1.png.
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(2, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        view.findViewById(R.id.alx_express_source).performClick();
        view.findViewById(R.id.alx_express_close).performClick();
        // The exact order is render success, then show, then the source view's click, then close.
        assertEquals(Arrays.asList("success", "show", "click", "close"), rec.events);
    }

    @Test
    public void expressRenderFailsWith1012() throws Exception {
        // Two ways to fail: rendering before the express view exists, and rendering an ad that has
        // no image asset.
        List<IAlxNativeInfo> ads = load(1, ad(1, WEB, true), ad(2, WEB, false));
        Rec rec = new Rec();
        ads.get(0).setAlxNativeAdListener(rec);
        ads.get(0).render(); // before getExpressView
        ads.get(1).setAlxNativeAdListener(rec);
        ads.get(1).getExpressView();
        ads.get(1).render(); // no image URL
        // Each failure is reported once with 1012, with no success or show.
        assertEquals(Collections.nCopies(2, "fail1012"), rec.events);
    }
}
