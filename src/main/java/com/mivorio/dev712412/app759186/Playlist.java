package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of AudioItems with a play cursor (currentIndex, -1 = none), shuffle and repeat
 * modes and the player state. PlaylistLoader saves and reads it as JSON in the app's files dir;
 * PlaylistExpander builds it from the four track arrays of an audio screen.
 */
public class Playlist
{
	private static final String TAG = "Playlist";

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

	// why the cursor moves: the user skipped, or the track played to its end
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum ExpandMode { AUTOMATIC }

	// "AudioNNNNNN/playlist_...": the playlist's id; the part before the last '/' is its asset folder
	public String id;
	public String path;
	public String name;
	public String title;
	public String author;
	public String description;
	// asset folder of the ASSET tracks, "" for none
	public String folder = "";
	// class name of the screen that owns the playlist
	public String ownerClass;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public int currentIndex = -1;
	// further details the playlist managers carry from the base playlist to the expanded one; saved with it
	public int currentPosition, position, seekPosition, currentTrack, trackIndex;
	public boolean autoPlay, continuous, continuousPlay;
	public String album, annotation, art, artist, artwork, artworkUri, artworkUrl, attributes, basePath, baseUrl,
			cacheDir, cachingPolicy, category, copyright, copyrightMessage, creator, defaultMediaType,
			descriptionSource, descriptions, details, dirs, expiration, expirationPeriodType, extras, feedUrl,
			fileSource, files, filesResources, flags, format, genre, hostUrl, image, imageFile, imageUri, imageUrl,
			info, kinds, link, linkUrl, loadImagesPolicy, metadata, minimumTrackDuration, names, options, ownerId,
			paths, properties, settings, sourceUrl, titleSource, titles, trackTypeSource, trackTypes, type, userId,
			version, year;

