/*
 * Passes AudioFileLoader's answers to the player: a loaded file, or null after a failure, goes to
 * applyAudioFile, and the code of a failure decides errorPath.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * Load callback holding the player and the item being loaded.
 */
final class AudioPlayerPlayLoadListener
		implements AudioFileLoader.AudioLoadListener
{
	
	final Audioplayer player;
	final AudioItem item;
	
	AudioPlayerPlayLoadListener( final Audioplayer player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onAudioLoaded(final AudioFile loadedAudio)
	{
		// After a failure this runs after onLoadError with a null file, which applyAudioFile
		// routes to the error toast.
		Audioplayer.applyAudioFile(player, item, loadedAudio);
	}
	
	@Override
	public final void onLoadError(final String path, final int code)
	{
		// Only these two codes record the failing path. Every other code is ignored.
		if ((code == AudioLoader.ERROR_CACHE) || (code == AudioLoader.ERROR_DOWNLOAD))
		{
			player.errorPath = path;
		}
	}
	
}
