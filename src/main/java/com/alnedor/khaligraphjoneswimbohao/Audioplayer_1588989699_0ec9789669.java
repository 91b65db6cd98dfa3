/*
 * Ties the shared Audioplayer screen to one playlist manager. The constructor passes the
 * superclass that manager's class, its action prefix, an extras prefix and the four string-array
 * resources: files, titles, descriptions and track types. Each override delegates to the same
 * static manager. The screen itself therefore keeps no playlist or status state of its own.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Intent;

/**
 * The audio player screen of Audioplayer_1588989699_0ec9789669_PlaylistManager's
 * playlist, built from the audioplayer_1588989699_0ec9789669 string arrays.
 */
public class Audioplayer_1588989699_0ec9789669
		extends Audioplayer
{

	public Audioplayer_1588989699_0ec9789669()
	{
		// The arguments are positional. The four array ids must stay in the order files, titles,
		// descriptions, track types.
		super(Audioplayer_1588989699_0ec9789669_PlaylistManager.class,
				Audioplayer_1588989699_0ec9789669_PlaylistManager.getActionPrefix(),
				"com.appmaker.songsapp.PlaylistManager.extra.",
				R.array.audioplayer_1588989699_0ec9789669_files,
				R.array.audioplayer_1588989699_0ec9789669_titles,
				R.array.audioplayer_1588989699_0ec9789669_descriptions,
				R.array.audioplayer_1588989699_0ec9789669_track_types);
	}

	@Override
	LoadStatus readStatus()
	{
		return Audioplayer_1588989699_0ec9789669_PlaylistManager.readStatus(this);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1588989699_0ec9789669_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1588989699_0ec9789669_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1588989699_0ec9789669_PlaylistManager.createLoadIntent(this, filename);
	}
}
