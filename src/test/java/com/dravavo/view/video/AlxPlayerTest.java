/*
 * Runs AlxPlayer on a 64-byte file that Robolectric's ShadowMediaPlayer treats as a 4 s video, and
 * checks the events it reports and AlxSurfaceView's measuring. player() builds the player, records
 * every VideoEventListener and ProgressListener call in events, captures the MediaPlayer it
 * creates in mp, and fires the surface callbacks by hand. Progress events arrive on another
 * thread, so await() polls the list, and tick() advances the main looper's clock by one second, a
 * quarter of the video, after each awaited event. The url and releaseOn fields change what the
 * next player() builds.
 */
package com.dravavo.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Playing a file in AlxPlayer and the events it reports; AlxSurfaceView's sizing. */
@RunWith(RobolectricTestRunner.class)
public class AlxPlayerTest {
    /**
     * Written from the progress thread and read from the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private MediaPlayer mp;
    private File file;
    /** The player's url; the 4 s file when null. */
    private String url;
    /** The progress event on which the listener itself releases the player, and the thread that sent it. */
    private String releaseOn;
    /**
     * Volatile because it is set on the progress thread and joined from the test thread.
     */
    private volatile Thread progressThread;

    /** A 4 s "video" in AlxPlayer, its surface created as the system does; prepared when asked. */
    private AlxPlayer player(boolean prepare) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        file = new File(ctx.getCacheDir(), "v.mp4");
        FileOutputStream out = new FileOutputStream(file);
        // The content does not matter: the shadow player plays whatever media info is registered
        // for this path.
        out.write(new byte[64]);
        out.close();
        // MediaInfo(4000, 0) gives a 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Captures the MediaPlayer that AlxPlayer creates, so the tests can check its playing
        // state and volume.
        ShadowMediaPlayer.setCreateListener((p, s) -> mp = p);
        AlxPlayer player = new AlxPlayer(ctx);
        player.initView();
        player.setUrl(url == null ? file.getPath() : url);
        player.setOnVideoEventListener(new VideoEventListener() {
            public void onVideoStart() { events.add("start"); }
            public void onVideoPlay() { events.add("play"); }
            public void onFirstQuartile() { events.add("q1"); }
            public void onMidpoint() { events.add("q2"); }
            public void onThirdQuartile() { events.add("q3"); }
            public void onComplete() { events.add("complete"); }
            public void onVideoClose() { events.add("close"); }
            public void onVideoError() { events.add("error"); }
            public void onProgress(int percent, int remain, int total) {
                events.add("%" + percent);
                // When the percent matches releaseOn, the listener releases the player inside the
                // callback. Any uncaught exception on that thread is then recorded as a crash
                // event.
                if (("%" + percent).equals(releaseOn)) {
                    progressThread = Thread.currentThread();
                    progressThread.setUncaughtExceptionHandler((t, e) -> events.add("crash " + e));
                    player.release();
                }
            }
        });
        player.setProgressListener(new ProgressListener() {
            public void onProgress(int second) { events.add("s" + second); }
            public void showLoading() { }
            public void hideLoading() { }
        });
        // The surface view is the player's first child. Calling surfaceCreated by hand stands in
        // for the system creating the surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((AlxSurfaceView) player.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        if (prepare) {
            // Running the main looper lets preparation finish, so playback starts. With false, the
            // player stays unprepared.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return player;
    }

    private void await(String event) throws InterruptedException {
        // Fails after 5 s and prints the events seen so far.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private void tick(String event) throws InterruptedException {
        await(event);
        // One second is 25% of the 4 s video, so each tick moves playback on to the next quarter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playsToTheEndReportingEachMarkOnceInOrder() throws Exception {
        AlxPlayer player = player(true);
        tick("%0");
        tick("%25");
        tick("%50");
        tick("%100");
        await("complete");
        // Traced order: before any tick the list holds start, play, s1, %0, q1 and s2. Then every
        // percent from 1 to 100 appears once, with q2 and s3 after %25 and q3 and s4 after %50,
        // and complete comes last.
        List<String> expected = new ArrayList<>(Arrays.asList("start", "play", "s1", "%0", "q1", "s2"));
        for (int i = 1; i <= 100; i++) {
            expected.add("%" + i);
            if (i == 25) expected.addAll(Arrays.asList("q2", "s3"));
            if (i == 50) expected.addAll(Arrays.asList("q3", "s4"));
        }
        expected.add("complete");
        assertEquals(expected, events);
        // A release after completion adds no event and keeps the cached file.
        player.release();
        assertEquals(expected, events);
        assertTrue(file.exists());
    }

    @Test
    public void pauseResumeMuteAndReleaseBeforeTheEnd() throws Exception {
        player(false).release();
        // Released before preparation, the player reports close and then error, and deletes the
        // file.
        assertEquals(Arrays.asList("close", "error"), events);
        assertFalse(file.exists());
        events.clear();

        AlxPlayer player = player(true);
        await("q1");
        player.pause();
        assertFalse(mp.isPlaying());
        player.resume();
        assertTrue(mp.isPlaying());
        player.mute();
        // mute sets the left volume to 0.
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        player.release();
        // Released mid-play, the player reports close only, with no error, and the file stays.
        assertEquals(Arrays.asList("start", "play", "s1", "%0", "q1", "close"), events);
        assertTrue(file.exists());
        events.clear();

        // Released by the listener inside a tick: the tick ends without calling it again.
        releaseOn = "%25";
        player(true);
        tick("%0");
        // tick("%0") moves playback to 25%, where the listener releases the player from inside the
        // tick.
        await("close");
        progressThread.join(5000);
        // close must stay last: no progress event and no crash event may follow the release inside
        // the tick.
        assertEquals("close", events.get(events.size() - 1));
        events.clear();

        url = file.getPath() + ".missing";
        player(false);
        // A missing file reports only error, even without running the looper.
        assertEquals(Arrays.asList("error"), events);
    }

    @Test
    public void surfaceKeepsTheVideoAspectRatio() {
        AlxSurfaceView view = new AlxSurfaceView(RuntimeEnvironment.getApplication());
        view.setVideoSize(1920, 1080);
        int exactly = MeasureSpec.EXACTLY;
        // A 1920×1080 video in a 1000×1000 space keeps the full width; the height is
        // 1000×1080/1920 = 562.5, cut to 562.
        view.measure(MeasureSpec.makeMeasureSpec(1000, exactly), MeasureSpec.makeMeasureSpec(1000, exactly));
        assertEquals(Arrays.asList(1000, 562), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
        view.setRotation(90);
        // With a 90° rotation the width is capped at the 500 height spec; the height is
        // 500×1080/1920 = 281.25, cut to 281.
        view.measure(MeasureSpec.makeMeasureSpec(1000, exactly), MeasureSpec.makeMeasureSpec(500, exactly));
        assertEquals(Arrays.asList(500, 281), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
        view.setVideoSize(1080, 1080); // only the width changes
        view.measure(MeasureSpec.makeMeasureSpec(1000, exactly), MeasureSpec.makeMeasureSpec(500, exactly));
        // The square video gives 500×500 within the same specs.
        assertEquals(Arrays.asList(500, 500), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
    }
}
