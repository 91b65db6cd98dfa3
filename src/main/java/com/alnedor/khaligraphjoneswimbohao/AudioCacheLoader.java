/*
 * Runs each load request on the IntentService's single worker thread, one at a time. The request's
 * FILENAME extra names a private file. A fresh map is filled from that file and, unless the load
 * is cancelled, stored under that name through AudioCacheService.putCacheMap. The shared task
 * field lets onDestroy cancel the load that is running.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads one named cache map on its worker thread and registers it with
 * AudioCacheService. It replies by local broadcast with LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, and each reply carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the worker thread in onHandleIntent, cancelled on the main thread from onDestroy.
     */
    private Cancellable task;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still in progress when the service is torn down.
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        // Stays ERROR when the filename is missing or empty, or when load throws an IOException
        // other than FileNotFoundException.
        String reply = "ERROR";
        if (filename != null && filename.length() > 0) {
            // Default capacity and no delete callback, so items dropped past the capacity while
            // loading still have their files deleted, but nobody is told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            Cancellable current = new SimpleCancellable();
            task = current;
            try {
                cache.load(this, filename, current);
                // A cancelled load returns normally; its partly loaded map is not registered.
                if (current.isCancelled()) {
                    reply = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, cache);
                    reply = "LOADED";
                }
            } catch (FileNotFoundException e) {
                reply = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that a later onDestroy does not cancel a task that has already finished.
            task = null;
        }
        Intent broadcastIntent = new Intent();
        // The outcome is the last segment of the action; for example, a missing file gives an
        // action ending in broadcast.FILE_NOT_FOUND.
        broadcastIntent.setAction("com.example.audioplayer.AudioCacheLoader.broadcast." + reply);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, the filename among them, go back with the reply so a listener can
        // tell which load answered.
        broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
