/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it to a file. Each
 * action records a LoadStatus both in the volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is… helpers, and reports its outcome as
 * a local broadcast. A loaded or expanded playlist is kept in the static currentPlaylist and also
 * handed to AudioService. A cancel intent is caught in onStartCommand on the main thread, before
 * it is queued, so it can stop a load or expand that is already running.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588989699_0ec9789669_PlaylistManager extends IntentService
{
	/**
	 * Preference file and key shared by saveStatus and readStatus; setStatus always stores a
	 * LoadStatus name under this key.
	 */
	protected static final String PREFS_NAME = "com.appmaker.songsapp.Audioplayer_1588989699_0ec9789669.PlaylistManager";
	protected static final String STATUS_KEY = "STATUS";
	
	/**
	 * Common start of every action and broadcast name; extras use the separate EXTRA_PREFIX.
	 */
	private static final String NAMESPACE = "com.appmaker.songsapp.Audioplayer_1588989699_0ec9789669.PlaylistManager.";

    private static final String ACTION_PREFIX = NAMESPACE + "action.";
    private static final String BROADCAST_PREFIX = NAMESPACE + "broadcast.";
    private static final String EXTRA_PREFIX = "com.appmaker.songsapp.PlaylistManager.extra.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (86,400,000), the default maximum age for a load intent that carries
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long FRESH_FILE_THRESHOLD_MILLISECS = AlarmManager.INTERVAL_DAY;
    
    /**
     * Static so it outlives each service instance, which stops once its queue is empty; set by
     * loads, expansions and setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; loader is used for saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once true, every later load or expand handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only when
     * the threshold is positive.
     */
    static Intent createLoadIntent(Context context, String inputFilename)
    {
    	
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588989699_0ec9789669_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, inputFilename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Returns null on any outcome but success, leaving the reason in status. A cancel during open
     * also yields null without changing status, and onHandleIntent then detects it through
     * loader.isCancelled().
     */
    private Playlist loadPlaylist(String inputFilename, long threshold)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();

        if (loader == null) return(playlist);

        try
        {
            // Read before open, so the time spent opening the file does not count toward its age.
            long now = System.currentTimeMillis();
            
            loader.open(this, inputFilename);
            
            if (!(loader.isCancelled() || loader.hasFailed()))
            {
                long fileAge = now - loader.timestamp;
                
                // With the default threshold of 86,400,000 ms, a file stamped two days ago gives
                // fileAge 172,800,000, which exceeds it and makes the load STALE; a timestamp
                // later than now gives a negative age and is treated as stale too.
                if ((threshold > 0) && ((fileAge < 0) || (fileAge > threshold)))
                {
                    setStatus(LoadStatus.STALE);

                    return(playlist);
                }

                playlist = loader.read(this);
                
                setStatus(LoadStatus.FRESH);
                
                // AudioService receives the playlist here, before onHandleIntent publishes it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed())
            {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();

            setStatus(LoadStatus.ERROR_LOADING);
        }

        return(playlist);
    }

    /**
     * Reads only from preferences, so it works from any ContextWrapper without a running service;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((settings != null) && (settings.contains(STATUS_KEY)))
        {
            status = LoadStatus.valueOf(settings.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }

        return(status);
    }

    @SuppressWarnings("WeakerAccess")
	public Audioplayer_1588989699_0ec9789669_PlaylistManager()
    {
        super("Audioplayer_1588989699_0ec9789669_PlaylistManager");
    }

    /**
     * Returns the whole NAMESPACE rather than ACTION_PREFIX, so it is also the start of every
     * broadcast action.
     */
    @SuppressWarnings("SameReturnValue")
	public static String getActionPrefix()
    {
        return NAMESPACE;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new loader built around the playlist. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast; only
     * success returns early.
     */
    private void savePlaylist(Playlist playlist, String outputFilename)
    {
        if ((playlist != null) && (outputFilename != null) && (!"".equals(outputFilename)))
        {
            setStatus(LoadStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try
            {
                loader.save(this, outputFilename);

                setStatus(LoadStatus.SAVED);

                broadcastPlaylistSaved(outputFilename);

                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        
        broadcastError(outputFilename, null);
    }

    /**
     * Every status change goes through here, keeping the field and the persisted copy in step.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String outputFilename)
    {
        Intent bi = new Intent();

        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);

        bi.putExtra(EXTRA_FILENAME, outputFilename);

        broadcastManager.sendBroadcast(bi);
    }

    private void saveStatus(String key, LoadStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * The error carries the current status name, so setStatus must be called first for the reason
     * to be right; every caller does so.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bi = new Intent();

        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);

        bi.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(bi);
    }

    static Playlist getCurrentPlaylist()
    {
        return(currentPlaylist);
    }

    /**
     * These helpers read the persisted status, so they reflect the last write by any instance,
     * even one already destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return(readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);
        
        return((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);

        return((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so every broadcast method can rely on this
        // field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone because loader also performs saving; a loading or
        // pending load is marked cancelled and a running or pending expansion is cancelled.
        if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isPending()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if ((expander != null) && (expander.isExpanding() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; every branch first sets a status
     * so pollers see the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename check, so even an invalid request briefly shows as
                // LOADING.
                setStatus(LoadStatus.LOADING);
                
                final String inputFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long threshold = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESH_FILE_THRESHOLD_MILLISECS);
                
                if ((inputFilename == null) || ("".equals(inputFilename)))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    
                    broadcastError(inputFilename, null);

					return;
                }

                Playlist playlist = loadPlaylist(inputFilename, threshold);

                // Cancellation is checked three ways: the service flag, the loader, and any
                // expander left from an earlier intent; each ends as CANCELLED_LOADING with an
                // error broadcast.
                if (!cancelled)
                {
                    if ((loader == null) || (!loader.isCancelled()))
                    {
                        if ((expander == null) || (!expander.isCancelled()))
                        {
                            if (playlist != null)
                            {
                                Intent bi = new Intent();

                                bi.setAction(BROADCAST_PLAYLIST_LOADED);
                                bi.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before the broadcast so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;

                                bi.putExtra(EXTRA_FILENAME, inputFilename);
                                bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(bi);
                            }
                            else
                            {
                            	Intent bi = new Intent();

                                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                bi.addCategory(Intent.CATEGORY_DEFAULT);

                                // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                                bi.putExtra(EXTRA_STATUS, status.name());

                                bi.putExtra(EXTRA_FILENAME, inputFilename);

                                broadcastManager.sendBroadcast(bi);
                            }
                        }
                        else
                        {
                            setStatus(LoadStatus.CANCELLED_LOADING);
                            
                            broadcastError(inputFilename, null);
                        }
                    }
                    else
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        
                        broadcastError(inputFilename, null);
                    }
                }
                else
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    
                    broadcastError(inputFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);
                
                // Captured once, so a later setCurrentPlaylist does not change the playlist being
                // expanded.
                final Playlist playlist = currentPlaylist;
                
                if (playlist != null)
                {
                    Playlist expanded = null;
                    
                    final String currentPlaylistId = playlist.id;
                    
                    // The caller must supply all four ids; the 0 default is not a valid resource
                    // id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name; a null name passes this test and
                    // is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean save = (!"".equals(expandedFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        Resources resources = null;
                        
                        if ((resources = getResources()) != null)
                        {
                            // Id, name and the display fields are copied from the current playlist
                            // so the expanded one keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null)
                            {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.subtitle = playlist.subtitle;
                                expander.artwork = playlist.artwork;

                                expanded = expander.setTracks(audioFiles, trackTitles, trackDescriptions, trackTypes).expand();
                            }
                        }
                    }

                    // Reached after a cancel as well. A cancel before the expander existed was
                    // reported above, so it sends no second error.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(LoadStatus.EXPANDED);

                            // AudioService gets the expanded playlist before the broadcast and
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expanded);
                            
                            Intent bi = new Intent();

                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;

                            bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(bi);


                            // Runs after the EXPANDED broadcast, so listeners receive EXPANDED
                            // first and then SAVED or an error.
                            if (save)
                            {
                                savePlaylist(expanded, expandedFilename);
                            }
                        }
                        else if (!cancelled)
                        {
                            // Reached when no expanded playlist was produced without a cancel,
                            // including when getResources returned null.
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(LoadStatus.SAVING);
                
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
                savePlaylist(currentPlaylist, outputFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
     * running work at once instead of waiting behind it. stopSelf asks the service to stop, and
     * the cancel intent still passes to super and later reaches an empty branch in onHandleIntent.
     */
    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if (expander != null) expander.cancel();

            stopSelf();
        }

        return(super.onStartCommand(intent, flags, startId));
    }
}
