/*
 * Robolectric tests for the asynchronous track-info tasks: tags read from a bundled asset and from
 * a remote URL through the shadow MediaMetadataRetriever, and a live-stream resolver that reads a
 * comma-separated status page. Each test starts a task, then finish() pumps the main looper until
 * the task is FINISHED and hands back the oldest value it called back with. The metadata tasks
 * report straight through results::add. The resolver reports through callback, which stores
 * TrackData on success and a "code html" string on error.
 */
package com.fenvivo.kompilasilaguregeska;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	/**
	 * Callback values in arrival order; finish removes the head, so each task's result is read
	 * exactly once.
	 */
	private final List<Object> results = new ArrayList<>();

	private final TrackResolver.TrackResolverCallback callback = new TrackResolver.TrackResolverCallback()
	{
		@Override
		public void onResolved(TrackData trackData)
		{
			results.add(trackData);
		}

		@Override
		public void onError(String html, int code)
		{
			// The code comes first, so the tests can assert -1, -2 or -3 with the page text
			// appended.
			results.add(code + " " + html);
		}
	};

	/** Runs the UI thread until the task has finished, and returns what it called back with. */
	private Object finish(AsyncTask<?, ?, ?> task) throws InterruptedException
	{
		// At most 1000 rounds of 10 ms; idling the main looper lets the task's result callback run
		// there.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The "no callback" string tells a task that never called back apart from one that called
		// back with null.
		return results.isEmpty() ? "no callback" : results.remove(0);
	}

	/**
	 * The shadow returns these tags only for an equal data source, so callers must build it
	 * exactly as the task under test will set it.
	 */
	private static void tag(DataSource source, String title)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
	}

	@Test
	public void bundledTrackTagsComeBack() throws Exception
	{
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio273129/track1.wav");
		// Built from the asset's descriptor, offset and length, so it matches what AssetInfoTask
		// hands the retriever.
		tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), "Track one");

		TrackInfo info = (TrackInfo) finish(new AssetInfoTask(results::add).execute(file));
		assertEquals("Track one", info.title);
		assertEquals("Album", info.album);
		assertEquals("Artist", info.artist);
		assertEquals("1999", info.year);
	}

	@Test
	public void remoteFileTagsComeBackAndAnUnreadableFileGivesNull() throws Exception
	{
		try (TestHttpServer server = new TestHttpServer()) {
			// The body is 64 zero bytes; the tags come from the shadow, not from the bytes.
			server.serve("/song.mp3", 200, "audio/mpeg", new byte[64]);
			String url = server.url("/song.mp3");
			tag(DataSource.toDataSource(url, new HashMap<>()), "Song");
			assertEquals("Song", ((TrackInfo) finish(new MetadataFetchTask(results::add).execute(url))).title);

			String bad = server.url("/page.html");
			// Registering an exception for this URL makes the retriever throw, and the task then
			// calls back with null.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<>()),
					new IllegalArgumentException());
			assertNull(finish(new MetadataFetchTask(results::add).execute(bad)));
		}
	}

	@Test
	public void liveStreamStatusPageComesBackAsItsFields() throws Exception
	{
		try (TestHttpServer server = new TestHttpServer()) {
			// Only /7.html is served while the resolver is given /stream, so the status page is
			// read from that path on the stream's host. Six numbers come first and the rest,
			// commas included, becomes the title.
			server.serve("/7.html", 200, "text/html",
					"<html><head></head><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
			TrackData data = (TrackData) finish(new TrackResolver(callback).execute(server.url("/stream")));
			assertEquals(12, data.currentListeners);
			assertEquals(1, data.status);
			assertEquals(30, data.peakListeners);
			assertEquals(100, data.maxListeners);
			assertEquals(9, data.uniqueListeners);
			assertEquals(128, data.bitrate);
			assertEquals("Artist - Song, live", data.getTitle());
		}
	}

	@Test
	public void streamFailuresComeBackWithTheirCodes() throws Exception
	{
		String page = "<html><body>Server is down</body></html>";
		try (TestHttpServer bad = new TestHttpServer(); TestHttpServer missing = new TestHttpServer()) {
			bad.serve("/7.html", 200, "text/html", page);
			missing.serve("/7.html", 404, "text/html", "Not here");
			// A page without the number list gives -1 with the page; a 404 gives -3 with its body,
			// even for a ";stream.mp3" path.
			assertEquals("-1 " + page, finish(new TrackResolver(callback).execute(bad.url("/"))));
			assertEquals("-3 Not here", finish(new TrackResolver(callback).execute(missing.url("/;stream.mp3"))));
		}
		// Closed before use, so the request cannot connect and the resolver reports -2.
		TestHttpServer gone = new TestHttpServer();
		gone.close();
		assertTrue(((String) finish(new TrackResolver(callback).execute(gone.url("/stream")))).startsWith("-2 "));
	}

	@Test
	public void cancelledTaskCallsBackNoMore() throws Exception
	{
		try (TestHttpServer server = new TestHttpServer()) {
			server.serve("/7.html", 200, "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>");
			AsyncInfoTask<String, TrackData> task = new TrackResolver(callback);
			task.execute(server.url("/stream"));
			// Cancelled right after starting; a cancelled task still reaches FINISHED, so finish
			// returns and finds no callback.
			task.cancel(true);
			assertEquals("no callback", finish(task));
		}
	}
}
