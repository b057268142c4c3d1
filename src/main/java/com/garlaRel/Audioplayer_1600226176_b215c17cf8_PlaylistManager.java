/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand adds tracks to that playlist from four string-array resources through
 * Playlist.PlaylistExpander, and can then save it. A save writes currentPlaylist to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static is*
 * helpers can read it without a service instance. A cancel intent is handled on the main thread in
 * onStartCommand, and the worker checks for it after each step.
 */
package com.garlaRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600226176_b215c17cf8_PlaylistManager extends IntentService {
    /**
     * This is the last segment of the action, extra and preference-file names, so those names do
     * not use the class's simple name.
     */
    private static final String CLASS_NAME = "PlaylistManager";

    // Actions this IntentService can perform
    private static final String ACTION_LOAD     = "action.LOAD";
    private static final String ACTION_EXPAND   = "action.EXPAND";
    private static final String ACTION_SAVE     = "action.SAVE";
    private static final String ACTION_CANCEL   = "action.CANCEL";

    // For broadcasting messages back:
    private static final String BROADCAST_PLAYLIST_LOADED   = "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null without a cancel. It carries the status that
     * loadPlaylist set (for example STALE or NOT_FOUND) and the filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = "broadcast.PLAYLIST_SAVED";
    /**
     * An error broadcast always carries the current status name; the filename and playlist id are
     * added only when they are non-null.
     */
    private static final String BROADCAST_ERROR             = "broadcast.ERROR";

    // Intent parameters needed for loading a playlist
    private static final String EXTRA_PARAM_FILENAME = "extra.FILENAME";
    /**
     * Read as a long. When the extra is missing, onHandleIntent uses one day; any value of 0 or
     * below skips the age check in loadPlaylist.
     */
    private static final String EXTRA_PARAM_MAX_AGE = "extra.MAX_AGE_MILLISECS";

    // Returned in broadcasts about the current playlist
    private static final String EXTRA_PARAM_PLAYLIST_ID = "extra.PLAYLIST_ID";

    // Intent parameters needed for expanding a playlist
    private static final String EXTRA_PARAM_FILES_RES_ID = "extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
    // An extra param, if we're expanding a loaded playlist:
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";

    // Returned in error and not-loaded broadcasts
    private static final String EXTRA_PARAM_STATUS = "extra.STATUS";

    /**
     * Replaced by each load and each save. It is volatile so that onStartCommand, on the main
     * thread, sees the instance the worker is using when it marks it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set only by the expand branch; cancel handling and onDestroy read it to stop an expansion in
     * progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Because this is static, it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, by a cancel in onStartCommand. The load and expand branches check it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it from
     * here, and other components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate. Broadcasts sent through it reach only receivers registered with
     * LocalBroadcastManager in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1600226176_b215c17cf8_PlaylistManager() {
        super("Audioplayer_1600226176_b215c17cf8_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The action uses getActionPrefix while the extras
     * use getParamPrefix, which matches the keys onHandleIntent reads.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent loadIntent = new Intent(getActionPrefix() + ACTION_LOAD,
                null, context, Audioplayer_1600226176_b215c17cf8_PlaylistManager.class);
        loadIntent.putExtra(getParamPrefix() + EXTRA_PARAM_FILENAME,
                playlistFileName);
        // A max age of 0 disables the staleness check:
        loadIntent.putExtra(getParamPrefix() + EXTRA_PARAM_MAX_AGE,
                (long)(1000 * 60 * 60 * 24 * 0));
        return loadIntent;
    }

    /**
     * Returns null when stale, not found, failed to read, FAILED or cancelled. All but a cancel
     * set a status here; FAILED sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // A new loader is created for each call and stored in the field, so a cancel that arrives
        // during load() can mark this instance.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // load rather than its end.
                long millisSinceEpoch = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);
                // When the loader reports a cancel, neither branch sets a status; onHandleIntent
                // then reports CANCELLED_LOADING.
                if (! playlistStore.isCancelled()
                        && playlistStore.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // Unexpanded playlist has been loaded.
                    // Now validate the staleness of the loaded data:
                    long millisSinceLastUpdate = millisSinceEpoch - playlistStore.lastUpdatedMillis;
                    // Example: maxAgeMillis 86,400,000, start 1,000,000,000 and lastUpdatedMillis
                    // 900,000,000 give an age of 100,000,000, which is above the limit, so the
                    // result is STALE. A negative age, where the update time is later than the
                    // start, is also treated as STALE.
                    if (maxAgeMillis > 0
                            && (0 > millisSinceLastUpdate || millisSinceLastUpdate > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is notified here, before onHandleIntent sends the loaded
                    // broadcast.
                    loadedPlaylist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (playlistStore.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; a
     * null filename is then left out of that broadcast. Otherwise the playlist is wrapped in a new
     * loader and written, and SAVED or ERROR_SAVING follows.
     */
    private void savePlaylist(Playlist playlistSaved, String filename) {
        if (playlistSaved == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING; onDestroy leaves a loader alone in that
            // state.
            playlistStore = new Playlist.PlaylistLoader(playlistSaved);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that is not a PlaylistStatus constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.
                getSharedPreferences(getPrefsName(), MODE_PRIVATE);
        if (prefs != null) {
            // Must match the key that setStatus passes to persistStatus.
            final String STATUS = "STATUS";
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Example: "com.garlaRel.Audioplayer_1600226176_b215c17cf8.PlaylistManager." +
     * "action.LOAD". Receivers must build action names the same way.
     */
    public static String getActionPrefix() {
        return (((Audioplayer_1600226176_b215c17cf8_PlaylistManager.class.getPackage().getName()) + '.')
                + "Audioplayer_1600226176_b215c17cf8"
                + '.' + CLASS_NAME + '.' );
    }

    /**
     * Unlike the action prefix this one omits the middle segment, e.g.
     * "com.garlaRel.PlaylistManager.extra.FILENAME".
     */
    private static String getParamPrefix() {
        return (((Audioplayer_1600226176_b215c17cf8_PlaylistManager.class.getPackage().getName()) + ".")
                + CLASS_NAME + '.' );
    }

    /**
     * The preferences file name is the action prefix without its trailing dot, e.g.
     * "com.garlaRel.Audioplayer_1600226176_b215c17cf8.PlaylistManager".
     */
    private static String getPrefsName() {
        return (((Audioplayer_1600226176_b215c17cf8_PlaylistManager.class.getPackage().getName()) + ".")
                + "Audioplayer_1600226176_b215c17cf8"
                + '.' + CLASS_NAME );
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1600226176_b215c17cf8_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Both copies are updated: the field for this instance's broadcasts and the preference for the
     * static is* checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, so a readStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String playListFile) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getParamPrefix() + EXTRA_PARAM_FILENAME, playListFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is read from the field, so callers set the status before calling this method.
     */
    private void broadcastError(String playListFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getParamPrefix() + EXTRA_PARAM_STATUS, status.name());
        if (playListFile != null) {
            intent.putExtra(getParamPrefix() + EXTRA_PARAM_FILENAME, playListFile);
        }
        if (playlistId != null) {
            intent.putExtra(getParamPrefix() + EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read only the persisted status, so they report the last status any instance
     * wrote, even if no service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set before the
        // first broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader holds the playlist being written and is not touched. Otherwise
        // a load that is still pending or running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || playlistStore.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                    // Load still pending or running, so cancel it:
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        // The superclass is called last, after both workers have been signalled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread; each action is matched against
        // its full prefixed name.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+ACTION_LOAD).equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding returns true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(getParamPrefix() + EXTRA_PARAM_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, one day. It applies only when the
                // extra is missing; createLoadIntent always passes 0.
                final long maxAgeMilliseconds = intent.getLongExtra(getParamPrefix() + EXTRA_PARAM_MAX_AGE, 1000 * 60 * 60 * 24);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
                    // Any of the three cancel signals takes precedence over the load result, and
                    // currentPlaylist is then left unchanged.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        // A null result means loadPlaylist has already set a STALE, NOT_FOUND or
                        // ERROR_LOADING status, which this broadcast reports.
                        if (loadedPlaylist == null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(getParamPrefix() + EXTRA_PARAM_STATUS, status.name());
                            loadedIntent.putExtra(getParamPrefix() + EXTRA_PARAM_FILENAME, playlistFileName);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            Audioplayer_1600226176_b215c17cf8_PlaylistManager.currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(getParamPrefix() + EXTRA_PARAM_FILENAME, playlistFileName);
                            loadedIntent.putExtra(getParamPrefix() + EXTRA_PARAM_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ((getActionPrefix()+ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist; when
                // there is none, the result is ERROR_EXPANDING.
                Playlist playlist = Audioplayer_1600226176_b215c17cf8_PlaylistManager.currentPlaylist;       // already loaded
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // The id is captured here so the error broadcasts below can name the playlist.
                    String playlistId = playlist.id;
                    int files_res_id = intent.getIntExtra(getParamPrefix() + EXTRA_PARAM_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(getParamPrefix() + EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(getParamPrefix() + EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(getParamPrefix() + EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(getParamPrefix() + EXTRA_PARAM_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then turns it into ERROR_SAVING.
                    final boolean save_after_expanding = ! "".equals(playlistFileName)
                            && intent.getBooleanExtra(getParamPrefix() + EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the resources are read,
                            // so a cancel during addTracks or build can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);
                                // Copy the loaded/unexpanded Playlist info over
                                playlistExpander.summary    = playlist.summary;
                                playlistExpander.author     = playlist.author;
                                playlistExpander.copyright  = playlist.copyright;
                                playlistExpander.language   = playlist.language;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and build() yields the expanded
                                // playlist.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over a built result, so
                    // currentPlaylist keeps the unexpanded playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // The order is: status, AudioService notice, currentPlaylist swap,
                            // broadcast, then an optional save. After a save, the persisted status
                            // ends as SAVED or ERROR_SAVING rather than EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1600226176_b215c17cf8_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(getParamPrefix() + EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                            if (save_after_expanding) {
                                savePlaylist(expandedPlaylist, playlistFileName);
                            }
                        }
                    }
                }
            } else if ((getActionPrefix()+ACTION_SAVE).equals(action)) {
                // Set before savePlaylist so the status reads SAVING even before the arguments are
                // checked.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(getParamPrefix() + EXTRA_PARAM_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist gives ERROR_SAVING.
                savePlaylist(Audioplayer_1600226176_b215c17cf8_PlaylistManager.currentPlaylist, playlistFileName);
            } else if ((getActionPrefix()+ACTION_CANCEL).equals(action)) {
                // actually handled in onStartCommand, so that there's no queue delay
                ;
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so a cancel takes
     * effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+ACTION_CANCEL).equals(action)) {
                // Handle cancel here, when playlist is loading, so that there's no queue delay
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any load or
                // expansion that is still pending.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed on and queued; a cancel then reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
