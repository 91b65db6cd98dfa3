/*
 * Passes loading events for one item to the player: a loaded file goes to onAudioFileLoaded
 * together with the item, and status messages are kept only for the two error codes.
 */
package com.alnedor.khaligraphjoneswimbohao;

final class AudioPlayerLoadListener
        implements AudioLoader.AudioLoadListener {
    final Audioplayer player;
    final AudioItem item;

    AudioPlayerLoadListener(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        item = audioItem;
    }

    @Override
    public final void onLoaded(AudioFile file) {
        player.onAudioFileLoaded(item, file);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only these two codes carry a message worth keeping
        if ((code != AudioLoader.ERROR_CACHE) && (code != AudioLoader.ERROR_DOWNLOAD)) {
            // Any other code leaves errorMessage as it was.
            return;
        }

        player.errorMessage = message;
    }
}
