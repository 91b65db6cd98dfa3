/*
 * Drives the audio player screens through Robolectric activity controllers and runs their
 * IntentServices by hand: each screen's request intent is taken from the started-service queue and
 * fed to a freshly built service. A local HttpServer gives every track a four-byte body, while
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever stand in for playback and tag reading. The
 * fields played, downloaded and unreadable carry state between the helpers and the tests. A test
 * must open a screen, run its manager and bind the cache (listedPlayer) before select can pick a
 * track.
 */
package com.alnedor.khaligraphjoneswimbohao;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The audio player screens as launched: their playlists listed, tracks played, track info shown,
 * the track files served on localhost:8089 (the port the screens' arrays name).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Base URL of the three tracks morning, river and night. Its port must match the server bound
     * in setUp.
     */
    private static final String SONGS = "http://localhost:8089/songs1/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen a test opens, so tearDown can destroy them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set only by listedPlayer; it stays null in the listing test, hence the null check in
     * tearDown.
     */
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    /**
     * The MediaPlayer created most recently, set by the create listener; it stays null while no
     * track has been played.
     */
    private MediaPlayer played;
    /**
     * Set by select: true when the last selection started a download, false when the cache already
     * had the file or no download was started.
     */
    private boolean downloaded;
    /**
     * When true, select makes the retriever throw for the file just downloaded; once set, it stays
     * set for the rest of that test.
     */
    private boolean unreadable;

    @Before
    public void setUp() throws Exception {
        // A backlog of 0 leaves the queue size to the system; if the port is taken, create throws
        // and every test fails in setUp.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            // night.mp3 is missing; the other tracks are served.
            boolean found = !exchange.getRequestURI().getPath().endsWith("night.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 4 matches the four bytes written below; -1 tells the server the 404 has
            // no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            // Closing the body ends the exchange, which is needed for the 404 as well, or the
            // client would keep waiting.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        // Only morning and river get media info, each with a duration of 1000 and no preparation
        // delay. night never plays, because its download fails first.
        for (String name : new String[] {"morning", "river"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONGS + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Each new player overwrites played, so a test can keep the old one and check that it was
        // ended.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played = player);
    }

    @After
    public void tearDown() {
        // Screens go first, then the cache; stop(0) closes the server without waiting for open
        // exchanges.
        for (ActivityController<?> screen : screens) screen.destroy();
        if (cache != null) cache.destroy();
        server.stop(0);
    }

    @Test
    public void screensExpandTheirArraysFirstThenLoadTheSavedPlaylist() {
        checkListing(Audioplayer_1588989698_280f22274a.class, Audioplayer_1588989698_280f22274a_PlaylistManager.class,
                "Morning");
        checkListing(Audioplayer_1588989699_0ec9789669.class, Audioplayer_1588989699_0ec9789669_PlaylistManager.class,
                "Home");
    }

    /**
     * Covers the three paths of the saved playlist: the first run expands the arrays, the second
     * loads the saved file, and a deleted file makes LOAD fail. After that failed load the screen
     * sends a fresh EXPAND. Each runManager call consumes exactly one request, so the order of
     * calls must follow the order of requests.
     */
    private void checkListing(Class<? extends Audioplayer> screen, Class<? extends IntentService> manager,
            String firstTitle) {
        Audioplayer player = open(screen);
        assertTrue(runManager(manager).endsWith("action.EXPAND"));
        assertTracks(player, firstTitle);
        // The next run loads the playlist saved after expanding.
        player = open(screen);
        assertTrue(runManager(manager).endsWith("action.LOAD"));
        assertTracks(player, firstTitle);
        // A saved playlist that is gone answers NOT_LOADED: the screen expands again.
        assertTrue(app.deleteFile(screen.getSimpleName() + ".playlist"));
        player = open(screen);
        assertTrue(runManager(manager).endsWith("action.LOAD"));
        // The failed LOAD leaves the list without an adapter until the following EXPAND runs.
        assertNull(((ListView) player.findViewById(R.id.audioplayer_tracks)).getAdapter());
        assertTrue(runManager(manager).endsWith("action.EXPAND"));
        assertTracks(player, firstTitle);
    }

    @Test
    public void tapPlaysTheTrackAndShowsItsTagsThenATrackWithoutTagsPlaysBlank() throws Exception {
        Audioplayer player = listedPlayer();
        Dialog trackDialog = select(player, 0, false, "Morning Song", "Ann", "Dawn", "Folk");
        assertEquals("Morning Song", text(player, R.id.audioplayer_title));
        assertEquals("Ann", text(player, R.id.audioplayer_artist));
        assertEquals("Dawn", text(player, R.id.audioplayer_album));
        assertPlaying(SONGS + "morning.mp3");
        assertTrue(trackDialog.isShowing());
        assertEquals("Morning Song", text(trackDialog, R.id.track_info_title));
        assertEquals("Folk", text(trackDialog, R.id.track_info_genre));
        assertEquals(SONGS + "morning.mp3", text(trackDialog, R.id.track_info_path));

        // No tags: blank fields, and this track plays, not the one before.
        MediaPlayer before = played;
        trackDialog = select(player, 1, false);
        assertEquals("", text(player, R.id.audioplayer_title));
        assertEquals("", text(trackDialog, R.id.track_info_genre));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        assertPlaying(SONGS + "river.mp3");
        assertEquals(SONGS + "river.mp3", text(trackDialog, R.id.track_info_path));
    }

    @Test
    public void longPressShowsTrackInfoFromTheDownloadThenFromTheCache() throws Exception {
        Audioplayer player = listedPlayer();
        for (int i = 0; i < 2; i++) {
            // The second time the cache has the file: no download.
            Dialog infoDialog = select(player, 0, true, "Morning Song", "Ann", "Dawn", "Folk");
            assertEquals(i == 0, downloaded);
            assertTrue(infoDialog.isShowing());
            // The long-press dialog shows the list title "Morning", while the tap dialog shows the
            // tag "Morning Song".
            assertEquals("Morning", text(infoDialog, R.id.track_info_title));
            assertEquals("Ann", text(infoDialog, R.id.track_info_artist));
            assertEquals("Folk", text(infoDialog, R.id.track_info_genre));
            assertEquals(SONGS + "morning.mp3", text(infoDialog, R.id.track_info_path));
        }
        // Long presses only read tags, so no MediaPlayer is ever created in this test.
        assertNull(played);
        // A file without tags shows the title and path only.
        Dialog infoDialog = select(player, 1, true);
        assertEquals("", text(infoDialog, R.id.track_info_album));
        assertEquals(SONGS + "river.mp3", text(infoDialog, R.id.track_info_path));
    }

    @Test
    public void fileThatCantBeHadShowsUnableToGetTrackInfo() throws Exception {
        Audioplayer player = listedPlayer();
        String unable = app.getString(R.string.unable_to_get_track_info);
        // The download fails (404): code -1.
        select(player, 2, false);
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        // Index 2 is night.mp3, the one track the server answers with 404.
        assertEquals(SONGS + "night.mp3", player.errorPath);
        assertNull(played);
        // A file the retriever can't read.
        ShadowToast.reset();
        unreadable = true;
        // river.mp3 is not cached yet in this test, so it is downloaded and the registered
        // exception is thrown when its tags are read.
        select(player, 1, true);
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        // The cache can't be bound: code -3.
        ShadowToast.reset();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        select(player, 0, true);
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        // For a bind failure the track URL is found in errorMessage.
        assertEquals(SONGS + "morning.mp3", player.errorMessage);
    }

    private Audioplayer open(Class<? extends Audioplayer> screen) {
        // setup drives the activity through create, start and resume, which is when the screen
        // sends its first request to its manager.
        ActivityController<? extends Audioplayer> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Runs the manager on the next request the screen sent it; returns the request's action. */
    private String runManager(Class<? extends IntentService> manager) {
        // Precondition: the screen must have started this manager, or request is null and
        // getAction below throws.
        Intent request = nextStarted(manager);
        // handleIntent runs onHandleIntent on the test thread; idling afterwards delivers whatever
        // the service posted back to the screen.
        Robolectric.buildIntentService(manager, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return request.getAction();
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Intents for other services are taken off the queue and dropped, so a later search cannot
        // find them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** The first screen, its tracks listed, and the cache to bind to. */
    private Audioplayer listedPlayer() {
        // The order matters: the screen lists its tracks first, and the bind answer is registered
        // before any select, because select reads the cache through the field.
        Audioplayer player = open(Audioplayer_1588989698_280f22274a.class);
        runManager(Audioplayer_1588989698_280f22274a_PlaylistManager.class);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Makes bindService on this component return the binder from the cache's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent(app, AudioCacheService.class)));
        return player;
    }

    /**
     * Taps or long-presses a track while the wait dialog shows, runs the download the cache starts
     * (its file tagged with title, artist, album, genre), and waits for the answer. Returns the
     * dialog then shown.
     */
    private Dialog select(Audioplayer player, int position, boolean longPress, String... tags) throws Exception {
        ListView list = player.findViewById(R.id.audioplayer_tracks);
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        else list.performItemClick(null, position, 0);
        // The wait dialog must already show right after the gesture, before the looper is idled.
        Dialog wait = shadowOf(player).getDialogById(3);
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // Idling lets the screen bind the cache and the cache start its download.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = nextStarted(FileDownloader.class);
        if (download != null) {
            // Tags are keyed by the local file the cache maps the URL to, and are registered
            // before the download runs so the retriever finds them. They map in order to title,
            // artist, album and genre, so at most four may be passed.
            String file = cache.get().getFilePath(download.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
            int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_GENRE};
            for (int i = 0; i < tags.length; i++) ShadowMediaMetadataRetriever.addMetadata(file, keys[i], tags[i]);
            if (unreadable) ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file),
                    new IllegalArgumentException("not audio"));
            // The download runs on the test thread and fetches the four bytes from the local
            // server.
            Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        }
        downloaded = download != null;
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        waitFor(() -> shadowOf(player).getDialogById(3) == null);
        // The dialog with id 2 is the track info dialog; it is null when the selection ended in an
        // error toast.
        return shadowOf(player).getDialogById(2);
    }

    private void assertPlaying(String url) throws Exception {
        // Polling covers a player that is prepared and started through posted work rather than at
        // once.
        waitFor(() -> played != null && shadowOf(played).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(url), shadowOf(played).getDataSource());
    }

    private static void assertTracks(Audioplayer player, String firstTitle) {
        ListView list = player.findViewById(R.id.audioplayer_tracks);
        // Both screens list three tracks.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(firstTitle, list.getAdapter().getItem(0));
    }

    private static String text(Object parent, int id) {
        // Accepts a Dialog or an Audioplayer; any other parent fails the cast.
        TextView view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
                : ((Audioplayer) parent).findViewById(id);
        return view.getText().toString();
    }

    /**
     * Each round idles the main looper before testing the condition, so a condition met by posted
     * work passes at once. Otherwise it sleeps 10 ms between rounds to give background threads
     * time, and fails with "timed out" after about 10 seconds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
