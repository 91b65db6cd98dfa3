/*
 * Receives the result of a track-info request for one item and hands it to the player, filling the
 * player's info fields and replacing dialog 3 with dialog 2.
 */
package com.alnedor.khaligraphjoneswimbohao;

final class AudioPlayerInfoCallback
        implements TrackInfoListener {
    final Audioplayer player;
    final AudioItem item;

    AudioPlayerInfoCallback(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        // Title and path always come from the item. Artist, album and genre come from the
        // TrackInfo and are left blank when it is null.
        player.infoTitle = item.title;
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoGenre = info.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        player.updateTrackInfoFields();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
