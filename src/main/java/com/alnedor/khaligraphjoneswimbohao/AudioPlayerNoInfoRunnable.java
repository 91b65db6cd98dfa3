/*
 * Passed by onAudioFileLoaded to TrackInfoReader as its answer for a file without tags, so it runs
 * on the main thread.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * Opens the track info dialog with only the item's title and path, and leaves every tag field
 * blank.
 */
final class AudioPlayerNoInfoRunnable
        implements Runnable {
    final Audioplayer player;
    final AudioItem item;

    AudioPlayerNoInfoRunnable(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Drops the wait dialog that was shown while the file loaded.
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        // Removes dialog 2 so that the showDialog below builds it afresh.
        player.prepareTrackInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.path;
        // Runs after all fields are assigned, before dialog 2 is shown.
        player.updateTrackInfoFields();
        // Set before showDialog so onCreateDialog fills the new view from the info fields rather
        // than from the playing track.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
