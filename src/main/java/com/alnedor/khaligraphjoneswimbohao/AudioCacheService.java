/*
 * Keeps a per-URI audio cache map and drives its lifecycle: downloading files into it, saving it
 * to and loading it from named files, and merging one named cache into another. Other app
 * components start the service with action intents or bind to it through the AudioCacheControl
 * interface. The work is delegated to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, and their local broadcasts come back through four inner receivers.
 * Those receivers update the map and re-announce results as AudioCache.broadcast.* intents. The
 * static cacheMaps registry passes maps by file name between the service and those helpers. A
 * counter keeps the service in the foreground while any download is active; when it drops to zero,
 * unsaved changes are saved.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    private static final int DEFAULT_CACHE_SIZE = 1024; // capacity of each cache map
    /**
     * Process-wide registry of cache maps keyed by cache file name, shared with the saver and
     * loader through putCacheMap/getCacheMap. It is static so a map registered here stays
     * reachable after this service instance is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every outgoing broadcast and every receiver registration goes through
     * it, so nothing may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Name of the cache file the in-memory cache belongs to; empty means the cache is still
     * unnamed, which makes setCurrentFilename merge it into the first named cache it is given.
     */
    private String currentFilename = "";
    /**
     * Name to load once the running save finishes; the saver receiver starts it, and startLoader
     * or a matching LOADED clears it.
     */
    private String queuedFilename = "";
    private AudioCacheControl.StatusListener externalListener;
    /**
     * Name the saver is currently working on; it blocks a second save of the same name and filters
     * saver broadcasts meant for other names. Reset to empty on every saver outcome.
     */
    private String savingFilename;
    /**
     * Same role as savingFilename, for the loader; only broadcasts whose name matches it are acted
     * on, except merge loads.
     */
    private String loadingFilename;
    /**
     * Time of the last SAVED broadcast and time of the last status change or load;
     * hasUnsavedChanges compares the two to decide whether a save is needed.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs this service has handed to the downloader and not yet seen finish. It is lazily created
     * and set back to null when it empties, so isPending must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of startForegroundNotification calls not yet balanced by finishDownload; the
     * foreground notification is removed only when it reaches zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * A single builder reused for every download notification, so any field set on it carries over
     * to the next build unless it is set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Called by AudioCacheMap with the outcome of a deletion it performed; it turns that outcome
     * into a DELETED or ERROR broadcast carrying the key.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializer so the service has a usable map before any named cache is chosen. onCreate
     * installs the status listener on it.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Installed on whichever map is current. Every status change marks the cache as changed, is
     * rebroadcast locally with the status name, and is forwarded to a bound client's listener if
     * one is set.
     */
    private AudioCacheControl.StatusListener statusBroadcaster = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Any status change, even to DOWNLOADING, makes hasUnsavedChanges true until the next
            // completed save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call must be matched by exactly one finishDownload. Repeated calls reuse the same
     * notification id, so only one notification is shown however many downloads are active.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheLoader results. Plain loads count only for the name in loadingFilename.
     * Merge loads, flagged MERGE_AND_DELETE, are handled by name without that check.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.example.audioplayer.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {
                        // Merge load: the loaded map absorbs the current cache and becomes
                        // current. The change time is bumped so the next save writes the merged
                        // result.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the user switched to another name is ignored,
                        // which keeps the current cache from being replaced by a stale one.
                        if (filename.equals(currentFilename)) {
                            // Merging on means entries gathered in the placeholder cache while
                            // loading are kept. loadingFilename is still set at this point, so if
                            // no map is registered, the startLoader inside setCurrentCache sees
                            // the name as already loading and does not relaunch.
                            setCurrentCache(filename,true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only the load this service is waiting on produces a CANCELLED broadcast; stale
                // cancellations are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.audioplayer.extra.MERGE_AND_DELETE",false);
                // A missing file during a merge is recorded so mergeAndDelete will not try that
                // name again. For a plain load it is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.audioplayer.extra.MERGE_AND_DELETE",false);
                // Merge-load errors are dropped silently; only the active plain load reports an
                // error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one is accepted if it was issued for the current
     * cache file or if its URI is already in the current map. Broadcasts for other cache files
     * still reach updateDownloaded on completion.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while the cache was "a" but finishing after a switch to
            // "b" gives false here, so its completion is also sent to the updater for file "a".
            boolean updateCurrentCache = (audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename));
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (updateCurrentCache || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI as this instance's own download, so the later completion or
                    // failure knows to call finishDownload.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // Setting the flag marks the file as present on disk; deleteItem clears it
                        // again.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.example.audioplayer.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent was attached by download() and echoed back by
                        // the downloader. A cancelled PendingIntent just means nothing plays.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Computed before removePendingDownload, because isPending turns false
                        // once the key is removed and the foreground count would never be
                        // decremented.
                        boolean finishDownload = (updateCurrentCache || isPending(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                    // Runs even when the branch above already updated the current map, because the
                    // named file the download was issued for also needs recording.
                    if (!updateCurrentCache) {
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        updateDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (updateCurrentCache || cache.contains(fromUri))) {
                    // Missing extras read as 0. setProgress takes ints, so the byte counts are
                    // cast; 500000 of 2000000 bytes shows a bar one quarter full.
                    long progressBytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES",
                            0);
                    String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        filename = getFileName(toPath);
                    }
                    // Builds from the shared builder with the file's base name as its text and
                    // reposts under the foreground notification id, so the progress replaces the
                    // existing notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes,
                                    (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (updateCurrentCache || cache.contains(fromUri))) {
                    // Setting CANCELLED fires the status broadcast. Only downloads tracked by this
                    // instance release the foreground count.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (updateCurrentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (updateCurrentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A downloader-supplied message is passed through; without one a generic error
                    // with an empty file name is sent.
                    String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
                        localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same release rule as CANCELLED: only tracked downloads balance the count
                    // incremented in download().
                    if (updateCurrentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Hands a finished download to AudioCacheUpdater so it is recorded in a cache file other than
     * the current one. All three values must be non-empty or nothing is sent.
     */
    private void updateDownloaded(String currentAudioCacheFileName, String fromUri, String toPath, Intent intent) {
        if (currentAudioCacheFileName != null &&
                !currentAudioCacheFileName.isEmpty() &&
                fromUri != null &&
                !fromUri.isEmpty() &&
                toPath != null &&
                !toPath.isEmpty()) {
            Intent updateIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class);
            if (intent != null) {
                // Copies every downloader extra, including any autoplay flag and PendingIntent, so
                // the updater can echo them back. The three puts after it override the copied
                // values.
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME",currentAudioCacheFileName);
            updateIntent.putExtra("com.example.audioplayer.extra.KEY",fromUri);
            updateIntent.putExtra("com.example.audioplayer.extra.PATH",toPath);
            // Started as a foreground service, the same way startSaver starts the saver.
            ContextCompat.startForegroundService(this,updateIntent);
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFilename. Every outcome clears that
     * name and then starts any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only a matching SAVED updates lastSaveTime, so a save of a name other than the
                // one in savingFilename never counts as saving the current changes.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A queued load starts only after the save ends, so the loader does not read a
                    // file the saver is still writing.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a non-current cache file.
     * Unlike the downloader receiver, it needs no cache-membership check.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.audioplayer.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Pending means this instance started the download, so the foreground count is
                    // released; either way clients hear DOWNLOADED.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation and error only release a tracked download; no broadcast is sent
                    // for them.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any receiver registration or broadcast, since they all use it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or notifications posted on those versions have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // ensure we have a cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY instance, which onDestroy or earlier code
            // may have left in place.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Without this, status changes would neither broadcast nor bump lastChangeTime, so changes
        // would never be saved.
        cache.statusListener = statusBroadcaster;

        // register download broadcast receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered once per instance and unregistered in onDestroy; the
            // null checks stop a double registration.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register saver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names at registration means no stale name can block the
                // first save or load.
                savingFilename = "";
            }
        }

        // register loader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // register updater broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get direct access to the service through its AudioCacheControl methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only bring the service up; they have no other effect.
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name; if both are
            // empty, startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
            // since the last completed save.
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // The system will not recreate the service on its own after killing it; only a new start
        // command brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late broadcast reaches a cache about to be nulled.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set: startSaver ignores a null map, and registering the
        // map statically lets the saver read it after this instance is gone.
        saveIfChanged();
        if (cache != null) {
            // The map may stay alive in the static registry, so its callbacks are detached to stop
            // it calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public final String getCacheDirectory() {
        // The delegating getters below fall back to an empty value when the cache is null, which
        // is the case after onDestroy.
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Empty names are ignored. A null map removes the entry, which is needed because
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Null if the name is empty, if nothing was ever registered, or if the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * "/data/x/song.mp3" gives "song.mp3"; backslashes are used only when no forward slash exists,
     * so "C:\a\b.mp3" gives "b.mp3"; a bare "song.mp3" comes back unchanged.
     */
    private static String getFileName(String filename) {
        if (filename == null) {
            return "";
        }
        // returns the filename from a full-path
        int pos = filename.lastIndexOf('/');
        if (pos < 0) {
            pos = filename.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filename = filename.substring(pos + 1);
        }
        return filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Writes "notfound_<name>" into the preferences file named after this class. The flag means
     * the named cache has been merged or is missing, and mergeAndDelete reads it to skip that
     * name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Empty names and null maps are ignored. A second request for the name already being saved is
     * dropped until the saver broadcasts an outcome.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // if already saving, don't do anything
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered before the saver starts because the saver is given only
                // the file name and must look the map up in the registry.
                AudioCacheService.putCacheMap(filename, map);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A repeat request for the name already loading is dropped. The loader is started as a plain
     * service, not a foreground one.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // if already loading, don't do anything
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // if requested to be loaded again, no longer need to load it
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under filename the current cache. If none is registered, it
     * installs an empty placeholder, registers it under that name and starts loading; the LOADED
     * broadcast later calls back in here with merging on.
     */
    private void setCurrentCache(String filename, boolean mergeFromCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Items in the previous cache are not merged into the placeholder, whatever
            // mergeFromCurrent says.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusBroadcaster;
            AudioCacheService.putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            map.deleteCallback = deleteListener;
            map.statusListener = statusBroadcaster;
            // The identity check prevents merging a map into itself, which happens when the
            // registry still holds the placeholder this method created.
            if (mergeFromCurrent && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns true only when a loaded map for a different name was found and made current. The
     * caller uses that to decide whether to announce LOADED.
     */
    private boolean mergeCache(String filename) {
        // merge the current cache into the loaded one, then delete the loaded file
        if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFilename)) {
            AudioCacheMap mergeMap = AudioCacheService.getCacheMap(filename);
            if (mergeMap != null) {
                mergeMap.deleteCallback = deleteListener;
                mergeMap.statusListener = statusBroadcaster;
                if (mergeMap != cache && cache != null) {
                    mergeMap.mergeFrom(cache);
                }
                cache = mergeMap;
                // Re-registers the merged map under the current name; if the current cache is
                // still unnamed, putCacheMap ignores the empty name.
                AudioCacheService.putCacheMap(currentFilename, cache);
                // The merged-away file is resolved in the app's private files directory and
                // deleted asynchronously; the result is ignored.
                File noLongerNeeded = getFileStreamPath(filename);
                String fileName = noLongerNeeded.getAbsolutePath();
                if (noLongerNeeded.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // do nothing
                        }
                    });
                    task.execute(fileName);
                }
                // Flagging the name and dropping its registry entry mean a later mergeAndDelete
                // for it does nothing.
                markNotFound(this,filename);
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    // changed since the last completed save
    private boolean hasUnsavedChanges() {
        // Example: a change at t=1000 followed by SAVED at t=1200 gives false; another status
        // change at t=1300 gives true again.
        return (lastChangeTime > lastSaveTime);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers of this generic error get an empty file name, unlike broadcastErrorMessage.
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioplayer.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Tolerates null for both the set and the key, since the set is dropped whenever it empties.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }

    @Override
    public final boolean download(String
                                    key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before touching the notification count, so a repeated request for an in-flight
        // URI does not unbalance it.
        if (isPending(key)) {
            // already handled this one
            return true;
        }
        // The shared builder may still hold the last progress file name, so the text is cleared
        // before building.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // From here on, every exit path either leaves a tracked download that a later broadcast
        // will finish, or calls finishDownload itself.
        startForegroundNotification(notification);
        if (cache != null && key != null && key.length() > 0) {
            // Without overwrite, an entry whose file still exists on disk is reported as
            // ALREADY_IN_CACHE and the count is released at once; a stale entry whose file is gone
            // is downloaded again.
            if (!overwrite && cache.hasFile(key)) {
                String path = cache.getFilePath(key);
                File old = new File(path);
                if (old.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    finishDownload();
                    return true;
                }
            }
            // When offline, or when the key or cache is unusable, control falls through to
            // finishDownload and false.
            if (ConnectivityUtils.isConnected()) {
                // set status to queued
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // create directory if it doesn't exist
                String dir = cache.getCacheDirectory();
                File cacheDirectory = new File(dir);
                cacheDirectory.mkdirs();
                // start up a download
                String path = cache.getTempPath(key);
                // TO_PATH below reads back the path just recorded by setPath, so the downloader
                // writes to the same place the map expects.
                cache.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache name so the receiver can tell, on
                // completion, whether the current map or another file must be updated.
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false for the downloader, because the overwrite decision has already been
                // made above.
                intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable, so an HTML page is not
                // stored as audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Added after startService; any broadcast that arrives first is still accepted
                // because the URI is already in the map, set to QUEUED above.
                addPendingDownload(key);
                return true;
            }
        }
        // Balances the increment from startForegroundNotification on the failure path; if this was
        // the only download, it also saves and leaves the foreground.
        finishDownload();
        return false;
    }

    @Override
    public final boolean requestDownload(String key) {
        // Plain request: no overwrite and no autoplay.
        return download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            // Only QUEUED or DOWNLOADING items have a downloader job; the CANCELLED broadcast from
            // FileDownloader then updates status and the foreground count.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.example.audioplayer.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String key) {
        if (cache != null && key != null && key.length() > 0) {
            // Deletion is attempted only while connected. It returns true whenever the map reports
            // a file for the key, even when the path is empty and nothing is done.
            if (ConnectivityUtils.isConnected()) {
                if (cache.hasFile(key)) {
                    String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File old = new File(path);
                        // An existing file is deleted off the calling thread, and the map is
                        // updated in the callback. A file already gone from disk is just reset to
                        // READY.
                        if (old.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    // On success the entry stays in the map with its flag cleared
                                    // and status READY, which also fires the status broadcast.
                                    if (success) {
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean hasFile(String key) {
        if (cache != null) {
            return cache.hasFile(key);
        }
        return false;
    }

    @Override
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getCacheKey(String path) {
        if (cache != null) {
            return cache.getCacheKey(path);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // CacheItem.empty() is returned when the cache is null.
        return CacheItem.empty();
    }

    public final void updateItem(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.updateItem(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    @Override
    public final void setCurrentFilename(String filename) {
        // switch cache to named cache
        if (filename.length() > 0) {
            // A null cache falls through to setCurrentCache without merging or saving anything.
            if (cache == null) {
                // do nothing - fall down to set named cache
            } else if (filename.equals(currentFilename)) {
                // same as current, do nothing
                return; // no need to do any more
            } else if (currentFilename == null || currentFilename.length() <= 0) {
                // set named cache and load it,
                // merging with the current one
                setCurrentCache(filename,true);
                // The unnamed cache was merged into the named one by setCurrentCache, so nothing
                // is left to save under an empty name.
                return; // no need to do any more
            } else {
                // keep the current cache under its name
                putCacheMap(currentFilename,cache);
                // and save it
                saveCache(currentFilename);
            }
            // need to set named cache
            setCurrentCache(filename,false);
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // merge current cache with cache from name as one, then delete old file
        if (filename.length() > 0) {
            // if already merged to current, don't bother
            boolean hasBeenMerged = false;
            // The "notfound_" flag is set both after a completed merge and when the file was
            // missing, so either case skips a repeat merge.
            SharedPreferences sharedPreferences = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                hasBeenMerged = sharedPreferences.getBoolean(
                        "notfound_" + filename, false);
            }
            // Merging the current file into itself is skipped. The loader result arrives as LOADED
            // or FILE_NOT_FOUND with MERGE_AND_DELETE set.
            if (!hasBeenMerged && !filename.equals(currentFilename)) {
                // launch merge into current task
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once, ongoing and alerting only once so that frequent progress updates do not
            // make sound; uses the channel created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet from the support library is used for the few concurrent downloads expected;
            // duplicates are ignored by the set.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                // Dropping the empty set keeps the null meaning "no pending downloads" that
                // isPending relies on.
                pendingDownloads = null;
            }
        }
    }

    private void finishDownload() {
        // Example: two downloads raise the count to 2; the first completion leaves 1 and the
        // notification stays; the second brings it to 0. The clamp keeps the count from going
        // negative if calls are unbalanced.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The cache is saved after a batch of downloads ends, and only if a status change
            // happened since the last completed save.
            saveIfChanged();
            stopForeground(true);
        }
    }
}
