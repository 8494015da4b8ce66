/*
 * Exercises AudioCacheService through the intents and the binder that the screens use: download,
 * delete, saving and loading the cache, cancel and overwrite. A test starts the service with
 * start. Each job the service queues is then run by run, which builds the worker service named in
 * the next started intent and delivers that intent to it. The receiver registered before each test
 * records every broadcast in received. waitFor idles the UI thread between polls so those
 * broadcasts get delivered, and got and statuses read the record. A local TestHttpServer serves
 * the files and is closed after each test.
 */
package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives AudioCacheService with the intents and calls of the screens, runs the services it starts
 * and reads its broadcasts as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final TestHttpServer server = new TestHttpServer();
	/**
	 * Five bytes served as the audio file; the tests compare the stored file with them byte for
	 * byte.
	 */
	private final byte[] audio = {1, 2, 3, 4, 5};

	/**
	 * Declares Exception because field initializers run as part of the constructor, and Java
	 * requires the constructor to declare any checked exception they can throw.
	 */
	public AudioCacheServiceTest() throws Exception
	{
	}

	@Before
	public void listen()
	{
		// One filter takes the status broadcast and all six result broadcasts, so received keeps
		// them in the order they arrive.
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS);
		for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_LOADED})
		{
			filter.addAction(action);
		}
		// A filter matches an intent only if it holds each of the intent's categories, so
		// broadcasts that carry the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void stop()
	{
		server.close();
	}

	private ServiceController<AudioCacheService> start(Intent intent)
	{
		// Each call builds a new service instance and delivers the intent with start id 1; later
		// commands to the same instance go through withIntent with start id 2.
		return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
	}

	private Intent download(String url, boolean overwrite)
	{
		return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
	}

	/** Runs the service that AudioCacheService started last, as the system would. */
	private <T extends Service> ServiceController<T> run(Class<T> type)
	{
		// Takes the oldest pending started-service intent. The assertion fails if a different
		// service was started, and if none was started the call on the null intent throws.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 200 times with 50 ms sleeps, about ten seconds. Each round idles the UI
		// thread first, so broadcasts posted to it reach the receiver before the check.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
			{
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	private boolean got(String action)
	{
		return received.stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	private List<String> statuses()
	{
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received)
		{
			if (AudioCacheService.BROADCAST_STATUS.equals(intent.getAction()))
			{
				statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		}
		return statuses;
	}

	private ServiceController<AudioCacheService> downloaded(String url) throws Exception
	{
		// Downloads without overwrite and returns the controller, so a test can send further
		// commands to the same service instance.
		ServiceController<AudioCacheService> cache = start(download(url, false));
		run(FileDownloader.class);
		waitFor(() -> got(AudioCacheService.BROADCAST_DOWNLOADED));
		return cache;
	}

	@Test
	public void downloadStoresTheFileUnderTheCacheDirectory() throws Exception
	{
		String url = server.serve("/song.mp3", 200, "audio/mpeg", audio).url("/song.mp3");
		AudioCacheService cache = downloaded(url).get();

		CacheItem item = cache.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertTrue(cache.getPath(url).startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(audio, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
		assertTrue(got(AudioCacheService.BROADCAST_DOWNLOADING));
		// Exactly these three statuses arrive, in this order, for one fresh download.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
	}

	@Test
	public void downloadOfAnHtmlPageIsAnErrorAndKeepsNoFile() throws Exception
	{
		// The server answers 200, but with an HTML content type, and the test expects this to end
		// in ERROR even though the path ends in .mp3.
		String url = server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>").url("/page.mp3");
		AudioCacheService cache = start(download(url, false)).get();
		run(FileDownloader.class);
		waitFor(() -> got(AudioCacheService.BROADCAST_ERROR));

		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
		assertFalse(new File(cache.getPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception
	{
		String url = server.serve("/song.mp3", 200, "audio/mpeg", audio).url("/song.mp3");
		ServiceController<AudioCacheService> cache = downloaded(url);
		cache.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
		waitFor(() -> got(AudioCacheService.BROADCAST_DELETED));

		CacheItem item = cache.get().getItem(url);
		assertFalse(new File(cache.get().getPath(url)).exists());
		// Deleting resets the item to READY with downloaded set to false.
		assertEquals(CacheItem.CacheState.READY, item.state);
		assertFalse(item.downloaded);

		//	A deletion that ends after the service is gone
		received.clear();
		ServiceController<AudioCacheService> gone = downloaded(url);
		PausedExecutorService deletion = new PausedExecutorService();
		// AsyncTasks now queue on this paused executor, so the deletion stays pending until
		// runAll, which comes after destroy.
		ShadowPausedAsyncTask.overrideExecutor(deletion);
		gone.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
		gone.destroy();
		deletion.runAll();
		waitFor(() -> got(AudioCacheService.BROADCAST_DELETED));
		assertFalse(new File(cache.get().getPath(url)).exists());
	}

	@Test
	public void savedCacheLoadsBackInAFreshService() throws Exception
	{
		// A .invalid host never resolves, so the entry is set by hand instead of being downloaded.
		String url = "http://example.invalid/song.mp3";
		ServiceController<AudioCacheService> first = start(new Intent(AudioCacheService.ACTION_START));
		first.get().setPath(url, "/cache/song.mp3");
		first.get().setDownloaded(url, true);
		first.get().setStatus(url, CacheItem.CacheState.DOWNLOADED);
		// The cache is saved under the same file name that the loading service below is given.
		first.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "Audio273129_cache.dat"))
				.startCommand(0, 2);
		run(AudioCacheSaver.class);
		waitFor(() -> got(AudioCacheService.BROADCAST_SAVED));

		AudioCacheService second = start(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "Audio273129_cache.dat")).get();
		run(AudioCacheLoader.class);
		waitFor(() -> got(AudioCacheService.BROADCAST_LOADED));

		// The fresh service knows the item only from the loaded file, and all three fields match
		// what was set on the first service.
		CacheItem item = second.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals("/cache/song.mp3", item.path);
	}

	@Test
	public void loadingWithoutAFileGivesAnEmptyCache() throws Exception
	{
		AudioCacheService cache = start(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "Audio273130_cache.dat")).get();
		run(AudioCacheLoader.class);
		waitFor(() -> got(AudioCacheService.BROADCAST_LOADED));

		// With nothing loaded, one status change leaves a record holding only QUEUED, which also
		// shows that the load itself sent no status broadcast.
		cache.setStatus("http://example.invalid/song.mp3", CacheItem.CacheState.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("QUEUED"), statuses());
	}

	@Test
	public void cancelDuringADownloadStopsItAndKeepsNoFile() throws Exception
	{
		CompletableFuture<Void> release = new CompletableFuture<>();
		String url = server.serve("/long.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the JDK server send a chunked body of unknown length, so the
			// response stays open between the two writes.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(audio);
				out.flush();
				// The handler blocks here after the first five bytes, until the test releases it
				// or ten seconds pass, which holds the download in progress.
				release.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
				out.write(audio);
			}
		}).url("/long.mp3");
		ServiceController<AudioCacheService> cache = start(download(url, false));
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		waitFor(() -> got(AudioCacheService.BROADCAST_DOWNLOADING));

		// A bound screen takes the service from its binder.
		AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) cache.get().onBind(new Intent())).serviceRef.get();
		bound.cancelDownload(url);
		// The next started-service intent is delivered to the running downloader instance as
		// command 2, while the response is still stalled.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.complete(null);
		// The release lets the handler finish, and the wait ends once the item's status reads
		// CANCELLED.
		waitFor(() -> bound.getStatus(url) == CacheItem.CacheState.CANCELLED);

		assertFalse(new File(bound.getPath(url)).exists());
	}

	@Test
	public void anExistingFileIsReplacedOnlyWhenOverwriteIsAsked() throws Exception
	{
		String url = server.serve("/song.mp3", 200, "audio/mpeg", audio).url("/song.mp3");
		// A throwaway service gives the path the download writes to, and a single byte 9 is
		// written there first.
		File file = new File(start(new Intent(AudioCacheService.ACTION_START)).get().generatePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {9});

		downloaded(url);
		// Without overwrite, the download still broadcasts DOWNLOADED but leaves the existing byte
		// in place.
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(file.toPath()));

		received.clear();
		start(download(url, true));
		run(FileDownloader.class);
		waitFor(() -> got(AudioCacheService.BROADCAST_DOWNLOADED));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
	}
}
