package com.dravavo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.dravavo.TestServer;
import com.dravavo.core.UrlOpener;
import com.dravavo.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseOffsetReadsOnlyClockTimes() {
        assertEquals(5, BitmapUtils.parseOffset("00:00:05"));
        assertEquals(3723, BitmapUtils.parseOffset("01:02:03.500"));
        for (String bad : new String[]{null, "", "25%", "1:2", "00:61:00", "ab:cd:ef"}) {
            assertTrue(bad, BitmapUtils.parseOffset(bad) < 0);
        }
    }

    @Test
    public void httpTaskReportsStatusAndPostsBody() throws Exception {
        try (TestServer server = new TestServer()) {
            server.route("/err", 500, "down").route("/post", 200, "ok");
            AlxHttpResponse err = new HttpTask(new HttpRequest.Builder(server.url("/err")).build(), null).execute();
            assertFalse(err.isOk());
            assertEquals(500, err.responseCode);
            String body = "{\"a\":\"é\"}";
            AlxHttpResponse ok = new HttpTask(new HttpRequest.Builder(server.url("/post"))
                    .setMethod(AlxHttpMethod.POST).setBody(body).build(), null).execute();
            assertEquals("ok", ok.responseMsg);
            assertEquals(body, server.posted.get("/post"));
        }
    }

    @Test
    public void fileDownloadSavesOnlyCompleteBodies() throws Exception {
        try (TestServer server = new TestServer()) {
            server.route("/f", 200, "data").route("/big", 200, new byte[64 << 20]);
            File dir = tmp.newFolder();
            AlxHttpResponse ok = download(server.url("/f"), dir, "a");
            assertTrue(ok.isOk());
            assertEquals("data", new String(Files.readAllBytes(new File(dir, "a").toPath()), "UTF-8"));

            File none = tmp.newFolder();
            assertFalse(download(server.url("/missing"), none, "b").isOk());
            assertEquals(0, none.list().length);

            final File big = tmp.newFolder();
            final FileDownloadTask task = new FileDownloadTask(new HttpRequest.Builder(server.url("/big"))
                    .setDownloadDir(big.getPath() + File.separator).build(), null);
            task.setFileName("c");
            Thread canceller = new Thread(() -> {
                long end = System.currentTimeMillis() + 10000;
                while (big.list().length == 0 && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                task.cancel();
            });
            canceller.start();
            assertFalse(task.execute().isOk());
            canceller.join();
            assertEquals(0, big.list().length);
        }
    }

    @Test
    public void isDownloadUrlForms() {
        for (String yes : new String[]{"https://x.com/a/App.APK", "market://details?id=a",
                "https://play.google.com/store/apps/details?id=a"}) {
            assertTrue(yes, UrlOpener.isDownloadUrl(yes));
        }
        for (String no : new String[]{null, "https://x.com/apk", "https://play.google.com/about", "https://x.com/store"}) {
            assertFalse(no, UrlOpener.isDownloadUrl(no));
        }
    }

    @Test
    public void imageLoaderAnswersOnMainThreadAndCaches() throws Exception {
        Bitmap png = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        try (TestServer server = new TestServer()) {
            server.route("/p.png", 200, bytes.toByteArray());
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            for (int i = 0; i < 2; i++) {
                Object[] got = load(server.url("/p.png"), view);
                assertEquals("ok", got[0]);
                assertEquals(7, ((Bitmap) got[1]).getWidth());
                assertEquals(5, ((Bitmap) got[1]).getHeight());
            }
            assertEquals(1, server.requests.size());
            Object[] missing = load(server.url("/no.png"), view);
            assertEquals("fail", missing[0]);
            assertEquals(404, missing[1]);
        }
    }

    private static AlxHttpResponse download(String url, File dir, String name) {
        FileDownloadTask task = new FileDownloadTask(new HttpRequest.Builder(url)
                .setDownloadDir(dir.getPath() + File.separator).build(), null);
        task.setFileName(name);
        return task.execute();
    }

    /** Loads and runs the main looper until the answer: {"ok", bitmap} or {"fail", code}. */
    private static Object[] load(String url, ImageView view) throws Exception {
        final AtomicReference<Object[]> got = new AtomicReference<>();
        ImageLoader.getInstance().load(url, view, 0, 0, new ImageLoadCallback() {
            @Override
            public void onSuccess(String u, Bitmap bitmap) {
                got.set(new Object[]{main() ? "ok" : "off main", bitmap});
            }

            @Override
            public void onFailure(String u, int code, String msg) {
                got.set(new Object[]{main() ? "fail" : "off main", code});
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return got.get();
    }

    private static boolean main() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
