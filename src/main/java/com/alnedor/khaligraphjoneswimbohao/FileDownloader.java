/*
 * Downloads one file per request on the IntentService's single worker thread, in start order, and
 * reports each stage by local broadcast. A CANCEL request is recorded at once in onStartCommand as
 * a per-URI time. The worker compares that time with each download's own TIMESTAMP before starting
 * and after every buffer read. Data goes to a .part file that is renamed onto TO_PATH only when
 * complete and is deleted in every other case. Each reply copies the request's extras, so a
 * listener can match it to its request.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP on its worker thread, writing to a
 * temp file beside TO_PATH that is renamed at the end. It replies by local broadcast with
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and each reply carries the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL = 250; // least time between PROGRESS broadcasts, in ms

    /**
     * Time of the latest cancel for each FROM_URI. Set on the main thread from onStartCommand, read on
     * the worker thread: a download requested at or before that time is cancelled, running or queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, before any intent is handled. Every reply uses it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here because onHandleIntent handles one intent at a time. A queued
        // cancel would only run after the download it targets had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel names its download by URI and carries its own time. A missing TIMESTAMP
            // counts as 0.
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            if (fromUri != null) {
                // put replaces any earlier cancel time for this URI, so the latest cancel wins.
                cancelTimes.put(fromUri, intent.getLongExtra("com.example.audioplayer.extra.TIMESTAMP", 0));
            }
        }

        // super still queues this intent, so onHandleIntent also runs for a cancel request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        // A download without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra("com.example.audioplayer.extra.TIMESTAMP", 0);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            if (fromUri != null) {
                // Removes the entry only if it still holds this cancel's time. A later cancel that
                // overwrote it stays in force for downloads queued after this one.
                cancelTimes.remove(fromUri, timestamp);
            }
            return;
        }

        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
        // DOWNLOADING goes out before the cancel check, so a cancelled download answers
        // DOWNLOADING and then CANCELLED.
        reply("DOWNLOADING", intent, null);
        if (isCancelled(fromUri, timestamp)) {
            reply("CANCELLED", intent, null);
            return;
        }
        File target = new File(toPath);
        // OVERWRITE defaults to false, so an existing target is never replaced unless the request
        // asks for it.
        if (target.exists() && !intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false)) {
            // An existing file is kept and stands as the download.
            reply("DOWNLOADED", intent, null);
            return;
        }

        // Writing beside the target keeps the final rename in the same directory, and TO_PATH
        // never holds a partial file.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A null or malformed URI throws MalformedURLException, an IOException, and so ends in
            // ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Only codes 200 to 299 go on; for example a 404
            // answers ERROR with a message starting "HTTP 404".
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                reply("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped before the case-insensitive compare. For
                // example, "text/html; charset=utf-8" is checked as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        reply("ERROR", intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                        return;
                    }
                }
            }

            // -1 when the server sends no length. PROGRESS then carries -1 as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one 8192-byte
                    // buffer. The chunk just read is discarded.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 250 ms. For example, with a broadcast at t, chunks
                    // at t+100 and t+260 send only at t+260.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        Intent progressIntent = replyIntent("PROGRESS", intent);
                        progressIntent.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", totalBytes);
                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                // Closed before the rename below, so all written bytes are in the .part file when
                // it becomes the target.
                out.close();
                in.close();
            }
            if (cancelled) {
                reply("CANCELLED", intent, null);
            } else if (temp.renameTo(target)) {
                reply("DOWNLOADED", intent, null);
            } else {
                reply("ERROR", intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent, e.toString());
        } finally {
            // This block also runs after the early returns for a bad status or MIME type, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
            // A failed or cancelled download leaves no file.
            temp.delete();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel applies when its time is at or after the download's. For example, a cancel at
        // 500 stops requests stamped 400 or 500 but not 600.
        return (cancelTime != null && cancelTime >= timestamp);
    }

    /**
     * A null errorMessage leaves out ERROR_MESSAGE, as for every reply other than ERROR.
     */
    private void reply(String name, Intent request, String errorMessage) {
        Intent intent = replyIntent(name, request);
        if (errorMessage != null) {
            intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    // A broadcast named name that carries the request's extras.
    private Intent replyIntent(String name, Intent request) {
        Intent intent = new Intent();
        // The action is the broadcast prefix plus name, for example ending in "broadcast.ERROR".
        intent.setAction("com.example.audioplayer.FileDownloader.broadcast." + name);
        // An intent with a category matches only filters that list it, so listeners' filters must
        // add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies FROM_URI, TO_PATH, TIMESTAMP and any other request extras into the reply.
        intent.putExtras(request.getExtras());
        return intent;
    }
}
