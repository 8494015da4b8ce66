package com.fenvivo.kompilasilaguregeska;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its current index, modes and playback state.
 */
public class Playlist
{
	/**
	 * The words of the *_track_types arrays: a bundled file under the playlist's folder in the
	 * assets, a remote audio file, a live stream and a podcast feed (all three by URL).
	 */
	enum TrackType
	{
		ASSET,
		REMOTE,
		LIVE,
		PODCAST;

		boolean isLive()
		{
			return this == LIVE;
		}

		static TrackType of(String word)
		{
			return valueOf(word.trim().toUpperCase(Locale.US));
		}
	}//TrackType

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	enum LoadMode { AUTOMATIC }
	//	MANUAL moves on whatever the repeat mode; COMPLETED, at the end of a track, repeats it under ONE_TRACK
	enum AdvanceReason { MANUAL, COMPLETED }

	String id;
	String name;
	//	Folder of the playlist's bundled files in the assets
	String folder;
	String owner;
	long created;
	long lastModified;
	String description;
	String image;
	String info;
	int sortOrder;
	int flags;
	String subtitle;
	long firstSchedule;
	long lastSchedule;
	String scheduleType;
	String scheduleDetailHtml;
	String dataVersion;
	String source;
	String trackType;
	List<AudioItem> tracks = new ArrayList<>();

	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;

	private Playlist()
	{
	}//Playlist

