/*
 * The answer of the play path's TrackInfoReader when tags are found, run on the main thread. It
 * stops what is playing, takes the tags, then plays the item's path.
 */
package com.alnedor.khaligraphjoneswimbohao;

final class AudioPlayerPlayInfoCallback
		implements TrackInfoListener
{
	
	final Audioplayer player;
	final AudioItem item;
	
	AudioPlayerPlayInfoCallback( final Audioplayer player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		player.removeDialog(3);
		// Releases the previous MediaPlayer, removes dialog 2 and clears showingTrackInfo, so the
		// dialog is rebuilt from the play fields.
		Audioplayer.resetPlayback(player);
		// Assigned after resetPlayback and before loadTrack, which runs with this path and the new
		// metadata in place.
		player.path = item.path;
		// TrackInfoReader passes only non-null info to this callback.
		if (trackInfo != null)
		{
			
			player.title = trackInfo.title;
			player.artist = trackInfo.artist;
			player.album = trackInfo.album;
			player.genre = trackInfo.genre;
		}
		else
		{
			// Empty strings rather than null, so the display never shows the previous track's
			// metadata.
			player.title = "";
			player.artist = "";
			player.album = "";
			player.genre = "";
		}
		player.subtitle = item.subtitle;
		Audioplayer.updateDisplay(player);
		// Set after updateDisplay and before loadTrack.
		player.ready = true;
		Audioplayer.loadTrack(player);
		// Built now from the play fields; onPrepared starts playback separately.
		player.showDialog(2);
	}
	
}
