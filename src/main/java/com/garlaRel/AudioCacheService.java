/*
 * Keeps the in-memory map of downloaded audio items for the current cache file, and routes
 * downloads, deletes, saves and loads of that map to helper services started by intent. Commands
 * arrive in onStartCommand or through bound calls, and each helper's result comes back as a local
 * broadcast to one of four inner receivers registered in onCreate. loadingFile, savingFile and
 * pendingLoad keep a load and a save of the same file from overlapping, and pendingUrls and
 * activeDownloads keep the download notification in the foreground until the last tracked download
 * ends. Status changes raise lastUpdateTime and a confirmed save raises lastSaveTime, and
 * comparing the two decides whether the cache still needs saving.
 */
package com.garlaRel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements
		AudioCacheListener {

	/**
	 * Static registry of maps keyed by cache file name, created lazily by registerCache;
	 * startSaver puts the map here before starting the saver, and the loader receiver looks up
	 * loaded maps here.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the file whose load is in flight, or "" when none; it is null until onCreate sets
	 * it, which equals() checks tolerate.
	 */
	private String loadingFile;
	/**
	 * Name of the file whose save is in flight, or "" when none; only a saver broadcast for this
	 * name is acted on.
	 */
	private String savingFile;

	/**
	 * Raised by every status change and by each applied load; isDirty compares it with
	 * lastSaveTime, so an update at 1000 ms after a save at 900 ms makes the cache dirty.
	 */
	private long lastUpdateTime;
	/**
	 * Set only when the saver confirms SAVED for savingFile, so a cancelled or failed save leaves
	 * the cache dirty.
	 */
	private long lastSaveTime;

	/**
	 * File whose map is held in cache, or "" when none; it is the default target for SAVE_CACHE
	 * and LOAD_CACHE and the tag passed to the downloader.
	 */
	String currentFile = "";
	/**
	 * A load asked for while the same file was being saved; the saver receiver replays it once the
	 * save ends in any way.
	 */
	private String pendingLoad = "";

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private StatusCallback listener;

	/**
	 * URLs with a download in flight, kept null rather than empty so a new set is built on the
	 * first add.
	 */
	private Set<String> pendingUrls;

	/**
	 * Number of showForegroundNotification calls not yet matched by finishDownload; the
	 * notification is removed when it reaches zero.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Entry capacity handed to every AudioCacheMap this service creates.
	 */
	static int getCapacity() {
		return 1024;
	}

	/**
	 * Given to every map this service creates or adopts, so a delete done by the map becomes a
	 * DELETED broadcast on success or an ERROR broadcast with a message on failure.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = (filename, filePath, success) -> {
		if (success) {
			broadcastDeleted(filename, filePath);
		} else {
			broadcastErrorMessage(
					filename,
					getString(R.string.unable_to_delete_file,
							filePath)
			);
		}
	};

	/**
	 * Field initializers run before onCreate, so a map exists from construction; onCreate replaces
	 * it only if it is null or AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cache = new AudioCacheMap(getCapacity(), deleteListener);

	LocalBroadcastManager broadcastManager;

	/**
	 * Each status change marks the cache dirty, then is sent as a STATUS_CHANGE broadcast carrying
	 * the enum name, and finally passed to listener when one is set.
	 */
	private StatusCallback statusListener = (file, status) -> {
		lastUpdateTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.STATUS", status.name());
		intent.putExtra("com.garlaRel.extra.FILE", file);

		broadcastManager.sendBroadcast(intent);
		// Notify a listening activity
		if (listener != null) {
			listener.onStatusChanged(file, status);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built from this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService
				(
						Context.NOTIFICATION_SERVICE
				);

		// Notification channels exist only on Android O and later; the id "audio_cache" must match
		// the one used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The map may already exist from the field initializer; EMPTY is treated like null so a
		// shared placeholder is never used as the live cache.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getCapacity(), deleteListener);
		}
		// Attached here so status changes made by the map reach statusListener and become
		// broadcasts.
		cache.statusCallback = statusListener;

		// Receiver for FileDownloader Intent
		if (downloaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.garlaRel.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter
					.addAction("com.garlaRel.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.garlaRel.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.garlaRel.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.garlaRel.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver,
						broadcastFilter);
			}
		}

		// Receiver for saver Intent
		if (saverReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.garlaRel.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.garlaRel.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.garlaRel.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver,
						broadcastFilter);
				// Cleared on registration so the saver receiver compares incoming names against ""
				// rather than a stale name.
				savingFile = "";
			}
		}

		// Receiver for loader Intent
		if (loaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.garlaRel.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter
					.addAction("com.garlaRel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.garlaRel.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.garlaRel.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,
						broadcastFilter);
				// Cleared on registration so loadCache and the loader receiver start with no load
				// in flight.
				loadingFile = "";
			}
		}

		// Receiver for updater Intent
		if (updaterReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.garlaRel.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter
					.addAction("com.garlaRel.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.garlaRel.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver,
						broadcastFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers go first so no helper result arrives while the service tears down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs while cache is still set, because startSaver needs the map; a dirty cache is handed
		// to the saver service, which keeps running after this service ends.
		saveCurrentCache();
		// The map may still be referenced from cacheMaps, so its callbacks are detached to stop it
		// calling into this destroyed service.
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START and SET_ITEM only make sure the service is running; the other actions each map to
		// one method below.
		if (action.equals("com.garlaRel.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.garlaRel.AudioCache.action.SAVE_CACHE")) {
			String file = intent
					.getStringExtra("com.garlaRel.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to currentFile; if both are empty,
			// startSaver returns without doing anything.
			if ((file == null || file.length() == 0)
					&& (currentFile != null && currentFile.length() > 0)) {
				file = currentFile;
			}
			// If ONLY_IF_CHANGED is set, save only if the cache is dirty.
			if ((!intent.getBooleanExtra(
					"com.garlaRel.extra.ONLY_IF_CHANGED",
					false
			)) || isDirty()) {
				saveCache(file);
			}
		} else if (action.equals("com.garlaRel.AudioCache.action.LOAD_CACHE")) {
			String file = intent
					.getStringExtra("com.garlaRel.extra.FILENAME");
			if ((file == null || file.length() == 0)
					&& (currentFile != null && currentFile.length() > 0)) {
				file = currentFile;
			}
			// loadCache itself drops empty names and a file already loading, and defers a file
			// that is being saved.
			loadCache(file);
		} else if (action.equals("com.garlaRel.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.garlaRel.AudioCache.action.DOWNLOAD")) {
			String url = intent
					.getStringExtra("com.garlaRel.extra.FROM_URI");
			boolean overwrite = intent
					.getBooleanExtra(
							"com.garlaRel.extra.OVERWRITE",
							false
					);
			boolean autoplay = intent
					.getBooleanExtra(
							"com.garlaRel.extra.AUTOPLAY",
							false
					);
			PendingIntent playIntent = intent.getParcelableExtra(
					"com.garlaRel.extra.AUTOPLAY_INTENT");

			// The boolean result is dropped here; with no network or no cache, nothing is queued
			// and no broadcast is sent.
			download(url, overwrite, autoplay, playIntent);
		} else if (action.equals("com.garlaRel.AudioCache.action.DELETE")) {
			String url = intent
					.getStringExtra("com.garlaRel.extra.FROM_URI");

			delete(url);
		}
		// Not restarted by the system if killed; unsaved changes survive only if onDestroy or
		// finishDownload started a save.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds call onRebind instead of onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * A null map removes the entry for that file; an empty or null name is ignored.
	 */
	public static void registerCache(String file, AudioCacheMap cacheMap) {
		if (file == null || file.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (cacheMap != null) {
			cacheMaps.put(file, cacheMap);
		} else {
			cacheMaps.remove(file);
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * that name.
	 */
	public static AudioCacheMap getCache(String file) {
		if (file == null || file.length() <= 0) {
			return null;
		}
		if (cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(file);
	}

	/**
	 * Records a "notfound_" plus file flag in the private "AudioCacheService" preferences; apply()
	 * writes it in the background.
	 */
	private static void markNotFound(Context ctx, String file) {
		if (file == null || file.length() <= 0) {
			return;
		}

		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE
		);
		if (sharedPreferences == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}

		editor.putBoolean("notfound_" +
				file, true);
		editor.apply();
	}

	/**
	 * Skips a file that is already being loaded. loadingFile is cleared only by the loader
	 * receiver, on LOADED for it or for currentFile, CANCELLED, or an error.
	 */
	void loadCache(String file) {
		// Empty names come from intents with no FILENAME and no currentFile, and are dropped.
		if (file == null || file.length() <= 0) {
			return;
		}

		if (file.equals(loadingFile)) {
			return;
		}
		// Deferring lets the load read the file only after the save of that same file has ended;
		// the saver receiver calls loadCache again with pendingLoad.
		if (file.equals(savingFile)) {
			pendingLoad = file;
			return;
		}

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.garlaRel.extra.FILENAME", file);
		// Set before starting the loader so a repeat request for the same file returns early at
		// the check above.
		loadingFile = file;
		startService(loaderIntent);

		// Clears the deferred request when this call is its replay from the saver receiver.
		if (file.equals(pendingLoad)) {
			pendingLoad = "";
		}
	}

	void saveCache(String file) {
		// Always saves the map currently held in cache, under whatever name is passed.
		startSaver(file, cache);
	}

	private void startSaver(String file, AudioCacheMap cache) {
		// Ignores an empty name, a missing map, or a file whose save is already running; none of
		// these cases sets savingFile.
		if (file == null || file.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (file.equals(savingFile)) {
			return;
		}
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// The map is registered before the saver starts, so it is in cacheMaps under that file
		// name when the saver runs.
		registerCache(file, cache);
		saverIntent.putExtra("com.garlaRel.extra.FILENAME", file);
		savingFile = file;
		// Started as a foreground service, so on Android O and later it must call startForeground
		// soon after it starts.
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * When the last URL is removed the set is dropped back to null, matching the null check in
	 * isPending and addPendingUrl.
	 */
	private void removePendingUrl(String url) {
		if (pendingUrls != null) {
			pendingUrls.remove(url);
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	private void saveCurrentCache() {
		// Save the current cache if it changed
		if (isDirty()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Keeps the part after the last separator, trying '/' first and '\' only if no '/' exists:
	 * "/music/a/song.mp3" gives "song.mp3", "C:\x\b.ogg" gives "b.ogg", a name with no separator
	 * comes back unchanged, and null gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int i;
		if ((i = path.lastIndexOf('/')) < 0) {
			i = path.lastIndexOf('\\');
		}
		if (i >= 0) {
			path = path.substring(i + 1);
		}
		return path;
	}

	private boolean isDirty() {
		// Equal times count as clean, so a save finishing in the same millisecond as the last
		// update clears the dirty state.
		return lastUpdateTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; each PROGRESS broadcast updates its text and progress, then
		// notifies under the same id.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForegroundNotification(Notification notification) {
		// Every started download raises the count; startForeground with the same id replaces the
		// notification shown before.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void finishDownload() {
		// Clamping at zero means extra calls, such as for a URL that only a DOWNLOADING broadcast
		// added, cannot drive the count negative; at zero a dirty cache is saved and the
		// notification is removed.
		activeDownloads -= 1;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			// ArraySet ignores a URL that is already present, so adding it twice still needs only
			// one removal.
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	final boolean isPending(String url) {
		// False for a null URL and whenever no download is tracked.
		return (pendingUrls != null && url != null && pendingUrls.contains
				(url));
	}

	/**
	 * This and the next broadcast carry only the cache file name, for loads or for a load or save
	 * that was cancelled.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * DOWNLOADED, ALREADY_IN_CACHE and DELETED all pair the source URI with its local path, so
	 * receivers can read the same two extras for each.
	 */
	void broadcastDownloaded(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.FROM_URI", fromURI);
		intent.putExtra("com.garlaRel.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.FROM_URI", fromURI);
		intent.putExtra("com.garlaRel.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.FROM_URI", fromURI);
		intent.putExtra("com.garlaRel.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for load, save and download failures
	 * that have no text to pass on.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.garlaRel.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlaRel.extra.ERROR_MESSAGE", message);
		intent.putExtra(
				"com.garlaRel.extra.FILE",
				filename
		);

		broadcastManager.sendBroadcast(intent);
	}

	public String getCacheDirectory() {
		// This getter and the ones below return "", an empty item or false once onDestroy has set
		// cache to null.
		return cache != null ? cache.getDirectory() : "";
	}

	public void setStatus(String file, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(file, status);
		}
	}

	public void setProgress2(String file, int progress) {
		if (cache != null) {
			cache.setProgress(file, progress);
		}
	}

	public void setProgressAndStatus(String file, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressAndStatus(file, progress, status);
		}
	}

	public boolean requestDownload(String fromURI) {
		// A plain download: no overwrite, no autoplay and no play intent.
		return download(fromURI, false, false, null);
	}

	/**
	 * A URL that is already pending returns true without starting anything. The foreground
	 * notification goes up only when the downloader is started.
	 */
	public boolean download(String fromURI, boolean overwrite, boolean autostart, PendingIntent
			autostartIntent) {
		// Checked before the cache and URL checks, so a null URL reaches the checks below, because
		// isPending returns false for null.
		if (isPending(fromURI)) {
			return true;
		}

		if (cache != null && fromURI != null && fromURI.length() > 0) {
			// A cached entry whose file is still on disk is reported as ALREADY_IN_CACHE and made
			// READY without any network use; if the file is gone, the code falls through and
			// downloads it again.
			if (!overwrite && cache.isCached(fromURI)) {
				String filePath = cache.getPath(fromURI);
				if (new File(filePath).exists()) {
					cache.setStatus(fromURI, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromURI, filePath);
					return true;
				}
			}
			// With no connection the method returns false, leaving no notification, status or
			// pending URL behind.
			if (NetworkChecker.isConnected()) {
				// Each notification here is balanced by finishDownload when DOWNLOADED, CANCELLED,
				// ERROR or an updater result arrives for the URL while it is pending.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("").build());
				cache.setStatus(fromURI, CacheItem.Status.QUEUED);

				File directory = new File(cache.getDirectory());
				// The result of mkdirs is not checked; an existing directory is left as it is.
				directory.mkdirs();

				String extension = cache.guessExtension(fromURI);
				// The guessed extension is stored on the entry before its path is read for
				// TO_PATH.
				cache.setExtension(fromURI, extension);

				Intent intent = new Intent(this,
						FileDownloader.class);
				intent.putExtra(
						"com.garlaRel.extra.FROM_URI", fromURI);
				intent.putExtra("com.garlaRel.extra.TO_PATH",
						cache.getPath(fromURI));
				intent.putExtra(
						"com.garlaRel.extra.ACCEPT_HEADER",
						"audio/*");
				intent.putExtra("com.garlaRel.extra.AUTOPLAY",
						autostart);
				// The downloader echoes this back, and the receiver compares it with currentFile
				// to tell whether the result belongs to the map held in memory.
				intent.putExtra(
						"com.garlaRel.extra.AUDIO_CACHE_FILENAME",
						currentFile);
				intent.putExtra(
						"com.garlaRel.extra.TIMESTAMP",
						System.currentTimeMillis()
				);
				if (autostartIntent != null) {
					intent.putExtra(
							"com.garlaRel.extra.AUTOPLAY_INTENT",
							autostartIntent
					);
				}
				intent.putExtra(
						"com.garlaRel.extra.OVERWRITE",
						overwrite
				);

				// The downloader is told to refuse responses whose type is text/html.
				ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
				unacceptableMIMETypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.garlaRel.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMIMETypes
				);

				startService(intent);
				// Added only after the downloader is started, so a second call for the same URL
				// returns true at the first check without starting another download.
				addPendingUrl(fromURI);
				return true;
			}
		}
		return false;
	}

	public boolean delete(String fromURI) {
		if (cache != null && fromURI != null && fromURI.length() > 0) {
			// Deleting also needs a connection: with none, or with an unknown entry, the method
			// returns false and changes nothing.
			if (NetworkChecker.isConnected()) {
				if (cache.isCached(fromURI)) {
					String path = cache.getPath(fromURI);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// The callback runs after the delete finishes. It updates the cache
							// field as it is at that moment, if the service still has one.
							new FileDeleteTask(deleted -> {
								if (deleted) {
									if (cache != null) {
										cache.setCached(fromURI, false);
										cache.setStatus(
												fromURI,
												CacheItem.Status.READY
										);
									}
									broadcastDeleted(fromURI, path);
								} else {
									broadcastErrorMessage(fromURI,
											getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
						} else {
							// The file is already gone, so the entry is cleared at once and no
							// broadcast is sent.
							cache.setCached(fromURI, false);
							cache.setStatus(fromURI,
									CacheItem.Status.READY
							);
						}
					}
					// True whenever the entry was cached, even when its path was empty and nothing
					// was done.
					return true;
				}
			}
		}
		return false;
	}

	public CacheItem getCacheItem(String fromURI) {
		return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
	}

	public boolean isDownloaded(String fromURI) {
		return cache != null && cache.hasItem(fromURI);
	}

	public boolean hasFile(String fromURI) {
		return cache != null && cache.isCached(fromURI);
	}

	public String getFilePath(String fromURI) {
		return cache != null ? cache.getPath(fromURI) : "";
	}

	public String getPartialPath(String fromURI) {
		return cache != null ? cache.getPartialPath(fromURI) : "";
	}

	public void setFileSaved(String fromURI, boolean isSaved) {
		if (cache != null) {
			cache.setCached(fromURI, isSaved);
		}
	}

	/**
	 * Applies loader results: a normal load may replace the current map, while a merge-and-delete
	 * load folds another file's map into it; only a normal result for loadingFile clears
	 * loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filenameExtra;
			if ("com.garlaRel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filenameExtra = intent.getStringExtra("com.garlaRel.extra.FILENAME");
				if (filenameExtra != null && filenameExtra.length() > 0) {
					boolean mergeAndDelete =
							intent.getBooleanExtra("com.garlaRel.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// switchToCache returns false for the current file or an unregistered
						// name, and in that case nothing is broadcast and loadingFile stays set.
						if (switchToCache(filenameExtra)) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filenameExtra);
						}
					} else {
						// A load result for a file that is not current is dropped, unless no file
						// is current yet. Either way it ends the load of loadingFile.
						if (filenameExtra.equals(currentFile) || currentFile.length() == 0) {
							// Passing true merges the map held now into the loaded one, so entries
							// added while loading are kept.
							switchCache(filenameExtra, true);
							if (filenameExtra.equals(pendingLoad)) {
								pendingLoad = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filenameExtra);
							loadingFile = "";
						} else if (filenameExtra.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}
			} else if ("com.garlaRel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filenameExtra = intent.getStringExtra("com.garlaRel.extra.FILENAME");
				if (filenameExtra != null && filenameExtra.equals(loadingFile)) {
					broadcastCancelled(filenameExtra);
					loadingFile = "";
				}
			} else if ("com.garlaRel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filenameExtra = intent.getStringExtra("com.garlaRel.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.garlaRel.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only recorded, with no error broadcast and no
				// change to loadingFile.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filenameExtra);
				} else {
					if (filenameExtra != null && filenameExtra.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.garlaRel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filenameExtra = intent.getStringExtra("com.garlaRel.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.garlaRel.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are ignored; only a failed normal load of loadingFile is
				// reported.
				if (!mergeAndDelete) {
					if (filenameExtra != null && filenameExtra.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	// Merges a loaded cache into the current one, then deletes its file
	private boolean switchToCache(String file) {
		// Only another, registered file can be merged; the current file, an empty name or a name
		// missing from cacheMaps returns false.
		if (file != null && file.length() > 0 && !file.equals(currentFile)) {
			AudioCacheMap loadedCache = getCache(file);
			if (loadedCache != null) {
				loadedCache.deleteCallback = deleteListener;
				loadedCache.statusCallback = statusListener;
				// merge is called on the loaded map with the map held now as its argument, and the
				// loaded map then becomes cache.
				if (loadedCache != cache && cache != null) {
					loadedCache.merge(cache);
				}
				cache = loadedCache;
				// The merged map is registered under currentFile, which stays unchanged, so the
				// current name now points to it.
				registerCache(currentFile, cache);
				// The merged file is resolved in the app's private files directory and deleted in
				// the background, and the result of that delete is not used.
				File fileStreamPath = getFileStreamPath(file);
				String absolutePath = fileStreamPath.getAbsolutePath();
				if (fileStreamPath.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public final void onDeleteResult(boolean deleted) {
						}
					}).execute(absolutePath);
				}
				// The merged file is marked as not found and dropped from the registry, so a later
				// merge request for it finds no map and returns false.
				markNotFound(this, file);
				if (file != null && file.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(file);
				}
				return true;
			}
		}
		return false;
	}

	void switchCache(String file, boolean replace) {
		// A registered map is adopted and the current one merged into it when replace is true; if
		// no map is registered, an empty map is started and filled only after its load completes.
		AudioCacheMap newCache = getCache(file);
		if (newCache != null) {
			newCache.deleteCallback = deleteListener;
			newCache.statusCallback = statusListener;
			if (replace && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		} else {
			cache = new AudioCacheMap(
					getCapacity(),
					deleteListener
			);
			cache.statusCallback = statusListener;
			registerCache(file, cache);
			// When this runs from the loader receiver for the file being loaded, loadingFile still
			// names that file, so this call returns without starting a second load.
			loadCache(file);
		}
		// Set in both branches, so download and save defaults switch to the new file at once.
		currentFile = file;
	}


	/**
	 * Acts only on results for savingFile; all three outcomes clear savingFile and then replay a
	 * deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filenameExtra;
			if ("com.garlaRel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filenameExtra = intent.getStringExtra("com.garlaRel.extra.FILENAME");
				if (filenameExtra != null && filenameExtra.equals(savingFile)) {
					// Marks the cache clean as of now; a status change after this point makes
					// isDirty true again.
					lastSaveTime = System.currentTimeMillis();
					Intent result = new Intent();
					result.setAction("com.garlaRel.AudioCache.broadcast.SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(
							"com.garlaRel.extra.FILENAME",
							filenameExtra
					);
					broadcastManager.sendBroadcast(result);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						// savingFile is cleared before this call, so loadCache does not defer the
						// same file a second time.
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.garlaRel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filenameExtra = intent.getStringExtra("com.garlaRel.extra.FILENAME");
				if (filenameExtra != null && filenameExtra.equals(savingFile)) {
					broadcastCancelled(filenameExtra);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.garlaRel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filenameExtra = intent.getStringExtra("com.garlaRel.extra.FILENAME");
				if (filenameExtra != null && filenameExtra.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}


	// Receiver for FileDownloader broadcasts
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filenameExtra =
					intent.getStringExtra("com.garlaRel.extra.AUDIO_CACHE_FILENAME");
			// A result tagged with currentFile belongs to the map in memory; results tagged
			// otherwise are also applied when the map already has the URL.
			boolean isCurrentFile = filenameExtra != null && filenameExtra.equals(currentFile);

			String rUri;
			if ("com.garlaRel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				rUri = intent.getStringExtra("com.garlaRel.extra.FROM_URI");
				if (rUri != null && rUri.length() > 0) {
					boolean hasKey = isCurrentFile || cache.hasItem(rUri);
					if (hasKey) {
						String filePath =
								intent.getStringExtra("com.garlaRel.extra.TO_PATH");
						cache.setStatus(rUri, CacheItem.Status.DOWNLOADING);
						// Added so later DOWNLOADED, CANCELLED or ERROR results for this URL count
						// as pending.
						addPendingUrl(rUri);

						Intent result = new Intent();
						result.setAction("com.garlaRel.AudioCache.broadcast.DOWNLOADING");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.garlaRel.extra.FROM_URI", rUri);
						result.putExtra("com.garlaRel.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(result);
					}
				}
			}
			if ("com.garlaRel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				rUri = intent.getStringExtra("com.garlaRel.extra.FROM_URI");
				if (rUri != null && rUri.length() > 0) {
					boolean finish = false;
					if (isCurrentFile || cache.hasItem(rUri)) {
						String filePath = intent
								.getStringExtra("com.garlaRel.extra.TO_PATH");
						cache.setCached(rUri, true);
						cache.setStatus(rUri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(
								"com.garlaRel.extra.AUTOPLAY",
								false);
						if (autoplay) {
							PendingIntent pendingAction = intent
									.getParcelableExtra("com.garlaRel.extra.AUTOPLAY_INTENT");
							if (pendingAction != null) {
								try {
									pendingAction.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored
								}
							}
						}
						// Decided before removePendingUrl, because removal makes isPending false.
						if (isCurrentFile || isPending(rUri)) {
							finish = true;
						}
						removePendingUrl(rUri);
						broadcastDownloaded(rUri, filePath);
						if (finish) {
							finishDownload();
						}
					}
					// A result tagged with another cache file is forwarded to the updater, even if
					// the map in memory also had the URL and was updated above.
					if (!isCurrentFile) {
						String filePath = intent
								.getStringExtra("com.garlaRel.extra.TO_PATH");
						updateCacheEntry(filenameExtra, rUri, filePath, intent);
					}
				}
			} else if ("com.garlaRel.FileDownloader.broadcast.PROGRESS".equals(action)) {

				rUri = intent.getStringExtra("com.garlaRel.extra.FROM_URI");
				if (rUri != null && rUri.length() > 0) {
					boolean hasKey = isCurrentFile || cache.hasItem(rUri);
					if (hasKey) {
						long progress =
								intent.getLongExtra(
										"com.garlaRel.extra.PROGRESS_BYTES",
										0L
								);
						long total =
								intent.getLongExtra(
										"com.garlaRel.extra.TOTAL_BYTES",
										0L
								);
						String filePath =
								intent.getStringExtra("com.garlaRel.extra.TO_PATH");

						// The notification shows just the file name taken from TO_PATH, or no text
						// when the path is missing.
						String filename = filePath != null ? fileNameOf(filePath) : "";

						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) total, (int) progress, false)
								.build();

						// The same id as startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(
								R.id.audio_download_notification,
								notification
						);
					}
				}
			} else if ("com.garlaRel.FileDownloader.broadcast.CANCELLED".equals(action)) {
				rUri = intent.getStringExtra("com.garlaRel.extra.FROM_URI");
				if (rUri != null && rUri.length() > 0) {
					boolean hasKey = isCurrentFile || cache.hasItem(rUri);
					if (hasKey) {
						cache.setStatus(rUri, CacheItem.Status.CANCELLED);
					}
					// Only a download for the current file or a tracked URL lowers
					// activeDownloads.
					if (isCurrentFile || isPending(rUri)) {
						removePendingUrl(rUri);
						finishDownload();
					}
				}
			} else if ("com.garlaRel.FileDownloader.broadcast.ERROR".equals(action)) {
				rUri = intent.getStringExtra("com.garlaRel.extra.FROM_URI");
				if (rUri != null && rUri.length() > 0) {
					boolean hasKey = isCurrentFile || cache.hasItem(rUri);
					if (hasKey) {
						cache.setStatus(rUri, CacheItem.Status.ERROR);
						String message = intent
								.getStringExtra("com.garlaRel.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on with the URL; without one,
						// the generic ERROR with an empty FILE is sent.
						if (message != null && message.length() > 0) {
							Intent result = new Intent();
							result.setAction("com.garlaRel.AudioCache.broadcast.ERROR");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra("com.garlaRel.extra.ERROR_MESSAGE", message);
							result.putExtra("com.garlaRel.extra.FILE", rUri);
							broadcastManager.sendBroadcast(result);
						} else {
							broadcastError();
						}
					}
					if (isCurrentFile || isPending(rUri)) {
						removePendingUrl(rUri);
						finishDownload();
					}
				}
			}
		}
	}


	/**
	 * Returns if any argument is null or empty; otherwise starts the updater with every extra of
	 * the downloader broadcast, then sets the cache file, key and path on top of them.
	 */
	private void updateCacheEntry(String file, String fromURI, String filePath, Intent fromIntent) {
		if (file == null || file.isEmpty()) {
			return;
		}
		if (fromURI == null || fromURI.isEmpty()) {
			return;
		}
		if (filePath == null || filePath.isEmpty()) {
			return;
		}

		Intent updateIntent = new Intent(
				"com.garlaRel.AudioCacheUpdater.action.SET_DOWNLOADED",
				null,
				getApplicationContext(),
				AudioCacheUpdater.class
		);
		if (fromIntent != null) {
			// Copying the extras lets values such as AUTOPLAY and AUTOPLAY_INTENT, when the
			// downloader sent them, reach the updater and come back in its SAVED broadcast.
			updateIntent.putExtras(fromIntent.getExtras());
		}
		updateIntent.putExtra("com.garlaRel.extra.AUDIO_CACHE_FILENAME", file);
		updateIntent.putExtra("com.garlaRel.extra.KEY", fromURI);
		updateIntent.putExtra("com.garlaRel.extra.PATH", filePath);

		// Started as a foreground service, like the saver; its result arrives at
		// AudioCacheUpdaterReceiver.
		ContextCompat.startForegroundService(this, updateIntent);
	}

	// Receiver for AudioCacheUpdater Intent
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String rUri;
			String filePath;
			// SAVED runs autoplay if asked and always broadcasts DOWNLOADED; only a pending URL
			// also ends its download and lowers activeDownloads.
			if ("com.garlaRel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				rUri = intent.getStringExtra("com.garlaRel.extra.KEY");
				if (rUri == null || rUri.length() <= 0) {
					return;
				}
				filePath = intent.getStringExtra("com.garlaRel.extra.PATH");
				boolean autoplay = intent.getBooleanExtra(
						"com.garlaRel.extra.AUTOPLAY",
						false
				);
				if (autoplay) {
					PendingIntent playIntent = intent
							.getParcelableExtra("com.garlaRel.extra.AUTOPLAY_INTENT");
					if (playIntent != null) {
						try {
							playIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// Ignored
						}
					}
				}

				if (isPending(rUri)) {
					removePendingUrl(rUri);
					broadcastDownloaded(rUri, filePath);
					finishDownload();
				} else {
					broadcastDownloaded(rUri, filePath);
				}
			} else if ("com.garlaRel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled or failed updates send no broadcast; they only end the download when
				// the URL is pending.
				rUri = intent.getStringExtra("com.garlaRel.extra.KEY");
				if (rUri != null && rUri.length() > 0 && isPending(rUri)) {
					removePendingUrl(rUri);
					finishDownload();
				}
			} else if ("com.garlaRel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				rUri = intent.getStringExtra("com.garlaRel.extra.KEY");
				if (rUri != null && rUri.length() > 0 && isPending(rUri)) {
					removePendingUrl(rUri);
					finishDownload();
				}
			}
		}
	}
}
