/*
 * Writes one registered cache map to its app file on a worker thread while the service is held in
 * the foreground, then reports by local broadcast with the start extras copied. The map is looked
 * up by file name only when the intent is handled, so the saver writes whatever the map holds at
 * that moment.
 */
package com.garlaRel;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file, then
 * answers SAVED, or ERROR where there is no map or the write fails. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The silent notification that the saver and the updater show while they write a cache file.
	 */
	static Notification foregroundNotification(Context context) {
		// Uses the audio_cache channel, which AudioCacheServiceTest expects the cache service to
		// create with low importance.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start, before the intent is queued, so the notification is up for each
		// queued write.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.garlaRel.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(file);
		String action = "com.garlaRel.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				cache.write(getFileStreamPath(file));
				action = "com.garlaRel.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// Answered as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
