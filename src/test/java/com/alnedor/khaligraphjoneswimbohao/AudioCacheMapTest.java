/*
 * Exercises AudioCacheMap under Robolectric. The status listener fires only on a real status
 * change, and a save or load given an already cancelled Cancellable leaves no file and no items.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void listenerHearsOnlyChangesAndCancelledSaveOrLoadStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        // Records each call as "key STATUS", so the order can be checked as one string.
        map.statusListener = (key, status) -> heard.add(key + " " + status);
        map.setStatus("k", CacheItem.Status.QUEUED);
        // The same status again, with progress 5. The assertion shows that no second QUEUED was
        // heard.
        map.updateItem("k", 5, CacheItem.Status.QUEUED);
        map.setStatus("k", CacheItem.Status.ERROR);
        assertEquals("[k QUEUED, k ERROR]", heard.toString());

        SimpleCancellable cancelled = new SimpleCancellable();
        cancelled.cancel();
        // The save is cancelled before it starts, so no file "m" exists afterwards.
        map.save(app, "m", cancelled);
        assertFalse(app.getFileStreamPath("m").exists());
        map.save(app, "m", new SimpleCancellable());
        AudioCacheMap loaded = new AudioCacheMap();
        // The file exists now, but a load with the cancelled token must not bring in k.
        loaded.load(app, "m", cancelled);
        assertFalse(loaded.contains("k"));
        loaded.load(app, "m", new SimpleCancellable());
        // The uncancelled round trip keeps k's last status, ERROR.
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus("k"));
    }
}
