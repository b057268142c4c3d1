/*
 * Keeps per-URL download state in an insertion-ordered map, guarded by the map's own lock, and
 * stores it as a tab-separated text file. Setters create an entry on first use, and each entry
 * past the capacity evicts the eldest and deletes its cached file. read and write move the whole
 * map through one file, which is how the loader, saver and updater share state with the service.
 */
package com.garlaRel;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by URL, eldest first. Past the capacity the eldest
 * entry goes, and its file with it.
 *
 * A cache file holds one line an entry: status, progress, cached, extension and the URL, split
 * by tabs.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDelete(String key, String path, boolean deleted);
	}

	/**
	 * Stands for "no cache": it keeps no entry.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Added to an entry's path while FileDownloader writes it.
	 */
	static final String PARTIAL_SUFFIX = ".part";

	public volatile StatusCallback statusCallback;
	public volatile DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insertion, including computeIfAbsent in item(). In insertion
				// order the eldest is the first URL added, and putting an existing key again keeps
				// its place. Example: with capacity 3, a fourth URL makes the size 4, so the first
				// URL goes.
				if (size() <= capacity) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only cached entries have a file. The callback hears whether File.delete
				// succeeded, and it runs while the map's lock is held.
				if (item.cached) {
					String path = pathOf(eldest.getKey(), item.extension);
					boolean deleted = new File(path).delete();
					DeleteCallback callback = AudioCacheMap.this.deleteCallback;
					if (callback != null) {
						callback.onDelete(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String key) {
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// Read once into a local, so a concurrent change can't null it between the check and the
		// call; the call runs outside the lock.
		StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown URL gets a fresh default item that is not stored.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Android points java.io.tmpdir at the app's cache directory.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return pathOf(key, item != null ? item.extension : "");
	}

	public String getPartialPath(String key) {
		return getPath(key) + PARTIAL_SUFFIX;
	}

	private String pathOf(String key, String extension) {
		// A name-based UUID of the URL's UTF-8 bytes, so one URL always maps to one file name.
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getDirectory(), name + extension).getPath();
	}

	/**
	 * The extension of the URL's file name, with its dot, or "".
	 */
	public String guessExtension(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return extension.isEmpty() ? "" : "." + extension;
	}

	public synchronized void setExtension(String key, String extension) {
		item(key).extension = extension;
	}

	/**
	 * The other map's entries join this one, replacing those with the same URL.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		synchronized (other) {
			// Copies the other map under its lock, then inserts under this one, so the two locks
			// are never held together. The CacheItem objects are shared, not copied; new URLs go
			// last and can evict the eldest.
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	public void read(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit of 5 keeps any further tabs inside the URL. A blank or short line
				// fails the read, and lines read before it stay in the map.
				String[] fields = line.split("\t", 5);
				if (fields.length < 5) {
					throw new IOException("Not a cache entry: " + line);
				}
				CacheItem item = new CacheItem();
				try {
					item.status = CacheItem.Status.valueOf(fields[0]);
					item.progress = Integer.parseInt(fields[1]);
				} catch (IllegalArgumentException e) {
					throw new IOException("Not a cache entry: " + line, e);
				}
				item.cached = Boolean.parseBoolean(fields[2]);
				item.extension = fields[3];
				synchronized (this) {
					items.put(fields[4], item);
				}
			}
		}
	}

	public void write(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		// The snapshot is taken eldest first under the lock, so read restores the same order; the
		// file is written after the lock is released.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				text.append(item.status.name()).append('\t').append(item.progress).append('\t')
						.append(item.cached).append('\t').append(item.extension).append('\t')
						.append(entry.getKey()).append('\n');
			}
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file),
				StandardCharsets.UTF_8)) {
			writer.write(text.toString());
		}
	}
}
