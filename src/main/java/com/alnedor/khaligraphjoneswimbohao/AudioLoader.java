/*
 * One object serves as both the service connection and the broadcast receiver for a single load.
 * load stores the path and listener. For a URL it binds AudioCacheService, and onServiceConnected
 * then either answers with the cached path or registers for the cache's broadcasts and asks for a
 * download. Every ending goes through answer, which unregisters, unbinds and calls onLoaded, so
 * each loader serves one path.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads the file of one track, once. A URL goes through the audio cache (AudioCacheService, bound
 * with ServiceBinder): the cached file when the cache has it, else a download, answered by the
 * cache's DOWNLOADED broadcast. Any other path is the file itself. Answers on the main thread with
 * onLoaded; a failure first reports its code through onStatus, then answers a null file.
 */
class AudioLoader
		extends BroadcastReceiver
		implements ServiceConnection
{

	/** The download failed. */
	static final int ERROR_DOWNLOAD = -1;
	/** The cache could not be bound, or would not start the download. */
	static final int ERROR_CACHE = -3;

	private static final String BROADCAST_DOWNLOADED = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ERROR = "com.example.audioplayer.AudioCache.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";

	interface AudioLoadListener
	{
		void onLoaded(AudioFile file);

		void onStatus(String path, int code);
	}

	private final Context context;
	private String path;
	private AudioLoadListener listener;
	private AudioCacheControl cache;

	AudioLoader(Context context)
	{
		// The application context is kept, so binding and registration are tied to it rather than
		// to the caller.
		this.context = context.getApplicationContext();
	}

	void load(String path, AudioLoadListener listener)
	{
		this.path = path;
		this.listener = listener;
		// The prefix test is case-sensitive; anything else is passed on unchanged as a file path.
		if (!path.startsWith("http://") && !path.startsWith("https://"))
		{
			// Answered at once on the caller's thread, with no binding, registering or unbinding.
			listener.onLoaded(new AudioFile(path));
		}
		else if (!context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE))
		{
			fail(ERROR_CACHE);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// Requires the service's binder to be a ServiceBinder whose service implements
		// AudioCacheControl.
		cache = (AudioCacheControl) ((ServiceBinder<?>) binder).getService();
		// A cached item has its flag set and a path, so its file is answered without a download.
		if (cache.hasFile(path))
		{
			answer(new AudioFile(cache.getFilePath(path)));
			return;
		}
		IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
		filter.addAction(BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the download is asked for, so a reply sent during that call is not
		// missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		// No overwrite, no autoplay; false means the cache would not start the download.
		if (!cache.download(path, false, false, null))
		{
			fail(ERROR_CACHE);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// The cache went away: a download it was running won't be answered.
		cache = null;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (BROADCAST_DOWNLOADED.equals(intent.getAction()))
		{
			// A download of another URI is ignored, and the receiver stays registered for this
			// one.
			if (path.equals(intent.getStringExtra(EXTRA_FROM_URI)))
			{
				answer(new AudioFile(intent.getStringExtra(EXTRA_TO_PATH)));
			}
		}
		// The cache's error names no URI, so the item's status tells whether it was this download.
		else if ((cache != null) && (cache.getItem(path).status == CacheItem.Status.ERROR))
		{
			fail(ERROR_DOWNLOAD);
		}
	}

	private void fail(int code)
	{
		// onStatus comes before the null answer, so a listener can record the failure before it
		// sees that there is no file.
		listener.onStatus(path, code);
		answer(null);
	}

	private void answer(AudioFile file)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		// Also after a bindService that returned false, which still holds the connection.
		context.unbindService(this);
		listener.onLoaded(file);
	}
}