	/**
	 * True when an entry of the arrays is a podcast feed, which must be expanded off the UI thread.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		String[] types = context.getResources().getStringArray(typesResId);
		int count = Math.min(types.length, context.getResources().getStringArray(filesResId).length);
		for (int i = 0; i < count; i++)
		{
			if (TrackType.of(types[i]) == TrackType.PODCAST)
			{
				return true;
			}//if
		}//for
		return false;
	}//isExpandable

	//	Whether the playlists log what they do; they don't
	static boolean isLoggingEnabled()
	{
		return false;
	}//isLoggingEnabled

	int size()
	{
		return tracks.size();
	}//size

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}//isValidIndex

	/**
	 * Null for an index out of range.
	 */
	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}//getItem

	String getUriAt(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}//getUriAt

	/**
	 * -1 when there is no current track.
	 */
	int getCurrentIndex()
	{
		return currentIndex;
	}//getCurrentIndex

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}//setCurrentIndex

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}//getCurrentItem

	boolean isCurrent(int index)
	{
		return index == currentIndex && isValidIndex(index);
	}//isCurrent

	/**
	 * The index of this very item, else of the first item with its uri, else -1.
	 */
	int indexOf(AudioItem item)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			if (tracks.get(i) == item)
			{
				return i;
			}//if
		}//for
		return item != null ? indexOf(item.uri) : -1;
	}//indexOf

	int indexOf(String uri)
	{
		for (int i = 0; uri != null && i < tracks.size(); i++)
		{
			if (uri.equals(tracks.get(i).uri))
			{
				return i;
			}//if
		}//for
		return -1;
	}//indexOf

	/**
	 * The same playlist, also when it was reloaded or expanded again: the same id.
	 */
	boolean matches(Object other)
	{
		return other instanceof Playlist && id != null && id.equals(((Playlist)other).id);
	}//matches

	/**
	 * The same tracks in the same order, so a list shuffled here is not shuffled a second time.
	 */
	boolean hasSameTracks(Playlist other)
	{
		return other != null && tracks.equals(other.tracks);
	}//hasSameTracks

	/**
	 * Moves to the next track. At the last one ALL_TRACKS goes back to the first, and the others
	 * stay. Returns false when the index did not move on.
	 */
	boolean advance(AdvanceReason reason)
	{
		if (tracks.isEmpty())
		{
			return false;
		}//if
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}//if
		if (currentIndex + 1 < tracks.size())
		{
			currentIndex++;
			return true;
		}//if
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
			return true;
		}//if
		return false;
	}//advance

	/**
	 * Moves to the previous track. At the first one ALL_TRACKS goes round to the last, and the
	 * others stay on the first.
	 */
	boolean previous()
	{
		if (tracks.isEmpty())
		{
			return false;
		}//if
		if (currentIndex > 0)
		{
			currentIndex--;
			return true;
		}//if
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = tracks.size() - 1;
			return true;
		}//if
		currentIndex = 0;
		return false;
	}//previous

	/**
	 * Puts the tracks in a random order; the current track stays current.
	 */
	void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(tracks);
		if (current != null)
		{
			currentIndex = tracks.indexOf(current);
		}//if
	}//shuffle

	/**
	 * Builds a playlist from the four arrays of a screen: files, titles, descriptions and types,
	 * one entry per index. A podcast feed entry is fetched and becomes one track per episode.
	 */
	static class PlaylistBuilder
	{
		String playlistId;
		String name;
		String folder;
		String owner;
		long created;
		long lastModified;
		String description;
		String image;
		String info;
		int sortOrder;
		int flags;
		String subtitle;
		long firstSchedule;
		long lastSchedule;
		String scheduleType;
		String scheduleDetailHtml;
		String dataVersion;
		String source;
		String trackType;
		List<AudioItem> tracks = new ArrayList<>();
		LoadMode loadMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;

		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;
		private volatile HttpURLConnection connection;

		PlaylistBuilder(Context context)
		{
		}//PlaylistBuilder

		PlaylistBuilder(String playlistId, String name)
		{
			this.playlistId = playlistId;
			this.name = name;
		}//PlaylistBuilder

		PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}//addTracks

		/**
		 * Adds the entries in order. A feed that can't be fetched or parsed makes build() fail.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			running = true;
			List<AudioItem> added = new ArrayList<>(tracks);
			try
			{
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					TrackType type = TrackType.of(types[i]);
					if (type == TrackType.PODCAST)
					{
						added.addAll(fetchFeed(files[i]));
					}
					else
					{
						added.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}//if/else
				}//for
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				failed = true;
			}//try/catch
			tracks = added;
			running = false;
			finished = true;
			return this;
		}//addTracks

		/**
		 * Reads an RSS 2.0 feed: one remote track per item with an enclosure.
		 */
		private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException
		{
			List<AudioItem> episodes = new ArrayList<>();
			connection = (HttpURLConnection)new URL(url).openConnection();
			try
			{
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException(url + " answered " + connection.getResponseCode());
				}//if
				XmlPullParser parser = Xml.newPullParser();
				//	Names keep their prefix, as in "itunes:episode"
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(connection.getInputStream(), null);
				String seriesName = null;
				AudioItem episode = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
				{
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag))
					{
						episode = new AudioItem(null, null, null, TrackType.REMOTE);
						episode.seriesName = seriesName;
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(tag))
					{
						if (episode.uri != null)
						{
							episodes.add(episode);
						}//if
						episode = null;
					}
					else if (event == XmlPullParser.START_TAG && episode == null)
					{
						if ("title".equals(tag) && seriesName == null)
						{
							seriesName = parser.nextText();
						}//if
					}
					else if (event == XmlPullParser.START_TAG)
					{
						if ("enclosure".equals(tag))
						{
							episode.uri = parser.getAttributeValue(null, "url");
						}
						else if ("title".equals(tag))
						{
							episode.title = parser.nextText();
						}
						else if ("description".equals(tag))
						{
							episode.description = parser.nextText();
						}
						else if ("itunes:episode".equals(tag))
						{
							episode.episodeNumber = parser.nextText();
						}
						else if ("itunes:season".equals(tag))
						{
							episode.seasonNumber = parser.nextText();
						}//if/else
					}//if/else
				}//for
			}
			finally
			{
				connection.disconnect();
			}//try/finally
			return episodes;
		}//fetchFeed

		/**
		 * Null when adding the tracks failed.
		 */
		Playlist build()
		{
			if (failed)
			{
				return null;
			}//if
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = name;
			//	The id starts with the folder, as in "Audio273129/playlist_..."
			playlist.folder = folder != null || playlistId == null ? folder : playlistId.substring(0, Math.max(0, playlistId.indexOf('/')));
			playlist.owner = owner;
			playlist.created = created;
			playlist.lastModified = lastModified;
			playlist.description = description;
			playlist.image = image;
			playlist.info = info;
			playlist.sortOrder = sortOrder;
			playlist.flags = flags;
			playlist.subtitle = subtitle;
			playlist.firstSchedule = firstSchedule;
			playlist.lastSchedule = lastSchedule;
			playlist.scheduleType = scheduleType;
			playlist.scheduleDetailHtml = scheduleDetailHtml;
			playlist.dataVersion = dataVersion;
			playlist.source = source;
			playlist.trackType = trackType;
			playlist.tracks = new ArrayList<>(tracks);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}//build

		boolean isPending()
		{
			return !running && !finished;
		}//isPending

		boolean isRunning()
		{
			return running;
		}//isRunning

		boolean isCancelled()
		{
			return cancelled;
		}//isCancelled

		void cancel()
		{
			cancelled = true;
			HttpURLConnection current = connection;
			if (current != null)
			{
				current.disconnect();
			}//if
		}//cancel
	}//PlaylistBuilder

	/**
	 * Loads a playlist from, or saves one to, a JSON file in the app's files.
	 */
	static class PlaylistLoader
	{
		enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.IDLE;
		//	Modification time of the loaded file, in milliseconds
		long lastModified;
		private Playlist playlist;
		private String json;

		PlaylistLoader()
		{
		}//PlaylistLoader

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}//PlaylistLoader

		/**
		 * A missing file raises FileNotFoundException.
		 */
		void load(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n > 0 && state != LoaderState.CANCELLED; n = in.read(buffer))
				{
					bytes.write(buffer, 0, n);
				}//for
			}//try
			lastModified = context.getFileStreamPath(filename).lastModified();
			json = bytes.toString("UTF-8");
			finish();
		}//load

		Playlist read(Context context) throws IOException
		{
			try
			{
				JSONObject object = new JSONObject(json);
				PlaylistBuilder builder = new PlaylistBuilder(object.getString("id"), object.optString("name", null));
				builder.folder = object.optString("folder", null);
				JSONArray items = object.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
							entry.optString("description", null), TrackType.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					item.seriesName = entry.optString("seriesName", null);
					item.episodeNumber = entry.optString("episodeNumber", null);
					item.seasonNumber = entry.optString("seasonNumber", null);
					builder.tracks.add(item);
				}//for
				return builder.build();
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}//try/catch
		}//read

		void save(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.tracks)
				{
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year)
							.put("seriesName", item.seriesName).put("episodeNumber", item.episodeNumber)
							.put("seasonNumber", item.seasonNumber));
				}//for
				JSONObject object = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("tracks", items);
				out.write(object.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}//try/catch
			finish();
		}//save

		private void finish()
		{
			if (state != LoaderState.CANCELLED)
			{
				state = LoaderState.DONE;
			}//if
		}//finish

		boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}//isLoading

		boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}//isSaving

		boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}//isCancelled

		boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}//hasFailed
	}//PlaylistLoader
}//Playlist
