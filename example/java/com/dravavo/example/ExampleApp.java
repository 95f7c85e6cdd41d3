/*
 * Starts a Python ad server on a free local port and points AdConfig.serverUrl at it. It then runs
 * a native ad, an express ad and an interstitial ad against that server, one after another, and
 * logs each callback. A reader thread copies the server's output into the same console. Ad loads
 * answer through callbacks on SDK threads, so each step blocks on a CountDownLatch. Work posted to
 * the main looper, such as image loading, runs only when pump idles it. The finally block stops
 * the server whatever happens.
 */
package com.dravavo.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dravavo.R;
import com.dravavo.api.AlxNativeAD;
import com.dravavo.api.AlxNativeExpressAdListener;
import com.dravavo.api.IAlxNativeInfo;
import com.dravavo.base.AdConfig;
import com.dravavo.core.InterstitialAdListener;
import com.dravavo.core.NativeAdControl;
import com.dravavo.core.NativeAdListener;
import com.dravavo.mode.interstitial.AlxInterstitialNewRealData;
import com.dravavo.mode.interstitial.InterstitialAdLoader;
import com.dravavo.view.interstitial.AlxInterstitialAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The README example: an app's part with native, express and interstitial ads, served by the
 * stand-in ad server in stubs/adserver. Run with `mvn -B -q -Pexample test`; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed right away so the
        // Python server can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // redirectErrorStream merges stderr into stdout, so one reader thread sees both the
        // request log and any crash output.
        Process server = new ProcessBuilder("python3", "stubs/adserver/ad_server.py", "--port",
                String.valueOf(port), "--data", "stubs/adserver/ads").redirectErrorStream(true).start();
        // The stand-in's request log joins the example's own lines, in the order they happen.
        Thread serverLog = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                // readLine returns null once the server process closes its output, which ends this
                // thread after destroy below.
                for (String line; (line = in.readLine()) != null; ) {
                    log("[ad server] " + line);
                }
            } catch (IOException e) {
                log("[ad server] log lost: " + e);
            }
        });
        serverLog.start();
        try {
            // The script needs time to start listening; a load sent before that would fail with
            // the loader's 1101 network error.
            waitForPort(port);
            // AdRequest copies serverUrl when it is constructed, so this must be set before the
            // first load.
            AdConfig.serverUrl = "http://127.0.0.1:" + port + "/bid";
            Context app = RuntimeEnvironment.getApplication();
            nativeAds(app);
            expressAd(app);
            interstitial(app);
            pump(1000); // gives the tracker requests time to reach the stand-in
        } finally {
            server.toHandle().destroy(); // SIGTERM, leaving the log readable to its end
            // Both waits are bounded, so a server that ignores SIGTERM delays the run by a few
            // seconds instead of hanging it; the join lets the reader print the server's last
            // lines.
            server.waitFor(5, TimeUnit.SECONDS);
            serverLog.join(1000);
        }
    }

    private void nativeAds(Context app) throws Exception {
        // Style 0 asks for plain native ads, which the app lays out with its own views.
        List<IAlxNativeInfo> ads = load(app, "native-demo", new AlxNativeAD.DravaVoSlot(600, 314, 0));
        for (IAlxNativeInfo ad : ads) {
            log("title: " + ad.getTitle() + " - " + ad.getDescription());
        }
        // load has already asserted that the list is non-empty, so index 0 exists.
        IAlxNativeInfo ad = ads.get(0);
        ad.setAlxNativeAdListener(new Listener("native"));
        FrameLayout adView = new FrameLayout(app);
        Button button = new Button(app);
        adView.addView(button);
        ad.registerViewForInteraction(adView, button); // counts as shown
        // Simulates a user tap on the view that was registered as clickable.
        button.performClick();
    }

    private void expressAd(Context app) throws Exception {
        // Style 1 asks for an express ad, which the SDK draws in its own view.
        IAlxNativeInfo ad = load(app, "express-demo", new AlxNativeAD.DravaVoSlot(600, 314, 1)).get(0);
        View adView = ad.getExpressView();
        Listener listener = new Listener("express");
        // The listener is set before render so the render callbacks reach it.
        ad.setAlxNativeAdListener(listener);
        ad.render();
        // Nothing waits after render, so this passes only if onRenderSuccess ran during the render
        // call.
        assertTrue("express ad not rendered", listener.rendered);
        new FrameLayout(app).addView(adView); // the app's container; its images load on the main thread
    }

    private void interstitial(Context app) throws Exception {
        CountDownLatch loaded = new CountDownLatch(1);
        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded() {
                log("interstitial onInterstitialAdLoaded");
                loaded.countDown();
            }

            @Override
            public void onInterstitialAdLoadFail(int errorCode, String errorMsg) {
                // A load failure does not count the latch down, so it surfaces as the 10-second
                // timeout in the assertion below.
                log("interstitial onInterstitialAdLoadFail: " + errorCode + " " + errorMsg);
            }

            @Override
            public void onInterstitialAdShow() {
                log("interstitial onInterstitialAdShow");
            }

            @Override
            public void onInterstitialAdClose() {
                log("interstitial onInterstitialAdClose");
            }

            @Override
            public void onInterstitialAdClicked() {
                log("interstitial onInterstitialAdClicked");
            }
        };
        InterstitialAdLoader loader = new InterstitialAdLoader(app, "interstitial-demo");
        loader.setAdListener(listener);
        assertTrue("interstitial not loaded", loaded.await(10, TimeUnit.SECONDS));
        AlxInterstitialNewRealData data = loader.getRealData();
        // The activity looks up its listener by this space id, so it must match the key passed to
        // registerListener.
        data.mSpaceId = "interstitial-demo";
        AlxInterstitialAdActivity.registerListener(data.mSpaceId, listener);
        Intent intent = new Intent(app, AlxInterstitialAdActivity.class).putExtra("data", data);
        AlxInterstitialAdActivity activity =
                Robolectric.buildActivity(AlxInterstitialAdActivity.class, intent).setup().get();
        pump(1000); // the ad's image arrives on the main thread
        // Clicks the ad first and then the close button; closing must finish the activity for the
        // last assertion to pass.
        activity.findViewById(R.id.alx_ad_layout).performClick();
        activity.findViewById(R.id.interstitial_close).performClick();
        assertTrue("interstitial not closed", activity.isFinishing());
    }

    /** Loads the native ads of a slot id and returns them once the load callback has come. */
    private List<IAlxNativeInfo> load(Context app, String slotId, AlxNativeAD.DravaVoSlot slot) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The callback runs on an SDK thread; the AtomicReference hands the list over to the
        // waiting test thread.
        AtomicReference<List<IAlxNativeInfo>> result = new AtomicReference<>();
        new NativeAdControl().loadAd(app, slotId, slot, new NativeAdListener() {
            @Override
            public void onAdLoaded(List<IAlxNativeInfo> ads) {
                log(slotId + " onAdLoaded: " + (ads == null ? 0 : ads.size()) + " ads");
                result.set(ads);
                done.countDown();
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                log(slotId + " onError: " + errorCode + " " + errorInfo);
                // onError counts down without setting a result, so the next assertion reports "did
                // not load" instead of timing out.
                done.countDown();
            }
        });
        assertTrue(slotId + " got no answer", done.await(10, TimeUnit.SECONDS));
        assertTrue(slotId + " did not load", result.get() != null && !result.get().isEmpty());
        return result.get();
    }

    /** Prints the events of a native or express ad. */
    private static class Listener implements AlxNativeExpressAdListener {
        private final String name;
        /**
         * Written by the render callback and read by the test thread right after render returns.
         */
        boolean rendered;

        Listener(String name) {
            this.name = name;
        }

        @Override
        public void onAdClick() {
            log(name + " onAdClick");
        }

        @Override
        public void onAdShow() {
            log(name + " onAdShow");
        }

        @Override
        public void onAdClose() {
            log(name + " onAdClose");
        }

        @Override
        public void onRenderSuccess(View view) {
            rendered = true;
            log(name + " onRenderSuccess: " + view.getClass().getSimpleName());
        }

        @Override
        public void onRenderFail(int errorCode, String msg) {
            log(name + " onRenderFail: " + errorCode + " " + msg);
        }
    }

    private static void log(String line) {
        // Each println call writes its whole line at once, so server lines and example lines
        // interleave without breaking mid-line.
        System.out.println(line);
    }

    private static void waitForPort(int port) throws InterruptedException {
        // Up to 100 tries spaced 100 ms apart gives roughly a 10-second limit. A successful
        // connect means the server is listening, and the probe socket is closed immediately.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the ad server did not start on port " + port);
    }

    /** Runs the work posted to the main thread (image callbacks) for the given time. */
    private static void pump(long millis) throws InterruptedException {
        // Each round drains the main looper and then sleeps 50 ms so background threads can post
        // more work; 1000 ms gives about 20 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
