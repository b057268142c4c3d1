/*
 * Records a finished download in a cache file on a worker thread, with the service held in the
 * foreground. It prefers the registered map so that memory and file stay in step. Otherwise it
 * builds a map from the file, adds the entry and writes the map back. Any other action, or a
 * failed read or write, is answered with ERROR.
 */
package com.garlaRel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the cache file AUDIO_CACHE_FILENAME it was
 * started for: its registered map, else the file, else a new map. KEY is marked cached and
 * DOWNLOADED, the file written, then SAVED goes out with the extras it was started with (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = "com.garlaRel.AudioCacheUpdater.broadcast.ERROR";
		if ("com.garlaRel.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String file = intent.getStringExtra("com.garlaRel.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.garlaRel.extra.KEY");
			File path = getFileStreamPath(file);
			AudioCacheMap cache = AudioCacheService.getCache(file);
			try {
				if (cache == null) {
					// A map built here is never registered, so only the file keeps the change. If
					// the file is missing, the map holds just this one entry.
					cache = new AudioCacheMap(AudioCacheService.getCapacity(), null);
					if (path.exists()) {
						cache.read(path);
					}
				}
				// The same extension as the download's path, which the service took from the URL
				cache.setExtension(key, cache.guessExtension(key));
				cache.setCached(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				// Rewrites the whole map, including the entries read from the file.
				cache.write(path);
				action = "com.garlaRel.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
				// Answered as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
