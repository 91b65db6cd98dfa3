/*
 * Saves audio cache maps on the IntentService worker thread, one request at a time. Each start
 * names a file in an extra, the AudioCacheMap that AudioCacheService holds for that name is saved
 * under it, and a local SAVED, CANCELLED or ERROR broadcast reports the outcome along with the
 * request's extras. On Android O and later each start first puts the service in the foreground. A
 * CANCEL action is handled on the main thread and is never queued, so it can reach a save that is
 * already running. The pending counter goes up for each queued request and down after each is
 * handled, and it decides when the foreground state ends.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same notification id and channel id.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Written on the worker thread and read on the main thread by the cancel action and onDestroy;
     * volatile makes the latest token visible to both threads.
     */
    private volatile Cancellable task;
    /**
     * True after startForeground; onDestroy and the last handled request test it so they call
     * stopForeground only when the service is in the foreground.
     */
    private boolean foreground;
    /** Requests queued for onHandleIntent and not yet handled. */
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * Set in onCreate and used on the worker thread; its broadcasts reach only receivers in this
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications need a channel from Android O on; creating a channel that already exists
        // with the same settings changes nothing, so repeating this on every create is harmless.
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
        // Cancels the current token so a save running on the worker thread can stop when the
        // service goes away.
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

            // Done for every non-null start, the cancel request included, before the action is
            // looked at.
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
            // Handled here instead of in onHandleIntent because the worker thread runs one request
            // at a time and would reach this only after the save it should stop. Returning without
            // calling super keeps the cancel out of the queue and off the pending count.
            if (action != null && action.equals("com.example.audioplayer.AudioCacheSaver.action.CANCEL")) {
                if (task != null) task.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Only a request other than cancel is queued for onHandleIntent.
        pending.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // Needs a nonempty filename and a map registered for it; otherwise the else branch reports
        // ERROR.
        if (cache != null && filename != null && filename.length() > 0) {
            // A fresh token for each request, so cancelling an earlier save does not carry over.
            // save receives the token, and isCancelled afterwards tells whether a cancel arrived
            // during the save.
            task = new SimpleCancellable();
            try {
                cache.save(this, filename, task);
                if (task.isCancelled()) {
                    Intent cancelledBroadcastIntent = new Intent();
                    cancelledBroadcastIntent.setAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        cancelledBroadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(cancelledBroadcastIntent);
                } else {
                    Intent savedBroadcastIntent = new Intent();
                    savedBroadcastIntent.setAction("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
                    savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        savedBroadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(savedBroadcastIntent);
                }
            } catch (IOException e) {
                // A failed save reports ERROR with the request's extras.
                e.printStackTrace();
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    errorIntent.putExtras(intent.getExtras());
                }
                localBroadcastManager.sendBroadcast(errorIntent);
            }
        } else {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // putExtras(Intent) copies all extras of the request.
                errorIntent.putExtras(intent);
            }
            localBroadcastManager.sendBroadcast(errorIntent);
        }

        // The foreground state is dropped after the last queued request. The next start raises it
        // again in onStartCommand.
        if (pending.decrementAndGet() == 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
