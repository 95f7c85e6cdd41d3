/*
 * Tests an image interstitial from the ad server's reply through to the on-screen activity. load()
 * serves a reply on /bid from a local TestServer and waits for the shared listener, which appends
 * every callback to events. show() copies the loaded real data through a Parcel and builds
 * AlxInterstitialAdActivity with Robolectric. The activity reports show, click and close to the
 * same listener, which it finds by the space id the listener is registered under, so each test
 * compares the whole event list in order.
 */
package com.dravavo.view.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavo.R;
import com.dravavo.TestServer;
import com.dravavo.base.AdConfig;
import com.dravavo.core.InterstitialAdListener;
import com.dravavo.mode.interstitial.AlxInterstitialNewRealData;
import com.dravavo.mode.interstitial.InterstitialAdLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Loading an interstitial from the ad server and showing it in AlxInterstitialAdActivity. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private TestServer server;
    /**
     * Holds the PNG bytes of a blank 40×20 bitmap, served both as the icon and as the main image.
     */
    private byte[] png;
    /**
     * A thread-safe list, because load callbacks and background work may add events off the test
     * thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Replaced on every load, so the listener always counts down the latch of the latest load.
     */
    private CountDownLatch loadDone;

    private final InterstitialAdListener listener = new InterstitialAdListener() {
        public void onInterstitialAdLoaded() { events.add("loaded"); loadDone.countDown(); }
        // A failure also releases the latch, so load() returns and the test can check the code.
        public void onInterstitialAdLoadFail(int code, String msg) { events.add("fail " + code); loadDone.countDown(); }
        public void onInterstitialAdShow() { events.add("show"); }
        public void onInterstitialAdClose() { events.add("close"); }
        public void onInterstitialAdClicked() { events.add("click"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        AdConfig.serverUrl = server.url("/bid");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // /click answers with an empty body; the tests only check that it is requested.
        server.route("/img.png", 200, png).route("/icon.png", 200, png).route("/click", 200, "");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Serves the reply and loads it; returns the loader after its load callback. */
    private InterstitialAdLoader load(String reply) throws Exception {
        // server.route replaces the reply on /bid, which lets one test load several replies in
        // turn.
        server.route("/bid", 200, reply);
        loadDone = new CountDownLatch(1);
        InterstitialAdLoader loader = new InterstitialAdLoader(RuntimeEnvironment.getApplication(), "slot1");
        loader.setAdListener(listener);
        // Waits at most 10 s for either load callback.
        assertTrue(loadDone.await(10, TimeUnit.SECONDS));
        return loader;
    }

    private String ad(String assets) {
        // Every ad here has the same target URL, one impression tracker and one click tracker;
        // only the assets differ.
        return "{\"acid\":\"r1\",\"ads\":[{\"crid\":\"c1\",\"native_ad\":{"
                + "\"target_url\":\"https://shop.example/p\",\"imptrackers\":[\"" + server.url("/imp")
                + "\"],\"clicktrackers\":[\"" + server.url("/click") + "\"],\"assets\":[" + assets + "]}}]}";
    }

    private AlxInterstitialNewRealData loadFull() throws Exception {
        // Asset ids map to fields as follows: 1 is the title, 2 the icon, 3 the main image with
        // its size, and 4 the data value used as the description.
        return load(ad("{\"id\":1,\"title\":{\"title\":\"Shoes\"}},{\"id\":2,\"img\":{\"url\":\""
                + server.url("/icon.png") + "\"}},{\"id\":3,\"img\":{\"url\":\"" + server.url("/img.png")
                + "\",\"width\":1200,\"height\":627}},{\"id\":4,\"data\":{\"value\":\"Half price\"}}"))
                .getRealData();
    }

    private AlxInterstitialAdActivity show(AlxInterstitialNewRealData data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlxInterstitialAdActivity.class);
        if (data != null) {
            // The activity finds its listener by this id, so it must match the key registered on
            // the next line.
            data.mSpaceId = "space1";
            AlxInterstitialAdActivity.registerListener("space1", listener);
            // Through a real Parcel, as the extra travels on a device.
            Parcel parcel = Parcel.obtain();
            data.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The assertion below shows that imageData does not survive the parcel round trip,
            // unlike the other fields the activity uses.
            AlxInterstitialNewRealData copy = AlxInterstitialNewRealData.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            assertNull(copy.imageData);
            intent.putExtra("data", copy);
        }
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(AlxInterstitialAdActivity.class, intent).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s. Each round it runs pending main-looper tasks, so results posted
        // from background work are delivered.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void loadFillsRealDataFromReply() throws Exception {
        AlxInterstitialNewRealData data = loadFull();
        assertEquals(Arrays.asList("loaded"), events);
        assertEquals("Shoes", data.title);
        assertEquals("Half price", data.description);
        assertEquals(server.url("/icon.png"), data.iconUrl);
        assertEquals(server.url("/img.png"), data.imageUrl);
        assertEquals(1200, data.imageWidth);
        assertEquals(627, data.imageHeight);
        assertEquals("https://shop.example/p", data.targetUrl);
        assertEquals(Arrays.asList(server.url("/imp")), data.impressionTrackers);
        assertEquals(Arrays.asList(server.url("/click")), data.clickTrackers);
        // The downloaded image is kept as its bytes read as a UTF-8 string. Decoding png the same
        // way checks the whole download.
        assertEquals(new String(png, StandardCharsets.UTF_8), data.imageData);
    }

    @Test
    public void showDisplaysAdAndHandlesClickAndClose() throws Exception {
        AlxInterstitialAdActivity activity = show(loadFull());
        // Showing the ad adds exactly one show event after the load.
        assertEquals(Arrays.asList("loaded", "show"), events);
        assertEquals("Shoes", ((TextView) activity.findViewById(R.id.alx_title)).getText().toString());
        assertEquals("Half price", ((TextView) activity.findViewById(R.id.alx_desc)).getText().toString());
        ImageView pic = activity.findViewById(R.id.alx_ad_interstitial_pic);
        // The picture is set asynchronously, so the test polls for it instead of checking at once.
        await(() -> pic.getDrawable() != null);

        // The click is reported to the listener immediately, before the browser intent and the
        // tracker request are checked.
        activity.findViewById(R.id.alx_ad_layout).performClick();
        assertEquals(Arrays.asList("loaded", "show", "click"), events);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example/p"), opened.getData());
        // The click tracker request happens in the background, so the test waits for it.
        await(() -> server.requests.contains("GET /click"));

        activity.findViewById(R.id.interstitial_close).performClick();
        assertEquals(Arrays.asList("loaded", "show", "click", "close"), events);
        // Closing both reports close and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFillAndImageAdWithoutImageFail1102() throws Exception {
        // An empty ads array counts as no fill and fails with code 1102.
        load("{\"acid\":\"r1\",\"ads\":[]}");
        assertEquals(Arrays.asList("fail 1102"), events);
        events.clear();
        // An ad with only a title has no main image. It fails with the same 1102, and the loader
        // stays not loaded.
        InterstitialAdLoader loader = load(ad("{\"id\":1,\"title\":{\"title\":\"T\"}}"));
        assertEquals(Arrays.asList("fail 1102"), events);
        assertFalse(loader.isLoaded());
    }

    @Test
    public void activityWithoutDataOrImageUrlFinishesSilently() {
        // With no intent extra at all, the activity finishes during setup.
        assertTrue(show(null).isFinishing());
        AlxInterstitialNewRealData data = new AlxInterstitialNewRealData();
        data.title = "T";
        // Data without an imageUrl also makes the activity finish.
        assertTrue(show(data).isFinishing());
        // Neither case calls the listener, not even close, although the second case registered it.
        assertEquals(Arrays.asList(), events);
    }
}
