/*
 * An immutable value for each track. Audioplayer shows the title in its list, loads the path, and
 * uses the subtitle as the comment in dialog 2.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * One track of a playlist: the player lists it by title and subtitle and plays its path (a URL or
 * a file). The type is the track type that the playlist's resources give it.
 */
final class AudioItem
{
	final String title;
	final String path;
	final String subtitle;
	final String type;

	AudioItem(String title, String path, String subtitle, String type)
	{
		this.title = title;
		this.path = path;
		this.subtitle = subtitle;
		this.type = type;
	}
}
