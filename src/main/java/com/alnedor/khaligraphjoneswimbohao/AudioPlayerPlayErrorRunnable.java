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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
	
}
