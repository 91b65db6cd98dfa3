/*
 * Runs one set of tests against two playlist manager services, chosen by the parameter string.
 * Each Manager subclass wraps one service's static methods, action prefix, extra prefix and four
 * string-array ids, so every test body serves both. run builds the service and handles one intent
 * on the test thread, then idles the main looper so the manager's local broadcasts reach receiver;
 * names turns them into short names such as ERROR. The cancel tests use a pausing subclass
 * instead: its work runs on the service's own worker thread and blocks at a file open or
 * string-array read until the test, having read the status and sent CANCEL, releases it through
 * the static latches.
 */
package com.alnedor.khaligraphjoneswimbohao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/** Both playlist managers, driven through their intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/** The static members of one manager, which share no type. */
	abstract static class Manager
	{
		/**
		 * The service class that run and buildIntentService instantiate.
		 */
		final Class<? extends IntentService> cls;
		/**
		 * Actions are built as prefix + "action.NAME" and broadcasts as prefix + "broadcast.NAME".
		 */
		final String prefix;
		final String extra;
		/**
		 * Resource ids in the fixed order files, titles, descriptions, track types; expandIntent
		 * and assertTracks index them 0 to 3, so the order must match the constructor calls.
		 */
		final int[] arrays;

		Manager(Class<? extends IntentService> cls, String prefix, String extra, int... arrays)
		{
			this.cls = cls;
			this.prefix = prefix;
			this.extra = extra;
			this.arrays = arrays;
		}

		abstract void setCurrentPlaylist(Playlist playlist);
		abstract Playlist current();
		abstract Intent loadIntent(Context context, String filename);
		/** readStatus, isLoadingOrExpanding, isSavingOrExpanding, isExpanding. */
		abstract String readers(ContextWrapper context);
		/** The manager, pausing when it opens a file or reads a string array. */
		abstract IntentService pausing();
	}

	/**
	 * "{0}" puts the parameter string in each test's name, showing which manager failed.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		return Arrays.asList(new Object[] { "1588989698_280f22274a" }, new Object[] { "1588989699_0ec9789669" });
	}

	private static Manager manager(String name)
	{
		// Any name other than the first one selects the second manager.
		if (name.equals("1588989698_280f22274a"))
			return new Manager(Audioplayer_1588989698_280f22274a_PlaylistManager.class,
				Audioplayer_1588989698_280f22274a_PlaylistManager.getActionPrefix(), "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.",
				R.array.audioplayer_1588989698_280f22274a_files, R.array.audioplayer_1588989698_280f22274a_titles,
				R.array.audioplayer_1588989698_280f22274a_descriptions, R.array.audioplayer_1588989698_280f22274a_track_types)
		{
			void setCurrentPlaylist(Playlist p) { Audioplayer_1588989698_280f22274a_PlaylistManager.setCurrentPlaylist(p); }
			Playlist current() { return Audioplayer_1588989698_280f22274a_PlaylistManager.getCurrentPlaylist(); }
			Intent loadIntent(Context c, String f) { return Audioplayer_1588989698_280f22274a_PlaylistManager.createLoadIntent(c, f); }
			String readers(ContextWrapper c)
			{
				// Four values joined by spaces, such as "SAVED false false false" for a saved
				// playlist with no flags set; tests compare the whole string or take split(" ")[0]
				// for the status alone.
				return Audioplayer_1588989698_280f22274a_PlaylistManager.readStatus(c) + " " + Audioplayer_1588989698_280f22274a_PlaylistManager.isLoadingOrExpanding(c)
						+ " " + Audioplayer_1588989698_280f22274a_PlaylistManager.isSavingOrExpanding(c) + " " + Audioplayer_1588989698_280f22274a_PlaylistManager.isExpanding(c);
			}
			IntentService pausing()
			{
				return new Audioplayer_1588989698_280f22274a_PlaylistManager()
				{
					// Loading blocks here, before the file is read.
					@Override public FileInputStream openFileInput(String name) throws FileNotFoundException { pause(); return super.openFileInput(name); }
					// Expanding blocks when it reads the resource string arrays.
					@Override public Resources getResources() { return pausingResources(super.getResources()); }
				};
			}
		};
		return new Manager(Audioplayer_1588989699_0ec9789669_PlaylistManager.class,
				Audioplayer_1588989699_0ec9789669_PlaylistManager.getActionPrefix(), "com.appmaker.songsapp.PlaylistManager.extra.",
				R.array.audioplayer_1588989699_0ec9789669_files, R.array.audioplayer_1588989699_0ec9789669_titles,
				R.array.audioplayer_1588989699_0ec9789669_descriptions, R.array.audioplayer_1588989699_0ec9789669_track_types)
		{
			void setCurrentPlaylist(Playlist p) { Audioplayer_1588989699_0ec9789669_PlaylistManager.setCurrentPlaylist(p); }
			Playlist current() { return Audioplayer_1588989699_0ec9789669_PlaylistManager.getCurrentPlaylist(); }
			Intent loadIntent(Context c, String f) { return Audioplayer_1588989699_0ec9789669_PlaylistManager.createLoadIntent(c, f); }
			String readers(ContextWrapper c)
			{
				return Audioplayer_1588989699_0ec9789669_PlaylistManager.readStatus(c) + " " + Audioplayer_1588989699_0ec9789669_PlaylistManager.isLoadingOrExpanding(c)
						+ " " + Audioplayer_1588989699_0ec9789669_PlaylistManager.isSavingOrExpanding(c) + " " + Audioplayer_1588989699_0ec9789669_PlaylistManager.isExpanding(c);
			}
			IntentService pausing()
			{
				return new Audioplayer_1588989699_0ec9789669_PlaylistManager()
				{
					@Override public FileInputStream openFileInput(String name) throws FileNotFoundException { pause(); return super.openFileInput(name); }
					@Override public Resources getResources() { return pausingResources(super.getResources()); }
				};
			}
		};
	}

	/**
	 * Static because pause is reached from anonymous subclasses on the worker thread; only
	 * cancelWhileRunning sets them, so pause must not be hit by any other test.
	 */
	private static CountDownLatch entered;
	private static CountDownLatch release;

	private final Manager m;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper while a test idles it; run clears it before each intent.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	public PlaylistManagerTest(String name)
	{
		this.m = manager(name);
	}

	@Before
	public void register()
	{
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are recorded; names assumes each begins with prefix +
		// "broadcast.".
		for (String name : new String[] { "ERROR", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
			filter.addAction(m.prefix + "broadcast." + name);
		// Broadcasts carrying CATEGORY_DEFAULT would be rejected by a filter that does not list
		// it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void unregister()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void expandSavesAndLoadReadsTheFileBackWhileFresh() throws Exception
	{
		m.setCurrentPlaylist(new Playlist("songs", "Songs"));
		// Expanding needs a current playlist; with SAVE_AFTER_EXPANDING it broadcasts EXPANDED and
		// then SAVED, in that order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("songs.pls")));
		assertEquals("songs", received.get(0).getStringExtra(m.extra + "PLAYLIST_ID"));
		assertEquals("SAVED false false false", m.readers(app));
		// The expanded playlist is also the object AudioService holds under its id.
		assertSame(m.current(), AudioService.getPlaylist("songs"));
		assertTracks(m.current());
		assertTrue(app.getFileStreamPath("songs.pls").isFile());

		m.setCurrentPlaylist(null);
		// With the current playlist cleared, only the loaded file can supply one.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(m.loadIntent(app, "songs.pls")));
		assertEquals("FRESH", m.readers(app).split(" ")[0]);
		Playlist loaded = m.current();
		assertEquals("songs Songs", loaded.id + " " + loaded.name);
		assertTracks(loaded);
		assertSame(loaded, AudioService.getPlaylist("songs"));

		// Sleeping 5 ms makes the file older than the 1 ms maximum age set next, so the load
		// reports STALE and leaves the current playlist as it was.
		Thread.sleep(5);
		Intent stale = m.loadIntent(app, "songs.pls").putExtra(m.extra + "MAX_AGE_MILLISECS", 1L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(stale));
		assertEquals("STALE", received.get(0).getStringExtra(m.extra + "STATUS"));
		assertSame(loaded, m.current());
	}

	@Test
	public void failuresAreBroadcastWithTheirStatus() throws Exception
	{
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(m.loadIntent(app, "missing.pls")));
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(m.extra + "STATUS"));

		// An empty file name fails with ERROR and ERROR_LOADING, not NOT_FOUND as a missing file
		// does.
		assertEquals(Arrays.asList("ERROR"), run(m.loadIntent(app, "")));
		assertEquals("ERROR_LOADING", received.get(0).getStringExtra(m.extra + "STATUS"));

		// Saving with no current playlist broadcasts ERROR and leaves status ERROR_SAVING.
		m.setCurrentPlaylist(null);
		Intent save = new Intent(m.prefix + "action.SAVE").putExtra(m.extra + "FILENAME", "songs.pls");
		assertEquals(Arrays.asList("ERROR"), run(save));
		assertEquals("ERROR_SAVING false false false", m.readers(app));

		// A file that is not a saved playlist fails the loader after opening.
		DataOutputStream out = new DataOutputStream(app.openFileOutput("other.txt", 0));
		// writeUTF writes a length-prefixed string, so the file opens but its content is not a
		// playlist.
		out.writeUTF("not a playlist");
		out.close();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(m.loadIntent(app, "other.txt")));
		assertEquals("ERROR_LOADING false false false", m.readers(app));
	}

	@Test
	public void cancelEndsARunningExpandOrLoad() throws Exception
	{
		m.setCurrentPlaylist(new Playlist("songs", "Songs"));
		// Mid-expand all three flags are true; because the cancel lands before the save, no
		// playlist file is written.
		cancelWhileRunning(expandIntent("songs.pls"), "EXPANDING true true true", "CANCELLED_EXPANDING");
		assertFalse(app.getFileStreamPath("songs.pls").exists());

		// Expands again so the file exists for the load that is cancelled next.
		run(expandIntent("songs.pls"));
		cancelWhileRunning(m.loadIntent(app, "songs.pls"), "LOADING true false false", "CANCELLED_LOADING");

		// A cancel that comes before the queued expand is reported once.
		received.clear();
		// The controller's intent is the expand, which handleIntent runs.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.cls, expandIntent("songs.pls")).create();
		// Called directly on the service, so the cancel arrives before the queued expand runs.
		controller.get().onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 3);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR"), names());
		assertEquals("CANCELLED_EXPANDING", m.readers(app).split(" ")[0]);
	}

	/**
	 * Starts work on the pausing service, waits for it to block, checks readers against
	 * whileRunning, sends CANCEL, releases it, and expects a single ERROR broadcast carrying
	 * cancelled as its status and as the read status.
	 */
	private void cancelWhileRunning(Intent work, String whileRunning, String cancelled) throws Exception
	{
		entered = new CountDownLatch(1);
		release = new CountDownLatch(1);
		received.clear();
		// startCommand hands work to the service's worker thread, so the test thread goes on while
		// the work blocks.
		ServiceController<IntentService> controller = ServiceController.of(m.pausing(), work).create().startCommand(0, 1);
		// Fails the test if the worker hasn't reached a pause point within 5 seconds.
		assertTrue(entered.await(5, TimeUnit.SECONDS));
		assertEquals(whileRunning, m.readers(app));
		// CANCEL arrives as start id 2 while the worker is still blocked.
		controller.withIntent(new Intent(m.prefix + "action.CANCEL")).startCommand(0, 2);
		release.countDown();
		// Polls every 10 ms, up to 5 seconds, until any broadcast arrives; idling the main looper
		// is what delivers it.
		for (long end = System.currentTimeMillis() + 5000; received.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR"), names());
		assertEquals(cancelled, received.get(0).getStringExtra(m.extra + "STATUS"));
		assertEquals(cancelled, m.readers(app).split(" ")[0]);
		controller.destroy();
	}

	private Intent expandIntent(String filename)
	{
		// FILENAME names the file that SAVE_AFTER_EXPANDING writes.
		return new Intent(m.prefix + "action.EXPAND")
				.putExtra(m.extra + "FILES_RES_ID", m.arrays[0])
				.putExtra(m.extra + "TITLES_RES_ID", m.arrays[1])
				.putExtra(m.extra + "DESCRIPTIONS_RES_ID", m.arrays[2])
				.putExtra(m.extra + "TRACK_TYPES_RES_ID", m.arrays[3])
				.putExtra(m.extra + "SAVE_AFTER_EXPANDING", true)
				.putExtra(m.extra + "FILENAME", filename);
	}

	/** Runs one intent on the test thread and returns the broadcasts it sent, by name. */
	private List<String> run(Intent intent)
	{
		received.clear();
		// handleIntent runs the intent on the test thread, so it has finished by the next line.
		Robolectric.buildIntentService(m.cls, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return names();
	}

	private List<String> names()
	{
		List<String> names = new ArrayList<String>();
		for (Intent intent : received)
			names.add(intent.getAction().substring((m.prefix + "broadcast.").length()));
		return names;
	}

	private void assertTracks(Playlist playlist)
	{
		String[][] arrays = new String[4][];
		for (int i = 0; i < 4; i++)
			arrays[i] = app.getResources().getStringArray(m.arrays[i]);
		// A non-empty array keeps the per-track comparison from passing vacuously.
		assertTrue(arrays[0].length > 0);
		assertEquals(arrays[0].length, playlist.tracks.size());
		for (int i = 0; i < arrays[0].length; i++)
		{
			AudioItem track = playlist.tracks.get(i);
			// Track i must match entry i of each of the four arrays, in files, titles,
			// descriptions, types order.
			assertEquals(Arrays.asList(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]),
					Arrays.asList(track.path, track.title, track.subtitle, track.type));
		}
	}

	static void pause()
	{
		entered.countDown();
		try
		{
			// The wait ends after 5 seconds even without release, so a test that never releases
			// still ends.
			release.await(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Resources pausingResources(final Resources base)
	{
		// A copy of base's assets, metrics and configuration in which only getStringArray pauses
		// before delegating to base.
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
		{
			@Override
			public String[] getStringArray(int id)
			{
				pause();
				return base.getStringArray(id);
			}
		};
	}
}
