/*
 * Drives one playlist screen from onCreate to playback. onCreate registers for the manager's three
 * playlist broadcasts, then starts either an EXPAND request or a load of the saved file.
 * PlaylistReceiver then lists the manager's current playlist, or falls back to expanding. A tap
 * loads the track's file through AudioFileLoader and reads its tags on a TrackInfoReader thread;
 * back on the main thread, one of the play answers resets playback, fills the play fields and
 * calls loadTrack. Dialog 2 shows either those play fields or the info fields, chosen by
 * showingTrackInfo when it is built.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio player screen: it lists the tracks of its playlist manager's current playlist. The
 * first time the manager expands the screen's four string arrays into the playlist and saves it;
 * later it loads the saved file. Tapping a track plays it and shows it in dialog 2; long-pressing
 * a track shows its track info in dialog 2. Dialog 3 asks the user to wait while a track's file
 * is loaded. Each screen subclass names its manager's calls and its arrays.
 */
public abstract class Audioplayer
		extends AppCompatActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MediaPlayer.OnPreparedListener
{

	/**
	 * Log tag for the warnings given when track info can't be read or a track can't be played.
	 */
	private static final String TAG = "Audioplayer";

	// The track that plays, and the tags shown for it.
	String path;
	String title;
	String artist;
	String album;
	String genre;
	String subtitle;
	/** The fields above are set for the track: loadTrack plays path only then. */
	boolean ready;
	/** The path of the last track whose file could not be loaded for playing. */
	String errorPath;
	/** The status text of the last track info request that failed; one that answers clears it. */
	String errorMessage;

	// The track info of a long-pressed track.
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	/** Dialog 2 shows the track info fields above, not the track that plays. */
	boolean showingTrackInfo;

	/**
	 * The service that expandPlaylist starts; the load request comes from createLoadIntent
	 * instead.
	 */
	private final Class<?> managerClass;
	/**
	 * Prefix of the manager's action and broadcast names; onCreate's filter and PlaylistReceiver
	 * build the names the same way.
	 */
	private final String actionPrefix;
	private final String extraPrefix;
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int trackTypesResId;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
	/**
	 * Null until the first playlist broadcast; the list has no adapter before then, so no item
	 * click can reach it.
	 */
	private List<AudioItem> tracks;
	/**
	 * Null when nothing plays; set by loadTrack and released by resetPlayback.
	 */
	private MediaPlayer mediaPlayer;
	private ListView trackList;
	private TextView titleView;
	private TextView artistView;
	private TextView albumView;
	/**
	 * The view of the dialog 2 built last; null until the first build, and not cleared when the
	 * dialog is removed.
	 */
	private View trackInfoView;

	/**
	 * The manager's class, its action prefix (getActionPrefix()), the prefix of its extras' names,
	 * and the screen's four string arrays.
	 */
	Audioplayer(Class<?> managerClass, String actionPrefix, String extraPrefix, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		this.managerClass = managerClass;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.trackTypesResId = trackTypesResId;
	}

	// The manager's static calls.

	abstract LoadStatus readStatus();

	/**
	 * Called by expandPlaylist before the EXPAND request is started.
	 */
	abstract void setCurrentPlaylist(Playlist playlist);

	/**
	 * Read by showTracks on each playlist broadcast.
	 */
	abstract Playlist getCurrentPlaylist();

	/**
	 * Builds the manager's request to load the saved playlist file.
	 */
	abstract Intent createLoadIntent(String filename);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		titleView = findViewById(R.id.audioplayer_title);
		artistView = findViewById(R.id.audioplayer_artist);
		albumView = findViewById(R.id.audioplayer_album);
		trackList = findViewById(R.id.audioplayer_tracks);
		trackList.setOnItemClickListener(this);
		trackList.setOnItemLongClickListener(this);

		IntentFilter filter = new IntentFilter();
		// The same three names that PlaylistReceiver tells apart; any of them except NOT_LOADED
		// lists the tracks.
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// With no status stored the manager has never run, so there is no saved playlist yet.
		if (readStatus() == LoadStatus.UNKNOWN)
		{
			expandPlaylist();
		}
		else
		{
			// A saved playlist is expected, so the manager is asked to load it; a NOT_LOADED reply
			// falls back to expanding.
			startService(createLoadIntent(getPlaylistFilename()));
		}
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Releases any MediaPlayer so that playback ends with the screen.
		resetPlayback(this);
		super.onDestroy();
	}

	private String getPlaylistFilename()
	{
		// One file per screen subclass; for example, a subclass named Hits uses Hits.playlist. The
		// same simple name is the new playlist's first argument in expandPlaylist.
		return getClass().getSimpleName() + ".playlist";
	}

	/**
	 * Hands the manager a new playlist and has it expanded from the screen's arrays, then saved.
	 */
	private void expandPlaylist()
	{
		// Set as current before the request is started, so the broadcasts that follow read it
		// through getCurrentPlaylist.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, managerClass);
		intent.putExtra(extraPrefix + "FILES_RES_ID", filesResId);
		intent.putExtra(extraPrefix + "TITLES_RES_ID", titlesResId);
		intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra(extraPrefix + "FILENAME", getPlaylistFilename());
		// Asks the manager to save the expanded playlist to the file that onCreate loads on later
		// runs.
		intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks()
	{
		// Reads the manager's current playlist whichever broadcast arrived, and keeps its tracks
		// so that list positions map to items.
		tracks = getCurrentPlaylist().tracks;
		List<String> titles = new ArrayList<String>();
		for (AudioItem track : tracks)
		{
			titles.add(track.title);
		}
		// Rows show only titles, in playlist order, so a row's position indexes tracks directly.
		trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Listens to the manager: an expanded or loaded playlist is listed; a playlist that could not
	 * be loaded is expanded again.
	 */
	private final class PlaylistReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				// The load failed, so the playlist is rebuilt from the arrays and saved again.
				expandPlaylist();
			}
			else
			{
				showTracks();
			}
		}
	}

	/**
	 * Plays a track: its file is loaded, then its track info read from the file.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AudioItem item = tracks.get(position);
		// The wait dialog goes up before loading, and every play answer removes it first.
		showDialog(3);
		// Each tap makes its own loader and listener, so a second tap during a load starts a
		// second load.
		new AudioFileLoader(this).load(item.path, new AudioPlayerPlayLoadListener(this, item));
	}

	/**
	 * Shows a track's info: its file is loaded, then its track info read from the file.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		AudioItem item = tracks.get(position);
		showDialog(3);
		new AudioLoader(this).load(item.path, new AudioPlayerLoadListener(this, item));
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	/**
	 * The play path's loaded file (null when it could not be had): its track info goes to
	 * AudioPlayerPlayInfoCallback, or AudioPlayerPlayNoInfoRunnable when it has none, or
	 * AudioPlayerPlayErrorRunnable on failure.
	 */
	static void applyAudioFile(Audioplayer player, AudioItem item, AudioFile audioFile)
	{
		// player.new is needed because TrackInfoReader is an inner class of the player; each call
		// starts its own thread.
		player.new TrackInfoReader(audioFile, new AudioPlayerPlayInfoCallback(player, item),
				new AudioPlayerPlayNoInfoRunnable(player, item), new AudioPlayerPlayErrorRunnable(player)).start();
	}

	/**
	 * The track info path's loaded file (null when it could not be had), handed on as in
	 * applyAudioFile.
	 */
	final void onAudioFileLoaded(AudioItem item, AudioFile audioFile)
	{
		// Same routing, but to the track info answers; AudioPlayerNoInfoRunnable fills the info
		// fields and leaves the MediaPlayer alone.
		new TrackInfoReader(audioFile, new AudioPlayerInfoCallback(this, item), new AudioPlayerNoInfoRunnable(this, item),
				new AudioPlayerTrackErrorRunnable(this)).start();
	}

	/**
	 * Reads a file's track info off the main thread, then hands it on on the main thread: to found,
	 * or to none when the file has no tags, or to failed when there is no file or it can't be read.
	 */
	private final class TrackInfoReader
			extends Thread
	{
		private final AudioFile audioFile;
		private final TrackInfoListener found;
		private final Runnable none;
		private final Runnable failed;

		TrackInfoReader(AudioFile audioFile, TrackInfoListener found, Runnable none, Runnable failed)
		{
			this.audioFile = audioFile;
			this.found = found;
			this.none = none;
			this.failed = failed;
		}

		@Override
		public void run()
		{
			// Stays failed for a null file or when reading throws.
			Runnable answer = failed;
			if (audioFile != null)
			{
				try
				{
					final TrackInfo info = TrackInfo.read(audioFile.path);
					// Set only after read returns, so a throw leaves failed in place; a null
					// result keeps none.
					answer = none;
					if (info != null)
					{
						answer = new Runnable()
						{
							@Override
							public void run()
							{
								found.onTrackInfo(info);
							}
						};
					}
				}
				catch (IOException | RuntimeException e)
				{
					// Both exception kinds end as the failed answer; the cause is only logged.
					Log.w(TAG, "Unable to read track info of " + audioFile.path, e);
				}
			}
			// All three answers touch views and dialogs, so they are posted to the main thread.
			runOnUiThread(answer);
		}
	}

	/**
	 * Stops and frees what plays. Dialog 2 goes back to showing the track that plays, and is built
	 * again the next time it shows.
	 */
	static void resetPlayback(Audioplayer player)
	{
		if (player.mediaPlayer != null)
		{
			// Released and nulled, so a second reset does nothing and loadTrack always builds a
			// new player.
			player.mediaPlayer.release();
			player.mediaPlayer = null;
		}
		player.showingTrackInfo = false;
		// Removed rather than dismissed, so onCreateDialog builds it again from whatever fields
		// are current then.
		player.removeDialog(2);
	}

	static void updateDisplay(Audioplayer player)
	{
		// Only title, artist and album have views on the screen; genre and subtitle appear only in
		// dialog 2.
		player.titleView.setText(player.title);
		player.artistView.setText(player.artist);
		player.albumView.setText(player.album);
	}

	/**
	 * Plays path, once the fields are set for it (ready). The player starts when it is prepared.
	 */
	static void loadTrack(Audioplayer player)
	{
		if (!player.ready)
		{
			return;
		}
		// A new player each time; callers run resetPlayback first, so the previous one is already
		// released.
		player.mediaPlayer = new MediaPlayer();
		player.mediaPlayer.setOnPreparedListener(player);
		try
		{
			player.mediaPlayer.setDataSource(player.path);
			// Prepares without blocking the main thread, and onPrepared starts playback. If
			// setDataSource throws an IOException it is only logged, and nothing plays.
			player.mediaPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			Log.w(TAG, "Unable to play " + player.path, e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
	}

	/**
	 * A track info request has answered: the last request's failure no longer stands.
	 */
	void finishTrackInfoRequest()
	{
		errorMessage = null;
	}

	/**
	 * Drops dialog 2 as built before, so that it is built again to show the track info.
	 */
	void prepareTrackInfoDialog()
	{
		// removeDialog also forgets the saved dialog, so the next showDialog(2) calls
		// onCreateDialog.
		removeDialog(2);
	}

	/**
	 * Shows the track info fields in dialog 2, once it is built.
	 */
	void updateTrackInfoFields()
	{
		// Before dialog 2 is first built there is no view to fill; onCreateDialog calls this again
		// once it has one.
		if (trackInfoView != null)
		{
			setTrackInfoTexts(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
		}
	}

	private void setTrackInfoTexts(String title, String artist, String album, String genre, String comment,
			String path)
	{
		((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(title);
		((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(artist);
		((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(album);
		((TextView) trackInfoView.findViewById(R.id.track_info_genre)).setText(genre);
		((TextView) trackInfoView.findViewById(R.id.track_info_comment)).setText(comment);
		((TextView) trackInfoView.findViewById(R.id.track_info_path)).setText(path);
	}

	/**
	 * Dialog 2 shows a track: the track info fields, or the track that plays (its subtitle as the
	 * comment). Dialog 3 asks the user to wait.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			// A new view for each build, kept in trackInfoView so that updateTrackInfoFields can
			// fill it later.
			trackInfoView = getLayoutInflater().inflate(R.layout.audioplayer_track_info, null);
			if (showingTrackInfo)
			{
				updateTrackInfoFields();
			}
			else
			{
				setTrackInfoTexts(title, artist, album, genre, subtitle, path);
			}
			// OK has no listener; it only closes the dialog.
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			// An indeterminate spinner, since no load reports progress to it.
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.please_wait));
			return dialog;
		}
		// Other ids go to the default, which creates no dialog.
		return super.onCreateDialog(id);
	}
}
