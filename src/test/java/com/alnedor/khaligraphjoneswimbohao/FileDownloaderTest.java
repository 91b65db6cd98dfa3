package com.alnedor.khaligraphjoneswimbohao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;

/** AudioCacheService downloads, run by FileDownloader from a server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every action and extra name used here; suffixes such as
     * "AudioCache.action.DOWNLOAD" are appended to it.
     */
    private static final String X = "com.example.audioplayer.";
    /**
     * 20000 bytes, refilled in setUp from a seeded Random so the content is identical each run;
     * the test compares the cached file byte for byte and checks this length as the notification's
     * progress maximum.
     */
    private static final byte[] SONG = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts are delivered, and read by await and the assertions;
     * tests clear it between phases so await can't match an earlier broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A cached pool gives each exchange its own thread, so the slow response keeps streaming while
     * the test thread cancels it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> cache;
    /**
     * The download notification as it stood at the latest PROGRESS broadcast; it stays null if
     * none came.
     */
    private Notification progress;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(SONG);
        // Port 0 lets the system pick a free port, which is read back into base; a backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Any request without this exact Accept header gets 406, so a download succeeds
                // only if the downloader sends it.
                boolean acceptsAudio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
                if (path.equals("/missing.mp3") || !acceptsAudio) {
                    // A length of -1 sends no body; a request that accepts audio but names
                    // /missing.mp3 gets 404.
                    exchange.sendResponseHeaders(acceptsAudio ? 404 : 406, -1);
                    exchange.close();
                    return;
                }
                boolean slow = path.equals("/slow.mp3");
                exchange.getResponseHeaders().set("Content-Type",
                        path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The declared length matches what is written: 100 writes of 1000 bytes make
                // 100000 for /slow.mp3, and one write of SONG makes 20000 otherwise.
                exchange.sendResponseHeaders(200, slow ? 100 * 1000 : SONG.length);
                OutputStream out = exchange.getResponseBody();
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(slow ? new byte[1000] : SONG);
                    out.flush();
                    // 50 ms after each chunk makes /slow.mp3 take about 5 seconds, long enough to
                    // cancel it mid-way; other paths don't pause.
                    LockSupport.parkNanos(slow ? 50000000 : 0);
                }
                out.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        // Registered first, its receiver posts the notification before ours hears PROGRESS.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // One filter covers the downloader's PROGRESS and the four cache service broadcasts.
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // A filter rejects an intent that carries any category it does not list, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read here, at delivery time, so that progress holds the notification as it was
                // when that PROGRESS was sent; each later PROGRESS overwrites it.
                if (intent.getAction().endsWith(".PROGRESS")) {
                    progress = shadowOf((NotificationManager) app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                }
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test.
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stops at once without waiting for open exchanges.
        server.stop(0);
        // Interrupts pool threads, such as a slow response still writing chunks.
        executor.shutdownNow();
    }

    /** Sends DOWNLOAD to the cache service; returns the FileDownloader it started, or null. */
    private ServiceController<FileDownloader> download(String name) {
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD");
        intent.putExtra(X + "extra.FROM_URI", base + name);
        // Flags 0 and start id 1; the cache service's answer to DOWNLOAD is to ask for
        // FileDownloader to be started.
        cache.withIntent(intent).startCommand(0, 1);
        // Robolectric records the start request instead of running the service, so the test builds
        // FileDownloader from that intent itself; the caller must still call startCommand to begin
        // the download.
        Intent request = shadowOf(app).getNextStartedService();
        return request == null ? null : Robolectric.buildService(FileDownloader.class, request).create();
    }

    /** Idles the main looper until a broadcast ending in action (with status, if given) comes. */
    private Intent await(String action, String status) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; only idling the main looper delivers queued
        // local broadcasts, so received grows only inside this loop.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Returns the first match in arrival order, which is why callers clear received
                // before a phase whose broadcast names repeat.
                if (intent.getAction().endsWith("." + action)
                        && (status == null || status.equals(intent.getStringExtra(X + "extra.STATUS")))) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action + " " + status);
    }

    private void assertNoFile(String url) {
        String path = cache.get().getFilePath(url);
        // Covers both the finished file and its ".part" file, so a failed or cancelled download
        // must leave neither behind.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void downloadLandsInCacheWithProgressThenIsAlreadyInCache() throws Exception {
        String url = base + "/song.mp3";
        download("/song.mp3").startCommand(0, 1);
        Intent downloaded = await("DOWNLOADED", null);

        assertEquals(url, downloaded.getStringExtra(X + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(X + "extra.TO_PATH");
        assertEquals(cache.get().getFilePath(url), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.get().hasFile(url));
        String statuses = "";
        for (Intent intent : received) statuses += intent.getStringExtra(X + "extra.STATUS") + " ";
        // Broadcasts without a STATUS extra add "null ", which is stripped, leaving only the
        // status sequence in order.
        assertEquals("QUEUED DOWNLOADING DOWNLOADED ", statuses.replace("null ", ""));
        // The server declared a Content-Length of 20000, and the progress bar's maximum must equal
        // it.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        received.clear();
        // A second request for a cached URL starts no downloader, so download returns null here.
        assertNull(download("/song.mp3"));
        assertEquals(url, await("ALREADY_IN_CACHE", null).getStringExtra(X + "extra.FROM_URI"));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void notFoundAndHtmlEndInErrorWithMessageAndNoFile() throws Exception {
        // Each pair is a path and the text its error message must contain: the 404 status code, or
        // the HTML content type.
        for (String[] answer : new String[][] {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            received.clear();
            download(answer[0]).startCommand(0, 1);
            String message = await("ERROR", null).getStringExtra(X + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(answer[1]));
            // Besides the ERROR broadcast, a status change to ERROR must also arrive.
            await("STATUS_CHANGE", "ERROR");
            assertNoFile(base + answer[0]);
        }
    }

    @Test
    public void cancelDuringSlowDownloadEndsCancelledWithNoFile() throws Exception {
        String url = base + "/slow.mp3";
        ServiceController<FileDownloader> downloader = download("/slow.mp3");
        downloader.startCommand(0, 1);
        // The first PROGRESS proves the slow download is running, with seconds of it still to go.
        await("PROGRESS", null);

        cache.get().cancelDownload(url);
        // Cancelling makes the cache service ask for another FileDownloader start; delivering that
        // intent to the same running controller as start id 2 is what brings the cancel to the
        // active download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await("STATUS_CHANGE", "CANCELLED");
        assertNoFile(url);
    }

    @Test
    public void downloadWithNoNetworkReturnsFalse() {
        // With no active network info the service must refuse before starting anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.get().download(base + "/song.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }
}
