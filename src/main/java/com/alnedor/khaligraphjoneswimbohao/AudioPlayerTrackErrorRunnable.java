/*
 * Removes the player's dialog 3 and shows a long toast saying the track info could not be
 * obtained, using the player as the toast's context.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.widget.Toast;

final class AudioPlayerTrackErrorRunnable
        implements Runnable {
    final Audioplayer player;

    AudioPlayerTrackErrorRunnable(Audioplayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
