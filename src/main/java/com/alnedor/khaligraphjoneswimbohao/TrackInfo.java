/*
 * Reads a track file's title, artist, album and genre with MediaMetadataRetriever and keeps them
 * as final fields. It returns null instead when all four tags are missing.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track read from its file. A tag the file lacks is null.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String title, String artist, String album, String genre)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the tags of the file at path, or returns null when it has none of them. Slow: call it
	 * off the main thread. A file the retriever can't open throws a RuntimeException.
	 */
	static TrackInfo read(String path) throws IOException
	{
		// A new retriever per call, so concurrent reads share nothing.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// One tag is enough for an object. For example, a file with only a genre gives a
			// TrackInfo whose other three fields are null.
			if ((title == null) && (artist == null) && (album == null) && (genre == null))
			{
				return null;
			}
			return new TrackInfo(title, artist, album, genre);
		}
		finally
		{
			// Runs on every path, including the null return and a throwing setDataSource, so the
			// retriever's native resources are always freed.
			retriever.release();
		}
	}
}
