/*
 * Keeps only the Context and makes a fresh AudioLoader for each load, because an AudioLoader holds
 * the path and listener of a single load.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Context;

/**
 * Loads the file of a track for the player's play path: an AudioLoader does the loading, and its
 * answers are handed on to this loader's listener.
 */
final class AudioFileLoader
{

	interface AudioLoadListener
	{
		void onAudioLoaded(AudioFile loadedAudio);

		void onLoadError(String path, int code);
	}

	private final Context context;

	AudioFileLoader(Context context)
	{
		this.context = context;
	}

	void load(String path, final AudioLoadListener listener)
	{
		// On a failure AudioLoader calls onStatus and then onLoaded(null), so the listener gets
		// onLoadError followed by onAudioLoaded(null).
		new AudioLoader(context).load(path, new AudioLoader.AudioLoadListener()
		{
			@Override
			public void onLoaded(AudioFile file)
			{
				listener.onAudioLoaded(file);
			}

			@Override
			public void onStatus(String path, int code)
			{
				listener.onLoadError(path, code);
			}
		});
	}
}
