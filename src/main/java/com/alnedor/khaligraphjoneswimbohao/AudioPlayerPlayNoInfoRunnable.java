/*
 * The answer of the play path's TrackInfoReader when the file has no tags, run on the main thread.
 */
package com.alnedor.khaligraphjoneswimbohao;

final class AudioPlayerPlayNoInfoRunnable
		implements Runnable
{
	
	final Audioplayer player;
	final AudioItem item;
	
	AudioPlayerPlayNoInfoRunnable( final Audioplayer player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	/**
	 * Used when no track info is available. It sets the same fields as the track-info callback,
	 * but with every metadata field empty.
	 */
	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Also clears showingTrackInfo, so dialog 2 below shows the play fields with only subtitle
		// and path filled.
		Audioplayer.resetPlayback(player);
		player.path = item.path;
		player.title = "";
		player.artist = "";
		player.album = "";
		player.genre = "";
		player.subtitle = item.subtitle;
		Audioplayer.updateDisplay(player);
		// Must be true before loadTrack, which otherwise returns without playing.
		player.ready = true;
		Audioplayer.loadTrack(player);
		player.showDialog(2);
	}
	
}
