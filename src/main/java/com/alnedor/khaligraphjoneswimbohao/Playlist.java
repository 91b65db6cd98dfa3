/*
 * Holds a playlist plus the two workers that produce it. PlaylistExpander copies its
 * playlist-level fields into a new Playlist and turns the per-index entries of four string arrays
 * into AudioItems. PlaylistLoader writes such a playlist with DataOutputStream and reads it back
 * in the same field order, after open has checked the header and taken the stored time. Both
 * workers keep a volatile state and a cancel flag, so another thread can query their progress and
 * stop them between tracks.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of an audio player screen: its album-level details and its tracks. PlaylistExpander
 * builds one from the screen's string arrays, and PlaylistLoader saves it to and reads it from a
 * private app file.
 */
final class Playlist
{
	final String id;
	final String name;
	String title;
	String description;
	String subtitle;
	String artwork;
	String albumTitle;
	String ratings;
	String albumArtists;
	String genres;
	/**
	 * The list is never replaced. Workers fill it with add, in play order.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Saves a playlist to a private app file, or opens such a file and reads the playlist back.
	 * The file starts with a header (a marker and the time it was written), then the playlist's
	 * fields and tracks. Setting cancelMode to CANCELLED stops a load or save at the next track.
	 */
	static final class PlaylistLoader
	{
		enum CancelMode { NONE, CANCELLED }

		private enum State { PENDING, LOADING, SAVING, DONE, FAILED }

		/**
		 * Written first by save and checked first by open. A file starting with any other string
		 * is rejected.
		 */
		private static final String HEADER = "PLAYLIST 1";

		/**
		 * Volatile, so a cancel set on another thread is seen at the worker's next check.
		 */
		volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the opened file was written, in milliseconds since the epoch. */
		long timestamp;

		private final Playlist playlist;
		/**
		 * Volatile, so the state queries see the worker's latest state from any thread.
		 */
		private volatile State state = State.PENDING;
		/**
		 * Set by open and reused by read, so read must follow a successful open on the same
		 * loader.
		 */
		private String filename;

		/** For open and read. */
		PlaylistLoader()
		{
			this(null);
		}

		/** For save. */
		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file's header and its timestamp. A file that is not a saved playlist leaves the
		 * loader failed; a cancel leaves it cancelled. Throws FileNotFoundException when there is no
		 * such file.
		 */
		void open(Context context, String filename) throws IOException
		{
			// LOADING is set before anything can fail, so a missing file still ends as FAILED via
			// the catch.
			state = State.LOADING;
			this.filename = filename;
			DataInputStream in = null;
			try
			{
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				// A cancel made before this point stops here without reading the header. Callers
				// tell this case apart with isCancelled.
				if (isCancelled())
					return;
				// A readable but different string only marks FAILED. A truncated or malformed
				// start throws, which marks FAILED and rethrows.
				if (!HEADER.equals(in.readUTF()))
				{
					state = State.FAILED;
					return;
				}
				timestamp = in.readLong();
			}
			catch (IOException e)
			{
				state = State.FAILED;
				throw e;
			}
			finally
			{
				// Only the header is read here. The stream is closed, and read reopens the file
				// from its start.
				if (in != null)
					in.close();
			}
		}

		/** Reads the playlist of the file that open found. */
		Playlist read(Context context) throws IOException
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try
			{
				// The header and time were checked by open. They are skipped here to reach the
				// fields.
				in.readUTF();
				in.readLong();
				// Java evaluates arguments left to right, so id is read before name, matching
				// save's order.
				Playlist loaded = new Playlist(readString(in), readString(in));
				loaded.title = readString(in);
				loaded.description = readString(in);
				loaded.subtitle = readString(in);
				loaded.artwork = readString(in);
				loaded.albumTitle = readString(in);
				loaded.ratings = readString(in);
				loaded.albumArtists = readString(in);
				loaded.genres = readString(in);
				// The track count written by save. Each track is four optional strings.
				int count = in.readInt();
				for (int i = 0; i < count; i++)
				{
					// A cancel throws InterruptedIOException, an IOException, so the catch marks
					// the loader FAILED.
					stopIfCancelled();
					// The order title, path, subtitle, type mirrors save's write order; swapping
					// either side swaps the fields.
					loaded.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				state = State.DONE;
				return loaded;
			}
			catch (IOException e)
			{
				state = State.FAILED;
				throw e;
			}
			finally
			{
				in.close();
			}
		}

