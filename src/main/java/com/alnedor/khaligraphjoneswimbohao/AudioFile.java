/*
 * Carries one local path from the loaders to TrackInfoReader, which reads the tags from it.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * The file of a track as a loader got it: the local path that the track info is read from.
 */
final class AudioFile
{
	final String path;

	AudioFile(String path)
	{
		this.path = path;
	}
}
