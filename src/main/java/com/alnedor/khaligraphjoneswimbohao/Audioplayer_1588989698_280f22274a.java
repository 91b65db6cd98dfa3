/*
 * Ties the shared Audioplayer screen to one playlist manager. The constructor hands the superclass
 * the manager class, its action prefix, an extras prefix and the four string-array resources:
 * files, titles, descriptions and track types. Every override forwards to the same static manager.
 * As a result, the load status, the current playlist and the load intents all live in that manager
 * rather than in the screen instance.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Intent;

/**
 * The audio player screen of Audioplayer_1588989698_280f22274a_PlaylistManager's
 * playlist, built from the audioplayer_1588989698_280f22274a string arrays.
 */
public class Audioplayer_1588989698_280f22274a
		extends Audioplayer
{

	public Audioplayer_1588989698_280f22274a()
	{
		// The arguments are positional. The four array ids must keep this order of files, titles,
		// descriptions and track types.
		super(Audioplayer_1588989698_280f22274a_PlaylistManager.class,
				Audioplayer_1588989698_280f22274a_PlaylistManager.getActionPrefix(),
				"com.alnedor.khaligraphjoneswimbohao.PlaylistManager.extra.",
				R.array.audioplayer_1588989698_280f22274a_files,
				R.array.audioplayer_1588989698_280f22274a_titles,
				R.array.audioplayer_1588989698_280f22274a_descriptions,
				R.array.audioplayer_1588989698_280f22274a_track_types);
	}

	@Override
	LoadStatus readStatus()
	{
		return Audioplayer_1588989698_280f22274a_PlaylistManager.readStatus(this);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1588989698_280f22274a_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1588989698_280f22274a_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1588989698_280f22274a_PlaylistManager.createLoadIntent(this, filename);
	}
}
