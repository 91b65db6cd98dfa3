/*
 * Holds one cache's CacheItems in a LinkedHashMap capped at capacity and deletes the files of
 * items it drops. Every setter goes through obtain, so setting any field of an unknown key adds an
 * item, and that can push the eldest out. All map access is synchronized on the map, while
 * setStatus tells statusListener outside the lock. save and load share one binary layout: a count,
 * then for each item its key, path, cached flag, status name and progress.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: CacheItems by key (the audio URI), oldest first. Past its capacity the eldest
 * item is dropped and its file deleted. It is saved to and loaded from a named private file.
 */
public class AudioCacheMap {

    /**
     * Told when an item dropped past the capacity has had its file deleted, or failed to.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Capacity 0 means every new key is dropped again as soon as it is put (size 1 > 0, and the
     * eldest is that same item), so EMPTY never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read in removeEldestEntry at each drop, so it may be set after construction.
     */
    DeleteCallback deleteCallback;
    /**
     * Read once per setStatus into a local, so it can be set or cleared while another thread is
     * calling setStatus.
     */
    AudioCacheControl.StatusListener statusListener;

    private final int capacity;
    /**
     * Built with the no-argument constructor, so the order is insertion order: reading or updating
     * an item never saves it from being dropped.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after a new key is put, and one drop per put keeps the size at most capacity.
            // With capacity 3 holding a, b and c, putting d makes the size 4, so a is dropped and
            // its file deleted.
            if (size() <= capacity) {
                return false;
            }
            String path = eldest.getValue().path;
            // An empty path means no file was assigned, so nothing is deleted and the callback is
            // not told.
            if (path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as a success.
                boolean success = !file.exists() || file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    // the item for key, added if it is not there yet
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, so getStatus and getFilePath
        // need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The key of the item whose file is at path, or "" if none is.
     */
    public synchronized String getCacheKey(String path) {
        // A linear scan in insertion order; the first item with that path wins.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    public String getCacheDirectory() {
        // Lies in the public Music directory of external storage, not in app-private storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache directory for the file of key, named after the URI's last segment.
     */
    public String getTempPath(String key) {
        // The hash prefix keeps apart two URIs that share a last segment. A key whose last segment
        // is song.mp3 gives a name made of its hash in hex, an underscore, then song.mp3. With no
        // path segment the name is the hash alone.
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            name += "_" + segment;
        }
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        // Copied to a local before the check, so a concurrent clear can't null it between the test
        // and the call.
        AudioCacheControl.StatusListener listener = statusListener;
        // Told only on a real change and outside the lock, so a listener can call back into the
        // map.
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void updateItem(String key, int progress, CacheItem.Status status) {
        // Progress is set first, so a listener told of the new status already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds the items of other, which replace the items here under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merging;
        // The other map's items are copied under its lock, then put under this map's lock, so the
        // two locks are never held together.
        synchronized (other) {
            merging = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : merging) {
                // The same CacheItem objects end up in both maps. Keys new here count toward the
                // capacity and may drop the eldest; keys already here keep their place in the
                // order.
                items.put(item.key, item);
            }
        }
    }

    /**
     * Writes the items to the private file filename; writes nothing once task is cancelled.
     */
    public void save(Context context, String filename, Cancellable task) throws IOException {
        // The whole map is encoded in memory first, so the file is opened only after a complete
        // encode, and a cancelled save leaves any earlier file untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            // The count is written first, and load reads exactly that many entries.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                if (task.isCancelled()) {
                    return;
                }
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // MODE_PRIVATE replaces whatever the file held before.
        OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }

    /**
     * Adds the items of the private file filename, stopping once task is cancelled. Throws
     * FileNotFoundException if there is no such file.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        InputStream file = context.openFileInput(filename);
        try {
            DataInputStream in = new DataInputStream(file);
            // Checked before each entry, so a cancel keeps the entries read so far in the map. A
            // file cut short throws EOFException from the DataInputStream.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                String path = in.readUTF();
                boolean cached = in.readBoolean();
                // A name the enum does not have throws IllegalArgumentException, which is not an
                // IOException.
                CacheItem.Status status = CacheItem.Status.valueOf(in.readUTF());
                int progress = in.readInt();
                synchronized (this) {
                    // Goes through obtain, so a loaded key overwrites the fields of an item
                    // already here, and a new key can drop the eldest.
                    CacheItem item = obtain(key);
                    item.path = path;
                    item.cached = cached;
                    item.status = status;
                    item.progress = progress;
                }
            }
        } finally {
            file.close();
        }
    }
}
