/*
 * Downloads one URL into a file on a worker thread and reports each stage by local broadcast, with
 * the start extras copied. The status code and content type are checked before any byte is
 * written. Data goes to a .part file that is renamed into place, so the target only appears once
 * it is whole. Any IOException, including a malformed URL, deletes the partial file and answers
 * ERROR.
 */
package com.garlaRel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, asking for ACCEPT_HEADER. Broadcasts DOWNLOADING, then
 * PROGRESS, then DOWNLOADED, each with the extras it was started with, or ERROR with
 * ERROR_MESSAGE for a failed request, an answer other than 2xx or a Content-Type listed in
 * UNACCEPTABLE_MIME_TYPES. The file is written beside TO_PATH and takes that name only once it is
 * complete.
 */
public class FileDownloader extends IntentService {

	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.garlaRel.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.garlaRel.extra.TO_PATH"));
		File partial = new File(target.getPath() + AudioCacheMap.PARTIAL_SUFFIX);
		broadcast("com.garlaRel.FileDownloader.broadcast.DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.garlaRel.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 2xx passes. A 404, for example, becomes an ERROR whose message holds the URL.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String type = connection.getContentType();
			List<String> unacceptable =
					intent.getStringArrayListExtra("com.garlaRel.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are dropped and the type lower-cased before the lookup, so "text/html;
			// charset=utf-8" is checked as "text/html". If there is no Content-Type or no list,
			// the answer goes through.
			if (type != null && unacceptable != null && unacceptable.contains(
					type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable type " + type + " for " + fromUri);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always reports; after that
					// there is at most one PROGRESS every 250 ms. The copy of the start intent
					// keeps the byte counts off the intent later sent as DOWNLOADED.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						broadcast("com.garlaRel.FileDownloader.broadcast.PROGRESS", new Intent(intent)
								.putExtra("com.garlaRel.extra.PROGRESS_BYTES", done)
								.putExtra("com.garlaRel.extra.TOTAL_BYTES", total));
					}
				}
			}
			if (!partial.renameTo(target)) {
				throw new IOException("Unable to move " + partial + " to " + target);
			}
			broadcast("com.garlaRel.FileDownloader.broadcast.DOWNLOADED", intent);
		} catch (IOException e) {
			partial.delete();
			broadcast("com.garlaRel.FileDownloader.broadcast.ERROR", new Intent(intent)
					.putExtra("com.garlaRel.extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(String action, Intent started) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(started));
	}
}
