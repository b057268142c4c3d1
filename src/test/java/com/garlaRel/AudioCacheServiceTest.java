/*
 * Drives AudioCacheService through Robolectric, together with the helper services it starts, a
 * local HTTP server and a receiver that records every local broadcast. Services the code starts
 * are only queued, so each test runs them one at a time with runNext, checking their type and
 * order. It then inspects the broadcasts, the cache files and the bound service. Static state, the
 * temp directory and the server are reset around every test, so the tests stay independent.
 */
package com.garlaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.garlaRel.AudioCache.broadcast.";
	private static final byte[] SONG = new byte[20000];

	private Application app;
	private final List<Intent> received = new ArrayList<>();
	private String tmpDir;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Android sets java.io.tmpdir to the app's cache directory.
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Static state outlives a test under Robolectric: each test starts with none.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// A fresh LocalBroadcastManager drops the receivers registered by earlier tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		// Every broadcast here carries CATEGORY_DEFAULT, and an intent only matches a filter that
		// lists all of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[]{"LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED",
				"ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE"}) {
			filter.addAction(PREFIX + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		// Port 0 takes a free port, which is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending ".html" answer 200 as text/html with a charset parameter, and
			// "missing.mp3" answers 404. Anything else answers 200 with the 20000-byte SONG as
			// audio/mpeg, with its length declared.
			boolean html = path.endsWith(".html");
			int code = path.endsWith("missing.mp3") ? 404 : 200;
			byte[] body = html ? "<html></html>".getBytes() : SONG;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Restores the temp directory, so later tests in the same JVM see the value from before
		// setUp.
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/**
	 * Creates the service and delivers its first start with start id 1; command reuses the
	 * controller for later starts with id 2.
	 */
	private ServiceController<AudioCacheService> start(String action) {
		return Robolectric.buildService(AudioCacheService.class,
				new Intent("com.garlaRel.AudioCache.action." + action)).create().startCommand(0, 1);
	}

	private AudioCacheService command(ServiceController<AudioCacheService> controller, Intent intent) {
		controller.withIntent(intent).startCommand(0, 2);
		return controller.get();
	}

	/**
	 * Boolean values go in as boolean extras and anything else as a string; with a null extra
	 * name, no extra is added.
	 */
	private static Intent action(String action, String extra, Object value) {
		Intent intent = new Intent("com.garlaRel.AudioCache.action." + action);
		if (value instanceof Boolean) {
			intent.putExtra("com.garlaRel.extra." + extra, (Boolean) value);
		} else if (extra != null) {
			intent.putExtra("com.garlaRel.extra." + extra, (String) value);
		}
		return intent;
	}

	@SuppressWarnings("unchecked")
	private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
	}

	/** Plays Android: runs the next service that the code started, which must be of this type. */
	private IntentService runNext(Class<? extends IntentService> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds the service from the queued intent and idles its worker looper so onHandleIntent
		// runs. It then idles the main looper so the local broadcasts reach the receiver.
		IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private List<Intent> receivedAll(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : received) {
			if ((PREFIX + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private Intent receivedLast(String action) {
		List<Intent> found = receivedAll(action);
		// Null when no broadcast of that action arrived.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/**
	 * Writes a cache file in the real format, with each URL cached, default status and no
	 * extension.
	 */
	private void writeCache(String file, String... cachedUrls) throws Exception {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
		for (String url : cachedUrls) {
			map.setCached(url, true);
		}
		map.write(app.getFileStreamPath(file));
	}

	private AudioCacheMap readCache(String file) throws Exception {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
		map.read(app.getFileStreamPath(file));
		return map;
	}

	/** FileDeleteTask runs on a real thread: waits for it, then for its result on the main thread. */
	private static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so when this one counts down, every task queued
		// before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Switches a started service to a cache file with one cached URL, as a bound client does. */
	private AudioCacheService switched(ServiceController<AudioCacheService> controller, String file)
			throws Exception {
		writeCache(file, "http://x/known.mp3");
		AudioCacheService service = bind(controller);
		service.switchCache(file, false);
		runNext(AudioCacheLoader.class);
		return service;
	}

	@Test
	public void startMakesTheSilentChannel() {
		start("START");
		NotificationChannel channel = app.getSystemService(NotificationManager.class)
				.getNotificationChannel("audio_cache");
		assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
	}

	@Test
	public void switchCacheLoadsTheFile() throws Exception {
		AudioCacheService service = switched(start("START"), "a.cache");
		assertEquals("a.cache", receivedLast("LOADED").getStringExtra("com.garlaRel.extra.FILENAME"));
		assertTrue(service.hasFile("http://x/known.mp3"));
		assertEquals("a.cache", service.currentFile);
	}

	@Test
	public void loadErrorsEndInError() throws Exception {
		ServiceController<AudioCacheService> controller = start("START");
		// none.cache doesn't exist and bad.cache has no tab-separated fields. Both are expected to
		// reach the receiver as ERROR, and the count runs across both loads.
		command(controller, action("LOAD_CACHE", "FILENAME", "none.cache"));
		runNext(AudioCacheLoader.class);
		assertEquals(1, receivedAll("ERROR").size());

		Files.write(app.getFileStreamPath("bad.cache").toPath(), "not a cache".getBytes());
		command(controller, action("LOAD_CACHE", "FILENAME", "bad.cache"));
		runNext(AudioCacheLoader.class);
		assertEquals(2, receivedAll("ERROR").size());
		assertNull(receivedLast("LOADED"));
	}

	@Test
	public void oneLoadPerFileAndStaleResultsDropped() throws Exception {
		ServiceController<AudioCacheService> controller = start("START");
		writeCache("a.cache", "http://x/a.mp3");
		AudioCacheService service = bind(controller);
		service.switchCache("a.cache", false);
		// Only the two switches start loaders. The LOAD_CACHE with no FILENAME adds none, as the
		// empty queue after two runs shows.
		command(controller, action("LOAD_CACHE", null, null));
		service.switchCache("b.cache", false);
		runNext(AudioCacheLoader.class);
		// a.cache is no longer current: its result is dropped
		assertNull(receivedLast("LOADED"));
		assertFalse(service.hasFile("http://x/a.mp3"));
		runNext(AudioCacheLoader.class);
		assertNull(shadowOf(app).getNextStartedService());

		// A dropped result still ends its load: the file can be loaded again.
		command(controller, action("LOAD_CACHE", "FILENAME", "a.cache"));
		// Each LOAD_CACHE must start a loader, since runNext fails on an empty queue. Loading a
		// file that isn't current leaves currentFile at b.cache.
		runNext(AudioCacheLoader.class);
		command(controller, action("LOAD_CACHE", "FILENAME", "a.cache"));
		runNext(AudioCacheLoader.class);
		assertEquals("b.cache", service.currentFile);
	}

	@Test
	public void loadCacheWithNoCurrentFileMakesItCurrent() throws Exception {
		writeCache("a.cache", "http://x/a.mp3");
		AudioCacheService service = command(start("START"), action("LOAD_CACHE", "FILENAME", "a.cache"));
		runNext(AudioCacheLoader.class);
		assertEquals("a.cache", receivedLast("LOADED").getStringExtra("com.garlaRel.extra.FILENAME"));
		assertEquals("a.cache", service.currentFile);
		assertTrue(service.hasFile("http://x/a.mp3"));
	}

	@Test
	public void saveWritesTheCurrentMapOncePerFile() throws Exception {
		ServiceController<AudioCacheService> controller = start("START");
		AudioCacheService service = switched(controller, "a.cache");
		service.setFileSaved("http://x/new.mp3", true);
		// A SAVE_CACHE without FILENAME and one naming the current file lead to a single saver.
		// The file then holds both the loaded URL and the new one.
		command(controller, action("SAVE_CACHE", null, null));
		command(controller, action("SAVE_CACHE", "FILENAME", "a.cache"));
		IntentService saver = runNext(AudioCacheSaver.class);
		assertNotNull(shadowOf(saver).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("a.cache", receivedLast("SAVED").getStringExtra("com.garlaRel.extra.FILENAME"));
		assertTrue(readCache("a.cache").isCached("http://x/new.mp3"));
		assertTrue(readCache("a.cache").isCached("http://x/known.mp3"));
	}

	@Test
	public void onlyIfChangedSavesADirtyCacheAndDestroySavesToo() throws Exception {
		ServiceController<AudioCacheService> controller = start("START");
		AudioCacheService service = switched(controller, "a.cache");
		Intent onlyIfChanged = action("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		// The first ONLY_IF_CHANGED save starts a saver; a second one, with nothing changed,
		// starts none.
		command(controller, onlyIfChanged);
		runNext(AudioCacheSaver.class);
		command(controller, onlyIfChanged);
		assertNull(shadowOf(app).getNextStartedService());

		Thread.sleep(5);
		service.setStatus("http://x/known.mp3", CacheItem.Status.READY);
		// Destroying the service starts a saver, which writes the changed status.
		controller.destroy();
		runNext(AudioCacheSaver.class);
		assertEquals(CacheItem.Status.READY, readCache("a.cache").getItem("http://x/known.mp3").status);
	}

	@Test
	public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
		ServiceController<AudioCacheService> controller = start("START");
		switched(controller, "a.cache");
		command(controller, action("SAVE_CACHE", "FILENAME", "a.cache"));
		// The load is held back while a.cache is being saved: only the saver is queued, and the
		// loader starts after the saver has run.
		command(controller, action("LOAD_CACHE", "FILENAME", "a.cache"));
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		// Two LOADED answers: one from the switch and one from this load.
		assertEquals(2, receivedAll("LOADED").size());
	}

	@Test
	public void mergeAndDeleteJoinsAnotherFile() throws Exception {
		AudioCacheService service = switched(start("START"), "main.cache");
		writeCache("other.cache", "http://x/other.mp3");
		// Starts the loader directly, as another component would, with MERGE_AND_DELETE set.
		Intent merge = new Intent(app, AudioCacheLoader.class)
				.putExtra("com.garlaRel.extra.FILENAME", "other.cache")
				.putExtra("com.garlaRel.extra.MERGE_AND_DELETE", true);
		app.startService(merge);
		runNext(AudioCacheLoader.class);
		// The delete of other.cache runs as a background task, so it is awaited before the checks.
		awaitTasks();

		assertTrue(service.hasFile("http://x/other.mp3"));
		assertTrue(service.hasFile("http://x/known.mp3"));
		assertFalse(app.getFileStreamPath("other.cache").exists());
		// Afterwards the entries have joined the current map, other.cache is gone, a notfound_
		// flag is set for it in the service's preferences, and no map stays registered under its
		// name.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_other.cache", false));
		assertNull(AudioCacheService.getCache("other.cache"));
	}

	@Test
	public void downloadCachesTheFileThenFindsItInTheCache() throws Exception {
		ServiceController<AudioCacheService> controller = start("START");
		switched(controller, "a.cache");
		String url = base + "song.mp3";
		Intent play = new Intent("play");
		Intent download = action("DOWNLOAD", "FROM_URI", url)
				.putExtra("com.garlaRel.extra.AUTOPLAY", true)
				.putExtra("com.garlaRel.extra.AUTOPLAY_INTENT",
						PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
		// The service is in the foreground while the download runs.
		AudioCacheService service = command(controller, download);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		runNext(FileDownloader.class);

		assertNotNull(receivedLast("DOWNLOADING"));
		String path = receivedLast("DOWNLOADED").getStringExtra("com.garlaRel.extra.TO_PATH");
		// The path carries the extension guessed from the URL, and the whole 20000-byte body
		// arrived.
		assertEquals(service.getFilePath(url), path);
		assertTrue(path.endsWith(".mp3"));
		assertEquals(SONG.length, new File(path).length());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		// AUTOPLAY with an AUTOPLAY_INTENT fires that pending intent, which shows up as the first
		// broadcast.
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The last download ended: the dirty cache is saved.
		runNext(AudioCacheSaver.class);
		assertTrue(readCache("a.cache").isCached(url));

		// A second request for a cached URL returns true but starts nothing. It answers
		// ALREADY_IN_CACHE with the same path, and the service leaves the foreground.
		assertTrue(service.requestDownload(url));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(path, receivedLast("ALREADY_IN_CACHE").getStringExtra("com.garlaRel.extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A download call with its second argument true starts a download that carries OVERWRITE.
		assertTrue(service.download(url, true, false, null));
		assertTrue(shadowOf(app).getNextStartedService()
				.getBooleanExtra("com.garlaRel.extra.OVERWRITE", false));
	}

	@Test
	public void refusedAnswersEndInError() throws Exception {
		AudioCacheService service = switched(start("START"), "a.cache");
		// page.html is answered 200, so only its text/html type can refuse it; missing.mp3 is
		// refused by its 404.
		for (String name : new String[]{"page.html", "missing.mp3"}) {
			String url = base + name;
			assertTrue(service.requestDownload(url));
			runNext(FileDownloader.class);
			Intent error = receivedLast("ERROR");
			assertEquals(url, error.getStringExtra("com.garlaRel.extra.FILE"));
			String message = error.getStringExtra("com.garlaRel.extra.ERROR_MESSAGE");
			assertTrue(message, message.contains(url));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
			// Neither the target nor the .part file may remain after a refusal.
			assertFalse(new File(service.getFilePath(url)).exists());
			assertFalse(new File(service.getPartialPath(url)).exists());
			// Each refusal also starts a saver, which is run here so that the next runNext finds
			// the next downloader.
			runNext(AudioCacheSaver.class);
		}
	}

	@Test
	public void downloadForAnEarlierFileIsRecordedThere() throws Exception {
		AudioCacheService service = switched(start("START"), "a.cache");
		String url = base + "song.mp3";
		service.requestDownload(url);
		// The switch comes before the download ends, so the finished download belongs to a.cache,
		// which is no longer current.
		service.switchCache("b.cache", false);
		runNext(FileDownloader.class);
		runNext(AudioCacheLoader.class);
		// DOWNLOADED has not gone out yet; it comes only after the updater has recorded the
		// download in a.cache.
		assertNull(receivedLast("DOWNLOADED"));
		runNext(AudioCacheUpdater.class);

		assertEquals(url, receivedLast("DOWNLOADED").getStringExtra("com.garlaRel.extra.FROM_URI"));
		AudioCacheMap earlier = readCache("a.cache");
		assertTrue(earlier.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, earlier.getItem(url).status);
		// The updater's extension matches the downloader's path, so the recorded path points at
		// the downloaded file.
		assertTrue(new File(earlier.getPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsIt() throws Exception {
		ServiceController<AudioCacheService> controller = start("START");
		AudioCacheService service = bind(controller);
		String url = "http://x/song.mp3";
		// The service's path for the URL; its parent directory is created so the file can be
		// written.
		File file = new File(service.getFilePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SONG);
		service.setFileSaved(url, true);
		command(controller, action("DELETE", "FROM_URI", url));
		awaitTasks();
		assertEquals(file.getPath(), receivedLast("DELETED").getStringExtra("com.garlaRel.extra.TO_PATH"));
		assertFalse(service.hasFile(url));

		// A directory with a file in it can't be deleted.
		assertTrue(new File(file, "in").mkdirs());
		service.setFileSaved(url, true);
		command(controller, action("DELETE", "FROM_URI", url));
		awaitTasks();
		assertEquals("Unable to delete file " + file.getPath(),
				receivedLast("ERROR").getStringExtra("com.garlaRel.extra.ERROR_MESSAGE"));

		// The service may be gone when the delete ends.
		String other = "http://x/other.mp3";
		File otherFile = new File(service.getFilePath(other));
		Files.write(otherFile.toPath(), SONG);
		service.setFileSaved(other, true);
		command(controller, action("DELETE", "FROM_URI", other));
		// The service is destroyed before the background delete finishes, yet the DELETED
		// broadcast still arrives and the file is gone.
		controller.destroy();
		awaitTasks();
		assertEquals(other, receivedLast("DELETED").getStringExtra("com.garlaRel.extra.FROM_URI"));
		assertFalse(otherFile.exists());
	}

	@Test
	public void boundCallsReadAndSetEntries() {
		AudioCacheService service = bind(start("START"));
		String url = "http://x/a.mp3";
		assertFalse(service.isDownloaded(url));
		service.setProgressAndStatus(url, 40, CacheItem.Status.DOWNLOADING);
		// STATUS_CHANGE arrives only after the main looper runs, and it carries the status name
		// and the URL.
		shadowOf(Looper.getMainLooper()).idle();
		Intent change = receivedLast("STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra("com.garlaRel.extra.STATUS"));
		assertEquals(url, change.getStringExtra("com.garlaRel.extra.FILE"));
		service.setProgress2(url, 60);
		assertEquals(60, service.getCacheItem(url).progress);
		// isDownloaded is false before any call touches the URL and true after.
		assertTrue(service.isDownloaded(url));
		assertEquals(service.getFilePath(url) + ".part", service.getPartialPath(url));
		// This lies under the app's cache directory because setUp pointed java.io.tmpdir there.
		assertEquals(new File(app.getCacheDir(), "audio_cache").getPath(), service.getCacheDirectory());
		assertTrue(service.getFilePath(url).startsWith(service.getCacheDirectory()));
	}

	@Test
	public void entriesPastTheCapacityDeleteTheEldestFile() throws Exception {
		AudioCacheService service = bind(start("START"));
		// URL 0's path is made a directory with a file inside, so deleting it fails.
		File blocked = new File(service.getFilePath("http://x/0"), "in");
		assertTrue(blocked.mkdirs());
		service.setFileSaved("http://x/0", true);
		File eldest = new File(service.getFilePath("http://x/1"));
		Files.write(eldest.toPath(), SONG);
		service.setFileSaved("http://x/1", true);
		// Keys 0 to capacity+1 make capacity+2 entries. The first insertion past the capacity
		// evicts URL 0, whose delete fails, and the next evicts URL 1, whose file is deleted.
		for (int i = 2; i <= AudioCacheService.getCapacity() + 1; i++) {
			service.setFileSaved("http://x/" + i, true);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The failed eviction's ERROR message names the path of URL 0's entry.
		assertTrue(receivedLast("ERROR").getStringExtra("com.garlaRel.extra.ERROR_MESSAGE")
				.contains(blocked.getParent()));
		assertEquals("http://x/1", receivedLast("DELETED").getStringExtra("com.garlaRel.extra.FROM_URI"));
		assertFalse(eldest.exists());
		assertFalse(service.isDownloaded("http://x/1"));
	}
}