	private final List<AudioItem> items = new ArrayList<>();
	private static final Random random = new Random();

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	// uri of the track at index (its cache key), null for an invalid index
	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		return -1;
	}

	/**
	 * Moves the cursor on. A track that COMPLETED is repeated under ONE_TRACK. Past the last track
	 * the cursor wraps to the first under ALL_TRACKS or on a MANUAL skip; else it becomes -1, the
	 * end of the list.
	 */
	public void next(AdvanceReason reason)
	{
		if (items.isEmpty())
			currentIndex = -1;
		else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return;
		else if (currentIndex + 1 < items.size())
			currentIndex++;
		else
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL ? 0 : -1;
	}

	// moves the cursor back; before the first track it wraps to the last under ALL_TRACKS, else stays
	public void previous()
	{
		if (items.isEmpty())
			currentIndex = -1;
		else if (currentIndex > 0)
			currentIndex--;
		else
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
	}

	// puts the tracks in random order; the current track stays current
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	// the same playlist: same id and the same tracks, in any order
	public boolean isSamePlaylist(Playlist other)
	{
		if (other == this)
			return true;
		if (other == null || id == null || !id.equals(other.id) || other.size() != size())
			return false;
		for (AudioItem item : other.items)
			if (indexOf(item) == -1)
				return false;
		return true;
	}

	// the same tracks in the same order
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		return true;
	}

	// bookkeeping hook the screens call before handing a list to the player; nothing to check here
	public static void checkState()
	{
	}

	/**
	 * True when the track arrays name an XML playlist or podcast feed, so the list has to be
	 * expanded (over the network, by the playlist manager) instead of built from the arrays.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.parse(types[i]).isExpandable() && !files[i].isEmpty())
				return true;
		return false;
	}

	// the public fields of Playlist: copied from a PlaylistExpander by build() and saved as JSON
	private static List<Field> headerFields()
	{
		List<Field> fields = new ArrayList<>();
		for (Field field : Playlist.class.getDeclaredFields())
			if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
				fields.add(field);
		return fields;
	}

	private JSONObject toJson() throws JSONException, IllegalAccessException
	{
		JSONObject json = new JSONObject();
		for (Field field : headerFields())
		{
			Object value = field.get(this);
			if (value instanceof Enum)
				json.put(field.getName(), ((Enum<?>) value).name());
			else if (value instanceof String[])
				json.put(field.getName(), new JSONArray(value));
			else if (value != null)
				json.put(field.getName(), value);
		}
		JSONArray array = new JSONArray();
		for (AudioItem item : items)
		{
			JSONObject track = new JSONObject();
			track.put("title", item.title).put("description", item.description).put("uri", item.uri)
					.put("type", item.type.name()).put("album", item.album).put("artist", item.artist)
					.put("year", item.year);
			array.put(track);
		}
		json.put("items", array);
		return json;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Playlist fromJson(JSONObject json) throws JSONException, IllegalAccessException
	{
		Playlist playlist = new Playlist();
		for (Field field : headerFields())
		{
			if (!json.has(field.getName()))
				continue;
			Class<?> type = field.getType();
			if (type.isEnum())
				field.set(playlist, Enum.valueOf((Class<Enum>) type, json.getString(field.getName())));
			else if (type == String[].class)
			{
				JSONArray array = json.getJSONArray(field.getName());
				String[] values = new String[array.length()];
				for (int i = 0; i < values.length; i++)
					values[i] = array.getString(i);
				field.set(playlist, values);
			}
			else if (type == int.class)
				field.setInt(playlist, json.getInt(field.getName()));
			else if (type == long.class)
				field.setLong(playlist, json.getLong(field.getName()));
			else if (type == boolean.class)
				field.setBoolean(playlist, json.getBoolean(field.getName()));
			else
				field.set(playlist, json.getString(field.getName()));
		}
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject track = array.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
					track.optString("uri", null), AudioItem.Type.valueOf(track.getString("type")));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			playlist.items.add(item);
		}
		return playlist;
	}

	/**
	 * Saves a playlist to, and reads it from, a private file: a JSON object with the save time
	 * ("timestamp", ms) and the playlist. open() reads the file and its time, so the caller can
	 * check the age before readPlaylist() builds the list. Another thread can cancel it by setting
	 * state to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");
		// save time of the file opened, ms since the epoch
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		// a loader that reads a playlist
		public PlaylistLoader()
		{
			this(null);
		}

		// a loader that saves this playlist
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		private void setState(LoadState newState)
		{
			// a cancel stays, also one that another thread sets after the read (the swap then fails)
			LoadState current = state;
			if (current != LoadState.CANCELLED)
				STATE.compareAndSet(this, current, newState);
		}

		// reads the file and its save time; FileNotFoundException when there is none
		public void open(Context context, String filename) throws FileNotFoundException, IOException
		{
			setState(LoadState.RUNNING);
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				if (isCancelled())
					return;
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
			}
			catch (FileNotFoundException e)
			{
				// no file is no failure: there is nothing to load
				setState(LoadState.FINISHED);
				throw e;
			}
			catch (IOException | JSONException e)
			{
				setState(LoadState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException("bad playlist file " + filename, e);
			}
		}

		// the playlist of the file opened; null if cancelled
		public Playlist readPlaylist(Context context) throws IOException
		{
			if (isCancelled())
				return null;
			if (json == null)
				throw new IOException("no playlist file open");
			try
			{
				Playlist result = fromJson(json.getJSONObject("playlist"));
				setState(LoadState.FINISHED);
				return result;
			}
			catch (JSONException | IllegalArgumentException | IllegalAccessException e)
			{
				setState(LoadState.FAILED);
				throw new IOException("bad playlist file", e);
			}
		}

		// writes the playlist with the current time
		public void save(Context context, String filename) throws IOException
		{
			setState(LoadState.RUNNING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONObject file = new JSONObject();
				file.put("timestamp", System.currentTimeMillis());
				file.put("playlist", playlist.toJson());
				out.write(file.toString().getBytes(StandardCharsets.UTF_8));
				setState(LoadState.FINISHED);
			}
			catch (IOException | JSONException | IllegalAccessException e)
			{
				setState(LoadState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException("cannot write " + filename, e);
			}
		}
	}

	/**
	 * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types) of
	 * an audio screen. The header fields set on the expander (inherited from Playlist) go into the
	 * playlist. XML_PLAYLIST (XSPF) and PODCAST (RSS) entries are fetched over HTTP and replaced by
	 * their tracks; if one cannot be fetched the expansion fails and build() returns null.
	 * cancel() from another thread stops it.
	 */
	public static class PlaylistExpander extends Playlist
	{
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;

		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private final List<AudioItem> tracks = new ArrayList<>();

		// an expander owned by this context (screen or service)
		public PlaylistExpander(Context context)
		{
			this.ownerClass = context.getClass().getName();
		}

		// an expander for the playlist with this id and title
		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.path = id;
			this.title = title;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public synchronized void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		// a cancel stays
		private synchronized void setState(PlaylistLoader.LoadState newState)
		{
			if (state != PlaylistLoader.LoadState.CANCELLED)
				state = newState;
		}

		// expand() with the four string arrays of these resource ids
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		// adds the tracks of the four arrays, read in parallel; expandable entries are fetched
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (isCancelled() || state == PlaylistLoader.LoadState.FAILED)
				return this;
			setState(PlaylistLoader.LoadState.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
				if (!type.isExpandable())
					tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				else
					try
					{
						tracks.addAll(fetchTracks(files[i]));
					}
					catch (IOException | XmlPullParserException e)
					{
						Log.w(TAG, "cannot expand " + files[i], e);
						setState(PlaylistLoader.LoadState.FAILED);
						return this;
					}
			}
			setState(PlaylistLoader.LoadState.FINISHED);
			return this;
		}

		// the playlist: header fields of this expander and the tracks added; null if the expansion failed
		public Playlist build()
		{
			if (state == PlaylistLoader.LoadState.FAILED)
				return null;
			Playlist playlist = new Playlist();
			try
			{
				for (Field field : headerFields())
					field.set(playlist, field.get(this));
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
			if (playlist.id == null)
				playlist.id = path;
			if (playlist.folder.isEmpty() && path != null && path.lastIndexOf('/') > 0)
				playlist.folder = path.substring(0, path.lastIndexOf('/'));
			playlist.items.addAll(tracks);
			if (!playlist.isValidIndex(playlist.currentIndex))
				playlist.currentIndex = -1;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		/**
		 * Reads an XSPF playlist (track: location, title, annotation, creator, album) or an RSS
		 * feed (item: enclosure url, title, description, itunes:author) at this URL. Its tracks
		 * are downloadable files.
		 */
		private List<AudioItem> fetchTracks(String url) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			List<AudioItem> result = new ArrayList<>();
			try (InputStream in = connection.getInputStream())
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem item = null;
				String tag = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
				{
					String element = parser.getName();
					if (event == XmlPullParser.START_TAG)
					{
						tag = element;
						if ("track".equals(element) || "item".equals(element))
							item = new AudioItem(null, null, null, AudioItem.Type.DOWNLOAD);
						else if (item != null && "enclosure".equals(element))
							item.uri = parser.getAttributeValue(null, "url");
					}
					else if (event == XmlPullParser.TEXT && item != null && tag != null)
					{
						String text = parser.getText().trim();
						if (text.isEmpty())
							continue;
						if ("location".equals(tag))
							item.uri = text;
						else if ("title".equals(tag))
							item.title = text;
						else if ("annotation".equals(tag) || "description".equals(tag))
							item.description = text;
						else if ("creator".equals(tag) || "itunes:author".equals(tag) || "author".equals(tag))
							item.artist = text;
						else if ("album".equals(tag))
							item.album = text;
					}
					else if (event == XmlPullParser.END_TAG)
					{
						tag = null;
						if (("track".equals(element) || "item".equals(element)) && item != null)
						{
							if (item.uri != null)
								result.add(item);
							item = null;
						}
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			return result;
		}
	}
}
