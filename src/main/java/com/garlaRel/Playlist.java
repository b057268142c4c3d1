/*
 * Holds an immutable playlist and two builders for it. PlaylistLoader parses a properties file
 * into a Playlist or saves one, and PlaylistExpander assembles one from parallel arrays. Both keep
 * a volatile state that another thread can set to CANCELLED, which stops the work between steps.
 * The Playlist constructor copies the tracks into an unmodifiable list, so a builder's later
 * changes never reach a built playlist.
 */
package com.garlaRel;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes one in an app file, PlaylistExpander
 * builds one from resource arrays.
 */
public class Playlist {

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String name;
	public final String summary;
	public final String author;
	public final String copyright;
	public final String language;
	public final List<Track> tracks;

	private Playlist(String id, String name, String summary, String author, String copyright,
					 String language, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.summary = summary;
		this.author = author;
		this.copyright = copyright;
		this.language = language;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * The playlist that the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Needs a loader that holds a playlist, from a finished load or the other constructor;
		// otherwise loader.playlist is null and this throws.
		this(loader.playlist.id, loader.playlist.name, loader.playlist.summary,
				loader.playlist.author, loader.playlist.copyright, loader.playlist.language,
				loader.playlist.tracks);
	}

	/**
	 * Reads or writes a playlist in the app's file of the given name, a properties file: updated
	 * (the time of the save in milliseconds), id, name, summary, author, copyright, language,
	 * tracks (their count) and, for each track i, track.i.file, .title, .description and .type.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING, RUNNING, CANCELLED, FAILED, DONE
		}

		/**
		 * The main thread sets CANCELLED to stop a running load.
		 */
		public volatile LoadState state = LoadState.PENDING;
		public long lastUpdatedMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException where there is no such file. Ends FAILED where the file
		 * holds no playlist.
		 */
		public void load(Context context, String name) throws IOException {
			// A load cancelled before it starts returns with the state left at CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoadState.RUNNING;
			Properties properties = new Properties();
			// A missing file makes openFileInput throw FileNotFoundException, which reaches the
			// caller with the state left at RUNNING.
			try (InputStream in = context.openFileInput(name)) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				String id = properties.getProperty("id");
				// updated and tracks are parsed before id is checked, so a missing or bad number
				// throws NumberFormatException and the load ends FAILED below. lastUpdatedMillis
				// may already be set when the load fails.
				lastUpdatedMillis = Long.parseLong(properties.getProperty("updated"));
				int count = Integer.parseInt(properties.getProperty("tracks"));
				if (id == null) {
					state = LoadState.FAILED;
					return;
				}
				List<Track> tracks = new ArrayList<>();
				// A count of 0 or less gives no tracks, and a track key missing from the file
				// reads back as null.
				for (int i = 0; i < count; i++) {
					// A cancel here keeps the previous playlist and leaves the state at CANCELLED.
					if (isCancelled()) {
						return;
					}
					String prefix = "track." + i + ".";
					tracks.add(new Track(properties.getProperty(prefix + "file"),
							properties.getProperty(prefix + "title"),
							properties.getProperty(prefix + "description"),
							properties.getProperty(prefix + "type")));
				}
				playlist = new Playlist(id, properties.getProperty("name"),
						properties.getProperty("summary"), properties.getProperty("author"),
						properties.getProperty("copyright"), properties.getProperty("language"),
						tracks);
			} catch (IllegalArgumentException e) {
				// A bad number or escape: no playlist
				state = LoadState.FAILED;
				return;
			}
			// A cancel after the loop keeps CANCELLED, even though the playlist was already
			// replaced.
			if (!isCancelled()) {
				state = LoadState.DONE;
			}
		}

		public void save(Context context, String name) throws IOException {
			// Needs a playlist, from a load or the second constructor. An exception while writing
			// leaves the state at RUNNING.
			state = LoadState.RUNNING;
			lastUpdatedMillis = System.currentTimeMillis();
			Properties properties = new Properties();
			properties.setProperty("updated", String.valueOf(lastUpdatedMillis));
			put(properties, "id", playlist.id);
			put(properties, "name", playlist.name);
			put(properties, "summary", playlist.summary);
			put(properties, "author", playlist.author);
			put(properties, "copyright", playlist.copyright);
			put(properties, "language", playlist.language);
			properties.setProperty("tracks", String.valueOf(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				Track track = playlist.tracks.get(i);
				String prefix = "track." + i + ".";
				put(properties, prefix + "file", track.file);
				put(properties, prefix + "title", track.title);
				put(properties, prefix + "description", track.description);
				put(properties, prefix + "type", track.trackType);
			}
			try (Writer out = new OutputStreamWriter(
					context.openFileOutput(name, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				// store also writes a timestamp comment line, which load skips.
				properties.store(out, null);
			}
			state = LoadState.DONE;
		}

		private static void put(Properties properties, String key, String value) {
			// Properties rejects null values, so null fields are left out. load reads them back as
			// null, except that a missing id ends the load FAILED.
			if (value != null) {
				properties.setProperty(key, value);
			}
		}
	}

	/**
	 * Builds a playlist of the given id and name with tracks from arrays of files, titles,
	 * descriptions and types, which must be of one length.
	 */
	public static class PlaylistExpander {

		public enum ExpandState {
			PENDING, RUNNING, CANCELLED, DONE
		}

		public volatile ExpandState state = ExpandState.PENDING;
		public String summary;
		public String author;
		public String copyright;
		public String language;
		private final String id;
		private final String name;
		/**
		 * Null once arrays of different lengths were added.
		 */
		private List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Can be called several times, and each call appends. Example: files of length 3 with
		 * titles of length 2 set tracks to null, after which every call is ignored and build
		 * returns null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
										  String[] trackTypes) {
			if (isCancelled() || tracks == null) {
				return this;
			}
			state = ExpandState.RUNNING;
			if (titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				tracks = null;
				return this;
			}
			// A cancel partway through stops adding, and build then returns null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Null when cancelled or when the arrays did not match.
		 */
		public Playlist build() {
			if (isCancelled() || tracks == null) {
				return null;
			}
			// If addTracks was never called, the playlist has no tracks.
			state = ExpandState.DONE;
			return new Playlist(id, name, summary, author, copyright, language, tracks);
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
