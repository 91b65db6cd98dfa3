/*
 * Runs playlist loading, saving and expanding on this IntentService's worker thread and reports
 * each outcome through in-process local broadcasts. It also stores a LoadStatus name in private
 * shared preferences so other components can query progress. onHandleIntent dispatches the load,
 * save and expand actions. onStartCommand handles cancel on the main thread by setting flags and
 * cancel modes that the worker and onDestroy check. A static current playlist outlives service
 * instances: save and expand read it, and successful loads and expansions replace it.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588989698_280f22274a_PlaylistManager extends IntentService
{
	/**
	 * Also serves as the shared preferences file name and as the stem of every broadcast action,
	 * so changing it orphans any stored status.
	 */
	private static final String ACTION_PREFIX = "com.alnedor.khaligraphjoneswimbohao.Audioplayer_1588989698_280f22274a.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";	
	
	private static final String STATUS_KEY = "STATUS";
	
	public static final String EXTRA_FILENAME = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_FILES_RES_ID = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.FILES_RES_ID"; 
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Parameters for ACTION_LOAD mode
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent carries no
	 * max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * setStatus keeps it equal to the value last persisted.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Replaced for each operation and read from the main thread by onStartCommand and onDestroy so
	 * they can cancel whatever is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset once set, so any later load or expand handled by the same service instance is
	 * reported as cancelled.
	 */
	private volatile boolean		cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it survives between service instances; null until a load, an expand or
	 * setCurrentPlaylist supplies one.
	 */
	private static Playlist		currentPlaylist;
	
	/**
	 * Puts a max age of 0, which loadPlaylist treats as accepting a file of any age, so loads
	 * started this way never end as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1588989698_280f22274a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
   		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a LoadStatus constant name.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		// This must be the same file name that putStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			loadStatus = LoadStatus.valueOf(prefs.getString(STATUS_KEY, loadStatus.name()));
		}
		return loadStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast; only a completed save reaches SAVED. The new loader is stored in the
	 * field so a cancel or onDestroy arriving mid-save can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Updates the field and the preferences together, so broadcastError and the static status
	 * queries see the same value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	/**
	 * commit writes synchronously, so once setStatus returns, readStatus from another component
	 * sees the new value.
	 */
	private void putStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must set the failure status before calling; null
	 * filename or id extras are simply omitted.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		broadcaster.sendBroadcast(intent);
	}
	
	public Audioplayer_1588989698_280f22274a_PlaylistManager() {
		super("Audioplayer_1588989698_280f22274a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// broadcaster is created here because onCreate runs before any onStartCommand or
		// onHandleIntent call that sends broadcasts.
		super.onCreate();
		// Allows broadcasts back to receivers within this process without 
		// particularly exposing them to the outside world.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if ( filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation outranks a successful read: even a non-null playlist is then
					// dropped, currentPlaylist is left unchanged and CANCELLED_LOADING is
					// reported.
					if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status stays as loadPlaylist left it, FRESH, since a non-null playlist
						// is only returned on that path.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion rebuilds currentPlaylist from four string-array resources whose ids
				// the caller passes as extras.
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					
					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);					
					// Only an empty filename disables saving here; a missing filename with the
					// flag set reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Catches a cancel that arrived before the expander was built, when there was
					// nothing yet to call cancel on.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] expandAudioFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] audioTypes = resources.getStringArray(trackTypesResId);
								// Album-level metadata is copied from the source playlist because
								// the expander is constructed from just its id and name.
								expander.albumTitle = playlistToExpand.albumTitle;
								expander.ratings = playlistToExpand.ratings;
								expander.albumArtists = playlistToExpand.albumArtists;
								expander.genres = playlistToExpand.genres;
								playlist = expander.setTracks(expandAudioFiles, titles, descriptions, audioTypes).
										expand();
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told before the broadcast goes out, so receivers of
						// PLAYLIST_EXPANDED find the audio side already updated.
						AudioService.onPlaylistExpanded(playlist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// Saving runs after the expanded broadcast, so the stored status finally
						// reads SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					// A cancel before the expander existed was reported above.
					else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist the id is still null, so this error broadcast
					// carries neither filename nor id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path; otherwise it sets STALE, NOT_FOUND or
	 * ERROR_LOADING, and for a cancelled open it sets nothing, leaving LOADING. Example with the
	 * one-day default: a file stamped 2 hours ago has age 7,200,000 ms ≤ 86,400,000 and is read;
	 * one stamped 25 hours ago has age 90,000,000 and is STALE. A timestamp after now gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMillisecs = now - loader.timestamp;
					// A non-positive maximum age accepts a file of any age
					if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0 
							&& fileAgeMillisecs <= maxAgeMillisecs))) {
						playlist = loader.read(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(LoadStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}	
		}
		
		return playlist;
	}

	@Override 
	// The actions ACTION_LOAD and ACTION_EXPAND are implemented through onHandleIntent()
	// which runs on a background thread, so ACTION_CANCEL is handled here in
	// onStartCommand(), which runs on the main thread where the request is received.
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The loader is cancelled by setting its mode, while the expander exposes a cancel
				// method.
				if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if (expander != null) expander.cancel();
				// Requests a stop, and onDestroy then cancels any work still marked pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut off; only active loading or
		// saving under another status is cancelled.
		if (status != LoadStatus.SAVING) {
			if (loader != null) {
				if ( loader.isLoading() || loader.isSaving()) 
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isExpanding())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These queries read the persisted status, not a live service, so they report the last value
	 * written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus loadStatus = readStatus(contextWrapper);
		return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus loadStatus = readStatus(contextWrapper);
		return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
