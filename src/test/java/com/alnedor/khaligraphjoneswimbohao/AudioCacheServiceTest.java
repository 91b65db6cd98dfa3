/*
 * Drives AudioCacheService and its helper services AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater under Robolectric. It observes them only through local broadcasts and public
 * queries. Commands go in through startCommand. run picks the IntentService intents the service
 * started from the application's queue and handles them on the test thread, and idleUntil drains
 * the main looper after each step. FileDownloader never runs: downloaded fakes its DOWNLOADED
 * broadcast. Two semaphores can hold a worker thread inside openFileOutput so a test can check
 * state in the middle of a save.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used here.
     */
    private static final String P = "com.example.audioplayer.";
    /**
     * No request is ever made to this URI, because downloads are faked.
     */
    private static final String K = "http://localhost/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order. last searches it from the end.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Each service built by start, destroyed in stop so none outlives its test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Released by paused when a worker reaches openFileOutput. The test thread waits on it.
     */
    private final Semaphore entered = new Semaphore(0);
    /**
     * Released by the test to let a paused worker go on.
     */
    private final Semaphore go = new Semaphore(0);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // The cache's own answers, matched as P plus "AudioCache.broadcast." plus the name.
        for (String a : new String[]{"SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // The helpers' answers, which some tests check directly by action.
        for (String a : new String[]{"AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.ERROR"}) {
            filter.addAction(P + a);
        }
        // Broadcasts carrying CATEGORY_DEFAULT, like FileDownloader's, match only a filter that
        // lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // the broadcast manager outlives the test: unregister every receiver
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> s : services) {
            s.destroy();
        }
    }

    private ServiceController<AudioCacheService> start() {
        ServiceController<AudioCacheService> s = Robolectric.buildService(AudioCacheService.class).create();
        services.add(s);
        return s;
    }

    private void command(ServiceController<AudioCacheService> s, String action, String extra, String value) {
        // Starts one command with one extra, named P plus "extra." plus extra; for example
        // DOWNLOAD with FROM_URI set to the key.
        s.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
        // An always-true condition idles the main looper exactly once, delivering what the command
        // broadcast.
        idleUntil(() -> true);
    }

    // runs the next intent started for cls the way its worker thread would
    private void run(Class<? extends IntentService> cls) {
        Intent intent;
        do {
            // Skips started intents meant for other classes. A test must have caused a start of
            // cls, or getNextStartedService runs out and returns null.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        // A fresh IntentService handles the intent synchronously on the test thread.
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        idleUntil(() -> true);
    }

    private void idleUntil(BooleanSupplier done) {
        // Gives up after 5 s. The closing assertTrue then fails the test on timeout.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end && sleep());
        assertTrue(done.getAsBoolean());
    }

    private static boolean sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    private Intent last(String action) {
        // Searches newest first, so the latest matching broadcast wins. Only AudioCache broadcasts
        // match, not the helpers' ones.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return got.get(i);
            }
        }
        return null;
    }

    private void downloaded(String key, String path, String cacheFilename) {
        // Carries the extras the service reads from a finished download: the key, the written path
        // and the cache the download belongs to.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FROM_URI", key)
                .putExtra(P + "extra.TO_PATH", path).putExtra(P + "extra.AUDIO_CACHE_FILENAME", cacheFilename));
        idleUntil(() -> true);
    }

    // DOWNLOAD of key into the current (unnamed) cache, the file written, FileDownloader's answer
    private String cache(ServiceController<AudioCacheService> s, String key) throws Exception {
        command(s, "DOWNLOAD", "FROM_URI", key);
        // The path the service chose for the key. The test creates the empty file there itself, as
        // a download would.
        String path = s.get().getFilePath(key);
        new FileOutputStream(path).close();
        downloaded(key, path, "");
        return path;
    }

    // the worker thread waits here, with the file open, until the test lets it go on
    private FileOutputStream paused(FileOutputStream out) {
        // Signals that the worker holds an open stream, then blocks it until the test releases go.
        entered.release();
        go.acquireUninterruptibly();
        return out;
    }

    @Test
    public void saveCacheThenSetCurrentFilenameAndLoadCacheLoadItBack() throws Exception {
        ServiceController<AudioCacheService> s = start();
        // K is now cached in the first service's map and has a real file.
        String path = cache(s, K);
        command(s, "SAVE_CACHE", "FILENAME", "saved");
        // SAVE_CACHE starts AudioCacheSaver. Running it answers SAVED with the file name.
        run(AudioCacheSaver.class);
        assertEquals("saved", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        AudioCacheService.putCacheMap("saved", null); // as in a new process: only the file is left
        // A second service whose map can only come from the saved file.
        AudioCacheService loaded = start().get();
        // Naming the current file starts AudioCacheLoader for it.
        loaded.setCurrentFilename("saved");
        run(AudioCacheLoader.class);
        assertEquals("saved", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(loaded.hasFile(K));
        // The loaded map also maps the file path back to its key.
        assertEquals(K, loaded.getCacheKey(path));
        // Cleared so last sees only the LOADED that follows.
        got.clear();
        // A LOAD_CACHE sent to the second service must again report "saved" as the loaded file.
        command(services.get(1), "LOAD_CACHE", "FILENAME", "");
        run(AudioCacheLoader.class);
        assertEquals("saved", last("LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void loadingAMissingFileAnswersErrorAndIsNotMergedAgain() {
        AudioCacheService s = start().get();
        // No file named "missing" exists, so the loader answers ERROR and never LOADED.
        s.setCurrentFilename("missing");
        run(AudioCacheLoader.class);
        assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE"));
        assertNull(last("LOADED"));
        // The first merge of "gone" starts a loader. After it runs, a second merge of the same
        // name starts nothing.
        s.mergeAndDelete("gone");
        run(AudioCacheLoader.class);
        s.mergeAndDelete("gone");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteMergesOldFileIntoCurrentAndDeletesIt() throws Exception {
        // The saved map "old" holds one cached item and an uncached K with a path.
        AudioCacheMap old = new AudioCacheMap();
        old.setPath("http://localhost/old.mp3", "/old.mp3");
        old.setFlag("http://localhost/old.mp3", true);
        old.setPath(K, "/k.mp3");
        old.save(app, "old", new SimpleCancellable());
        AudioCacheService s = start().get();
        // Only the current map has K flagged cached.
        s.setItemFlag(K, true);
        s.mergeAndDelete("old");
        run(AudioCacheLoader.class);
        assertTrue(s.hasFile("http://localhost/old.mp3"));
        assertTrue(s.getItem(K).cached); // the current item replaces the file's
        // The old file goes away asynchronously, so the test polls for it.
        idleUntil(() -> !app.getFileStreamPath("old").exists());
        s.mergeAndDelete("old"); // already merged: no second load
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesCachedFileOrAnswersErrorWithMessage() throws Exception {
        ServiceController<AudioCacheService> s = start();
        String path = cache(s, K);
        // DELETED may arrive later, so the test waits for it before checking the file and the
        // flag.
        command(s, "DELETE", "FROM_URI", K);
        idleUntil(() -> last("DELETED") != null);
        assertEquals(K, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(s.get().hasFile(K));

        String dir = cache(s, K + "2");
        // Replaces K2's empty file with a non-empty directory so that the delete fails.
        new File(dir).delete();
        assertTrue(new File(dir, "inside").mkdirs()); // a directory with content can't be deleted
        command(s, "DELETE", "FROM_URI", K + "2");
        idleUntil(() -> last("ERROR") != null);
        // The message is the unable_to_delete_file string formatted with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, dir),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete keeps the item's file flag.
        assertTrue(s.get().hasFile(K + "2"));
    }

    @Test
    public void downloadForAnotherCacheIsWrittenIntoItsFile() throws Exception {
        // Cache "other" exists only as a file, holding kept.mp3.
        AudioCacheMap other = new AudioCacheMap();
        other.setFlag("http://localhost/kept.mp3", true);
        other.save(app, "other", new SimpleCancellable());
        AudioCacheService s = start().get();
        // A download addressed to cache "other", not the current one, is passed to
        // AudioCacheUpdater.
        downloaded(K, "/a.mp3", "other");
        run(AudioCacheUpdater.class);
        assertEquals(K, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The current map is left untouched.
        assertFalse(s.containsItem(K));
        AudioCacheMap written = new AudioCacheMap();
        // Reading "other" back shows K added as DOWNLOADED and the earlier entry kept.
        written.load(app, "other", new SimpleCancellable());
        assertTrue(written.hasFile(K));
        assertEquals(CacheItem.Status.DOWNLOADED, written.getStatus(K));
        assertTrue(written.contains("http://localhost/kept.mp3"));
    }

    @Test
    public void itemsPastCapacityDropTheEldestAndItsFile() throws Exception {
        ServiceController<AudioCacheService> s = start();
        String path = cache(s, K);
        // defaultCacheSize more items after K put the map one past capacity. K is the eldest, so
        // it alone is dropped, file included, while item 1 stays.
        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) {
            s.get().setItemFlag("http://localhost/" + i, false);
        }
        assertFalse(new File(path).exists());
        assertFalse(s.get().containsItem(K));
        assertTrue(s.get().containsItem("http://localhost/1"));
        idleUntil(() -> last("DELETED") != null);
        // The DELETED for an eviction carries the removed file's path in TO_PATH.
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundQueriesAnswerFromTheMapAndStatusChangesAreBroadcast() throws Exception {
        ServiceController<AudioCacheService> s = start();
        // onBind hands out a ServiceBinder around the AudioCacheControl. The cast is unchecked,
        // hence the annotation.
        AudioCacheControl control = ((ServiceBinder<AudioCacheControl>) s.get().onBind(new Intent())).getService();
        String path = cache(s, K);
        // Cached files live under the cache directory.
        assertTrue(path.startsWith(control.getCacheDirectory() + "/"));
        assertTrue(control.hasFile(K));
        assertEquals(path, control.getFilePath(K));
        assertEquals(K, control.getCacheKey(path));
        assertEquals(CacheItem.Status.DOWNLOADED, control.getItem(K).status);
        List<String> statuses = new ArrayList<>();
        // Collects, in order, the STATUS values broadcast for K.
        for (Intent i : got) {
            if (i.getAction().endsWith("STATUS_CHANGE") && K.equals(i.getStringExtra(P + "extra.FILE"))) {
                statuses.add(i.getStringExtra(P + "extra.STATUS"));
            }
        }
        // DOWNLOAD queues K and the faked DOWNLOADED completes it. No other status is broadcast
        // for K.
        assertEquals("[QUEUED, DOWNLOADED]", statuses.toString());
        // Clearing the flag keeps the item but removes its file flag.
        control.setItemFlag(K, false);
        assertFalse(control.hasFile(K));
        assertTrue(control.containsItem(K));
        assertFalse(control.containsItem(K + "2"));
        assertEquals("", control.getCacheKey("/nowhere"));
    }

    @Test
    public void saverCancelIsNotHandledAsASaveAndRequestsWithoutExtrasAnswerError() {
        AudioCacheService.putCacheMap("saved", new AudioCacheMap());
        // The first intent is a CANCEL for "saved"; the second has no extras at all.
        Robolectric.buildService(AudioCacheSaver.class, new Intent(P + "AudioCacheSaver.action.CANCEL")
                .putExtra(P + "extra.FILENAME", "saved")).create().startCommand(0, 1)
                .withIntent(new Intent()).startCommand(0, 2);
        // The first answer must be the extras-less request's ERROR. The cancel therefore sent
        // nothing and did not save.
        idleUntil(() -> !got.isEmpty());
        // SET_DOWNLOADED without a key, path or cache name also answers ERROR.
        Robolectric.buildIntentService(AudioCacheUpdater.class,
                new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")).create().handleIntent();
        idleUntil(() -> got.size() > 1);
        assertEquals(P + "AudioCacheSaver.broadcast.ERROR", got.get(0).getAction());
        assertEquals(P + "AudioCacheUpdater.broadcast.ERROR", got.get(1).getAction());
        // No save ran, so no file was written.
        assertFalse(app.getFileStreamPath("saved").exists());
    }

    @Test
    public void aSaveQueuedBehindARunningOneKeepsTheSaverInTheForeground() throws Exception {
        AudioCacheService.putCacheMap("saved", new AudioCacheMap());
        // A saver whose openFileOutput pauses the worker after the file is opened.
        ServiceController<? extends AudioCacheSaver> saver = ServiceController.of(new AudioCacheSaver() {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return paused(super.openFileOutput(name, mode));
            }
        }, new Intent().putExtra(P + "extra.FILENAME", "saved")).create().startCommand(0, 1);
        // The first save is now held at the pause.
        assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
        // A second save is queued while the first is held.
        saver.startCommand(0, 2);
        go.release();
        // The second save has reached its pause, so the first one has finished.
        assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
        // Read before releasing the worker, so it reflects the moment between the two saves.
        boolean stopped = shadowOf(saver.get()).isForegroundStopped();
        go.release();
        assertFalse(stopped);
    }

    @Test
    public void updaterDestroyedDuringItsSaveAnswersCancelled() throws Exception {
        // An updater that pauses inside its save of cache "other".
        ServiceController<? extends AudioCacheUpdater> updater = ServiceController.of(new AudioCacheUpdater() {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return paused(super.openFileOutput(name, mode));
            }
        }, new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other")
                .putExtra(P + "extra.KEY", K).putExtra(P + "extra.PATH", "/a.mp3")).create().startCommand(0, 1);
        assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
        // Destroyed while the save is held open.
        updater.destroy();
        go.release();
        idleUntil(() -> !got.isEmpty());
        // Once released, the worker's first answer must be CANCELLED.
        assertEquals(P + "AudioCacheUpdater.broadcast.CANCELLED", got.get(0).getAction());
    }
}
