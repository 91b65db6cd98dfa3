/*
 * The failure answer of the play path's TrackInfoReader, run on the main thread: it drops the wait
 * dialog and shows a toast.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.widget.Toast;

final class AudioPlayerPlayErrorRunnable
		implements Runnable
{
	
	final Audioplayer player;
	
	AudioPlayerPlayErrorRunnable( final Audioplayer player)
	{
		this.player = player;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
