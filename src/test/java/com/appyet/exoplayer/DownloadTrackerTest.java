/*
 * Drives the app's download tracker against a local HTTP server under Robolectric. setUp fills a
 * seeded random buffer, serves it from a JDK HttpServer on a free loopback port and takes the
 * tracker from the ExoDownLoadManger singleton. Each test requests a download keyed by a feed item
 * id. It then polls with waitFor, which idles the main looper between checks, until the tracker's
 * Download for the URL reaches the expected state. Pause, resume and cancel go through
 * app.playback with the same item. chunkDelayMs slows the server so that a download can be caught
 * partway.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Downloads of a media file served by the test, through the app's tracker and playback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {
    /**
     * The file is 300 KiB, sent in 8 KiB writes: 307200 / 8192 = 37.5, so there are 38 writes and
     * the last is 4096 bytes. At 100 ms a write the file takes about 3.8 s, which leaves time to
     * pause it.
     */
    private static final int SIZE = 300 * 1024;
    private static final int CHUNK = 8 * 1024;

    private final byte[] media = new byte[SIZE];
    /**
     * The test thread writes this and the server's handler threads read it between chunks, hence
     * volatile. A change takes effect at the next chunk of a running response.
     */
    private volatile int chunkDelayMs;
    private HttpServer server;
    private ExecutorService serverThreads;
    private ApplicationContext app;
    private DownloadTracker tracker;
    private String url;

    @Before
    public void setUp() throws IOException {
        new Random(5).nextBytes(media);
        serverThreads = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port, which is read back below to build the URL. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a stalled response and a later request, such as the one a resume
        // sends, be handled at the same time. shutdownNow in tearDown interrupts handlers that are
        // still sleeping.
        server.setExecutor(serverThreads);
        server.createContext("/media.mp3", this::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media.mp3";
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @After
    public void tearDown() {
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Serves the media from the requested offset, in chunks, each after chunkDelayMs. */
    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the first number of a Range header is used. "bytes=16384-" and "bytes=16384-20000"
        // both give start 16384, and the rest of the file is always sent.
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (start > 0) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (SIZE - 1) + "/" + SIZE);
        }
        // From start 16384 this answers 206 with 307200 - 16384 = 290816 bytes and the
        // Content-Range above. With no Range header, or "bytes=0-", it answers a plain 200 with
        // the whole file.
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, SIZE - start);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = start; i < SIZE; i += CHUNK) {
                out.write(media, i, Math.min(CHUNK, SIZE - i));
                out.flush();
                Thread.sleep(chunkDelayMs);
            }
        } catch (InterruptedException e) {
            // Reached when shutdownNow interrupts the sleep. The flag is set again and the try
            // block closes the stream, cutting the response short.
            Thread.currentThread().interrupt();
        }
    }

    private FeedItem requestDownload(long id) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(id);
        item.setEnclosureLink(url);
        // The item id's string becomes the download's request id, which the tests read back as
        // request.id. The returned item carries the same id and URL for the app.playback calls.
        tracker.download(null, item.getFeedItemId().toString(), "Episode", url, "mp4", new DefaultRenderersFactory(app));
        return item;
    }

    /** Runs the main looper until the condition holds; fails after about 30 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 3000 rounds, each with a 10 ms sleep, give the limit of about 30 s.
        for (int i = 0; i < 3000; i++) {
            // Runs the tasks posted to the main looper, so tracker updates delivered there are
            // applied before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private boolean hasState(int state) {
        Download download = tracker.getDownload(url);
        // False while the tracker has no download for the current URL.
        return download != null && download.state == state;
    }

    @Test
    public void requestedDownloadCompletesAndIsReportedWithItsId() throws Exception {
        requestDownload(42);
        waitFor(() -> hasState(Download.STATE_COMPLETED));

        Download download = tracker.getDownload(url);
        assertEquals("42", download.request.id);
        assertEquals(SIZE, download.getBytesDownloaded());
        assertEquals("42", tracker.getDownloads().get(Uri.parse(url)).request.id);
        assertEquals(1, tracker.getDownloads().size());
    }

    @Test
    public void pauseStopsTheDownloadAndResumeFinishesIt() throws Exception {
        chunkDelayMs = 100;
        FeedItem item = requestDownload(7);
        // Waiting for some bytes, not just the downloading state, makes the pause land partway
        // through the transfer.
        waitFor(() -> hasState(Download.STATE_DOWNLOADING) && tracker.getDownload(url).getBytesDownloaded() > 0);

        app.playback.pauseDownload(item);
        waitFor(() -> hasState(Download.STATE_STOPPED));
        assertTrue(tracker.getDownload(url).getBytesDownloaded() < SIZE);

        // With the delay cleared, the resumed transfer finishes quickly, whether it restarts or
        // asks for the rest with a Range header and gets a 206.
        chunkDelayMs = 0;
        app.playback.resumeDownload(item);
        waitFor(() -> hasState(Download.STATE_COMPLETED));
        assertEquals(SIZE, tracker.getDownload(url).getBytesDownloaded());
        assertEquals("7", tracker.getDownload(url).request.id);
    }

    @Test
    public void resumeStartsAFailedDownloadAgain() throws Exception {
        // With no retries allowed, the first error marks the download failed at once.
        ExoDownLoadManger.getSingle().getDownloadManager().setMinRetryCount(0);
        // No context exists yet for /late.mp3, so the JDK server answers 404 and the download
        // fails. hasState and the later assertions use this changed URL.
        url = url.replace("media", "late");
        FeedItem item = requestDownload(11);
        waitFor(() -> hasState(Download.STATE_FAILED));
        // Registering the path only now makes the resumed attempt succeed where the first one
        // failed.
        server.createContext("/late.mp3", this::serve);
        app.playback.resumeDownload(item);
        waitFor(() -> hasState(Download.STATE_COMPLETED));
        assertEquals(SIZE, tracker.getDownload(url).getBytesDownloaded());
    }

    @Test
    public void cancelRemovesTheDownload() throws Exception {
        FeedItem item = requestDownload(9);
        waitFor(() -> hasState(Download.STATE_COMPLETED));

        app.playback.cancel(item);
        waitFor(() -> tracker.getDownload(url) == null);
        assertTrue(tracker.getDownloads().isEmpty());
        // The id "9" must also be gone from the download index itself, not only from the tracker's
        // view.
        assertNull(ExoDownLoadManger.getSingle().getDownloadManager().getDownloadIndex().getDownload("9"));
    }
}