		/** Writes the playlist to the file, stamped with the time of writing. */
		void save(Context context, String filename) throws IOException
		{
			state = State.SAVING;
			// Without MODE_APPEND, an earlier file of the same name is replaced.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try
			{
				out.writeUTF(HEADER);
				// This write time is what open later reads into timestamp.
				out.writeLong(System.currentTimeMillis());
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.title);
				writeString(out, playlist.description);
				writeString(out, playlist.subtitle);
				writeString(out, playlist.artwork);
				writeString(out, playlist.albumTitle);
				writeString(out, playlist.ratings);
				writeString(out, playlist.albumArtists);
				writeString(out, playlist.genres);
				// The count goes before the tracks so read knows how many follow. The list must
				// not change during the loop.
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks)
				{
					// A cancel throws here, so the catch closes the stream and deletes the partial
					// file.
					stopIfCancelled();
					writeString(out, track.title);
					writeString(out, track.path);
					writeString(out, track.subtitle);
					writeString(out, track.type);
				}
				// Closing flushes the buffer, so a late write error still reaches the catch and
				// deletes the file.
				out.close();
				state = State.DONE;
			}
			catch (IOException e)
			{
				state = State.FAILED;
				out.close();
				// A half-written file would read as a playlist with missing tracks.
				context.deleteFile(filename);
				throw e;
			}
		}

		boolean isCancelled()
		{
			return cancelMode == CancelMode.CANCELLED;
		}

		boolean hasFailed()
		{
			return state == State.FAILED;
		}

		boolean isPending()
		{
			return state == State.PENDING;
		}

		boolean isLoading()
		{
			return state == State.LOADING;
		}

		boolean isSaving()
		{
			return state == State.SAVING;
		}

		private void stopIfCancelled() throws InterruptedIOException
		{
			if (isCancelled())
				throw new InterruptedIOException("cancelled");
		}

		/**
		 * A presence flag before each value lets null survive the round trip. Null writes only
		 * false; "a" writes true and then "a".
		 */
		private static void writeString(DataOutputStream out, String value) throws IOException
		{
			out.writeBoolean(value != null);
			if (value != null)
				out.writeUTF(value);
		}

		/**
		 * Mirrors writeString: a false flag reads back as null and consumes nothing more.
		 */
		private static String readString(DataInputStream in) throws IOException
		{
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist's tracks from the four string arrays of its screen (files, titles,
	 * descriptions, track types: one entry per track), with the playlist-level fields set on it.
	 */
	static final class PlaylistExpander
	{
		private enum State { PENDING, EXPANDING, DONE }

		final String id;
		final String name;
		String title;
		String description;
		String subtitle;
		String artwork;
		String albumTitle;
		String ratings;
		String albumArtists;
		String genres;

		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** Returns the expanded playlist, or null when cancelled. */
		Playlist expand()
		{
			state = State.EXPANDING;
			// The playlist-level fields are copied once here. Changes made after expand starts
			// don't reach this playlist.
			Playlist playlist = new Playlist(id, name);
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.artwork = artwork;
			playlist.albumTitle = albumTitle;
			playlist.ratings = ratings;
			playlist.albumArtists = albumArtists;
			playlist.genres = genres;
			// setTracks must have run. files sets the count, so each other array needs at least
			// files.length entries; for example, 3 files with 2 titles throws
			// ArrayIndexOutOfBoundsException at i = 2.
			for (int i = 0; i < files.length; i++)
			{
				// Checked before each track, so a cancel from another thread stops at the next
				// track. The partly built playlist is dropped.
				if (cancelled)
				{
					state = State.DONE;
					return null;
				}
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
			}
			state = State.DONE;
			return playlist;
		}

		void cancel()
		{
			// A volatile write, seen by expand's loop at its next check.
			cancelled = true;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		boolean isPending()
		{
			return state == State.PENDING;
		}

		boolean isExpanding()
		{
			return state == State.EXPANDING;
		}
	}
}
