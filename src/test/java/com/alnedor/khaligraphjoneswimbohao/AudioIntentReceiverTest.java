/*
 * Checks that the manifest routes a media-button broadcast aimed at this package to
 * AudioIntentReceiver, and that handing the receiver that intent starts neither a service nor an
 * activity.
 */
package com.alnedor.khaligraphjoneswimbohao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {
    @Test
    public void manifestRegistersReceiverThatIgnoresWhatItGets() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        assertEquals(AudioIntentReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        new AudioIntentReceiver().onReceive(app, intent);
        // Draining the main looper first runs anything the receiver posted, so the two null checks
        // also cover deferred work, not just what onReceive did directly.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
