/*
 * Marks one entry of a cache file as downloaded. A SET_DOWNLOADED request with a nonempty file
 * name, key and path loads an AudioCacheMap from that file, sets the key's path, flag and
 * DOWNLOADED status, and saves the map back. It then reports SAVED, CANCELLED or ERROR as a local
 * broadcast with the request's extras. Requests run one at a time on the IntentService worker
 * thread, and the foreground handling and pending counter work as in AudioCacheSaver. A CANCEL
 * start cancels the current token and stops the service on the main thread, but it is also counted
 * and queued; onHandleIntent does nothing for it except lower the counter.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
    /**
     * Same notification id and channel id as AudioCacheSaver.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Shared between the worker thread and the main thread; volatile so a cancel from
     * onStartCommand or onDestroy acts on the token the worker is using.
     */
    private volatile Cancellable task;
    private boolean foreground;
    /** Requests queued for onHandleIntent and not yet handled. */
    private final AtomicInteger pending = new AtomicInteger();

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same settings changes nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            //noinspection ConstantConditions
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        // Make sure we are no longer in the foreground
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Every non-null start, the cancel request included, first puts the service in the
            // foreground.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new android.support.v4.app.NotificationCompat.Builder(
                        getApplicationContext(),
                        channelId
                ).setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Cancelled here on the main thread so the token reaches a load or save in progress.
            // There is no return, so the cancel intent is still counted and queued below.
            if (action != null && action.equals("com.example.audioplayer.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) task.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // Raised once for every start, which matches the single decrement each queued intent gets
        // in onHandleIntent, whatever its action.
        pending.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Leaving this block early still drops the foreground state below
        handling:
        {
            // A null intent, or an action other than SET_DOWNLOADED or CANCEL, goes straight to
            // the counter below.
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    final String cacheFileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
                    // The file name, key and path must all be nonempty; if any is missing, control
                    // drops out of these ifs to the ERROR broadcast after them.
                    if (cacheFileName != null && cacheFileName.length() > 0) {
                        final String cacheKey = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                        if (cacheKey != null && cacheKey.length() > 0) {
                            final String cachePath = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                            if (cachePath != null && cachePath.length() > 0) {
                                // Starts empty and is filled from the file, so the entries already
                                // stored there survive the save.
                                final AudioCacheMap cache = new AudioCacheMap();

                                // Token for the load phase; a separate token is made for the save.
                                task = new SimpleCancellable();
                                try {
                                    cache.load(this, cacheFileName, task);
                                    // A cancel during the load reports CANCELLED and skips both
                                    // the update and the save.
                                    if (task == null || !task.isCancelled()) {
                                        task = null;
                                    } else {
                                        sendCancelledBroadcast(intent);
                                        task = null;
                                        break handling;
                                    }
                                } catch (FileNotFoundException e) {
                                    // a missing cache file just means starting from an empty map
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed read reports ERROR, and the file is not written.
                                    sendErrorBroadcast(intent);
                                    task = null;
                                    break handling;
                                }

                                // For example, KEY "t1" with PATH "/cache/t1" makes entry t1 point
                                // at that path, flagged true and marked DOWNLOADED; the other
                                // entries keep what was loaded.
                                cache.setPath(cacheKey, cachePath);
                                cache.setFlag(cacheKey, true);
                                cache.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);
                                // New token for the save; the load's token was either cleared or,
                                // after a missing file, is replaced here.
                                task = new SimpleCancellable();
                                try {
                                    cache.save(this, cacheFileName, task);
                                    // onDestroy cancels the task and then sets it to null.
                                    if (task == null || task.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    task = null;
                                    Intent savedBroadcastIntent = new Intent();
                                    savedBroadcastIntent.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
                                    savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        // The request's extras, key and path among them, go with
                                        // SAVED so receivers can tell which entry was updated.
                                        savedBroadcastIntent.putExtras(intent.getExtras());
                                    }
                                    localBroadcastManager.sendBroadcast(savedBroadcastIntent);
                                    break handling;
                                } catch (IOException e) {
                                    // A failed save leaves the try and falls through to the ERROR
                                    // broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Reached when an extra is missing or empty, or when the save threw.
                    sendErrorBroadcast(intent);
                } else if ("com.example.audioplayer.AudioCacheUpdater.action.CANCEL".equals(action)) {
                }
            }
        }

        if (pending.decrementAndGet() == 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Sends CANCELLED with the request's extras.
     */
    private void sendCancelledBroadcast(@Nullable Intent intent) {
        Intent cancelledBroadcastIntent = new Intent();
        cancelledBroadcastIntent.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledBroadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(cancelledBroadcastIntent);
    }

    /**
     * Sends ERROR; putExtras(Intent) copies every extra of the request.
     */
    private void sendErrorBroadcast(@Nullable Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
