/*
 * Drives the playlist manager service through Robolectric: requests are queued as start commands,
 * the service's worker looper is idled to handle them in order, then the main looper is idled to
 * deliver the local broadcasts it sent. Each test starts with no current playlist and a fresh
 * LocalBroadcastManager that feeds one receiver into the received list. saveList writes a
 * two-track playlist to the file "list", which the load, expand and cancel tests then read.
 * Results come from the newest broadcast's action and extras, the manager's current playlist, and
 * readStatus.
 */
package com.garlaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.garlaRel.PlaylistManager.extra.";
	/**
	 * Requests use ACTION + "action." + name and replies use ACTION + "broadcast." + name.
	 */
	private static final String ACTION = Audioplayer_1600226176_b215c17cf8_PlaylistManager.getActionPrefix();

	private Application app;
	/**
	 * Broadcasts in arrival order; tests read the newest or the one before it.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static state outlives a test under Robolectric: each test starts with none.
		Audioplayer_1600226176_b215c17cf8_PlaylistManager.setCurrentPlaylist(null);
		// Clearing the singleton makes getInstance build a new manager, so receivers registered by
		// earlier tests stop getting this test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		// With DEFAULT added, the filter also matches intents that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(ACTION + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private static Intent intent(String action, String file) {
		// A null file still puts the FILENAME key, with a null value.
		return new Intent(ACTION + "action." + action).putExtra(EXTRA + "FILENAME", file);
	}

	/**
	 * Descriptions reuse the files array id and track types reuse the titles array id, so two
	 * resources supply all four arrays.
	 */
	private static Intent expand(int files, int titles) {
		return intent("EXPAND", "list")
				.putExtra(EXTRA + "FILES_RES_ID", files)
				.putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", files)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", titles);
	}

	/** Android starts the manager with these intents; its worker then handles them in order. */
	private ServiceController<Audioplayer_1600226176_b215c17cf8_PlaylistManager> queue(Intent... intents) {
		ServiceController<Audioplayer_1600226176_b215c17cf8_PlaylistManager> controller =
				Robolectric.buildService(Audioplayer_1600226176_b215c17cf8_PlaylistManager.class).create();
		for (int i = 0; i < intents.length; i++) {
			// Start ids count up from 1; commands are only queued here, so a later CANCEL is
			// already waiting before the first request runs.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		return controller;
	}

	private void work(ServiceController<Audioplayer_1600226176_b215c17cf8_PlaylistManager> controller) {
		// The worker looper goes first so every queued intent is handled; only then does idling
		// the main looper deliver the broadcasts posted meanwhile.
		shadowOf(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void run(Intent... intents) {
		work(queue(intents));
	}

	private Intent last() {
		// Throws if no broadcast has arrived.
		return received.get(received.size() - 1);
	}

	private String lastAction() {
		// Strips the prefix and "broadcast.", so ACTION + "broadcast.PLAYLIST_SAVED" gives
		// "PLAYLIST_SAVED".
		return last().getAction().substring(ACTION.length() + "broadcast.".length());
	}

	private PlaylistStatus status() {
		return Audioplayer_1600226176_b215c17cf8_PlaylistManager.readStatus(app);
	}

	/** Saves a playlist of two tracks in the file "list", as the manager's SAVE does. */
	private void saveList() {
		Playlist playlist = new Playlist.PlaylistExpander("id1", "Songs")
				.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
						new String[]{"first", "second"}, new String[]{"song", "song"})
				.build();
		Audioplayer_1600226176_b215c17cf8_PlaylistManager.setCurrentPlaylist(playlist);
		run(intent("SAVE", "list"));
		assertEquals("PLAYLIST_SAVED", lastAction());
		// Cleared so that a later load has to read the file to get a playlist.
		Audioplayer_1600226176_b215c17cf8_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void loadGivesTheSavedPlaylist() {
		saveList();
		run(Audioplayer_1600226176_b215c17cf8_PlaylistManager.createLoadIntent(app, "list"));
		assertEquals("PLAYLIST_LOADED", lastAction());
		assertEquals("id1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audioplayer_1600226176_b215c17cf8_PlaylistManager.getCurrentPlaylist();
		assertEquals("Songs", playlist.name);
		assertEquals("second", playlist.tracks.get(1).description);
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void loadFailuresSayWhy() throws Exception {
		// A file never written reports NOT_FOUND.
		run(Audioplayer_1600226176_b215c17cf8_PlaylistManager.createLoadIntent(app, "none"));
		assertEquals("PLAYLIST_NOT_LOADED", lastAction());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

		saveList();
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed next, so that
		// load reports STALE; the same load without a maximum age then succeeds.
		Thread.sleep(5);
		run(intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
		run(intent("LOAD", "list"));
		assertEquals("PLAYLIST_LOADED", lastAction());

		// An empty filename broadcasts ERROR, not PLAYLIST_NOT_LOADED.
		run(intent("LOAD", ""));
		assertEquals("ERROR", lastAction());
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

		// A file that holds no playlist loads nothing.
		Files.write(app.getFileStreamPath("junk").toPath(), "updated=soon".getBytes());
		run(intent("LOAD", "junk"));
		assertEquals("PLAYLIST_NOT_LOADED", lastAction());
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		// After the failed load, none of the busy checks reports work still running.
		assertFalse(Audioplayer_1600226176_b215c17cf8_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audioplayer_1600226176_b215c17cf8_PlaylistManager.isExpanding(app));
		assertFalse(Audioplayer_1600226176_b215c17cf8_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void expandAddsTheResourceTracksAndSaves() {
		saveList();
		// Both requests are queued before the worker runs, so the expand acts on the playlist the
		// load has just set.
		run(Audioplayer_1600226176_b215c17cf8_PlaylistManager.createLoadIntent(app, "list"),
				expand(android.R.array.emailAddressTypes, android.R.array.postalAddressTypes)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// The save triggered by SAVE_AFTER_EXPANDING broadcasts last, so the expand reply is
		// second to last.
		assertEquals("PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction()
				.substring(ACTION.length() + "broadcast.".length()));
		assertEquals("PLAYLIST_SAVED", lastAction());
		assertEquals(PlaylistStatus.SAVED, status());
		String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);
		Playlist expanded = Audioplayer_1600226176_b215c17cf8_PlaylistManager.getCurrentPlaylist();
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[0], expanded.tracks.get(0).title);
		assertEquals("id1", expanded.id);
		// AudioService's static playlist equals the expanded one.
		assertEquals(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

		// Reloading from the file shows the expanded tracks were saved, not only kept in memory.
		run(Audioplayer_1600226176_b215c17cf8_PlaylistManager.createLoadIntent(app, "list"));
		assertEquals(titles.length, Audioplayer_1600226176_b215c17cf8_PlaylistManager
				.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void expandAndSaveErrors() {
		// With no playlist loaded, the expand fails.
		run(expand(android.R.array.emailAddressTypes, android.R.array.postalAddressTypes));
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

		saveList();
		run(Audioplayer_1600226176_b215c17cf8_PlaylistManager.createLoadIntent(app, "list"),
				expand(android.R.array.emailAddressTypes, android.R.array.phoneTypes));
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

		// A null filename makes SAVE broadcast ERROR with ERROR_SAVING.
		run(intent("SAVE", null));
		assertEquals("ERROR", lastAction());
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsALoadAndAnExpand() {
		saveList();
		Intent load = Audioplayer_1600226176_b215c17cf8_PlaylistManager.createLoadIntent(app, "list");
		// CANCEL is queued behind the load before either runs, so the load ends cancelled and sets
		// no playlist.
		work(queue(load, intent("CANCEL", null)));
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		assertNull(Audioplayer_1600226176_b215c17cf8_PlaylistManager.getCurrentPlaylist());

		// The same load run alone sets a current playlist for the expand below.
		run(load);
		work(queue(expand(android.R.array.emailAddressTypes, android.R.array.postalAddressTypes),
				intent("CANCEL", null)));
		// The cancelled expand reports CANCELLED_EXPANDING, then that nothing was expanded.
		assertEquals("CANCELLED_EXPANDING", received.get(received.size() - 2)
				.getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR", lastAction());
	}
}
