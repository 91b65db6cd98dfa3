/*
 * Callback for code that reads TrackInfo in the background. It must cope with null for a file
 * without tags.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * Takes the track info read from a track's file, on the main thread. The info may be null.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
