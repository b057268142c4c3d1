/*
 * Loads one cache file on a worker thread and answers by local broadcast. The answer carries every
 * extra of the start intent, so the receiver can match it to its request. A map is registered only
 * after the whole file has been read, so a failed read never registers a half-filled map.
 */
package com.garlaRel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under
 * that name. Answers LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with, so
 * MERGE_AND_DELETE comes back too.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.garlaRel.extra.FILENAME");
		File path = getFileStreamPath(file);
		// Stays FILE_NOT_FOUND unless the file exists; in that case nothing is read.
		String action = "com.garlaRel.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		if (path.exists()) {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCapacity(), null);
			try {
				cache.read(path);
				AudioCacheService.registerCache(file, cache);
				action = "com.garlaRel.AudioCacheLoader.broadcast.LOADED";
			} catch (IOException e) {
				action = "com.garlaRel.AudioCacheLoader.broadcast.ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
