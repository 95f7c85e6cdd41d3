/*
 * Checks the request JSON that AdRequestParams builds for each slot kind, and the native loader's
 * path against a TestServer. That path runs from the POST to the listener: one success with two
 * ads, then the error codes. These cover an unreadable reply, an empty ad list, a failing status
 * and an unreachable server. AdConfig is static shared state, so each test sets only what it needs
 * and restore resets it afterwards.
 */
package com.dravavo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravavo.TestServer;
import com.dravavo.api.IAlxNativeInfo;
import com.dravavo.core.NativeAdListener;
import com.dravavo.mode.nativead.NativeAdLoader;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {

    @After
    public void restore() {
        // Resets every AdConfig field these tests write, so one test's values don't carry into the
        // next.
        AdConfig.userId = "";
        AdConfig.appBundleId = "";
        AdConfig.instl = 0;
        AdConfig.gdpr = 0;
        AdConfig.serverUrl = "";
    }

    @Test
    public void requestJsonHoldsEverySection() throws Exception {
        AdConfig.userId = "u1";
        AdConfig.appBundleId = "com.app";
        AdConfig.gdpr = 1;
        // The request id is userId, a pipe, then the build time in milliseconds. Clock reads
        // before and after getParams bound that time.
        long before = System.currentTimeMillis();
        JSONObject req = new JSONObject(AdRequestParams.getParams(AdRequestParams.getNativeParams("s1", 300, 200)));
        String[] id = req.getString("id").split("\\|");
        assertEquals("u1", id[0]);
        long time = Long.parseLong(id[1]);
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // store_url comes from the bundle id: com.app gives the Play Store details link ending in
        // id=com.app.
        assertEquals("com.app", req.getJSONObject("app").getString("app_bundle_id"));
        assertEquals("https://play.google.com/store/apps/details?id=com.app",
                req.getJSONObject("app").getString("store_url"));
        assertEquals("s1", req.getJSONObject("adslot").getString("adslot_id"));
        assertEquals("u1", req.getJSONObject("user").getString("user_id"));
        JSONArray ids = req.getJSONObject("device").getJSONArray("device_id");
        // The device section must list at least four ids whose types run 1 to 4 in order.
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, ids.getJSONObject(i).getInt("type"));
        }
        assertEquals(1, req.getJSONObject("regs").getInt("gdpr"));
    }

    @Test
    public void slotBuildersFollowTheirRules() throws Exception {
        // instl is set to 1 to show which builders copy it. The interstitial slot must still
        // report 0, and the video slot reports 1.
        AdConfig.instl = 1;
        JSONArray nat = AdRequestParams.getNativeParams("n", 300, 200).getJSONObject("native").getJSONArray("assets");
        // Native asks for four required assets with ids 1 to 4. Asset 3 is the image and carries
        // the slot's 300x200.
        assertEquals(4, nat.length());
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, nat.getJSONObject(i).getInt("id"));
            assertEquals(1, nat.getJSONObject(i).getInt("required"));
        }
        assertSize(nat.getJSONObject(2).getJSONObject("img"), "width", "height", 300, 200);

        JSONObject inter = AdRequestParams.getInterstitialNewParams("i", 640, 480);
        assertEquals(0, inter.getInt("instl"));
        JSONArray ia = inter.getJSONObject("native").getJSONArray("assets");
        // The interstitial adds a fifth, optional video asset sized like the image. It uses w and
        // h keys where img uses width and height.
        assertEquals(5, ia.length());
        assertSize(ia.getJSONObject(2).getJSONObject("img"), "width", "height", 640, 480);
        assertEquals(5, ia.getJSONObject(4).getInt("id"));
        assertEquals(0, ia.getJSONObject(4).getInt("required"));
        assertSize(ia.getJSONObject(4).getJSONObject("video"), "w", "h", 640, 480);

        JSONObject video = AdRequestParams.getVideoParams("v", 320, 240, true, true);
        assertEquals(1, video.getInt("instl"));
        JSONObject v = video.getJSONObject("video");
        assertSize(v, "w", "h", 320, 240);
        assertTrue(v.getJSONObject("ext").getBoolean("rewarded"));
        // The companion size is set by the two flags, not the 320x240 video size: both true gives
        // 320x480, both false gives 480x320.
        assertSize(v.getJSONArray("companionad").getJSONObject(0), "w", "h", 320, 480);
        JSONObject flat = AdRequestParams.getVideoParams("v", 320, 240, false, false).getJSONObject("video");
        assertSize(flat.getJSONArray("companionad").getJSONObject(0), "w", "h", 480, 320);

        // The banner keeps its slot id at the top level and the size and position 7 inside banner.
        // It lists three mimes, ending in image/png.
        JSONObject banner = AdRequestParams.getBannerParams("b", 320, 50, 7);
        assertEquals("b", banner.getString("adslot_id"));
        JSONObject b = banner.getJSONObject("banner");
        assertSize(b, "width", "height", 320, 50);
        assertEquals(7, b.getInt("position"));
        assertEquals(3, b.getJSONArray("mimes").length());
        assertEquals("image/png", b.getJSONArray("mimes").getString(2));
    }

    @Test
    public void nativeLoaderPostsSlotAndParsesEveryItem() throws Exception {
        try (TestServer server = new TestServer()) {
            // Two ads in one reply. Each must become its own item, stamped with the reply's acid
            // r1 and its own crid.
            server.route("/bid", 200, "{\"acid\":\"r1\",\"ads\":[" + ad("c1") + "," + ad("c2") + "]}");
            AdConfig.serverUrl = server.url("/bid");
            Result r = new Result();
            // The load runs off the test thread, and the latch waits up to ten seconds for either
            // callback.
            NativeAdLoader loader = new NativeAdLoader(RuntimeEnvironment.getApplication(), "slot-9", 300, 200);
            loader.setAdListener(r);
            assertTrue(r.done.await(10, TimeUnit.SECONDS));
            assertEquals(0, r.code);
            // The body the server kept for /bid shows the slot id given to the loader in the
            // adslot section.
            assertEquals("slot-9", new JSONObject(server.posted.get("/bid")).getJSONObject("adslot").getString("adslot_id"));
            assertEquals(2, loader.getRealDataList().size());
            assertEquals("c2", loader.getRealDataList().get(1).crid);
            assertEquals("r1", loader.getRealDataList().get(1).acid);
        }
    }

    @Test
    public void failuresEndInOnError() throws Exception {
        String text;
        try (TestServer server = new TestServer()) {
            // Three routes map to three codes: a body that isn't JSON gives 1103, an empty ads
            // list gives 1102, and a 500 status gives 1101.
            server.route("/text", 200, "not json").route("/empty", 200, "{\"acid\":\"r\",\"ads\":[]}")
                    .route("/down", 500, "down");
            text = server.url("/text");
            assertEquals(1103, loadError(text));
            assertEquals(1102, loadError(server.url("/empty")));
            assertEquals(1101, loadError(server.url("/down")));
        }
        // Once the server is closed, the same URL refuses connections, and that must also end in
        // 1101.
        assertEquals(1101, loadError(text));
    }

    /**
     * Points AdConfig at url, runs one native load, and returns the listener's code, 0 on success.
     */
    private static int loadError(String url) throws Exception {
        AdConfig.serverUrl = url;
        Result r = new Result();
        new NativeAdLoader(RuntimeEnvironment.getApplication(), "s", 300, 200).setAdListener(r);
        assertTrue(r.done.await(10, TimeUnit.SECONDS));
        return r.code;
    }

    /**
     * A minimal native ad under the given crid, with a title asset (id 1) and an image asset (id
     * 3).
     */
    private static String ad(String crid) {
        return "{\"crid\":\"" + crid + "\",\"native_ad\":{\"target_url\":\"http://t\",\"assets\":["
                + "{\"id\":1,\"title\":{\"title\":\"T\"}},{\"id\":3,\"img\":{\"url\":\"http://i\",\"width\":9,\"height\":9}}]}}";
    }

    private static void assertSize(JSONObject o, String w, String h, int width, int height) throws Exception {
        assertEquals(width, o.getInt(w));
        assertEquals(height, o.getInt(h));
    }

    /** Records the loader's answer: code 0 for onAdLoaded. */
    private static class Result implements NativeAdListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Starts at -1, so a missing callback shows as neither success nor a known error code. It
         * is volatile so the value written in a callback is seen by the test thread.
         */
        volatile int code = -1;

        @Override
        public void onAdLoaded(List<IAlxNativeInfo> list) {
            code = 0;
            done.countDown();
        }

        @Override
        public void onError(int errorCode, String errorInfo) {
            code = errorCode;
            done.countDown();
        }
    }
}
