/*
 * A process-wide static map from playlist id to Playlist; every access is synchronized on the
 * class.
 */
package com.alnedor.khaligraphjoneswimbohao;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the playlists that the playlist managers have loaded or expanded, by playlist id, so the
 * player can find a playlist it was told of. The managers call it from their worker threads.
 */
final class AudioService
{
	private static final Map<String, Playlist> playlists = new HashMap<String, Playlist>();

	static synchronized void onPlaylistLoaded(Playlist playlist)
	{
		// A later playlist with the same id replaces the earlier one; loaded and expanded
		// playlists are stored alike.
		playlists.put(playlist.id, playlist);
	}

	static synchronized void onPlaylistExpanded(Playlist playlist)
	{
		playlists.put(playlist.id, playlist);
	}

	static synchronized Playlist getPlaylist(String id)
	{
		// Null when no playlist with that id has been stored.
		return playlists.get(id);
	}
}
