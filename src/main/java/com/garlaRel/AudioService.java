/*
 * Keeps the latest playlist, loaded or expanded; each call replaces the last, and volatile makes
 * it visible to other threads.
 */
package com.garlaRel;

/**
 * Stand-in for the app's audio player, which is not in this code: it keeps the playlist that the
 * player plays from, as the playlist manager hands it on.
 */
final class AudioService {
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
