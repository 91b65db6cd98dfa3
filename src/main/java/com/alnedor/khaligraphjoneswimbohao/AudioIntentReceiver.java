/*
 * Receives broadcasts and ignores them: the constructor takes no arguments and onReceive has an
 * empty body.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
